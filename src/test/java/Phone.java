import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator's default device, set up as org.microemu.app.Headless does, with
 * the record stores in memory. start() runs GameMidlet on it, as the phone does, and press()
 * sends it key presses.
 */
final class Phone {

    /**
     * Codes as the canvas receives them; send reads keyHeld[key + 50], so FIRE (-5) checks index
     * 45 and the digit '1' (49) checks index 99.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    /** Starts the game, answers its sound question with the given key and skips the intro. */
    static void startToMainMenu(int soundAnswer) {
        start();
        // Each step waits on its own state, so a press lost while the game changes screens is
        // simply sent again.
        pressUntil(soundAnswer, () -> !MainCanvas.messageOpen);
        pressUntil(FIRE, () -> !MainCanvas.logoShowing);
        pressUntil(FIRE, () -> MainCanvas.introTime >= 23000);
        pressUntil(FIRE, () -> !MainCanvas.showingIntro);
    }

    /**
     * From the main menu: New game with the given number of players, the default names and
     * the normal table, up to the first ball's summary.
     */
    static void newGame(int players) {
        pressUntil(FIRE, () -> menu() == 4);
        pressUntil(DOWN, () -> MainCanvas.selectedName == -1);
        for (int i = 1; i < players; i++) {
            // A copy of i, because the lambda may only capture an effectively final variable.
            int count = i + 1;
            // Each RIGHT raises nameCount by one, so players of 1 or less adds no name.
            pressUntil(RIGHT, () -> MainCanvas.nameCount == count);
        }
        pressUntil(UP, () -> MainCanvas.selectedName == -2);
        pressUntil(FIRE, () -> menu() == 7);
        pressUntil(FIRE, () -> MainCanvas.gameActive && MainCanvas.scene == 2);
        // Select skips the ball-start scene to the summary.
        pressUntil(FIRE, () -> MainCanvas.scene == 0 && MainCanvas.messageVisible);
    }

    /**
     * Presses the key until the condition holds, at most three times: the game empties its key
     * queue (resetKeys) when it goes between menus and play, so a key sent then is lost.
     */
    static void pressUntil(int key, Condition condition) {
        // Three attempts of up to 150 * 10 ms each, so the helper fails after about 4.5 s plus the
        // presses.
        for (int attempt = 0; attempt < 3; attempt++) {
            press(key);
            for (int wait = 0; wait < 150; wait++) {
                if (holds(condition)) {
                    // Lets the game loop finish the step that reached the state before the next
                    // key arrives.
                    sleep(100);
                    return;
                }
                sleep(10);
            }
        }
        throw new AssertionError("key " + key + " did not take the game there");
    }

    /** Pages through the messages up to the launch, then waits for the ball to move. */
    static void launch() {
        while (holds(() -> MainCanvas.messageVisible)) {
            press(FIRE);
        }
        waitFor(() -> MainCanvas.ballTimers[0] < 400);
    }

    /**
     * Puts ball 0 at (x, y) in pixels with the given velocity, as if it had rolled there. The
     * ball is held first, as a ball waiting for its launch is, so the game loop does not move it
     * while it is being placed.
     */
    static void put(int x, int y, int vx, int vy) {
        // The ball is held first and given 60 ms, so a game step already under way ends before the
        // position is written.
        MainCanvas.ballTimers[0] = 100000;
        sleep(60);
        MainCanvas.burstTimer = -1;
        // Positions are stored in 1/256 pixel, so x = 192 becomes 49152; the velocities are
        // written unshifted.
        MainCanvas.balls[0] = x << 8;
        MainCanvas.balls[1] = y << 8;
        MainCanvas.balls[2] = vx;
        MainCanvas.balls[3] = vy;
        // Writing -1 lets the game loop move the ball again.
        MainCanvas.ballTimers[0] = -1;
    }

    /** Holds ball 0 at (x, y), as a ball waiting for its launch is held. */
    static void park(int x, int y) {
        put(x, y, 0, 0);
        MainCanvas.ballTimers[0] = 100000;
    }

    /** Drops ball 0 into the drain, below the flippers, and waits until the ball is over. */
    static void drain() {
        letGo(192, 342, 2000);
    }

    /** Lets ball 0 go at (x, y), falling at the given speed, and waits until the ball is over. */
    static void letGo(int x, int y, int vy) {
        // A key that changes when a ball ends or the turn passes, e.g. 3 balls left for player 1
        // gives 31; it stays distinct only while currentPlayer is below 10.
        int round = MainCanvas.ballsLeft * 10 + MainCanvas.currentPlayer;
        put(x, y, 0, vy);
        waitFor(() -> MainCanvas.ballsLeft * 10 + MainCanvas.currentPlayer != round || MainCanvas.screenState == 5
                || MainCanvas.extraBallTurn);
    }

    static int menu() {
        // The menu at the top of the menu stack.
        return MainCanvas.menuStack[MainCanvas.menuDepth];
    }

    /** Starts the game and waits for its first question, whether to turn sound on. */
    static void start() {
        device("GameMidlet");
        waitFor(() -> MainCanvas.messageOpen && MainCanvas.messageIndex == 9);
    }

    /**
     * Waits up to thirty seconds for the condition, failing the test when it does not come, then
     * lets the game loop finish the step it is in (which may drop held keys) before going on.
     */
    static void waitFor(Condition condition) {
        // An absolute deadline of 30 s from the first check.
        long end = System.currentTimeMillis() + 30000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                // The message reports where the ball and game stood, in pixels, to show where it
                // stopped.
                throw new AssertionError("the game did not get there in time: ball " + (MainCanvas.balls[0] >> 8) + ","
                        + (MainCanvas.balls[1] >> 8) + ", scene " + MainCanvas.scene + ", state " + MainCanvas.screenState
                        + ", message " + MainCanvas.messageVisible + " " + MainCanvas.lineTexts[0]);
            }
            sleep(10);
        }
        sleep(100);
    }

    /** The lock makes the game thread's latest writes visible here on every check. */
    static synchronized boolean holds(Condition condition) {
        return condition.holds();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Turns the interrupt into an unchecked exception, so the helpers need no throws
            // clause.
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases each key in turn, as the phone's keypad does. */
    static void press(int... keys) {
        for (int key : keys) {
            send(key, true);
            send(key, false);
        }
    }

    /** Holds the key down for the given time. */
    static void hold(int key, long millis) {
        send(key, true);
        sleep(millis);
        send(key, false);
    }

    /** Sends a key event and gives the game loop up to 300 ms to take it. */
    static void send(int key, boolean down) {
        if (down) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        } else {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        }
        // Gives up after 30 * 10 ms without failing, then allows 40 ms more either way.
        for (int wait = 0; wait < 30 && !holds(() -> MainCanvas.keyHeld[key + 50] == down); wait++) {
            sleep(10);
        }
        sleep(40);
    }

    private static Common emulator;

    static synchronized void device(String... midlet) {
        // Only the first call builds the emulator; later calls return at once, whatever names they
        // pass, so one JVM runs one game for all the tests.
        if (emulator != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources come from the current MIDlet's class, so the game's own files are
                // found on the test class path.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                // Every platform request is refused.
                return false;
            }
        };
        emulator = new Common(context);
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--usesystemclassloader"));
        // The MIDlet names follow the options.
        params.addAll(Arrays.asList(midlet));
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // With no name the device is set up but no MIDlet is started.
        if (midlet.length > 0) {
            emulator.initMIDlet(true);
        }
    }
}
