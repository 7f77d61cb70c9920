/*
 * Runs start-up as a player would: FIRE answers the sound question with yes, the intro is skipped,
 * and the test checks that the main menu shows with no game running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up: loading, the sound question, the intro and the main menu. */
public class StartTest {

    @Test
    public void yesTurnsSoundOnThenTheIntroIsSkippedToTheMainMenu() {
        Phone.start();
        assertNotNull(MainCanvas.messages[50]);
        // Sound is off until the question is answered; FIRE sets it to 1.
        assertEquals(0, MainCanvas.options[0]);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> !MainCanvas.messageOpen);
        assertEquals(1, MainCanvas.options[0]);
        assertEquals(32, MainCanvas.options[2]);
        assertTrue(MainCanvas.showingIntro);
        // The last press waits until the intro's clock reaches 23000, as startToMainMenu also
        // does.
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitFor(() -> MainCanvas.introTime >= 23000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> !MainCanvas.showingIntro);
        assertEquals(0, Phone.menu());
        assertFalse(MainCanvas.gameActive);
    }
}
