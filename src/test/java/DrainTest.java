/*
 * Plays a two-player game with the Phone launch and drain helpers, checking after each drain whose
 * turn it is, how many balls that player has left and the summary lines shown. An extra ball is
 * set directly to check that it keeps the turn.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A lost ball ends the ball: the next player's summary follows; three balls each, then the end. */
public class DrainTest {

    @Test
    public void drainsPassTheTurnUntilNoBallIsLeft() {
        Phone.startToMainMenu(Phone.FIRE);
        Phone.newGame(2);
        Phone.launch();
        // ballsLeft belongs to the player now up, so after player 0's first drain it still shows
        // all 3 of player 1's balls.
        Phone.drain();
        assertEquals(1, MainCanvas.currentPlayer);
        assertEquals(3, MainCanvas.ballsLeft);
        Phone.waitFor(() -> MainCanvas.messageVisible);
        assertEquals("Player2", MainCanvas.lineTexts[0]);
        assertEquals("Ball 1", MainCanvas.lineTexts[2]);

        Phone.launch();
        Phone.drain();
        assertEquals(0, MainCanvas.currentPlayer);
        assertEquals(2, MainCanvas.ballsLeft);
        Phone.waitFor(() -> MainCanvas.messageVisible);
        assertEquals("Ball 2", MainCanvas.lineTexts[2]);

        // An extra ball keeps the turn: the same player plays again.
        MainCanvas.extraBalls = 1;
        Phone.launch();
        Phone.drain();
        assertEquals(0, MainCanvas.currentPlayer);
        assertEquals(2, MainCanvas.ballsLeft);
        Phone.waitFor(() -> MainCanvas.messageVisible);
        assertEquals(MainCanvas.messages[72], MainCanvas.lineTexts[0]);

        // Four more drains alternate the turn and use up the balls each player still holds: 2 and
        // 2, then 1 and 1, then 0. A summary follows only the first three, because the fourth ends
        // the game.
        for (int ball = 0; ball < 4; ball++) {
            Phone.launch();
            Phone.drain();
            if (ball < 3) {
                Phone.waitFor(() -> MainCanvas.messageVisible);
            }
        }
        assertEquals(0, MainCanvas.ballsLeft);
        assertEquals(5, MainCanvas.screenState);
    }
}
