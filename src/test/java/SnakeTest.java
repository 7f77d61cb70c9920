import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Area 1's snake: segments hit for 300, the cleared chain's bonus, the lights and the unlocks. */
public class SnakeTest {

    @Test
    public void snakeIsClearedAndTheLightsFinishTheRegion() {
        Phone.startToMainMenu(Phone.FIRE);
        Phone.newGame(1);
        Phone.launch();
        // Up through the border into area 1; its first visit explains the area.
        Phone.put(140, 240, 0, -2500);
        Phone.waitFor(() -> MainCanvas.currentArea == 1 && MainCanvas.messageVisible);
        assertEquals(MainCanvas.messages[81], MainCanvas.savedText);
        Phone.press(Phone.FIRE);

        // Each hit takes the tail segment off and scores 300.
        int score = MainCanvas.score;
        // Segment positions are in 1/256 pixel; >> 8 gives the pixel to drop the ball on.
        Phone.put(MainCanvas.snakeSegments[1] >> 8, MainCanvas.snakeSegments[2] >> 8, 0, 2000);
        Phone.waitFor(() -> MainCanvas.snakeLength < 8);
        // One fall may hit more than one segment, so the score is checked against the segments
        // actually gone.
        assertEquals(score + 300 * (8 - MainCanvas.snakeLength), MainCanvas.score);
        while (MainCanvas.snakeLength > 0) {
            // A copy for the lambda, which needs an effectively final value.
            int left = MainCanvas.snakeLength;
            Phone.put(MainCanvas.snakeSegments[1] >> 8, MainCanvas.snakeSegments[2] >> 8, 0, 2000);
            Phone.waitFor(() -> MainCanvas.snakeLength < left);
        }
        // The gauge is full once the game step of the last hit is over; the score has its 8 * 300,
        // the clear bonus of 5000 and the combo of 8 hits, 300 * 8 * 8.
        Phone.waitFor(() -> MainCanvas.gauges[1] == 40);
        // 2400 + 5000 + 19200 = 26600 above the score before the first hit.
        assertEquals(score + 2400 + 5000 + 19200, MainCanvas.score);
        assertTrue(MainCanvas.savedText.startsWith(MainCanvas.messages[102]));

        // Six drops at x = 142, 162, ..., 242, each waiting for the gauge to rise, take it from 40
        // to 100.
        for (int x = 142; x <= 242; x += 20) {
            int lights = MainCanvas.gauges[1];
            Phone.put(x, 206, 0, -1500);
            Phone.waitFor(() -> MainCanvas.gauges[1] > lights);
        }
        assertEquals(100, MainCanvas.gauges[1]);
        Phone.waitFor(() -> MainCanvas.scene == 4);
        assertEquals(1, MainCanvas.finishedArea);
        assertEquals(1, MainCanvas.spriteStates[86] & 1);
    }
}
