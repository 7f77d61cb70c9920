import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play: flippers, walls, targets and their score, the extra ball and the chain bonus. */
public class PlayTest {

    @Test
    public void flippersTargetsAndScoring() {
        Phone.startToMainMenu(Phone.FIRE);
        Phone.newGame(1);
        Phone.launch();

        // A ball resting on the left flipper is sent up by key 1; the flipper stays up while held.
        Phone.put(178, 329, 0, 0);
        Phone.sleep(100);
        // The char '1' widens to key code 49.
        Phone.send('1', true);
        Phone.waitFor(() -> MainCanvas.kickStates[4] != 0);
        // Negative y velocity is upward, so the ball leaves faster than 2000 per step.
        assertTrue(MainCanvas.balls[3] < -2000);
        // The coordinate is in 1/256 pixel, hence 300 << 8.
        Phone.waitFor(() -> MainCanvas.balls[1] < 300 << 8);
        Phone.send('1', false);
        Phone.waitFor(() -> MainCanvas.kickStates[4] == 0);
        // The right flipper is its mirror, on key 3.
        Phone.put(206, 329, 0, 0);
        Phone.sleep(100);
        Phone.press('3');
        assertTrue(MainCanvas.balls[3] < -2000);

        // A wall sends the ball back: the left wall of area 0.
        Phone.put(140, 300, -3000, 0);
        Phone.waitFor(() -> MainCanvas.balls[2] > 0);
        assertTrue(MainCanvas.balls[0] > 130 << 8);

        // A drop target of row 3 (sprite 55) scores 300 through handleEvent and drops.
        int score = MainCanvas.score;
        int gauge = MainCanvas.gauges[0];
        Phone.put(216, 280, 0, -3000);
        Phone.waitFor(() -> (MainCanvas.spriteStates[55] & 1) == 0);
        assertEquals(score + 300, MainCanvas.score);
        assertEquals(gauge + 20, MainCanvas.gauges[0]);

        // Passing 400000 points gives an extra ball.
        MainCanvas.score = 399900;
        Phone.put(240, 280, 0, -3000);
        Phone.waitFor(() -> MainCanvas.extraBalls == 1);
        // The next extra ball then needs 800000.
        assertEquals(800000, MainCanvas.nextExtraBall);

        // Three ship hits within two seconds of each other pay the chain bonus, 3 * 3 * 500
        // (with the ball held, so that nothing else scores meanwhile).
        Phone.park(192, 240);
        score = MainCanvas.score;
        MainCanvas.shipCombo = 3;
        // One millisecond past the two-second window, so the chain closes and pays 3 * 3 * 500 =
        // 4500.
        MainCanvas.shipHitTime = MainCanvas.comboClock - 2001;
        Phone.waitFor(() -> MainCanvas.shipCombo == 0);
        assertEquals(score + 4500, MainCanvas.score);
    }
}
