import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The end of a game: players ranked, then the top ten with the new entry, saved to "4200". */
public class EndTest {

    @Test
    public void endOfGameRanksPlayersAndFilesTheHighScore() {
        Phone.startToMainMenu(Phone.FIRE);
        Phone.newGame(1);
        for (int ball = 0; ball < 3; ball++) {
            Phone.launch();
            // Set before every drain, so the final score is 123456 whichever ball ends the game.
            MainCanvas.score = 123456;
            Phone.drain();
            // No summary follows the last ball.
            if (ball < 2) {
                Phone.waitFor(() -> MainCanvas.messageVisible);
            }
        }
        assertEquals(5, MainCanvas.screenState);
        assertEquals(MainCanvas.messages[58], MainCanvas.lineTexts[0]);
        assertEquals("1. Player1  123456", MainCanvas.lineTexts[2]);

        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> MainCanvas.screenState == 6);
        // Rows are the heading, a blank line, then ranks 1..10; the new entry is rank 7, marked.
        assertEquals("7. Player1  123456", MainCanvas.lineTexts[8]);
        // A positive icon marks the new entry; other rows have -1.
        assertTrue(MainCanvas.lineIcons[8] > 0);
        assertEquals(-1, MainCanvas.lineIcons[7]);
        assertEquals("6. Mr.G  200000", MainCanvas.lineTexts[7]);
        // Clearing the table makes the values below come from loadScores.
        MainCanvas.scoreValues = null;
        MainCanvas.loadScores(0);
        // Index 6 is rank 7.
        assertEquals(123456, MainCanvas.scoreValues[6]);
        assertEquals("Player1", MainCanvas.scoreLabels[6]);

        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> !MainCanvas.gameActive);
        assertEquals(0, Phone.menu());
        // The continue record is gone once the game ends, so New game heads the menu again.
        assertNull(MainCanvas.readRecord("flicontinue"));
        assertEquals(1, MainCanvas.menuItems[0]);
    }
}
