import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Areas 3 and 4: rings of orbiters, 400 a hit and a combo for quick hits; the gauge target. */
public class OrbitTest {

    /** Drops the ball onto orbiter object n, which the code draws 5 px up and left of it. */
    private static void hitOrbiter(int object) {
        int score = MainCanvas.score;
        // Sprite data has five values per object from index 10; the 8.8 offsets are shifted down
        // to pixels.
        Phone.put(MainCanvas.spriteData[10 + object * 5 + 1] + 5 + (MainCanvas.spriteOffsets[object * 2] >> 8),
                MainCanvas.spriteData[10 + object * 5 + 2] + 5 + (MainCanvas.spriteOffsets[object * 2 + 1] >> 8), 0, 6000);
        Phone.waitFor(() -> MainCanvas.score > score);
    }

    @Test
    public void orbitersScoreAndComboOnBothSides() {
        Phone.startToMainMenu(Phone.FIRE);
        Phone.newGame(1);
        Phone.launch();
        // From level 3 both regions are open, with three orbiters a side.
        MainCanvas.setDifficulty(2);
        Phone.put(146, 140, 0, -2000);
        Phone.waitFor(() -> MainCanvas.currentArea == 3);
        Phone.waitFor(() -> MainCanvas.messageVisible);
        Phone.press(Phone.FIRE);
        int score = MainCanvas.score;
        hitOrbiter(178);
        // One hit scores 400 before any combo.
        assertEquals(score + 400, MainCanvas.score);
        // Bit 0 clears on a hit.
        assertEquals(0, MainCanvas.spriteStates[178] & 1);
        hitOrbiter(179);
        hitOrbiter(180);
        // Three hits within two seconds at level 3: 3 * 600 more.
        assertEquals(score + 1200 + 1800, MainCanvas.score);
        assertEquals("Combo 3: 1800", MainCanvas.savedText);

        // The target under the ceiling fills a quarter of the gauge.
        Phone.put(45, 60, 0, -1500);
        Phone.waitFor(() -> MainCanvas.bonusCount > 6000);

        Phone.put(238, 140, 0, -2000);
        Phone.waitFor(() -> MainCanvas.currentArea == 4);
        score = MainCanvas.score;
        hitOrbiter(231);
        assertEquals(score + 400, MainCanvas.score);
        // Body 47 becomes active after the hit; body 46 stays off.
        assertTrue(MainCanvas.bodyActive[46 + 1]);
        assertTrue(!MainCanvas.bodyActive[46]);
    }
}
