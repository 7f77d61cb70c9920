import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The battle of level 4, two enemies with two chains each: a downed enemy's chains are gone. */
public class BattleChainTest {

    @Test
    public void chainsOfADownedEnemyNoLongerHitTheCraft() {
        Phone.startToMainMenu(Phone.FIRE);
        Phone.newGame(1);
        Phone.launch();
        BattleTest.enterBattle(3);
        // Level 4 is difficulty 3; two enemies with two chains each make four.
        assertEquals(4, MainCanvas.chainCount);

        // Enemy 0 is shot down, with the craft kept safe under it.
        MainCanvas.enemies[3] = 1;
        BattleWinTest.shootDown(0, System.currentTimeMillis() + 60000);

        // Enemy 1's chains are now the first two, and the last chain is no longer moved: even
        // where the craft stands, away from enemy 1, it does not hit it.
        MainCanvas.balls[0] = MainCanvas.enemies[7] + 48896 < 49152 ? 58752 : 39552;
        Phone.sleep(100);
        // Chain 3's fields 3 and 4, at 26 values a chain, are put on the craft itself.
        MainCanvas.chains[3 * 26 + 3] = MainCanvas.balls[0];
        MainCanvas.chains[3 * 26 + 4] = MainCanvas.balls[1];
        // With no bomb and no invulnerability left, only a chain could cost a life here.
        MainCanvas.bombCount = 0;
        MainCanvas.invulnerableTime = 0;
        Phone.sleep(100);
        assertEquals(2, MainCanvas.craftLives);
    }
}
