import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Cheats typed in play: 7-6-2-7-4 unlocks the wide table; 6-3-8-2-5 the debug keys. */
public class CheatTest {

    /** Types the keys at a player's pace, so that the nudge keys among them do not tilt. */
    private static void type(int... keys) {
        for (int key : keys) {
            Phone.press(key);
            // Keys typed too quickly would tilt the table instead of counting as a cheat.
            Phone.sleep(400);
        }
    }

    @Test
    public void unlockAndDebugKeys() {
        Phone.startToMainMenu(Phone.FIRE);
        Phone.newGame(1);
        Phone.launch();
        // The ball is parked so no drain ends the ball while the keys are typed.
        Phone.park(192, 240);
        // 2 means the wide table is still locked.
        assertEquals(2, MainCanvas.indexTable[474]);
        type('7', '6', '2', '7', '4');
        assertEquals(0, MainCanvas.indexTable[474]);

        type('6', '3', '8', '2', '5');
        assertTrue(MainCanvas.debugMode);
        Phone.press('*');
        Phone.waitFor(() -> MainCanvas.currentArea == 1);
        Phone.press('#');
        assertEquals(1, MainCanvas.difficulty);
        // The shown level is one above the difficulty: difficulty 1 reads "2".
        assertEquals("2", MainCanvas.savedText);
        Phone.press('0');
        Phone.waitFor(() -> MainCanvas.currentArea == 2 && MainCanvas.inBattle);
    }
}
