import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/** Players and names: the count, multi-tap editing, and the names saved and read back. */
public class NamesTest {

    @Test
    public void namesAreTypedSavedAndReadBack() throws IOException {
        Phone.startToMainMenu(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.menu() == 4);
        assertEquals(1, MainCanvas.nameCount);
        assertEquals("Player1", MainCanvas.playerNames[0]);

        // The count goes up to 2 with right; the chosen name starts empty for editing.
        Phone.press(Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.FIRE);
        assertEquals(2, MainCanvas.nameCount);
        assertEquals("", MainCanvas.playerNames[0]);
        // Quick presses of one key cycle its letters; after a second a press starts a new one.
        Phone.press('7', '7');
        assertEquals("q", MainCanvas.playerNames[0]);
        // Over a second later, the next press starts a new letter instead of cycling.
        Phone.sleep(1100);
        Phone.press('2', '2');
        assertEquals("qb", MainCanvas.playerNames[0]);
        // Right soft removes the last letter before the name is confirmed.
        Phone.press(Phone.RIGHT_SOFT, Phone.FIRE);
        assertEquals("q", MainCanvas.playerNames[0]);

        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        Phone.waitFor(() -> Phone.menu() == 7);
        // The record holds the count as one byte, then each name in modified UTF-8.
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(MainCanvas.readRecord("mrgdefnames")));
        assertEquals(2, record.readByte());
        assertEquals("q", record.readUTF());
        assertEquals("Player2", record.readUTF());

        // Cleared so only the record can bring the name back when the screen opens.
        MainCanvas.playerNames[0] = null;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.menu() == 4);
        assertEquals("q", MainCanvas.playerNames[0]);
    }
}
