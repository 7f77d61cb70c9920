import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A new game on the wide table, once unlocked: the ball summary, then the launch. */
public class NewGameTest {

    @Test
    public void wideTableGameShowsTheSummaryAndLaunchesTheBall() {
        Phone.startToMainMenu(Phone.FIRE);
        // Winning the last level, or its cheat, unlocks the wide table (item 18).
        MainCanvas.indexTable[474] = 0;
        // Fire twice goes through the names to the table list.
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitFor(() -> Phone.menu() == 7);
        // The list has the wide table only once it is unlocked.
        assertEquals(2, MainCanvas.menuEntryCount);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> MainCanvas.gameActive && MainCanvas.scene == 0 && MainCanvas.messageVisible);
        assertEquals(384, MainCanvas.gameSpeed);
        assertEquals(1, MainCanvas.gameMode);
        assertEquals("Player1", MainCanvas.lineTexts[0]);
        assertEquals("Level 1", MainCanvas.lineTexts[1]);
        assertEquals("Ball 1", MainCanvas.lineTexts[2]);

        Phone.launch();
        // Ball y is 8.8 fixed point; going above 280 px shows the launch took place.
        Phone.waitFor(() -> MainCanvas.balls[1] < 280 << 8);
    }
}
