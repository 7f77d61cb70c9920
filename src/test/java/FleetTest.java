/*
 * Starts a level-4 game, waits for area 0's fleet to appear and move, and then drops the ball onto
 * ship 0 twice. The first hit must score 200 and leave the ship, and the second must remove it for
 * 800. The popup list is searched to see which amounts were shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Area 0's fleet: ships fly their path; a hit scores 200, destroying a ship 800. */
public class FleetTest {

    /**
     * scorePopups holds three ints per popup, with the shown value in the high 16 bits of the
     * first.
     */
    private static boolean popup(int value) {
        for (int i = 0; i < MainCanvas.scorePopupCount; i++) {
            if (MainCanvas.scorePopups[i * 3] >> 16 == value) {
                return true;
            }
        }
        return false;
    }

    /** Drops the ball onto ship 0; the hit sends it back up. */
    private static void hitShip() {
        // Ship coordinates are 24.8 fixed point, so >> 8 gives pixels. A positive vertical speed
        // of 6000 moves the ball down onto the ship.
        Phone.put(MainCanvas.ships[1] >> 8, MainCanvas.ships[2] >> 8, 0, 6000);
    }

    @Test
    public void shipsFlyAndTakeTwoHitsFromLevelFour() {
        Phone.startToMainMenu(Phone.FIRE);
        Phone.newGame(1);
        Phone.launch();
        MainCanvas.setDifficulty(3);
        Phone.park(192, 240);
        Phone.waitFor(() -> MainCanvas.shipCount > 0);
        int x = MainCanvas.ships[1], y = MainCanvas.ships[2];
        Phone.waitFor(() -> MainCanvas.ships[1] != x || MainCanvas.ships[2] != y);

        int ships = MainCanvas.shipCount;
        int score = MainCanvas.score;
        hitShip();
        // After one hit, ship 0's entry 5 goes to 1 while the ship count holds, because from level
        // 4 a ship takes two hits.
        Phone.waitFor(() -> MainCanvas.ships[5] == 1);
        assertTrue(popup(200));
        assertEquals(ships, MainCanvas.shipCount);
        // Uses >= because other scoring can add points during the waits.
        assertTrue(MainCanvas.score >= score + 200);
        hitShip();
        Phone.waitFor(() -> MainCanvas.shipCount < ships);
        assertTrue(popup(800));
        assertTrue(MainCanvas.score >= score + 1000);
    }
}
