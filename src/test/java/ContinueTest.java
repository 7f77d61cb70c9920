import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Continue restores the game saved in "flicontinue": players, turn, balls and scores. */
public class ContinueTest {

    @Test
    public void continueRestoresTheSavedGame() {
        Phone.startToMainMenu(Phone.FIRE);
        Phone.newGame(2);
        Phone.launch();
        MainCanvas.score = 5000;
        Phone.drain();
        Phone.waitFor(() -> MainCanvas.messageVisible);
        // Right soft opens the pause menu; down twice reaches Quit, and the two fires choose it
        // and confirm.
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Phone.waitFor(() -> !MainCanvas.inGame && Phone.menu() == 0);

        // Forget the game in memory: Continue must bring it back from the record.
        MainCanvas.playerCount = 0;
        MainCanvas.currentPlayer = 0;
        MainCanvas.playerScores[0] = 0;
        MainCanvas.loadProgress();
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> MainCanvas.gameActive && MainCanvas.messageVisible);
        assertEquals(2, MainCanvas.playerCount);
        // Player 1 is next, with all three balls, since only player 0 has drained.
        assertEquals(1, MainCanvas.currentPlayer);
        assertEquals(3, MainCanvas.ballsLeft);
        assertEquals(5000, MainCanvas.playerScores[0]);
        assertEquals("Player2", MainCanvas.lineTexts[0]);
        Phone.launch();
        Phone.drain();
        // After player 2 drains, the turn goes back to player 0, whose score comes from the
        // record.
        assertEquals(0, MainCanvas.currentPlayer);
        assertEquals(5000, MainCanvas.score);
    }
}
