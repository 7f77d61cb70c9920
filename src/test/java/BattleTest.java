import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Area 2, the battle: through the gate, the craft moves and fires; bombs cost lives; lost, and resumed. */
public class BattleTest {

    /** Drops a bomb onto the craft. */
    static void bomb() {
        // A hit during invulnerability costs no life, so it is cleared first.
        MainCanvas.invulnerableTime = 0;
        // Bomb 0 starts at the craft's x, so it falls onto it.
        MainCanvas.bombs[0] = MainCanvas.balls[0];
        MainCanvas.bombs[1] = 24000;
        MainCanvas.bombs[2] = 0;
        MainCanvas.bombs[3] = 2048;
        MainCanvas.bombCount = 1;
    }

    /** With regions 0 and 1 finished (3 and 4 are, below level 3), the ball goes up the gate. */
    static void enterBattle() {
        // Full gauges 0 and 1 finish those regions, which opens the gate.
        MainCanvas.setGauge(0, 100);
        MainCanvas.setGauge(1, 100);
        // The ball is placed below the gate moving up; a negative speed is upward.
        Phone.put(180, 140, 0, -3000);
        Phone.waitFor(() -> MainCanvas.currentArea == 2 && MainCanvas.inBattle);
        // The battle's messages wait for fire; play goes on only once they are gone.
        while (Phone.holds(() -> MainCanvas.messageVisible)) {
            Phone.press(Phone.FIRE);
        }
    }

    /** Enters the battle of the given difficulty, with regions 3 and 4 finished too. */
    static void enterBattle(int difficulty) {
        MainCanvas.setDifficulty(difficulty);
        // Both counts at 25600 finish regions 3 and 4, which from level 3 on are not finished by
        // default.
        MainCanvas.bonusCount = 25600;
        MainCanvas.secondBonusCount = 25600;
        enterBattle();
    }

    @Test
    public void craftMovesFiresLosesLivesAndTheBall() {
        Phone.startToMainMenu(Phone.FIRE);
        Phone.newGame(1);
        Phone.launch();
        enterBattle();
        assertEquals(2, MainCanvas.craftLives);

        int x = MainCanvas.balls[0];
        Phone.hold('3', 300);
        assertTrue(MainCanvas.balls[0] > x);
        x = MainCanvas.balls[0];
        Phone.press('4');
        // One press of '4' moves the craft exactly 1024 left: 4 px in 8.8 fixed point.
        assertEquals(x - 1024, MainCanvas.balls[0]);
        Phone.waitFor(() -> MainCanvas.shotCount > 0);

        bomb();
        Phone.waitFor(() -> MainCanvas.craftLives == 1);
        assertEquals(MainCanvas.messages[92], MainCanvas.savedText);

        // The last life: cut-scene 7, which select skips to the wipe 8, then the ball is over.
        Phone.waitFor(() -> MainCanvas.invulnerableTime <= 0);
        // Only after invulnerability has run out can this second bomb take the last life.
        bomb();
        Phone.waitFor(() -> MainCanvas.scene == 7);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> MainCanvas.scene == 8);
        // One of three balls is spent, so two are left.
        Phone.waitFor(() -> MainCanvas.ballsLeft == 2 && MainCanvas.messageVisible);

        // The next ball goes on from the save taken in the battle, which starts it as on entry:
        // the bars that hold the fire come back.
        assertTrue(MainCanvas.inBattle);
        assertTrue(MainCanvas.barsTimer > 0);
    }
}
