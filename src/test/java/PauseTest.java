/*
 * Pauses a running game through pauseApp and checks that the ball is frozen. It then resumes with
 * fire and checks that the ball goes on from the same place. Finally it pauses with the right soft
 * key and quits, expecting the continue record to be kept and Continue to head a seven-entry menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Pause: a call (pauseApp) or the right soft key opens the in-game menu; resume; quit. */
public class PauseTest {

    @Test
    public void pauseResumeAndQuitKeepingTheSave() {
        Phone.startToMainMenu(Phone.FIRE);
        Phone.newGame(1);
        Phone.launch();
        // The ball is placed at rest, so once play runs it falls, and its y grows.
        Phone.put(150, 300, 0, 0);

        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.waitFor(() -> !MainCanvas.gameActive && Phone.menu() == 2);
        int x = MainCanvas.balls[0], y = MainCanvas.balls[1];
        // An unchanged y after 300 ms shows that the game loop no longer moves the ball while
        // paused.
        Phone.sleep(300);
        assertEquals(y, MainCanvas.balls[1]);

        // Resume: the table waits for a key, then the ball goes on from where it was.
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> MainCanvas.gameActive && MainCanvas.screenState == 4);
        assertEquals(x, MainCanvas.balls[0]);
        assertEquals(y, MainCanvas.balls[1]);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> MainCanvas.balls[1] > y);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> !MainCanvas.gameActive && Phone.menu() == 2);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> MainCanvas.messageOpen);
        assertEquals("Quit game?", MainCanvas.messageText);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> !MainCanvas.inGame && Phone.menu() == 0);
        assertFalse(MainCanvas.gameActive);
        assertNotNull(MainCanvas.readRecord("flicontinue"));
        // Item 0 is Continue, which appears only while a saved game exists, and it makes the
        // seventh entry.
        assertTrue(MainCanvas.menuEntryCount == 7 && MainCanvas.menuItems[0] == 0);
    }
}
