import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Cut-scenes 2 (ball start), 3 (capture) and 4 (region finished); select skips them. */
public class CutsceneTest {

    @Test
    public void ballStartCaptureAndRegionScenes() {
        Phone.startToMainMenu(Phone.FIRE);
        // Fire goes through the player screen (menu 4) and the table list (menu 7) to start a
        // game.
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.menu() == 4);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.menu() == 7);
        Phone.press(Phone.FIRE);
        // Waiting for a running timer makes the press fall inside scene 2.
        Phone.waitFor(() -> MainCanvas.scene == 2 && MainCanvas.sceneTimer > 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> MainCanvas.scene == 0 && MainCanvas.messageVisible);
        assertEquals("Player1", MainCanvas.lineTexts[0]);
        Phone.launch();

        // The capture hole: the camera goes to it, it is closed, then play goes on.
        int score = MainCanvas.score;
        Phone.put(192, 140, 0, -3000);
        Phone.waitFor(() -> MainCanvas.scene == 3);
        // Closing the capture hole scores 5000.
        assertEquals(score + 5000, MainCanvas.score);
        Phone.waitFor(() -> MainCanvas.scene == 0);
        assertFalse(MainCanvas.bodyActive[77]);
        assertEquals(0, MainCanvas.spriteStates[107]);
        assertEquals(MainCanvas.messages[93], MainCanvas.savedText);

        // The fifth drop target of level 1 finishes region 0: its scene, skipped in two steps.
        for (int x = 144; x <= 240; x += 24) {
            // Targets 24 px apart: x 144 gives sprite 52, x 240 gives sprite 56.
            int sprite = 52 + (x - 136) / 24;
            // Bit 0 set means the target still stands; fallen ones are not hit again.
            if ((MainCanvas.spriteStates[sprite] & 1) == 1) {
                Phone.put(x, 280, 0, -3000);
                Phone.waitFor(() -> (MainCanvas.spriteStates[sprite] & 1) == 0);
            }
        }
        Phone.waitFor(() -> MainCanvas.scene == 4);
        assertEquals(0, MainCanvas.finishedArea);
        // The first press jumps the scene to 2500 and its message; the second leaves it.
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> MainCanvas.sceneTimer >= 2500);
        assertEquals(MainCanvas.messages[86], MainCanvas.savedText);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> MainCanvas.scene == 0);
    }
}
