import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Exit: the main menu's back key asks first, then the MIDlet is destroyed, saving options. */
public class ExitTest {

    @Test
    public void exitAsksThenDestroysTheMidletAndSavesOptions() {
        Phone.startToMainMenu(Phone.FIRE);
        // Nothing is saved before the exit.
        assertNull(MainCanvas.readRecord("ropt"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> MainCanvas.messageOpen);
        assertEquals("Exit?", MainCanvas.messageText);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameMidlet.gameCanvas == null);
        assertNull(MainCanvas.gameThread);
        // Fire answered yes to sound at start-up, so option 0 is saved as 1.
        assertEquals(1, MainCanvas.readRecord("ropt")[0]);
    }
}
