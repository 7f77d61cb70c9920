import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Winning battles: levels 1-4 go on through the level-clear scene; level 5 gives the ending. */
public class BattleWinTest {

    /** Puts each enemy one hit from down, then shoots them all down. */
    private static void shootDownAll() {
        for (int enemy = 0; enemy < MainCanvas.enemyCount; enemy++) {
            // Seven values per enemy; field 3 at 1 leaves one hit to bring it down.
            MainCanvas.enemies[enemy * 7 + 3] = 1;
        }
        // One deadline, a minute away, is shared by all the enemies.
        long end = System.currentTimeMillis() + 60000;
        for (int enemy = 0; enemy < MainCanvas.enemyCount; enemy++) {
            shootDown(enemy, end);
        }
    }

    /**
     * Puts the craft under the enemy until it is shot down, failing at the given time, and keeps
     * it safe from the bombs that fall on it there, which would otherwise lose the battle on a
     * slow run.
     */
    static void shootDown(int enemy, long end) {
        while (Phone.holds(() -> MainCanvas.enemies[enemy * 7 + 3] > 0)) {
            assertTrue("enemy " + enemy + " was not shot down", System.currentTimeMillis() < end);
            // Set again on every pass, so it never runs out while the craft waits under the enemy.
            MainCanvas.invulnerableTime = 1000;
            // The craft goes to the enemy's x plus 48896, kept within 39552..58752: enemy x 0
            // gives 48896, inside the range.
            MainCanvas.balls[0] = Math.max(39552, Math.min(58752, MainCanvas.enemies[enemy * 7] + 48896));
            Phone.sleep(20);
        }
    }

    @Test
    public void levelOneWonThenTheLastLevelEndsTheGame() {
        Phone.startToMainMenu(Phone.FIRE);
        Phone.newGame(1);
        Phone.launch();
        BattleTest.enterBattle();
        int score = MainCanvas.score;
        shootDownAll();
        Phone.waitFor(() -> MainCanvas.scene == 5);
        // The level only goes up when the clear scene is left.
        assertEquals(0, MainCanvas.difficulty);
        Phone.press(Phone.FIRE);
        // The first press does not leave the scene; the second, once the timer passes 5500, does.
        Phone.waitFor(() -> MainCanvas.sceneTimer >= 5500);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> MainCanvas.scene == 0 && MainCanvas.messageVisible);
        assertEquals(1, MainCanvas.difficulty);
        assertEquals("Level 2", MainCanvas.lineTexts[1]);
        assertTrue(MainCanvas.score >= score + 20000);

        // The last level, with every region finished.
        Phone.launch();
        BattleTest.enterBattle(4);
        assertEquals(3, MainCanvas.enemyCount);
        shootDownAll();
        Phone.waitFor(() -> MainCanvas.scene == 6);
        // Entry 474 at 0 unlocks the wide table, as the cheat does.
        assertEquals(0, MainCanvas.indexTable[474]);
        assertEquals(1, MainCanvas.readRecord("ropt")[4]);

        // The ending cannot be left before its credits end, then it finishes the game's balls.
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> MainCanvas.sceneTimer >= 5500);
        Phone.press(Phone.FIRE);
        assertEquals(6, MainCanvas.scene);
        // The timer is moved to the end of the credits so the next press is taken.
        MainCanvas.sceneTimer = 104080;
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> MainCanvas.freshStart && MainCanvas.ballsLeft < 3);
    }
}
