import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.ToneControl;

/**
 * Scene driven entirely by sequenceTime: intro bubbles until 5500, panel animation, a glitching
 * mesh from 9800, and from 15200 the staged sequence when difficulty is at least 4.
 */
public final class MainCanvas extends GameCanvas implements Runnable {
    public static int[] intTable;
    public static final byte[] ihdrTag = "IHDR".getBytes();
    public static final byte[] plteTag = "PLTE".getBytes();
    public static final byte[] trnsTag = "tRNS".getBytes();
    public static short[][] shortTables;
    public static ToneControl[] toneControls;
    public static int baseCounter = 0;
    public static int screenHeight = 160;
    public static int currentMode;
    public static int selectedIndex = -1;
    public static int updateCounter;
    public static int frameCounter;
    public static DataInputStream dataInput;
    public static String[] messages = new String[129];
    public static boolean[] stateFlags = new boolean[20];
    public static Graphics backBuffer2;
    public static int[] intValues;
    public static int ammo;
    public static String[] textLines = new String[100];
    public static int bubbleCount;
    public static int bubbleCursor;
    public static int auxCounter;
    public static int viewState;
    public static short[] faceIndices;
    public static short[] vertices;
    public static int meshStyle;
    public static int[] barColors;
    public static int spawnAccumulator;
    public static int shownResultStep;
    public static int stagePhase;
    public static int comboTarget;
    public static int combo;
    public static int jitterTimer;
    public static int scrollJumpTimer;
    public static int scrollJumpAmount;
    public static int squashTimer;
    public static int squashScale;
    public static int nextBlackoutTimer;
    public static int blackoutTime;
    public static short[] sinTable;
    public static int animFrame;
    public static int spareValue;
    public static int difficulty;
    public static int sequenceTime;
    public static boolean introActive;
    public static int accumulatedTime;
    public static short[] cursorOffsets;
    public static short[] shortData;
    public static byte[] byteData;
    public static int[] actorStates;
    public static int auxValue;
    public static int alertLevel;
    public static int canvasWidth;

    /**
     * Does nothing before 15200. stagePhase is 1 until 24088, 2 until 55196, then one phase per
     * 4444.
     */
    public static final void advanceStage(int baseTime, int delta) {
        if (baseTime >= 15200) {
            if (stagePhase == 0) {
                playSound(6, 250, 1);
            }
            if (baseTime < 24088) {
                stagePhase = 1;
            } else if (baseTime < 55196) {
                stagePhase = 2;
            } else {
                // For example, baseTime 64084 gives 3 + 8888/4444 = 5.
                stagePhase = 3 + (baseTime - 55196) / 4444;
            }
            // comboTarget holds the previous raw phase, so text is set only on the call where the
            // phase changes.
            if (stagePhase != comboTarget) {
                if (stagePhase >= 3) {
                    int idx = 114 + stagePhase - 3;
                    if (stagePhase == 14) {
                        idx = 125;
                        if (canvasWidth == 384) {
                            idx = 126;
                        }
                    }
                    if (stagePhase <= 14) {
                        setText(512, messages[idx], 128, 65536, true);
                    }
                }
            } else {
                if (stagePhase == 2 && sequenceTime >= 37420) {
                    // Result steps advance every 4444 after 37420. For example, sequenceTime 41865
                    // gives 3 - 13331*4/17776 = 1.
                    int t = 3 - ((55196 - sequenceTime) * 4 / 17776);
                    // shownResultStep guards each step, so the alertLevel bonus at step 3 is added
                    // to accumulatedTime once.
                    if (t != shownResultStep) {
                        String m = messages[110 + t];
                        if (t == 1) {
                            m = replacePlaceholder(m, new StringBuffer().append(accumulatedTime).toString(), 1);
                        }
                        if (t == 2) {
                            m = replacePlaceholder(m, new StringBuffer().append(alertLevel).toString(), 1);
                        }
                        if (t == 3) {
                            accumulatedTime += (alertLevel * 50000);
                            m = replacePlaceholder(m, new StringBuffer().append(accumulatedTime).toString(), 1);
                        }
                        setText(512, m, 128, 65536, true);
                        shownResultStep = t;
                    }
                }
            }
            // comboTarget is saved before the clamp to 19. The raw phase is what gets compared, so
            // phase 14 onward does not re-set text on every call.
            comboTarget = stagePhase;
            if (stagePhase >= 3) {
                if (stagePhase < 15) {
                    // combo is the position within the current step, 0..4443. It stops updating
                    // once the raw phase reaches 15.
                    combo = (baseTime - 55196) % 4444;
                }
                if (stagePhase >= 14) {
                    // From raw phase 14 on, render and drawSkyline see 19.
                    stagePhase = 19;
                }
            }
        }
    }

    public static final void updateTimeline(int delta) {
        sequenceTime += delta;

        if (sequenceTime < 1500) {
            updateSprites(delta);
        }
        if (sequenceTime < 5500) {
            introActive = true;
            spawnAccumulator += delta;
            int spawnTime = sequenceTime;
            // One spawn step per 75 of accumulated time. spawnTime advances with each step, so a
            // large delta still lays the path out evenly.
            while (spawnAccumulator > 75) {
                int te = spawnTime;
                if (spawnTime < 500) {
                    // Positions are scaled by 256. Each segment starts where the last ended: at te
                    // 500, ax is 15872, giving 65024 and 33280; at te 1000, ay2 reaches 20480.
                    int ax = 62 * te * 256 / 500;
                    int ay = 15 * te * 256 / 500;
                    addBubble(49152 + ax, ay);
                    addBubble(49152 - ax, ay);
                } else if (te < 1000) {
                    te -= 500;
                    int ay2 = 3840 + 65 * te * 256 / 500;
                    addBubble(65024, ay2);
                    addBubble(33280, ay2);
                } else if (te < 1500) {
                    te -= 1000;
                    int ax2 = 20 * te * 256 / 500;
                    int ay3 = 20480 + 32 * te * 256 / 500;
                    addBubble(65024 - ax2, ay3);
                    addBubble(33280 + ax2, ay3);
                } else if (te >= 2500) {
                    actorStates[1] = 43520;
                    te -= 2500;
                    for (int i = 0; i < 1 + te / 1500; i++) {
                        // The shift binds after the addition, so the cursor offset and the random
                        // term are both in unscaled units.
                        addBubble(cursorOffsets[4] + nextRandomInt() % 128 << 8, cursorOffsets[5] + nextRandomInt() % 115 << 8);
                    }
                } else {
                    te -= 1500;
                    // Between 1500 and 2500 the value drops by a growing amount each step.
                    actorStates[1] -= 75 * te >> 4;
                }
                spawnAccumulator -= 75;
                spawnTime += 75;
            }
        } else if (sequenceTime - delta < 5500) {
            bubbleCount = 0;
            bubbleCursor = 0;
            playSound(5, 165, 1);
            setActive(false);
        }

        if (sequenceTime >= 9800) {
            jitterTimer -= delta;
            scrollJumpTimer -= delta;
            squashTimer -= delta;
            squashScale += delta;
            nextBlackoutTimer -= delta;
            blackoutTime -= delta;

            // Each effect restarts only after its timer has gone negative and a random chance
            // passes, so effects come at irregular gaps.
            if (jitterTimer < 0 && nextRandomInt() % 6 == 0) {
                jitterTimer = 120 + (nextRandomInt() % 600);
                nextRandomInt();
            }
            if (scrollJumpTimer < 0 && nextRandomInt() % 8 == 0) {
                scrollJumpTimer = 100 + (nextRandomInt() % 220);
                scrollJumpAmount = 30 + (nextRandomInt() & 31);
            }
            if (squashTimer < 0 && nextRandomInt() % 12 == 0) {
                squashTimer = 50 + (nextRandomInt() % 300);
                squashScale = 256 + (nextRandomInt() & 511);
            }
            if (nextBlackoutTimer < 0) {
                blackoutTime = 30 + (nextRandomInt() % 100);
                // The gap range narrows from 1200 at 9800 to the floor of 1000 at 10800. The floor
                // also keeps the modulus non-zero.
                int spread = (6000 - (sequenceTime - 9800)) / 5;
                if (spread < 1000) {
                    spread = 1000;
                }
                nextBlackoutTimer = blackoutTime + 1200 + (nextRandomInt() % spread);
            }
        }

        if (sequenceTime >= 15200) {
            // True only on the call that crosses 15200, so the message is shown once.
            if (sequenceTime - delta < 15200) {
                if (difficulty < 4) {
                    showMessageStyled(messages[90], 4194303, false, false, 12, 51151, -1, -1);
                } else {
                    showMessageStyled(messages[91], 4194303, false, false, 12, 51151, -1, -1);
                }
            }
        }

        if (difficulty >= 4) {
            advanceStage(sequenceTime, delta);
        }
    }

    public static final void render() {
        int slide;
        if (sequenceTime >= 5500) {
            int panelHeight = (159 - fontHeight(0)) - 6;
            int panelY = (((panelHeight >> 1) + 3) - ((panelHeight * 80) / 192));
            int panelSize = (panelHeight * 44) / 192;
            boolean settled = true;
            // Full size outside 6000..9300. Inside that range the panel shrinks over 500, holds,
            // then grows back from 8800. settled is false only while it moves.
            if ((sequenceTime < 6000 || sequenceTime >= 9300)) {
                panelY = 3;
                panelSize = panelHeight;
            } else {
                if ((sequenceTime >= 6000 && sequenceTime < 6500)) {
                    panelY = 3 + (((panelY - 3) * (sequenceTime - 6000)) / 500);
                    panelSize = panelHeight + (((panelSize - panelHeight) * (sequenceTime - 6000)) / 500);
                    settled = false;
                } else if (sequenceTime >= 8800 && sequenceTime < 9300) {
                    panelY = panelY + ((3 - panelY) * (sequenceTime - 8800)) / 500;
                    panelSize += ((panelHeight - panelSize) * (sequenceTime - 8800)) / 500;
                    settled = false;
                }
            }
            backBuffer2.setColor(0x000000);
            backBuffer2.fillRect(0, 0, 128, 160);
            if ((difficulty >= 4 && stagePhase == 2) && sequenceTime >= 30754) {
                backBuffer2.setColor(0x2939);
                int deltaT = sequenceTime - 30754;
                // Grid wipe over one 4444 step: the horizontals shorten to nothing in the first
                // 2222, then the verticals in the second.
                if (deltaT < 2222) {
                    int lineEnd = 128 - deltaT * 128 / 2222;
                    int i = 0;
                    while (i < 160) {
                        backBuffer2.drawLine(0, i, lineEnd, i);
                        i += 8;
                    }
                    int i2 = 0;
                    while (i2 < 128) {
                        backBuffer2.drawLine(i2, 0, i2, 160);
                        i2 += 8;
                    }
                } else if (deltaT < 4444) {
                    int lineEnd = 160 - (((deltaT - 2222) * 160) / 2222);
                    int i3 = 0;
                    while (i3 < 128) {
                        backBuffer2.drawLine(i3, 0, i3, lineEnd);
                        i3 += 8;
                    }
                }
            }
            drawFramedPanel(backBuffer2, 51151, 3, panelY, 122, panelSize, settled, sequenceTime < 30754);
            // From 55196 the panel is blacked out before the stage graphics draw over it.
            if (sequenceTime >= 55196) {
                backBuffer2.setColor(0);
                backBuffer2.fillRect(0, 0, 128, 160);
            }
            for (int bar = 0; bar < 5; bar++) {
                if (sequenceTime >= 9800) {
                    barColors[bar] = sequenceTime % 600 < 300 ? 0xff0000 : 0x004c57;
                } else if (bar == 2) {
                    if (sequenceTime < 6700) {
                        barColors[bar] = 0x00c7cf;
                    } else if (sequenceTime < 8600) {
                        barColors[bar] = sequenceTime % 600 < 300 ? 0xff0000 : 0x004c57;
                    } else {
                        barColors[bar] = 0x004c57;
                    }
                } else {
                    barColors[bar] = 0x004c57;
                }
            }
            if (sequenceTime < 9800) {
                drawMeshDefault(0, 0, 128, 159 - fontHeight(0), sequenceTime >> 4);
            } else if (sequenceTime < 14700) {
                // The quadratic term speeds up rotation; at 14700 it adds 4900*4900 >> 14 = 1465.
                int angle = (sequenceTime >> 4) + (((sequenceTime - 9800) * (sequenceTime - 9800)) >> 14);
                int offsetX = 0;
                int offsetY = 0;
                int meshHeight = 159 - fontHeight(0);
                if (jitterTimer >= 0) {
                    offsetX = nextRandomInt() & 0x7f;
                }
                if (scrollJumpTimer >= 0) {
                    angle -= scrollJumpAmount;
                }
                if (squashTimer >= 0) {
                    // squashScale is in 1/256 units. At 512 the mesh doubles in height, and
                    // offsetY lifts it by half to stay centred.
                    int squashed = (meshHeight * squashScale) >> 8;
                    offsetY = 0 - ((squashed - meshHeight) >> 1);
                    meshHeight = squashed;
                }
                // While blackoutTime is non-negative the mesh is hidden.
                if (blackoutTime < 0) {
                    drawMesh(0, offsetY, 128, meshHeight, angle, offsetX);
                }
            } else if (sequenceTime >= 15200 && difficulty < 4) {
                drawHud();
            }
            if (difficulty >= 4) {
                if (stagePhase == 1) {
                    drawHud();
                }
                if (stagePhase == 2) {
                    if (sequenceTime < 37420) {
                        int elapsed = sequenceTime - 24088;
                        // Odd counts are rounded down, so the lit count changes every 1666.
                        int litSteps = elapsed / 833;
                        if (litSteps > 0 && (litSteps & 1) == 1) {
                            litSteps--;
                        }
                        for (int bar = 0; bar < 7; bar++) {
                            if (elapsed > 8888) {
                                barColors[bar] = blendColor(19543, 0, ((elapsed - 8888) << 8) / 4444);
                            } else if ((6 - bar) > (litSteps - 4)) {
                                barColors[bar] = 51151;
                            } else {
                                barColors[bar] = 19543;
                            }
                        }
                        // Reaches exactly 2100 at elapsed 2499, after which the clamp holds it.
                        // elapsed stays below 13332 here, so elapsed * 0xFFFF fits in an int.
                        int distance = 67635 - ((elapsed * 0xFFFF) / 2499);
                        if (distance < 2100) {
                            distance = 2100;
                        }
                        renderMesh(meshStyle, vertices, faceIndices, 0, 0, 128, 160, (elapsed >> 6) % 360, 94208, distance, 0);
                    } else {
                        // Fades in over the first 1111 of each 4444 step, holds, then fades out
                        // over the last 1111.
                        int pulse = (55196 - sequenceTime) % 4444;
                        if (pulse < 1111) {
                            backBuffer2.setColor(blendColor(0, 51151, (pulse << 8) / 1111));
                        } else if (pulse > 3333) {
                            backBuffer2.setColor(blendColor(0, 51151, ((4444 - pulse) << 8) / 1111));
                        } else {
                            backBuffer2.setColor(51151);
                        }
                        // Centred on row 80, with the block height taken as ammo times the font
                        // height.
                        drawLines(backBuffer2, 512, 0, 80 - ((ammo * fontHeight(512)) >> 1), 0);
                    }
                }
                if (stagePhase >= 3) {
                    int textHalf = (ammo * fontHeight(512)) >> 1;
                    // Odd phases slide from -256 to +256 across one 4444 step and even phases go
                    // the other way. Phase 19 is forced into the second branch.
                    if ((stagePhase & 1) != 0 && stagePhase != 19) {
                        slide = -256 + (((combo * 512) / 4444));
                    } else {
                        slide = 256 - (((combo * 512) / 4444));
                    }
                    if ((stagePhase == 19 && combo > 2222)) {
                        slide = 0;
                    }
                    // Seventh-power easing. At |slide| 256, cube is 2048 and offset 8192; at 128,
                    // offset is only 64, so the text lingers near the centre. Products stay under
                    // 2^31 because slide is kept within ±256.
                    int cube = (slide * slide * slide) >> 13;
                    int offset = (cube * slide * cube) >> 17;
                    // A block taller than the screen also gets a linear scroll, so every line
                    // passes through view.
                    if (textHalf > 80) {
                        offset += (slide << 3);
                    }
                    // Signed square of slide, from -256 to 256.
                    drawSkyline((slide * absValue(slide)) >> 8);
                    backBuffer2.setColor(0xffffff);
                    // At ±3200, textY has moved the whole block, 160 plus its height, off screen,
                    // so drawing stops there.
                    if (offset > -3200 && offset < 3200) {
                        int textY = (80 - textHalf) - (((offset * (160 + textHalf)) / 3200));
                        drawLines(backBuffer2, 512, 0, textY, 0);
                    }
                }
            }
            if (sequenceTime < 6000) {
                // Fade weight runs from 0 to 256 over 5500..6000.
                drawFade(51151, false, (((sequenceTime - 5500) << 8) / 500));
            }
            drawBand((difficulty >= 4 && sequenceTime < 104080) ? -1 : 56, -1);
        }
    }

    public static final void tick(int delta) {
        updateTimeline(delta);
    }

    public static final void renderFrame() {
        render();
    }

    public static final void drawSkyline(int skew) {
        for (int y = 0; y < 160; y += 16) {
            int i = 0;
            int m2 = ((((stagePhase - 1) >> 1) & 1) == 0) ? 1 : 0;
            int m3 = ((((stagePhase - 1) >> 2) & 1) == 0) ? 0 : 1;
            if (stagePhase == 13) {
                m2 = 0;
            }
            int m = ((((stagePhase + 3) * 3) >> 2) % 2);
            switch (stagePhase % 5) {
                case 0:
                    i = (y - 160) * (y - 160);
                    break;
                case 1:
                case 2:
                    i = 0;
                    m = 3;
                    break;
                case 3:
                    i = (y - 80) * (y - 80);
                    break;
                case 4:
                    i = y * 80;
                    break;
            }
            int m4 = ((stagePhase + 1) % 3);
            i += (1073741824 - (frameCounter << 4));
            for (int x = 0; x < 128; x += 16) {
                int c2 = (((x - 64) * m4) * ((x - 64) * m4)) + i + (((y * ((x - 64) * m4)) * m) >> 1);
                // While c2 is non-negative, the modulus gives 0..512, so c is 0..256 before skew
                // and 0..8 after the shift. A negative skew can push c to zero or below, which
                // skips the cell.
                int c = absValue((c2 >> 6) % 513 - 256) + skew;
                c >>= 5;
                if (c > 7) {
                    c = 7;
                }
                if (c > 0) {
                    if (m2 != 0) {
                        if (m3 == 0 && c > 2) {
                            // c is 3..7 here, so frames 66..70 are used; the other branch uses
                            // 47..53.
                            drawFrame(backBuffer2, 66 + c - 3, x, y, 20, 0);
                        } else {
                            drawFrame(backBuffer2, 47 + c - 1, x, y, 20, 0);
                        }
                    } else {
                        backBuffer2.setColor(0x00343b);
                        backBuffer2.fillRect((x + 7) - c, (y + 7) - c, (c << 1) + 2, (c << 1) + 2);
                        backBuffer2.setColor(0x00c7cf);
                        backBuffer2.fillRect((x + 7) - (c >> 1), (y + 7) - (c >> 1), c, c);
                    }
                }
            }
        }
    }

    public static final void initTables() {
        animFrame = 1;
        // Q15 cosine table built with the recurrence cos((n+1)a) = 2cos(a)cos(na) - cos((n-1)a)
        sinTable = new short[360];
        long cos_1 = 1073741824L;
        long cos_2 = 1073578287L;
        sinTable[0] = 32767;
        sinTable[1] = 32763;
        for (int j = 2; j < 90; j++) {
            // Each step applies the recurrence in Q30 fixed point, and the shift by 15 stores it
            // as Q15, giving one entry per degree.
            long cos_3 = ((cos_2 * 2147156574L) >> 30) - cos_1;
            sinTable[j] = (short) (int) (cos_3 >> 15);
            cos_1 = cos_2;
            cos_2 = cos_3;
        }
        sinTable[90] = 0;
        // cos(90+j) = -cos(90-j), so the second quadrant is the negated mirror of the first.
        for (int j = 89; j > 0; j--) {
            sinTable[j + 90] = (short) (-sinTable[90 - j]);
        }
        sinTable[180] = -32768;
        // cos(180+j) = cos(180-j), so the lower half mirrors the upper half about index 180.
        for (int j = 179; j > 0; j--) {
            sinTable[j + 180] = sinTable[180 - j];
        }
        loadAssets();
        for (int j = 0; j < 7; j++) {
            barColors[j] = 0;
        }
    }

    public static final void applyFlag(int flagID, int enabled) {
        waitForFrame();
    }

    public static final void drawBackdrop() {
        backBuffer2.setColor(0);
        backBuffer2.fillRect(0, 0, 128, 160);
        int color = 37776;
        // The scan line moves one row every 16 frames and wraps after 190 rows, with a fading
        // trail drawn above it.
        int pt = (frameCounter >> 4) % 190;
        backBuffer2.setColor(color);
        drawHLine(backBuffer2, 0, pt, 128);
        for (int i = 0; i < 10; i++) {
            int v3 = 256 - i * 256 / 10;
            color = (78 * v3 >> 8) + (77 * v3 >> 8 << 8) + (0 * v3 >> 8 << 16);
            backBuffer2.setColor(color);
            backBuffer2.fillRect(0, pt - i * 3 - 1, 128, 3);
        }
        backBuffer2.setColor(37776);
        // i starts at 1..16 and grows by 16 per ring, so half-widths 2560/i run from up to 2560
        // down to 10. As animFrame advances, i falls and the rings expand, repeating every 16
        // frames.
        int i = 256 - (animFrame++ & 15) - 240;
        int i2 = 15;
        while (i2 >= 0) {
            if (i == 0) {
                i = 1;
            }
            int x = 64 - 2560 / i;
            int y = 80 - 2560 / i;
            backBuffer2.setColor(blendColor(51151, 19790, i));
            backBuffer2.drawRect(x, y, (64 - x) << 1, (80 - y) << 1);
            i2--;
            i += 16;
        }
        backBuffer2.setColor(0x00c7cf);
        drawText(backBuffer2, 0, messages[50], 4, 155, 36);
    }
}
