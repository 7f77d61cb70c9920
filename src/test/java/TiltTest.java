import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Nudges push the ball and shake the view; too many tilt the table until the ball drains; steering is a rule. */
public class TiltTest {

    @Test
    public void nudgeWarnTiltThenSteer() {
        Phone.startToMainMenu(Phone.FIRE);
        Phone.newGame(1);
        Phone.launch();

        Phone.put(192, 300, 0, 0);
        // Key 4 pushes the ball left; the nudge direction is back to 0 once the press is over.
        Phone.press('4');
        assertTrue(MainCanvas.balls[2] < -300);
        assertEquals(0, MainCanvas.nudgeDirection);
        boolean warned = false;
        // At most six nudges; the warning must show on some press before the tilt.
        for (int i = 0; i < 6 && !MainCanvas.tilted; i++) {
            warned |= MainCanvas.messages[106].equals(MainCanvas.lineTexts[0]);
            Phone.press('6');
        }
        assertTrue(warned);
        assertTrue(MainCanvas.tilted);
        // TILT: the flippers stay dead and the table's lights and targets are off.
        assertEquals(1, MainCanvas.kickStates[4]);
        assertFalse(MainCanvas.bodyActive[2]);
        Phone.park(178, 329);
        Phone.press('1');
        // With the table tilted, key 1 sends the parked ball nowhere upward.
        assertTrue(MainCanvas.balls[3] >= 0);

        // The flippers stay up until the ball is lost, yet a ball let go at rest on either inlane
        // rolls over the raised flipper into the drain by itself; the next ball plays normally.
        rollsIntoTheDrain(225, 318, "Ball 2");
        Phone.park(192, 300);
        // The next ball is tilted again, to drain it from the other inlane.
        for (int i = 0; i < 6 && !MainCanvas.tilted; i++) {
            Phone.press('6');
        }
        assertTrue(MainCanvas.tilted);
        rollsIntoTheDrain(144, 305, "Ball 3");

        // The steering target (code 63) turns gravity off and lets the keys push the ball.
        Phone.put(142, 180, 0, -3000);
        Phone.waitFor(() -> MainCanvas.steerTimer > 0);
        Phone.put(192, 200, 0, 0);
        Phone.hold(Phone.UP, 300);
        assertTrue(MainCanvas.balls[3] < -300);
    }

    private static void rollsIntoTheDrain(int x, int y, String nextBall) {
        // A vertical speed of 0 leaves the ball at rest; letGo returns only after the ball is
        // over.
        Phone.letGo(x, y, 0);
        assertFalse(MainCanvas.tilted);
        Phone.waitFor(() -> MainCanvas.messageVisible);
        // The third text line names the ball that comes next.
        assertEquals(nextBall, MainCanvas.lineTexts[2]);
        Phone.launch();
    }
}
