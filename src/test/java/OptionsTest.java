/*
 * Opens Options from the main menu and toggles sound, then vibration, checking that "ropt" already
 * holds each new value. Vibration's buzz is caught by capturing System.out. Volume is then stepped
 * with left and right, and loadOptions reads the record back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Options: sound, vibration and volume, each saved to "ropt" and read back at start-up. */
public class OptionsTest {

    @Test
    public void optionsChangeAndAreSavedForTheNextStart() {
        Phone.startToMainMenu(Phone.FIRE);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> Phone.menu() == 1);

        Phone.press(Phone.FIRE);
        assertEquals(0, MainCanvas.options[0]);
        assertEquals(0, MainCanvas.readRecord("ropt")[0]);

        PrintStream out = System.out;
        ByteArrayOutputStream buzz = new ByteArrayOutputStream();
        // System.out is swapped only around the vibration presses and restored in finally, so a
        // failing assert cannot leave it captured.
        System.setOut(new PrintStream(buzz, true));
        try {
            Phone.press(Phone.DOWN, Phone.FIRE);
            assertEquals(0, MainCanvas.readRecord("ropt")[1]);
            Phone.press(Phone.FIRE);
        } finally {
            System.setOut(out);
        }
        assertEquals(1, MainCanvas.readRecord("ropt")[1]);
        assertTrue(buzz.toString().contains("vibra 300 ms"));

        // Volume moves in eighths of 64; any level above 0 turns sound on.
        Phone.press(Phone.DOWN, Phone.RIGHT);
        // One right step of 8, an eighth of 64, gives 40, so the volume started at 32. Two left
        // steps then give 24.
        assertEquals(40, MainCanvas.options[2]);
        Phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(24, MainCanvas.options[2]);
        // Sound was switched off above, and a volume above 0 switched it back on.
        assertEquals(1, MainCanvas.options[0]);
        assertEquals(24, MainCanvas.readRecord("ropt")[2]);

        MainCanvas.loadOptions();
        assertEquals(24, MainCanvas.savedVolume);
        assertEquals(1, MainCanvas.options[1]);
    }
}
