import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;

public final class MainCanvas extends GameCanvas implements Runnable {
    public static int frameCounter4;
    public static final byte[] ihdrTag = new byte[]{73, 72, 68, 82};
    public static final byte[] trnsTag = new byte[]{116, 82, 78, 83};
    public static short[][] spriteFrames;
    public static byte[] dataBuffer2 = new byte[13024];
    public static int frameCounter2 = 0;
    public static Graphics3D graphics3D;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font fontSmall = Font.getFont(0, 0, 8);
    public static Graphics currentGraphics = null;
    public static int frameCounter;
    public static boolean paused;
    public static boolean isRunning2;
    public static short[] indexTable;
    public static int[] lengthTable;
    public static boolean needsRedraw;
    public static String[] messages = new String[129];
    public static Graphics backGraphics;
    public static Graphics backBuffer2;
    public static boolean gameActive;
    public static boolean gameOver3;
    public static String currentText;
    public static String[] playerNames;
    public static int tickCount;
    public static int activeSlot;
    public static int[] scoreValues;
    public static int ammo;
    public static String[] listPool = new String[100];
    public static boolean gameOver;
    public static int textY;
    public static int projectionCount;
    public static int[] projectionBuffer;
    public static int eventCount;
    public static int sceneCounter;
    public static int[] eventQueue;
    public static int chainLength;
    public static int[] cellTimers;
    public static int coins;
    public static int activeLevel;
    public static int combo;
    public static short[] sinTable;
    public static boolean dirty2;
    public static int[] counts;
    public static int difficulty;
    public static boolean altCursor;
    public static boolean alertHint;
    public static boolean dirty;
    public static int bonusCount;
    public static int phaseCounter;
    public static int continuesLeft;
    public static int bossTimer;
    public static int cameraOffset2;
    public static int spinnerTime;
    public static boolean hudDirty;
    public static int achievementMask;
    public static boolean modalShown;
    public static boolean cheatEnabled;
    public static int accumulatedTime;
    public static int gameState;
    public static short[] paletteData;
    public static short[] edgeData;
    public static int[] groupOffsets;
    public static int bodyCount;
    public static short[] entityData;
    public static boolean[] unlocked;
    public static int[] bodyBounds;
    public static short[] angleTable;
    public static short[] drawPosTable;
    public static int[] zoneQuads;
    public static byte[] cellTypes;
    public static int[] levelInts;
    public static byte[] levelBytes;
    public static short[] cursorOffsets;
    public static byte[] cellTypeList;
    public static short[] actorData;
    public static int[] placements;
    public static byte[] extraBytes;
    public static int buyCount;
    public static int auxCount;
    public static boolean gameOver2;
    public static int activeCount;
    public static int[] actorStates;
    public static int playerIndex;
    public static int alertLevel;
    public static int cameraX;
    public static boolean showHeader;
    public static int canvasWidth;

    public static final void showSummary() {
        setCursorPos(altCursor ? 2 : 0);
        StringBuffer buffer = new StringBuffer();
        String text;
        if (showHeader) {
            buffer.append(messages[72]);
            buffer.append("\n");
        }

        buffer.append(playerNames[playerIndex]);
        buffer.append("\n");
        // Difficulty is shown 1-based. Values of 4 and above use a fixed message instead.
        if (difficulty < 4) {
            text = replacePlaceholder(messages[69], (new StringBuffer()).append(difficulty + 1).toString(), 1);
            buffer.append(text);
        } else {
            buffer.append(messages[71]);
        }

        buffer.append("\n");
        // The remaining count is shown as 4 - alertLevel.
        text = replacePlaceholder(messages[70], (new StringBuffer()).append(4 - alertLevel).toString(), 1);
        buffer.append(text);
        showMessageEx(buffer.toString(), 4194303, true, true);
        modalShown = true;

        boolean hint = false;
        // The hint is set only on alertLevel 3 while achievementMask bit 0 is still clear.
        if (alertLevel == 3 && (achievementMask & 1) == 0) {
            hint = true;
        }

        alertHint = hint;
        dirty = true;
    }

    public static final void chooseMusic(boolean success) {
        // Nothing plays in state 2. Success plays 15 while continues remain and 13 otherwise;
        // failure plays 14.
        if (gameState == 2) {
        } else {
            if (success) {
                if (continuesLeft > 0) {
                    playSound(15, 128, 1);
                } else {
                    playSound(13, 128, 1);
                }
            } else {
                playSound(14, 128, 1);
            }

        }
    }

    /**
     * Reselecting the current scene skips all messages but still calls switchScene. Each intro
     * message shows once, guarded by its own achievementMask bit: 2, 4 and 8 for difficulty 0 to 2
     * in scene 1, 32 for scene 2, and 16 shared by scenes 3 and 4.
     */
    public static final void onMenuSelect(int scene) {
        String text;
        hudDirty = true;
        if (scene != gameState) {
            switch (scene) {
                case 0:
                    if (!gameOver2) {
                        showMessage(messages[75], 2000, false);
                    }
                    break;
                case 1:
                    if (!gameOver2) {
                        if (difficulty == 0 && (achievementMask & 2) == 0) {
                            achievementMask |= 2;
                            setCursorPos(scene);
                            showMessageEx(messages[81], 4194303, true, true);
                            modalShown = true;
                            // break leaves the switch, so the plain message is skipped but
                            // switchScene still runs.
                            break;
                        }

                        if (difficulty == 1 && (achievementMask & 4) == 0) {
                            achievementMask |= 4;
                            setCursorPos(scene);
                            showMessageEx(messages[82], 4194303, true, true);
                            modalShown = true;
                            break;
                        }

                        if (difficulty == 2 && (achievementMask & 8) == 0) {
                            achievementMask |= 8;
                            setCursorPos(scene);
                            showMessageEx(messages[83], 4194303, true, true);
                            modalShown = true;
                            break;
                        }

                        showMessage(messages[76], 2000, false);
                    }
                    break;
                case 2:
                    if (!gameOver2) {
                        if ((achievementMask & 32) == 0) {
                            achievementMask |= 32;
                            setCursorPos(scene);
                            showMessageEx(messages[84], 4194303, true, true);
                            modalShown = true;
                            break;
                        }

                        showMessage(messages[77], 2000, false);
                    }
                    break;
                case 3:
                case 4:
                    if (!gameOver2) {
                        if ((achievementMask & 16) == 0) {
                            achievementMask |= 16;
                            setCursorPos(scene);
                            showMessageEx(messages[85], 4194303, true, true);
                            modalShown = true;
                            break;
                        }

                        if (buyCount != 0 && buyCount != 1) {
                            text = scene == 3 ? messages[78] : messages[79];
                            showMessage(text, 2000, false);
                        } else {
                            // addTime scales the 2000 by activeCount, while the text always shows
                            // 2000.
                            addTime(2000);
                            text = replacePlaceholder(messages[108], "2000", 1);
                            showMessage(text, 2000, false);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        switchScene(scene);
    }

    public static final void handleTouch(int x, int y) {
        if (continuesLeft >= 0) {
            addTrail(x, y);
        } else if (projectionCount > 0 && (projectionBuffer[(projectionCount - 1) * 3] & 2) != 0 && projectionBuffer[(projectionCount - 1) * 3] >> 2 < 1000) {
            addTrailSegment(x, y, true, false);
        }

    }

    public static final void setCursorPos(int index) {
        // + binds tighter than <<, so the offsets are relative to (64, 57) and the sum is shifted
        // into 8.8. cursorOffsets holds 10 pairs, so index runs from 0 to 9.
        queueTouch(cursorOffsets[index * 2] + 64 << 8, cursorOffsets[index * 2 + 1] + 57 << 8);
    }

    public static final void resetState2() {
        deactivateSprite(13);
        deactivateSprite(14);
        deactivateSprite(15);
        deactivateSprite(10);
        deactivateSprite(11);
        deactivateSprite(12);
        deactivateSprite(18);
        deactivateSprite(19);
        deactivateSprite(16);
        deactivateSprite(17);
        deactivateSprite(31);
        deactivateSprite(30);
        deactivateSprite(33);
        deactivateSprite(32);
        deactivateSprite(36);
        unlocked[0] = false;
        deactivateSprite(57);
        deactivateSprite(58);
        deactivateSprite(59);
        deactivateSprite(60);
        unlocked[2] = false;

        // This covers sprites 37 to 56.
        for (int i = 0; i < 20; ++i) {
            deactivateSprite(37 + i);
        }

        // This loop ends only if removeShip(0) lowers eventCount. Each removed entry first leaves
        // a bubble at its position.
        while (eventCount > 0) {
            int eventX = eventQueue[1];
            int eventY = eventQueue[2];
            addBubble(eventX, eventY);
            removeShip(0);
        }

        deactivateSprite(90);
        deactivateSprite(91);
        deactivateSprite(92);
        deactivateSprite(96);
        deactivateSprite(97);
        deactivateSprite(98);
        deactivateSprite(103);
        deactivateSprite(104);
        deactivateSprite(105);
        deactivateSprite(106);

        // This loop ends only if clearSlot(0) lowers chainLength.
        while (chainLength > 0) {
            int cellX = cellTimers[1];
            int cellY = cellTimers[2];
            addBubble(cellX, cellY);
            clearSlot(0);
        }

        deactivateSprite(77);
        deactivateSprite(76);
        deactivateSprite(75);
        deactivateSprite(80);
        deactivateSprite(79);
        deactivateSprite(78);
        deactivateSprite(149);
        deactivateSprite(153);
        deactivateSprite(154);
        deactivateSprite(159);
        deactivateSprite(160);
        deactivateSprite(161);
        deactivateSprite(162);
        deactivateSprite(163);
        deactivateSprite(164);
        deactivateSprite(165);
        deactivateSprite(166);
        deactivateSprite(167);
        deactivateSprite(171);
        deactivateSprite(172);
        deactivateSprite(173);
        deactivateSprite(175);
        deactivateSprite(155);
        deactivateSprite(156);
        deactivateSprite(157);
        deactivateSprite(158);
        bonusCount = 0;
        deactivateSprite(200);
        deactivateSprite(206);
        deactivateSprite(207);
        deactivateSprite(212);
        deactivateSprite(213);
        deactivateSprite(214);
        deactivateSprite(215);
        deactivateSprite(216);
        deactivateSprite(217);
        deactivateSprite(218);
        deactivateSprite(219);
        deactivateSprite(220);
        deactivateSprite(224);
        deactivateSprite(225);
        deactivateSprite(226);
        deactivateSprite(228);
        deactivateSprite(208);
        deactivateSprite(209);
        deactivateSprite(210);
        deactivateSprite(211);
        phaseCounter = 0;
        bossTimer = -1;
        // With continuesLeft at -1, handleTouch takes its second branch, and a successful
        // chooseMusic plays 13.
        continuesLeft = -1;
        showMessageColored(messages[105], 4194303, false, true, 13639712, 789, 13639712);
        updateUnitMovement(4);
        updateUnitMovement(5);
        playSound(19, 128, 1);
    }

    public static final void updateUnlocks() {
        releaseSprite(77);
        releaseSprite(76);
        releaseSprite(75);
        releaseSprite(80);
        releaseSprite(79);
        releaseSprite(78);
        releaseSprite(81);
        releaseSprite(82);
        releaseSprite(83);
        releaseSprite(84);
        releaseSprite(85);
        releaseSprite(86);
        // Sprites 99 and 100 are released only once counts[3] reaches 100, and 101 and 102 only
        // once counts[4] does.
        if (counts[3] >= 100) {
            releaseSprite(99);
            releaseSprite(100);
        }

        if (counts[4] >= 100) {
            releaseSprite(101);
            releaseSprite(102);
        }

    }

    public static final boolean drawBackground() {
        backBuffer2.setColor(0);
        backBuffer2.fillRect(0, 0, 128, 160);
        backBuffer2.setColor(789);
        // The inset box leaves one line of font 0 free at the bottom of the 128x160 area.
        backBuffer2.fillRect(8, 8, 128 - 8 * 2, 159 - 8 * 2 - fontHeight(0));
        backBuffer2.setColor(32894);
        backBuffer2.drawRect(8, 8, 128 - 8 * 2, 159 - 8 * 2 - fontHeight(0));
        return true;
    }

    public static final void fillPanel(Graphics graphics, int x, int y, int height) {
        int color;
        // This draws only while paused and puts back the previous colour.
        if (paused) {
            color = graphics.getColor();
            graphics.setColor(19543);
            graphics.fillRect(9, y, 128 - 9 * 2, height);
            graphics.setColor(color);
        }

    }

    public static final void drawBurst(int x, int y, int time) {
        // Four rings start 300 time units apart. Each shrinks from radius 40 as 40 * dt² / 1200000
        // is taken off, and stops once its radius reaches 6, about 1010 units after it started.
        // Stage 0 then leaves a frame that flips every 128 units.
        for (int stage = 0; stage < 4; ++stage) {
            if (time >= stage * 300) {
                int radius;
                if ((radius = 40 - (time - stage * 300) * (time - stage * 300) * 40 / 1200000) > 6) {
                    // The frame runs from 57 at radius 40 to 59 near radius 7.
                    int startFrame = 57 + (40 - radius) * 3 / 34;
                    int fx = time / 5 + stage * 30;

                    for (int angle = 0; angle < 360; angle += 45) {
                        // sinTable is indexed in degrees and scaled by 2^15, and +90 gives the
                        // cosine. The eight points sit 45 degrees apart and rotate with time.
                        drawFrame(backBuffer2, startFrame, x + (sinTable[(angle + fx) % 360] * radius >> 15), y + (sinTable[(angle + fx + 90) % 360] * radius >> 15), 3, 0);
                    }
                } else if (stage == 0) {
                    if ((time & 255) < 128) {
                        drawFrame(backBuffer2, 60, x, y, 3, 0);
                    } else {
                        drawFrame(backBuffer2, 61, x, y, 3, 0);
                    }
                }
            }
        }

    }

    public static final void drawSpinner(int x, int y) {
        // The centre frame alternates between 60 and 61 every 128 units and is drawn only before
        // 2000.
        int baseFrame = (spinnerTime & 255) < 128 ? 1 : 0;
        baseFrame += 60;
        if (spinnerTime < 2000) {
            drawFrame(backBuffer2, baseFrame, x, y, 3, 0);
        }

        for (int wave = 0; wave < 8; ++wave) {
            int trigger;
            // Wave starts fall at wave² * 300 / 8: 0, 37, 150, 337, 600, 937, 1350 and 1837. Each
            // wave lives 500 units, growing to radius 62 while its frame steps from 59 down to 57.
            if ((trigger = spinnerTime - wave * wave * 300 / 8) >= 0 && trigger < 500) {
                int radius = trigger / 8;
                int stageFrame = 59 - trigger / 170;

                for (int angle = 0; angle < 360; angle += 45) {
                    drawFrame(backBuffer2, stageFrame, x + (radius * sinTable[(angle + wave * 8) % 360] >> 15), y + (radius * sinTable[(angle + 90 + wave * 8) % 360] >> 15), 3, 0);
                }
            }
        }

    }

    // Each of the two key sequences switches on its own cheat
    public static final void checkCheatKeys() {
        int[] sequence;
        if (matchesInputSequence(sequence = new int[]{105, 104, 100, 105, 102})) {
            indexTable[474] = 0;
        } else if (matchesInputSequence(sequence = new int[]{104, 101, 106, 100, 103})) {
            cheatEnabled = true;
        }

    }

    /**
     * The point is measured against the line through both ends. The box check, grown by the
     * radius, rejects points far beyond the ends. A zero-length segment never hits.
     */
    public static final boolean circleHitsSegment(int px, int py, int x1, int y1, int x2, int y2, int radius) {
        int minX;
        int minY;
        int maxX;
        int maxY;
        if (x2 == x1 && y2 == y1) {
            return false;
        } else {
            if (x1 < x2) {
                minX = x1;
                maxX = x2;
            } else {
                minX = x2;
                maxX = x1;
            }

            if (y1 < y2) {
                minY = y1;
                maxY = y2;
            } else {
                minY = y2;
                maxY = y1;
            }

            if (px + radius >= minX && px - radius < maxX && py + radius >= minY && py - radius < maxY) {
                // Projection of the point onto the line, as a fraction in 8.8 fixed point
                int t = ((px - x1) * (x2 - x1) + (py - y1) * (y2 - y1)) / ((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1) >> 8);
                int nearestX = x1 + (t * (x2 - x1) >> 8);
                int nearestY = y1 + (t * (y2 - y1) >> 8);
                // For the segment (0,0)-(2560,0) and the point (1280,768): t = 3276800 / 25600 =
                // 128, the nearest point is (1280,0) and the squared distance is 589824, so only a
                // radius over 768 hits.
                return (px - nearestX) * (px - nearestX) + (py - nearestY) * (py - nearestY) < radius * radius;
            } else {
                return false;
            }
        }
    }

    public static final void reverseVelocity(int index) {
        // Actors take six ints each, and entries 2 and 3 are both negated.
        actorStates[index * 6 + 2] = -actorStates[index * 6 + 2];
        actorStates[index * 6 + 3] = -actorStates[index * 6 + 3];
    }

    public static final int min(int first, int second) {
        if (first < second) {
            second = first;
        }

        return second;
    }

    public static final int max(int first, int second) {
        if (first > second) {
            second = first;
        }

        return second;
    }

    // Approximates sqrt(dx * dx + dy * dy) without a square root
    public static final int approxHypot(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        int minor;
        int major;
        if (dx < dy) {
            minor = dx;
            major = dy;
        } else {
            minor = dy;
            major = dx;
        }

        // The weights are 1007/1024 for the major side and 441/1024 for the minor side. When the
        // minor side exceeds 1/16 of the major, 40/1024 of the major is taken off. For (3, 4):
        // 4028 + 1323 - 160 = 5191, which +512 and >>10 round to 5.
        int result = major * 1007 + minor * 441;
        if (major < minor << 4) {
            result -= major * 40;
        }

        return result + 512 >> 10;
    }

    // Square root in 8.8 fixed point
    public static final int isqrt(int value) {
        int root = 0;
        int shift = 0;

        int bit;
        // The loop below handles roots up to 32767, whose square shifted by 8 stays under 4194304.
        // Larger inputs are divided by 4 per step, and the root is doubled back once per step at
        // the end.
        for (bit = 14; value >= 4194304; ++shift) {
            value >>= 2;
        }

        while (bit >= 0) {
            int candidate;
            // The strict comparison keeps the root just under the exact value: for 1024 (4.0) the
            // result is 511, not 512. Zero and negative input give 0.
            if ((candidate = root | 1 << bit) * candidate >> 8 < value) {
                root |= candidate;
            }

            --bit;
        }

        return root << shift;
    }

    /**
     * This is the cross product divided by 256, so 8.8 inputs give an 8.8 result. Using long keeps
     * the products from overflowing.
     */
    public static final long crossDiff(long ax, long ay, long bx, long by) {
        return ax * by - ay * bx >> 8;
    }

    /**
     * This intersects the infinite lines through the two pairs, not the segments. out is written
     * only when true is returned. A pair that is a single point, or parallel lines, gives false.
     */
    public static final boolean intersectLines(int[] out, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        if ((x1 != x2 || y1 != y2) && (x3 != x4 || y3 != y4)) {
            // Coordinates are taken relative to the centre of the four points to keep products small
            int centerX = x1 + x2 + x3 + x4 >> 2;
            int centerY = y1 + y2 + y3 + y4 >> 2;
            int rx1 = x1 - centerX;
            int rx2 = x2 - centerX;
            int rx3 = x3 - centerX;
            int rx4 = x4 - centerX;
            int ry1 = y1 - centerY;
            int ry2 = y2 - centerY;
            int ry3 = y3 - centerY;
            int ry4 = y4 - centerY;
            long cross1 = crossDiff((long)rx1, (long)ry1, (long)rx2, (long)ry2);
            long cross2 = crossDiff((long)rx3, (long)ry3, (long)rx4, (long)ry4);
            long denom;
            if ((denom = crossDiff((long)(rx1 - rx2), (long)(ry1 - ry2), (long)(rx3 - rx4), (long)(ry3 - ry4))) == 0L) {
                return false;
            } else {
                // For (0,0)-(512,0) against (256,-256)-(256,256): the centre is (256,0), denom is
                // 1024 and both numerators are 0, so out becomes (256,0).
                out[0] = (int)((crossDiff(cross1, (long)(rx1 - rx2), cross2, (long)(rx3 - rx4)) << 8) / denom);
                out[1] = (int)((crossDiff(cross1, (long)(ry1 - ry2), cross2, (long)(ry3 - ry4)) << 8) / denom);
                out[0] += centerX;
                out[1] += centerY;
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * This is the parabola through p0 at t = 0, p1 at t = 256 and p2 at t = 512, with t in 8.8.
     * For p0 = 0, p1 = 0, p2 = 256 it gives -32 at t = 128.
     */
    public static final int quadInterp(int p0, int p1, int p2, int t) {
        return p0 + (t * (p1 - p0) >> 8) + ((t * (t - 256) >> 9) * (p2 - p1 - p1 + p0) >> 8);
    }

    public static final void addTime(int amount) {
        // With activeCount 0 nothing is added, but the HUD is still marked dirty.
        accumulatedTime += amount * activeCount;
        hudDirty = true;
    }

    public static final void loadTables() {
        levelBytes = loadByteBlock(0, 24042, 19, (byte[])null);
        cursorOffsets = loadShortBlock(0, 26591, 20, (short[])null);
        cellTypeList = loadByteBlock(0, 23556, 14, (byte[])null);
        actorData = loadShortBlock(0, 24061, 2530, (short[])null);
        placements = loadIntBlock(0, 23570, 472, (int[])null);
        levelInts = loadIntBlock(0, 26611, 112, (int[])null);
        extraBytes = loadByteBlock(0, 26723, 16, (byte[])null);
    }

    /**
     * Reads a flat short stream: a vertex count, two shorts per vertex, the body count, then per
     * body a value, an edge count and its edge chains. Every edge becomes five shorts in edgeData:
     * start vertex, end vertex, normal x, normal y and flags. edgeData has room for 2695 edges
     * across all bodies.
     */
    public static final void loadModel(short[] source) {
        applyFlag(-1, -1);
        int readPos = 0;
        ++readPos;
        paletteData = new short[source[0] << 1];

        int k;
        for (k = 0; k < paletteData.length; ++k) {
            paletteData[k] = source[readPos++];
        }

        bodyCount = source[readPos++];
        edgeData = new short[13475];
        groupOffsets = new int[bodyCount * 2];
        entityData = new short[bodyCount];
        bodyBounds = new int[bodyCount * 4];
        angleTable = new short[bodyCount * 2];
        drawPosTable = new short[502];

        int group;
        for (k = bodyCount * 2 - 1; k >= 0; --k) {
            // A vertex position is its palette value times 16 plus this per-body offset, which
            // starts at zero here.
            angleTable[k] = 0;
        }

        int edges = 0;

        for (group = 0; group < bodyCount; ++group) {
            applyFlag(-1, -1);
            entityData[group] = source[readPos++];
            short groupCount = source[readPos++];
            // Offsets count shorts, not edges. The second half of groupOffsets holds each body's
            // edge count.
            groupOffsets[group] = edges;
            groupOffsets[group + bodyCount] = groupCount;

            // Edges are stored in chains: a length and a first vertex, then flags and the next vertex per edge
            int edge = 0;
            // Each chain gives its length, then its first vertex. A body's chain lengths must add
            // up to exactly groupCount.
            while (edge < groupCount) {
                short start_idx = source[readPos++];
                short end_idx = source[readPos++];

                for (int step = 0; step < start_idx; ++step) {
                    int slot = edges + edge * 5;
                    edgeData[slot + 4] = source[readPos++];

                    // Bit 0 of the flags is always set on load.
                    edgeData[slot + 4] |= 1;

                    edgeData[slot] = end_idx;
                    edgeData[slot + 1] = end_idx = source[readPos++];
                    // The normal is the edge direction turned a quarter turn: (-(endY - startY),
                    // endX - startX). The per-body offsets cancel out.
                    int normalX = -((paletteData[(edgeData[groupOffsets[group] + edge * 5 + 1] << 1) + 1] << 4) + angleTable[group * 2 + 1] - ((paletteData[(edgeData[groupOffsets[group] + edge * 5] << 1) + 1] << 4) + angleTable[group * 2 + 1]));
                    int normalY = (paletteData[edgeData[groupOffsets[group] + edge * 5 + 1] << 1] << 4) + angleTable[group * 2] - ((paletteData[edgeData[groupOffsets[group] + edge * 5] << 1] << 4) + angleTable[group * 2]);
                    int length;
                    // A zero-length edge gets a zero normal instead of a division by zero.
                    // Otherwise the normal is scaled so that about 16384 is unit length.
                    if ((length = isqrt(normalX * normalX + normalY * normalY >> 8)) == 0) {
                        edgeData[groupOffsets[group] + edge * 5 + 2] = 0;
                        edgeData[groupOffsets[group] + edge * 5 + 3] = 0;
                    } else {
                        edgeData[groupOffsets[group] + edge * 5 + 2] = (short)((normalX << 14) / length);
                        edgeData[groupOffsets[group] + edge * 5 + 3] = (short)((normalY << 14) / length);
                    }

                    ++edge;
                }
            }

            if (groupCount > 0) {
                // Bounds are minX, minY, maxX, maxY per body, seeded from the first edge's start
                // vertex. A body with no edges keeps zero bounds.
                int base = group * 4;
                bodyBounds[base + 2] = bodyBounds[base] = (paletteData[edgeData[groupOffsets[group]] << 1] << 4) + angleTable[group * 2];
                bodyBounds[base + 3] = bodyBounds[base + 1] = (paletteData[(edgeData[groupOffsets[group]] << 1) + 1] << 4) + angleTable[group * 2 + 1];

                for (int edgeIndex = 0; edgeIndex < groupCount; ++edgeIndex) {
                    int startX = (paletteData[edgeData[groupOffsets[group] + edgeIndex * 5] << 1] << 4) + angleTable[group * 2];
                    int startY = (paletteData[(edgeData[groupOffsets[group] + edgeIndex * 5] << 1) + 1] << 4) + angleTable[group * 2 + 1];
                    int endX = (paletteData[edgeData[groupOffsets[group] + edgeIndex * 5 + 1] << 1] << 4) + angleTable[group * 2];
                    int endY = (paletteData[(edgeData[groupOffsets[group] + edgeIndex * 5 + 1] << 1) + 1] << 4) + angleTable[group * 2 + 1];
                    if (startX < bodyBounds[base]) {
                        bodyBounds[base] = startX;
                    }

                    if (startX > bodyBounds[base + 2]) {
                        bodyBounds[base + 2] = startX;
                    }

                    if (endX < bodyBounds[base]) {
                        bodyBounds[base] = endX;
                    }

                    if (endX > bodyBounds[base + 2]) {
                        bodyBounds[base + 2] = endX;
                    }

                    if (startY < bodyBounds[base + 1]) {
                        bodyBounds[base + 1] = startY;
                    }

                    if (startY > bodyBounds[base + 3]) {
                        bodyBounds[base + 3] = startY;
                    }

                    if (endY < bodyBounds[base + 1]) {
                        bodyBounds[base + 1] = endY;
                    }

                    if (endY > bodyBounds[base + 3]) {
                        bodyBounds[base + 3] = endY;
                    }
                }
            }

            edges += groupCount * 5;
        }

        applyFlag(-1, -1);
        // This runs only after every body's edges and bounds are filled.
        buildSpatialGrid();
    }

    public static final void initLayout() {
        // cellTypeList[0] and cellTypeList[1] are the counts of cells to set to type 0 and type 1.
        // The cell indices follow from index 2.
        for (int i = 2; i < 2 + cellTypeList[0]; ++i) {
            cellTypes[cellTypeList[i]] = 0;
        }

        for (int i = 2 + cellTypeList[0]; i < 2 + cellTypeList[0] + cellTypeList[1]; ++i) {
            cellTypes[cellTypeList[i]] = 1;
        }

        for (int i = 0; i < 12; ++i) {
            int entry = i;
            // This turns both coordinates of each of the 12 placements into 8.8 and adds 128, half
            // a unit, to centre them. Running it twice would convert and shift them again.
            placements[10 + entry * 9] = (placements[10 + entry * 9] << 8) + 128;
            placements[10 + entry * 9 + 1] = (placements[10 + entry * 9 + 1] << 8) + 128;
        }

        // 720 ints give 48 quads of 15.
        zoneQuads = loadIntBlock(0, 4252, 720, (int[])null);
    }

    /**
     * Each quad is 15 ints. Offsets 0..3 hold a box minX, minY, maxX, maxY with exclusive
     * maximums, and offsets 4..13 hold points whose consecutive pairs form four edges. The box is
     * a cheap reject. The point must lie on the non-negative side of every edge, so a point on an
     * edge counts as inside.
     */
    public static final boolean insideQuad(int x, int y, int quad) {
        int base = quad * 15;
        if (x >= zoneQuads[base] && x < zoneQuads[base + 2] && y >= zoneQuads[base + 1] && y < zoneQuads[base + 2 + 1]) {
            for (int corner = 3; corner < 7; ++corner) {
                if (edgeSign(zoneQuads[base + (corner - 1) * 2], zoneQuads[base + (corner - 1) * 2 + 1], zoneQuads[base + corner * 2], zoneQuads[base + corner * 2 + 1], x, y) < 0) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * This is twice the signed triangle area. For the edge (0,0)-(0,10), the point (5,5) gives 50
     * and the point (-5,5) gives -50.
     */
    public static final int edgeSign(int x1, int y1, int x2, int y2, int px, int py) {
        return (px - x1) * (y2 - y1) - (x2 - x1) * (py - y1);
    }

}
