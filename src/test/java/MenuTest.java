import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menus, the help and about pages and the high-score page, after answering no to sound. */
public class MenuTest {

    @Test
    public void menusMoveOpenScrollAndGoBack() {
        // Right soft answers no to sound, so option 0 stays 0.
        Phone.startToMainMenu(Phone.RIGHT_SOFT);
        assertEquals(0, MainCanvas.options[0]);

        // No saved game: Continue is left out, so the list starts at New game.
        assertEquals(6, MainCanvas.menuEntryCount);
        // Item 1 is New game; item 0, Continue, appears only with a saved game.
        assertEquals(1, MainCanvas.menuItems[0]);
        // Up from the first entry wraps to the last, item 5.
        Phone.press(Phone.UP);
        assertEquals(5, MainCanvas.menuItems[MainCanvas.selectedItem]);
        // A greyed item is skipped: with High scores greyed, down from Options lands on Help.
        MainCanvas.indexTable[400 + 3 * 4 + 2] = 1;
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(10, MainCanvas.menuItems[MainCanvas.selectedItem]);
        // Cleared again so the later moves are not changed by it.
        MainCanvas.indexTable[400 + 3 * 4 + 2] = 0;

        // Help: the text is wrapped into lines and scrolls with down.
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.menu() == 6);
        assertTrue(MainCanvas.maxTopLine > 0);
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, MainCanvas.textScroll);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.menu() == 0);

        // About ends with the version line; the high-score page shows the default table.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> Phone.menu() == 3);
        // The version line follows a blank line at the end.
        assertTrue(MainCanvas.pageText.endsWith("\n\n" + MainCanvas.messages[2]));
        Phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.UP, Phone.FIRE);
        Phone.waitFor(() -> Phone.menu() == 5);
        assertTrue(MainCanvas.pageText.startsWith("\u00141 Mr.G\u00152000000\u00142 Mr.G\u00151000000"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.menu() == 0);
    }
}
