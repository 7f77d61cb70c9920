import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] pixelBuffer;
    public static final byte[] ihdrTag = "IHDR".getBytes();
    public static final byte[] plteChunkType = "PLTE".getBytes();
    public static final byte[] trnsTag = "tRNS".getBytes();
    public static final byte[] TAG_IEND = "IEND".getBytes();
    public static short[][] spriteFrames;
    public static byte[] scratchBuffer = new byte[4096];
    public static byte[] dataBuffer2 = new byte[13024];
    public static int[] frameOrder = new int[239];
    public static int frameCounter2 = 0;
    public static Player[] players;
    public static ToneControl[] toneControls;
    public static boolean isRunning = false;
    public static VolumeControl volumeControl;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font fontSmall = Font.getFont(0, 0, 8);
    public static int bgColor;
    public static int frameCounter;
    public static int frameDelta;
    public static boolean paused;
    public static int focusX;
    public static byte[] musicVolumes;
    public static short[] indexTable;
    public static byte currentMode;
    public static boolean ready;
    public static String[] messages = new String[129];
    public static boolean[] enabledItems = new boolean[110];
    public static Graphics backBuffer2;
    public static boolean needsRedraw2;
    public static boolean gameActive;
    public static boolean refreshPending;
    public static boolean eventPending;
    public static boolean visible;
    public static int[] counters = new int[5];
    public static int[] tempBuffer = new int[8];
    public static int tickCount;
    public static int activeKey;
    public static int selectedIndex;
    public static int eventCode;
    public static int lastKey;
    public static int activeSlot;
    public static byte subMode;
    public static int[] scoreValues;
    public static int ammo;
    public static String[] labels2 = new String[100];
    public static boolean gameOver;
    public static int textY;
    public static int stage;
    public static int cursorX;
    public static int bubbleCount;
    public static int[] bubbles;
    public static int roundIndex;
    public static int[] effectSlots;
    public static int sceneStep;
    public static int[] projectionBuffer;
    public static int delayTimer;
    public static int waveIndex;
    public static int pendingAction;
    public static int blockCount;
    public static int blockColor;
    public static int eventTimer;
    public static int blinkTimer;
    public static int comboLimit;
    public static int coins;
    public static int[] barColors;
    public static int activeLevel;
    public static short[] sinTable;
    public static int animFrame;
    public static int selectedSlot;
    public static boolean effectsEnabled;
    public static boolean firstRun;
    public static int playTime;
    public static int[] counts;
    public static int difficulty;
    public static boolean spawnBlocked;
    public static boolean noticePending;
    public static boolean dirty;
    public static boolean gameFinished;
    public static int bonusCount;
    public static int secondBonusCount;
    public static int spriteTimer;
    public static int bonusTimer;
    public static int continuesLeft;
    public static int bossTimer;
    public static int cameraX2;
    public static int cameraOffset2;
    public static int cameraOffset;
    public static int burstTimer;
    public static int scene;
    public static int sceneTime;
    public static int nextBonusScore;
    public static int comboState;
    public static int comboCount;
    public static int comboTimer;
    public static int lastComboTime;
    public static int chainLength;
    public static int stepCount;
    public static int turnCount;
    public static boolean hudDirty;
    public static int aimOffset;
    public static int achievementMask;
    public static int animClock;
    public static boolean messageVisible;
    public static int selectedLevel;
    public static boolean debugMode;
    public static int accumulatedTime;
    public static int gameState;
    public static short[] edgeData;
    public static int[] groupOffsets;
    public static int bodyCount;
    public static boolean[] unlocked;
    public static byte[] flags2;
    public static byte[] levelData;
    public static short[] actorData;
    public static int cooldown;
    public static boolean gameOver2;
    public static int activeCount;
    public static int[] actorStates;
    public static int[] entityHealth;
    public static byte[] entityFlags;
    public static int saveSlot;
    public static int menuState;
    public static int alertLevel;
    public static boolean stageInProgress;
    public static int extraLives;
    public static int colorMode;
    public static int canvasWidth;
    public static int[] slotScores;
    public static boolean dialogActive;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static boolean skipIntro;
    public static final void selectColorMode(int option) {
        // Only options 17 and 18 take effect. Any other value leaves the mode and width unchanged.
        if (option == 17) {
            colorMode = 0;
            canvasWidth = 256;
            startEvent(32, 1);
        } else if (option == 18) {
            colorMode = 1;
            canvasWidth = 384;
            startEvent(32, 1);
        }
    }

    public static final int rewardFor(int slot, int level) {
        if (level < 2) {
            // Level 0 gives 2000000 and level 1 gives 1000000. Levels 2..6 give 500000 down to
            // 100000, levels 7 and 8 give 50000 and 25000, and everything from 9 on gives 10000.
            // The slot argument does not change the result.
            return (2 - level) * 1000000;
        } else if (level < 7) {
            return 700000 - level * 100000;
        } else if (level < 9) {
            return 225000 - level * 25000;
        } else {
            return 10000;
        }
    }

    public static final String playerName(int slot, int index) {
        return "Mr.G";
    }

    public static final int noValue(int first, int second) {
        return -1;
    }

    public static final void updatePhase(int delta) {
        // activeLevel keeps counting down until it goes negative. The HUD is drawn only while it
        // is above zero.
        if (activeLevel >= 0) {
            activeLevel -= delta;
        }
        // animClock advances four times as fast as the update delta.
        animClock += delta << 2;
        selectMenu(delta);
        pruneTrails(delta);
        updateSparks(delta);
        switch (scene) {
            case 0:
                if (dialogActive) {
                    return;
                }
                // This is a one-shot countdown. It fires only on the update that takes the value
                // below zero, and after that the > 0 guard stops it. A value of zero or below
                // means idle.
                if (cameraOffset2 > 0 && (cameraOffset2 -= delta) < 0) {
                    deactivateSprite(36);
                    unlocked[0] = false;
                    addBubble(49152, 87552);
                }
                if (burstTimer >= 0) {
                    burstTimer -= frameDelta;
                }
                if (!gameOver2 && bossTimer > 0) {
                    if (isKeyDown(131099)) {
                        // Actor records are six ints long. Fields 2 and 3 are nudged by 4*delta
                        // while a key is held, and only during the boss timer.
                        for (int index = 0; index < activeCount; index++) {
                            actorStates[(index * 6) + 3] -= delta * 4;
                        }
                    }
                    if (isKeyDown(131101)) {
                        for (int index = 0; index < activeCount; index++) {
                            actorStates[(index * 6) + 3] += delta * 4;
                        }
                    }
                    if (isKeyDown(131103)) {
                        for (int index = 0; index < activeCount; index++) {
                            actorStates[(index * 6) + 2] -= delta * 4;
                        }
                    }
                    if (isKeyDown(131105)) {
                        for (int index = 0; index < activeCount; index++) {
                            actorStates[(index * 6) + 2] += delta * 4;
                        }
                    }
                }
                // The same one-shot pattern as cameraOffset2. setDifficulty parks both timers at
                // -1.
                if (spriteTimer > 0 && (spriteTimer -= delta) < 0) {
                    deactivateSprite(13);
                    deactivateSprite(14);
                    deactivateSprite(15);
                    releaseSprite(31);
                    playSound(41, 128, 1);
                }
                if (bonusTimer > 0 && (bonusTimer -= delta) < 0) {
                    deactivateSprite(10);
                    deactivateSprite(11);
                    deactivateSprite(12);
                    releaseSprite(30);
                    playSound(41, 128, 1);
                }
                if (gameState == 0) {
                    updateFleet(delta);
                }
                if (gameState == 1) {
                    updateChain(delta);
                }
                if (gameState == 3 || gameState == 4) {
                    updateEnemies(delta);
                }
                drawSwing(delta);
                // A full gauge (25600, which is 100 << 8) stops draining, so once filled it stays
                // full. Otherwise it loses delta >> 2 per update and is clamped at zero.
                if (bonusCount < 25600 && (flags2[149] & 1) != 1) {
                    bonusCount -= delta >> 2;
                    if (bonusCount < 0) {
                        bonusCount = 0;
                    }
                }
                resetOffset(151);
                // The offset scales with the gauge. At 25600 the x offset is -8*25600/100 = -2048
                // and the y offset is twice that, -4096.
                shiftOffset(151, ((-8) * bonusCount) / 100, ((-8) * bonusCount) / 100 * 2);
                resetMarker(32);
                moveMarker(32, ((-8) * bonusCount) / 100, ((-8) * bonusCount) / 100 * 2);
                resetOffset(176);
                shiftOffset(176, ((-8) * bonusCount) / 100, ((-8) * bonusCount) / 100 * 2);
                // The gauge value passed on is in 0..100, because bonusCount never exceeds 25600.
                setLevel(3, bonusCount >> 8);
                if (secondBonusCount < 25600 && (flags2[200] & 1) != 1) {
                    secondBonusCount -= delta >> 2;
                    if (secondBonusCount < 0) {
                        secondBonusCount = 0;
                    }
                }
                resetOffset(202);
                shiftOffset(202, (8 * secondBonusCount) / 100, ((-8) * secondBonusCount) / 100 * 2);
                resetMarker(56);
                moveMarker(56, (8 * secondBonusCount) / 100, ((-8) * secondBonusCount) / 100 * 2);
                resetOffset(229);
                shiftOffset(229, (8 * secondBonusCount) / 100, ((-8) * secondBonusCount) / 100 * 2);
                setLevel(4, secondBonusCount >> 8);
                if (gameState == 2) {
                    stopGroupAt(delta);
                    if (cameraX2 >= 0) {
                        cameraX2 -= delta << 6;
                    }
                    if (cameraOffset >= 0) {
                        cameraOffset += delta;
                    }
                }
                // At most one extra life per update, even if accumulatedTime jumped past several
                // 400000 steps at once.
                if (accumulatedTime >= nextBonusScore) {
                    extraLives++;
                    nextBonusScore += 400000;
                    showMessage(messages[107], 2000, false);
                }
                // The chain pays out only after 2000 units without a new combo. A chain of 4 gives
                // 4*4*500 = 8000.
                if (chainLength >= 3 && playTime > lastComboTime + 2000) {
                    int bonus = chainLength * chainLength * 500;
                    showMessage(formatString(messages[109], new String[]{new StringBuffer().append(chainLength).toString(), new StringBuffer().append(bonus).toString()}), 2000, false);
                    addTime(bonus);
                    chainLength = 0;
                }
                continuesLeft -= delta;
                bossTimer -= delta;
                playTime += delta;
                return;
            case 1:
                return;
            case 2:
                advanceAnimation(frameDelta);
                return;
            case 3:
                loadGroup(frameDelta);
                return;
            case 4:
                updateScene(frameDelta);
                return;
            case 5:
                updateTimeline(frameDelta);
                return;
            case 6:
                tick(frameDelta);
                return;
            case 7:
                advanceTimer(frameDelta);
                return;
            case 8:
                // The test fires once, when sceneTime crosses 600. That is in the middle of the
                // 500..700 all-black stretch drawn for scene 8, so the swap is hidden. At 1200 the
                // opening wipe has finished and play resumes.
                if (sceneTime < 600 && sceneTime + delta >= 600) {
                    markDirty();
                }
                sceneTime += delta;
                if (sceneTime >= 1200) {
                    setScene(0, 0);
                    return;
                }
                return;
            case 9:
                if (gameFinished) {
                    markDirty();
                    return;
                } else {
                    setScene(0, 0);
                    return;
                }
            default:
                return;
        }
    }

    public static final void startLevel(int level) {
        startDefaultTransition(true);
        setScene(4, 0);
        setCursorPos(level);
        selectedLevel = level;
    }

    public static final int iconFor(int index) {
        if (gameState == 2) {
            int i = -1;
            if (comboLimit > 1) {
                if (cameraOffset < 0) {
                    // The icon blinks by hiding during the upper half of each 256-unit blinkTimer
                    // period.
                    if (!messageVisible && blinkTimer >= 0 && (blinkTimer & 255) >= 128) {
                        return i;
                    }
                    return 26;
                }
                // One icon step per 240 units of cameraOffset. Step 0 gives 51, steps 1..5 give
                // 27..31, and from step 6 the countdown is stopped here by setting cameraOffset to
                // -1, so this getter has a side effect.
                int step = cameraOffset / 240;
                if (step == 0) {
                    return 51;
                }
                if (step >= 6) {
                    cameraOffset = -1;
                    return 26;
                }
                return 27 + (step - 1);
            } else if (comboLimit <= 0) {
                return i;
            } else {
                i = 32;
                // This blink flips at a different boundary from the one above: the icon hides when
                // the low byte is above 127, and only while blinkTimer is positive.
                if (blinkTimer > 0 && (blinkTimer & 255) > 127) {
                    i = -1;
                }
                return i;
            }
        } else if (scene == 8 || scene == 9 || dirty || burstTimer >= 0) {
            return -1;
        } else {
            if ((entityFlags[index] & 1) != 0 && entityHealth[index] > 0 && entityHealth[index] < 600) {
                // Health 1..599 maps to frame 0..8, and frames 7 and 8 fold back to 5 and 4. For
                // example, health 300 gives 9*300/600 = 4 and icon 51, and health 1 gives frame 8
                // and icon 51 as well.
                int frame = (9 * (600 - entityHealth[index])) / 600;
                return 47 + (frame > 6 ? 12 - frame : frame);
            } else if (activeCount > 1 && index == 0) {
                return 56;
            } else {
                if (bossTimer > 0) {
                    // While the boss timer runs, the icon alternates between 56 and 51 every 128
                    // units.
                    if ((bossTimer & 255) < 128) {
                        return 56;
                    }
                    return 51;
                } else if (continuesLeft <= 0) {
                    return 51;
                } else {
                    // The continue countdown alternates between 54 and 55 every 128 units.
                    if ((continuesLeft & 255) < 128) {
                        return 54;
                    }
                    return 55;
                }
            }
        }
    }

    public static final void drawOverlay(int code, int x, int y) {
        int size;
        if (code == 268435456) {
            if (scene == 4) {
                drawScene();
            } else if (scene == 5) {
                renderFrame();
            } else if (scene != 2 || sceneTime >= 14000) {
                if (scene == 6) {
                    render();
                }
            } else {
                drawIntro();
            }
        } else if (code == 0) {
            if (cameraX2 > 0) {
                backBuffer2.setColor(990991);
                // cameraX2 acts as a fraction of 65536. For example, 32768 gives a size of 8. Two
                // bars grow outward from x+192, and the value shrinks by delta << 6 per update, so
                // a full bar lasts 1024 units of delta.
                size = (17 * cameraX2) >> 16;
                backBuffer2.fillRect((x + 175) + (17 - size), y + 108, size, 3);
                backBuffer2.fillRect((x + 175) + 17, y + 108, size, 3);
            }
            // In scene 3 the top byte of sceneTime is a flag and the low 24 bits are a time. The
            // bar is shown only while the flag is 1 and the time is under 2000. A time of 1000
            // gives size 6, which is a 12-pixel bar starting at x+186.
            if (scene == 3 && (-16777216 & sceneTime) == 16777216 && (sceneTime & 16777215) < 2000) {
                backBuffer2.setColor(990991);
                size = ((sceneTime & 16777215) * 12) / 2000;
                backBuffer2.fillRect((x + 180) + (12 - size), y + 109, size << 1, 10);
            }
            if (scene == 7) {
                drawSpinner(x + (actorStates[0] >> 8), y + (actorStates[1] >> 8));
            }
            if (burstTimer >= 0 && !dialogActive) {
                drawBurst(x + 192, y + 285, 2000 - burstTimer);
            }
        }
        // This is a separate test, not an else branch, so code 7 is handled even after the checks
        // above.
        if (code == 7) {
            if (gameState == 2) {
                paintSprites(x, y);
            }
            drawTrails(x, y);
            drawBubbles(x, y);
            drawScore(x, y);
            // The clip covers the full 128x160 screen, so the overlays below are not clipped by
            // earlier drawing.
            setClipRect(backBuffer2, 0, 0, 128, 160);
            if (gameOver2) {
                drawHud();
            } else if (activeLevel > 0) {
                drawHud();
                if (messageVisible && paused) {
                    drawFrame(backBuffer2, 42, 1, 159, 36, 0);
                }
            }
            if (hudDirty) {
                backBuffer2.setColor(990976);
                backBuffer2.fillRect(0, 0, 128, 13);
                backBuffer2.setColor(4153088);
                // The HUD strip is 13 rows tall, with stripes on odd rows 1..11 and a black rule
                // on row 12.
                for (size = 1; size < 12; size += 2) {
                    backBuffer2.drawLine(0, size, 127, size);
                }
                backBuffer2.setColor(0);
                backBuffer2.drawLine(0, 12, 127, 12);
                drawFrame(backBuffer2, 83, 3, 1, 20, 0);
                drawFrame(backBuffer2, alertLevel + 84, 22, 2, 20, 0);
                // Right-aligned value, at least eight digits wide
                int digitX = 118;
                int value = accumulatedTime;
                // Leading zeros pad the number to eight digits, and larger values keep going
                // leftward. For example, 1234 draws 4, 3, 2, 1 and then four zeros, with the last
                // digit at x = 118 - 7*9 = 55.
                for (int digits = 8; value > 0 || digits > 0; value /= 10, digits--) {
                    drawFrame(backBuffer2, (value % 10) + 84, digitX, 2, 20, 0);
                    digitX -= 9;
                }
                hudDirty = false;
            }
            // Scene 4 timeline: a closing wipe from 1800 to 2300, solid fill until 2500, and then
            // the scene shows. The skip key jumps straight to 2500.
            if (scene == 4 && sceneTime < 2500) {
                if (sceneTime >= 2300) {
                    backBuffer2.setColor(51151);
                    backBuffer2.fillRect(0, 0, 128, 160);
                } else if (sceneTime >= 1800) {
                    drawWipe(51151, true, ((sceneTime - 1800) << 8) / 500);
                }
            } else if ((scene == 5 || scene == 6) && sceneTime < 5500) {
                if (sceneTime >= 5300) {
                    backBuffer2.setColor(51151);
                    backBuffer2.fillRect(0, 0, 128, 160);
                } else if (sceneTime >= 4800) {
                    drawWipe(51151, true, ((sceneTime - 4800) << 8) / 500);
                }
            }
            // Scene 2 goes the other way: a solid fill from 9900, then an opening wipe from 10100
            // to 10600.
            if (scene == 2 && sceneTime >= 9900) {
                if (sceneTime < 10100) {
                    backBuffer2.setColor(789);
                    backBuffer2.fillRect(0, 0, 128, 160);
                } else if (sceneTime < 10600) {
                    drawWipe(0, false, ((sceneTime - 10100) << 8) / 500);
                }
            }
            if (scene == 8) {
                if (sceneTime < 500) {
                    drawWipe(0, true, (sceneTime << 8) / 500);
                } else if (sceneTime < 700) {
                    backBuffer2.setColor(0);
                    backBuffer2.fillRect(0, 0, 128, 160);
                } else {
                    drawWipe(0, false, ((sceneTime - 700) << 8) / 500);
                }
            }
            if (scene == 9) {
                backBuffer2.setColor(0);
                backBuffer2.fillRect(0, 0, 128, 160);
            }
            if (menuState == 4 && paused) {
                drawFrame(backBuffer2, 42, 1, 159, 36, 0);
            }
        }
    }

    // Striped wipe: bands grow while closing, shrink while opening
    public static final void drawWipe(int color, boolean down, int progress) {
        // progress runs 0..256, so step is 0..15 within each 16-pixel band. At progress 128 the
        // step is 8: closing draws 8-pixel bars, and opening leaves 7 rows starting 9 pixels down.
        int step = progress >> 4;
        backBuffer2.setColor(color);
        int y;
        if (down) {
            for (y = 0; y < 160; y += 16) {
                backBuffer2.fillRect(0, y, 128, step);
            }
            return;
        }
        for (y = 0; y < 160; y += 16) {
            backBuffer2.fillRect(0, (y + step) + 1, 128, 15 - step);
        }
    }

    public static final void initGame() {
        debugMode = false;
        if (musicVolumes[4] > 0) {
            indexTable[474] = (short) 0;
        }
        loadTrack(1);
        initFleetTables();
        initCurveTables();
        initBuffers();
        loadStrings(2);
        counts = new int[5];
        animClock = 0;
        bubbles = new int[192];
        effectSlots = new int[24];
        projectionBuffer = new int[384];
    }

    public static final void setScene(int scene, int time) {
        GameScreen.scene = scene;
        sceneTime = time;
        // Every scene change forces the HUD strip to be redrawn on the next frame.
        hudDirty = true;
    }

    public static final void restartLevel() {
        // playTime restarts at 1 rather than 0.
        playTime = 1;
        releaseSoundGroup(0);
        if (!skipIntro) {
            setCursorPos(0);
            startDefaultTransition(false);
            setScene(2, 0);
            stopAllSounds();
            playSound(3, 170, 1);
        } else {
            showSummary();
            setScene(0, 0);
        }
        hudDirty = true;
    }

    public static final void handleKeyInput(int key) {
        if (menuState == 4) {
            // Any key press takes menu state 4 back to 2 before the key is handled.
            menuState = 2;
        }
        if (!dialogActive) {
            if (gameState == 2) {
                if (hasKeyMapping(key, 131091)) {
                    aimOffset--;
                }
                if (hasKeyMapping(key, 131093)) {
                    aimOffset++;
                }
            } else if (bossTimer <= 0 && !gameOver2) {
                if (hasKeyMapping(key, 131095)) {
                    startTransition(3);
                    if (!gameOver2) {
                        playSound(18, 128, 1);
                    }
                }
                if (hasKeyMapping(key, 131091)) {
                    startTransition(0);
                    if (!gameOver2) {
                        playSound(18, 128, 1);
                    }
                }
                if (hasKeyMapping(key, 131093)) {
                    startTransition(1);
                    if (!gameOver2) {
                        playSound(18, 128, 1);
                    }
                }
                if (hasKeyMapping(key, 131097)) {
                    startTransition(2);
                    playSound(18, 128, 1);
                }
            }
        } else if (hasKeyMapping(key, 262153)) {
            switch (scene) {
                case 2:
                    clearSlot(3);
                    showSummary();
                    setScene(0, 0);
                    break;
                case 3:
                    deactivateSprite(107);
                    unlocked[77] = false;
                    clearTouchPending();
                    endTransition();
                    setScene(0, 0);
                    showMessage(messages[93], 2000, false);
                    break;
                case 4:
                    // The first press skips the intro. Sprites are advanced by the time left until
                    // 1500 and the clock is set to 2500. A second press, once sceneTime is at or
                    // past 2500, leaves the scene.
                    if (sceneTime < 1500) {
                        updateSprites(1500 - sceneTime);
                    }
                    if (sceneTime < 2500) {
                        sceneTime = 2500;
                        bubbleCount = 0;
                        sceneStep = 0;
                        playSound(9, 146, 1);
                        switch (selectedLevel) {
                            case 0:
                                showMessageStyled(messages[86], 4194303, false, false, 4, 51151, -1, -1);
                                break;
                            case 1:
                                showMessageStyled(messages[87], 4194303, false, false, 4, 51151, -1, -1);
                                break;
                            case 3:
                                showMessageStyled(messages[88], 4194303, false, false, 4, 51151, -1, -1);
                                break;
                            case 4:
                                showMessageStyled(messages[89], 4194303, false, false, 4, 51151, -1, -1);
                                break;
                        }
                        startDefaultTransition(false);
                    } else {
                        selectedLevel = -1;
                        resetState();
                        clearTouchPending();
                        clearSlot(7);
                        clearSlot(9);
                        // counts[2] is not checked. The full reset needs the other four counts at
                        // 100 or more plus bit 0 of flags2[107]. Otherwise play returns to scene
                        // 0.
                        if (counts[0] < 100 || counts[1] < 100 || counts[3] < 100 || counts[4] < 100 || (flags2[107] & 1) != 1) {
                            setScene(0, 0);
                            break;
                        }
                        resetGame();
                        break;
                    }
                    break;
                case 5:
                case 6:
                    // The first press jumps to the end of the 5500 wipe. A later press in scene 5
                    // saves and moves to the next difficulty, wrapping after 4. Scene 6 only
                    // accepts the press from 104080 onwards.
                    if (sceneTime < 5500) {
                        sceneTime = 5500;
                        bubbleCount = 0;
                        sceneStep = 0;
                        startDefaultTransition(false);
                        playSound(5, 165, 1);
                    } else if (scene == 5) {
                        clearSlot(7);
                        clearSlot(5);
                        setScene(0, 0);
                        setDifficulty((difficulty + 1) % 5);
                        slotScores[saveSlot] = accumulatedTime;
                        writeSaveSlot();
                        saveProgress();
                        onMenuSelect(0);
                        stageInProgress = false;
                        showSummary();
                    } else if (scene == 6 && sceneTime >= 104080) {
                        gameFinished = true;
                        setScene(9, 0);
                    }
                    break;
                case 7:
                    startDefaultTransition(true);
                    setScene(8, 0);
                    break;
                case 8:
                case 9:
                    break;
                default:
                    if (messageVisible) {
                        if (noticePending) {
                            showMessageEx(messages[80], 4194303, true, true);
                            messageVisible = true;
                            achievementMask |= 1;
                            noticePending = false;
                            break;
                        } else if (dirty) {
                            // Each press turns one page, and the message is closed once
                            // pageScroll(1) returns false.
                            if (!pageScroll(1)) {
                                spawnIntro();
                                messageVisible = false;
                                dirty = false;
                                break;
                            }
                            break;
                        } else {
                            if (!pageScroll(1)) {
                                resetState();
                                clearTouchPending();
                                messageVisible = false;
                                break;
                            }
                            break;
                        }
                    }
                    break;
            }
        }
        if (debugMode) {
            if (hasKeyMapping(key, 92)) {
                // The debug cycle over gameState is 0→1→3→4→0. Pressing from state 2 also goes to
                // 3, so state 2 is never entered from here.
                switchScene(gameState == 1 ? 3 : (gameState + 1) % 5);
                hudDirty = true;
                // Actor positions are 8.8 fixed point, consistent with the >> 8 used when drawing
                // the spinner. The actor is placed 64 and 30 pixels from the camera origin.
                actorStates[0] = (cameraOffsetX + 64) << 8;
                actorStates[1] = (cameraOffsetY + 30) << 8;
                actorStates[4] = 0;
            }
            if (hasKeyMapping(key, 85)) {
                setDifficulty((difficulty + 1) % 5);
                showMessage(new StringBuffer().append(difficulty + 1).toString(), 2000, false);
                if (gameState == 2) {
                    initLevel();
                }
            }
            if (hasKeyMapping(key, 98)) {
                initLevel();
            }
            if (hasKeyMapping(key, 131089)) {
                for (int i = 0; i < activeCount; i++) {
                    actorStates[(i * 6) + 3] -= 1024;
                }
            }
        }
    }

    public static final void spawnIntro() {
        actorStates[4] = 0;
        resetState();
        clearTouchPending();
        if (!spawnBlocked) {
            // nextRandom() % 90 keeps the offset under 90 in magnitude. With a non-negative random
            // value the angle is 45..134.
            int angle = 45 + nextRandom() % 90;
            spawnEffect(0, 49280, 73088, sinTable[angle] >> 3, -sinTable[(angle + 270) % 360] >> 3, 2300, false, -1, true);
            playSound(34, 190, 1);
            // burstTimer counts down by frameDelta. While it is zero or above, drawBurst gets a
            // progress of 0..2000 and iconFor returns -1.
            burstTimer = 2000;
        }
    }

    public static final void setDifficulty(int level) {
        difficulty = level;
        resetLevelState();
        for (int gauge = 0; gauge < 5; gauge++) {
            setLevel(gauge, 0);
        }
        sceneStep = 0;
        bubbleCount = 0;
        roundIndex = 0;
        clearActors();
        releaseSprite(36);
        cameraOffset2 = 15000;
        // Lower difficulties remove whole rows of sprites and the edges that belong to them
        for (int row = 0; row < 3 - level; row++) {
            for (int col = 0; col < 5; col++) {
                deactivateSprite(37 + row * 5 + col);
                // Each edge record is five shorts starting at groupOffsets[2]. The high byte of
                // field 4 names its owning sprite as row*5+col+1, so it is one-based, and clearing
                // bit 0 disables that edge together with the removed sprite.
                for (int edge = 0; edge < groupOffsets[bodyCount + 2]; edge++) {
                    if (edgeData[groupOffsets[2] + edge * 5 + 4] >> 8 == row * 5 + col + 1) {
                        edgeData[groupOffsets[2] + edge * 5 + 4] &= 0xfffe;
                    }
                }
            }
        }
        shiftOffset(108, -5632, -2304);
        moveMarker(69, -5632, -2304);
        shiftOffset(110, 5632, -2304);
        moveMarker(73, 5632, -2304);
        // Each difficulty threshold hides or shows one pair of sprites. A shown pair gets state 3.
        if (difficulty < 4) {
            deactivateSprite(89);
            unlocked[80] = false;
            deactivateSprite(95);
            unlocked[83] = false;
        } else {
            setSpriteState(92, 3, 4194303);
            setSpriteState(98, 3, 4194303);
        }
        if (difficulty < 3) {
            deactivateSprite(88);
            unlocked[79] = false;
            deactivateSprite(94);
            unlocked[82] = false;
        } else {
            setSpriteState(91, 3, 4194303);
            setSpriteState(97, 3, 4194303);
        }
        if (difficulty < 2) {
            deactivateSprite(93);
            unlocked[81] = false;
            unlocked[85] = true;
            unlocked[65] = false;
            releaseSprite(227);
            releaseSprite(228);
        } else {
            setSpriteState(96, 3, 4194303);
            unlocked[85] = false;
            activateGroup(65, 1);
        }
        if (difficulty < 1) {
            deactivateSprite(87);
            unlocked[78] = false;
            unlocked[84] = true;
            unlocked[41] = false;
            releaseSprite(174);
            releaseSprite(175);
        } else {
            setSpriteState(90, 3, 4194303);
            unlocked[84] = false;
            activateGroup(41, 1);
        }
        applyLevelLayout(level);
        if (level > 0) {
            setSpriteState(153, 5, 4194303);
            setSpriteState(154, 4, 4194303);
            bonusCount = 0;
        } else {
            setLevel(3, 100);
            bonusCount = 25600;
        }
        if (level > 1) {
            setSpriteState(206, 5, 4194303);
            setSpriteState(207, 4, 4194303);
            secondBonusCount = 0;
        } else {
            setLevel(4, 100);
            secondBonusCount = 25600;
        }
        configureEnemies(level);
        cameraOffset = -1;
        cameraX2 = -1;
        bossTimer = 0;
        continuesLeft = 0;
        comboCount = 0;
        comboState = 0;
        comboTimer = 0;
        chainLength = 0;
        lastComboTime = 0;
        turnCount = 0;
        stepCount = 0;
        aimOffset = 0;
        // Timers set to -1 are idle, because their countdowns only run while above zero.
        pendingAction = -2;
        bonusTimer = -1;
        spriteTimer = -1;
    }
}
