import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.ToneControl;

/**
 * Game state lives in static fields, and the scene methods below draw straight into backBuffer2.
 * Several scenes share sceneTimer, so only one of them can run at a time.
 */
public final class MainCanvas extends GameCanvas implements Runnable {

    public static final byte[] ihdrTag = "IHDR".getBytes();
    public static final byte[] trnsTag = "tRNS".getBytes();
    public static short[][] shortTables;
    public static byte[] scratchBuffer = new byte[4096];
    public static ToneControl[] toneControls;
    public static int bgColor;
    public static int selectedEntry = -1;
    public static int stateValue;
    public static DataInputStream dataStream;
    public static String[] messages = new String[129];
    public static boolean[] flags = new boolean[20];
    public static Graphics backBuffer2;
    public static boolean primaryFlag;
    public static boolean secondaryFlag;
    public static int[] slotValues = new int[8];
    public static int[] intTable;
    public static int modeValue;
    public static String[] labels = new String[100];
    public static int clipX;
    public static int clipY2;
    public static int clipWidth;
    public static int clipHeight;
    public static int textY;
    public static int textX;
    public static int cursorX;
    public static int barValue;
    public static int scrollX;
    public static int scrollY;
    public static int[] intBuffer;
    public static int blockCount;
    public static int blockColor;
    public static int levelVariant;
    public static int bombCount;
    public static int levelSpacing;
    public static int actionTimer;
    public static int spawnDelay;
    public static int bulletSpeed;
    public static boolean specialLevel;
    public static int levelColorId;
    public static int bulletSprite;
    public static short[] edgeIndices;
    public static short[] meshVertices;
    public static int coins;
    public static int lineCount;
    public static short[] faceIndices;
    public static short[] sphereVertices;
    public static int sphereVertexCount;
    /**
     * Holds three ints per vertex. renderMesh swaps x and y for screen offsets from the centre of
     * the draw box, and an x of -32767 marks a vertex that is not drawn. It must hold as many
     * vertices as the largest mesh passed to renderMesh.
     */
    public static int[] projectedVertices;
    public static int[] barColors;
    public static int activeLevel;
    public static boolean yesNoPrompt;
    public static int messageTextColor;
    public static int messageBgColor;
    public static int messageBorderColor;
    public static int markedIndex;
    public static int pickedIndex;
    public static int focusIndex;
    public static int hoverIndex;
    public static int targetIndex;
    public static int sourceIndex;
    public static int cursorIndex;
    public static short[] sinTable;
    public static int[] counts;
    /**
     * loadGroup packs a phase into the top byte of this value. The other scene methods treat it as
     * plain elapsed time, compared against fixed thresholds.
     */
    public static int sceneTimer;
    public static int phaseValue;
    public static int targetRegion;
    public static short[][] animFrames;
    public static boolean[] unlocked;
    public static short[] actorData;
    public static short[] shortData;
    public static int itemCount;

    /**
     * Only levels 0 to 4 are handled, and any other value leaves every field as it was.
     * bulletSprite is set only for level 1, so the other levels keep whatever value was set
     * before.
     */
    public static final void configureLevel(int level) {
        switch (level) {
            case 0:
                blockCount = 1;
                blockColor = 24;
                levelVariant = 2;
                bombCount = 2;
                levelSpacing = 8;
                actionTimer = 0;
                spawnDelay = 0;
                bulletSpeed = 0;
                specialLevel = false;
                levelColorId = 35;
                break;
            case 1:
                blockCount = 1;
                blockColor = 24;
                levelVariant = 0;
                bombCount = 3;
                levelSpacing = 8;
                actionTimer = 2;
                spawnDelay = 800;
                bulletSpeed = 2048;
                specialLevel = true;
                levelColorId = 33;
                bulletSprite = 34;
                break;
            case 2:
                blockCount = 2;
                blockColor = 24;
                levelVariant = 1;
                bombCount = 0;
                levelSpacing = 0;
                actionTimer = 1;
                spawnDelay = 1000;
                bulletSpeed = 2048;
                specialLevel = false;
                levelColorId = 36;
                break;
            case 3:
                blockCount = 2;
                blockColor = 24;
                levelVariant = 2;
                bombCount = 2;
                levelSpacing = 8;
                actionTimer = 0;
                spawnDelay = 0;
                bulletSpeed = 0;
                specialLevel = false;
                levelColorId = 35;
                break;
            case 4:
                blockCount = 3;
                blockColor = 24;
                levelVariant = 0;
                bombCount = 0;
                levelSpacing = 0;
                actionTimer = 2;
                spawnDelay = 1000;
                bulletSpeed = 2048;
                specialLevel = false;
                levelColorId = 36;
                break;
        }
    }

    public static final void drawMesh(int x, int y,
                                      int width, int height, int angle,
                                      int skew) {
        // A positive skew offsets each line end across the line, in 1/256 units of its length.
        renderMesh(coins, meshVertices, edgeIndices, x, y, width,
                height, angle, 94208, 2100, skew);
    }

    public static final void drawMeshDefault(int x, int y,
                                             int width, int height, int angle) {
        renderMesh(coins, meshVertices, edgeIndices, x, y, width,
                height, angle, 94208, 2100, 0);
    }

    /**
     * The angle is in degrees and must not be negative. Java's % keeps the sign, so a negative
     * angle would index sinTable below zero. Vertex and edge counts must fit the arrays they
     * index.
     */
    public static final void renderMesh(int vertexCount, short[] vertices,
                                        short[] edges, int x, int y,
                                        int width, int height, int angle,
                                        int focal, int depthOffset, int skew) {
        // Starts from the identity in 8.8 fixed point. matrix[4] stays 256, so y passes through
        // unscaled.
        int[] base = new int[9];
        base[0] = 256;
        base[4] = 256;
        base[8] = 256;
        int[] matrix = base;
        // rotation about the vertical axis, in 8.8 fixed point
        matrix[0] = sinTable[angle % 360] >> 7;
        matrix[2] = -sinTable[(angle + 270) % 360] >> 7;
        matrix[6] = sinTable[(angle + 270) % 360] >> 7;
        matrix[8] = sinTable[angle % 360] >> 7;
        transformVertices(matrix, vertexCount, vertices);
        int pos = 0;
        // Perspective scale. For example, with a height of 160 and a depth of 2100, factor = 94208
        // * 160 / 2100 = 7177, so an x of 512 lands 512 * 7177 >> 16 = 56 pixels from the centre.
        int focalScale = focal * height;
        for (int i = 0; i < vertexCount; i++) {
            int depth;
            // A vertex at or behind the eye plane is never divided by. The divisor stays positive.
            if ((depth = projectedVertices[i * 3 + 2] + depthOffset) > 0) {
                int factor = focalScale / depth;
                projectedVertices[i * 3] = projectedVertices[i * 3] * factor >> 16;
                projectedVertices[i * 3 + 1] = projectedVertices[i * 3 + 1] * factor >> 16;
            } else {
                // -32767 marks a vertex behind the viewer
                projectedVertices[i * 3] = -32767;
            }
        }

        // edge list: groups of (count, colour slot, count vertex index pairs), ended by a zero count
        short count;
        while ((count = edges[pos]) > 0) {
            // The slot is masked to 0..255 and indexes barColors, so every slot stored in the list
            // must be below barColors.length.
            int colorIndex = edges[pos + 1] & 255;
            int color = barColors[colorIndex];
            backBuffer2.setColor(color);
            pos += 2;
            for (int i = 0; i < count; i++) {
                int ax = projectedVertices[edges[pos] * 3];
                int bx = projectedVertices[edges[pos + 1] * 3];
                if (ax != -32767 && bx != -32767) {
                    int ay = projectedVertices[edges[pos] * 3 + 1];
                    int by = projectedVertices[edges[pos + 1] * 3 + 1];
                    // A negative colour in barColors hides every edge in its group, while the walk
                    // still steps through that group.
                    if (color >= 0) {
                        if (skew > 0) {
                            backBuffer2.drawLine(x + (width >> 1) + ax + ((ay - by) * skew >> 8), y + (height >> 1) + ay + ((ax - bx) * skew >> 8), x + (width >> 1) + bx + ((by - ay) * skew >> 8), y + (height >> 1) + by + ((bx - ax) * skew >> 8));
                        } else {
                            backBuffer2.drawLine(x + (width >> 1) + ax, y + (height >> 1) + ay, x + (width >> 1) + bx, y + (height >> 1) + by);
                        }
                    }
                    pos += 2;
                }
            }
        }

    }

    /**
     * Rotates about the vertical axis using matrix entries 0, 2, 6 and 8. y is only scaled by
     * matrix[4]. Results go into projectedVertices, which needs at least count * 3 entries.
     */
    public static final void transformVertices(int[] matrix,
                                               int count, short[] source) {
        for (int i = 0; i < count; i++) {
            projectedVertices[i * 3] = matrix[0] * source[i * 3] + matrix[2] * source[i * 3 + 2] >> 8;
            projectedVertices[i * 3 + 1] = matrix[4] * source[i * 3 + 1] >> 8;
            projectedVertices[i * 3 + 2] = matrix[6] * source[i * 3] + matrix[8] * source[i * 3 + 2] >> 8;
        }

    }

    /**
     * The index fields are reset to -1, meaning nothing is selected. The mesh comes from resource
     * "b0": a vertex count, count * 3 coordinates, the edge-list length, then the edge list.
     */
    public static final void loadAssets() {
        cursorIndex = -1;
        sourceIndex = -1;
        targetIndex = -1;
        hoverIndex = -1;
        focusIndex = -1;
        pickedIndex = -1;
        markedIndex = -1;
        barColors = new int[7];

        try {
            openResource("b0", 0L);
            coins = dataStream.readShort();
            meshVertices = new short[coins * 3];

            for (int i = 0; i < coins * 3; i++) {
                meshVertices[i] = dataStream.readShort();
            }

            edgeIndices = new short[dataStream.readShort()];

            for (int i = 0; i < edgeIndices.length; i++) {
                edgeIndices[i] = dataStream.readShort();
            }

            // remaps the colour slot stored after each edge group's count
            short[] remap;
            (remap = new short[5])[0] = 4;
            // Slot mapping is 0->4, 1->3, 2->0, 3->2 and 4->1. Index 2 keeps its default of 0. A
            // stored slot outside 0..4 would throw here.
            remap[1] = 3;
            remap[3] = 2;
            remap[4] = 1;
            short[] colorRemap = remap;
            lineCount = 0;
            short count;
            int pos;
            // The scan needs the list to end with a zero count, as renderMesh does. Each group
            // advances pos by 2 plus count * 2. lineCount ends as the total number of edges.
            for (pos = 0; (count = edgeIndices[pos]) > 0; pos += count * 2) {
                short colorIndex = edgeIndices[pos + 1];
                edgeIndices[pos + 1] = colorRemap[colorIndex];
                lineCount += count;
                pos += 2;
            }

            closeStream();
        } catch (Exception ex) {
        }

        // sphere of radius 512: south pole, 8 rings of 16 points, north pole
        sphereVertexCount = 10 * 13;
        sphereVertices = new short[sphereVertexCount * 3];
        int pos = 0;
        sphereVertices[pos++] = 0;
        sphereVertices[pos++] = -512;
        sphereVertices[pos++] = 0;

        int ring;
        int step;
        int lat;
        for (ring = 0; ring < 8; ring++) {
            // Rings run from -70 to 70 in 20-degree steps. For example, ring 0 gives 1 * 180 / 9 -
            // 90 = -70.
            lat = (1 + ring) * 180 / 9 - 90;

            for (step = 0; step < 16; step++) {
                int lon = step * 360 / 16;
                int px = sinTable[(lon + 270) % 360] >> 7;
                int pz = sinTable[lon % 360] >> 7;
                int cosLat = sinTable[(lat + 360) % 360] >> 7;
                // Both operands of the product are 8.8, giving 16.16. Scaling by 512 and shifting
                // by 16 yields coordinates of up to 512.
                int k = 1 << 9;
                int r = px * cosLat * k >> 16;
                int y = sinTable[(lat + 270) % 360] * k >> 15;
                int z = pz * cosLat * k >> 16;
                sphereVertices[pos++] = (short) r;
                sphereVertices[pos++] = (short) y;
                sphereVertices[pos++] = (short) z;
            }
        }

        sphereVertices[pos++] = 0;
        sphereVertices[pos++] = 512;
        sphereVertices[pos++] = 0;
        // Size is 34 for band 0, plus 5 * 66 for bands 1 to 5, plus 130 for band 6, plus one
        // terminator: 34 + 330 + 130 + 1 = 495.
        faceIndices = new short[495];
        pos = 0;

        // seven colour bands of sphere edges, ordered from the equator outwards
        for (ring = 0; ring < 7; ring++) {
            // Vertex index = 1 + ring * 16 + step. Index 0 is the south pole and 129 is the north
            // pole. Band b uses rings 3 - b/2 and 4 + b/2.
            int lowerRing = 3 - ring / 2;
            int upperRing = 4 + ring / 2;
            if (ring == 0) {
                faceIndices[pos++] = 16;
                // The band number is stored as the colour slot. drawIntro lights bands through
                // barColors[0..6].
                faceIndices[pos++] = (short) ring;

                for (step = 0; step < 16; step++) {
                    int base = 1 + lowerRing * 16;
                    faceIndices[pos++] = (short) (base + step % 16);
                    base = 1 + upperRing * 16;
                    faceIndices[pos++] = (short) (base + step % 16);
                }
            } else if (ring == 6) {
                faceIndices[pos++] = 64;
                faceIndices[pos++] = (short) ring;

                for (step = 0; step < 16; step++) {
                    faceIndices[pos++] = 0;
                    faceIndices[pos++] = (short) (1 + step % 16);
                    faceIndices[pos++] = (short) (1 + step % 16);
                    faceIndices[pos++] = (short) (1 + 16 + step % 16);
                    faceIndices[pos++] = (short) (1 + 16 * 7 + step % 16);
                    faceIndices[pos++] = (short) (sphereVertexCount - 1);
                    faceIndices[pos++] = (short) (1 + 16 * 6 + step % 16);
                    faceIndices[pos++] = (short) (1 + 16 * 7 + step % 16);
                }
            } else if ((ring & 1) == 1) {
                faceIndices[pos++] = 32;
                faceIndices[pos++] = (short) ring;

                for (step = 0; step < 16; step++) {
                    faceIndices[pos++] = (short) (1 + lowerRing * 16 + step % 16);
                    faceIndices[pos++] = (short) (1 + lowerRing * 16 + (step + 1) % 16);
                    faceIndices[pos++] = (short) (1 + upperRing * 16 + step % 16);
                    faceIndices[pos++] = (short) (1 + upperRing * 16 + (step + 1) % 16);
                }
            } else {
                faceIndices[pos++] = 32;
                faceIndices[pos++] = (short) ring;

                for (step = 0; step < 16; step++) {
                    faceIndices[pos++] = (short) (1 + lowerRing * 16 + step % 16);
                    faceIndices[pos++] = (short) (1 + (lowerRing + 1) * 16 + step % 16);
                    faceIndices[pos++] = (short) (1 + upperRing * 16 + step % 16);
                    faceIndices[pos++] = (short) (1 + (upperRing - 1) * 16 + step % 16);
                }
            }
        }

        // A zero count ends the list that renderMesh walks.
        faceIndices[pos] = 0;
        // Both the loaded mesh and the sphere are projected into this one buffer, so it is sized
        // for the larger of the two.
        projectedVertices = new int[3 * (coins > sphereVertexCount ? coins : sphereVertexCount)];
    }

    public static final void showMessage(String s, int soundId, boolean isOkPrompt) {
        showMessageSized(s, soundId, isOkPrompt, false, 8);
    }

    public static final void showMessageEx(String s, int soundId, boolean isOkPrompt, boolean isYesNoPrompt) {
        showMessageSized(s, soundId, isOkPrompt, isYesNoPrompt, 8);
    }

    public static final void showMessageColored(String text, int soundIconId, boolean keepStatusBars, boolean isYesNoPrompt, int textColor, int bgColorArg, int selColor) {
        showMessageStyled(text, soundIconId, keepStatusBars, isYesNoPrompt, 8, textColor, bgColorArg, selColor);
    }

    public static final void showMessageSized(String s, int soundId, boolean isOkPrompt, boolean isYesNoPrompt, int textSizeIndex) {
        if (isYesNoPrompt) {
            showMessageStyled(s, soundId, isOkPrompt, isYesNoPrompt, textSizeIndex, 51151, 789, 32894);
            return;
        }

        showMessageStyled(s, soundId, isOkPrompt, isYesNoPrompt, textSizeIndex, 14220040, 789, 789);
    }

    public static final void showMessageStyled(
            String s,
            int activeLevel,
            boolean isOkPrompt,
            boolean isYesNoPrompt,
            int textSizeIndex,
            int textColor,
            int backgroundColor,
            int borderColor
    ) {
        messageTextColor = textColor;
        messageBgColor = backgroundColor;
        messageBorderColor = borderColor;
        MainCanvas.activeLevel = activeLevel;
        yesNoPrompt = isYesNoPrompt;
        drawTextLine(s, textSizeIndex);
        if (isOkPrompt) {
            startTransition(isYesNoPrompt, activeLevel + 1000);
        }

    }

    public static final void drawTextLine(String s, int textSizeIndex) {
        // Flag 512 is passed only for a plain message whose border colour is not negative.
        setTextArea(!yesNoPrompt && messageBorderColor >= 0 ? 512 : 0, s, 8, 21, 112, 159 - fontHeight(0) - 13 - 16,
                6, 6, textSizeIndex, true);
    }

    public static final void resetState3() {
        activeLevel = -1;
        endTransition();
    }

    public static final void drawHud() {
        // Only a yes/no prompt fills and outlines its box first. Both paths set bgColor to the
        // border colour before drawing the text.
        if (yesNoPrompt) {
            backBuffer2.setColor(messageBgColor);
            backBuffer2.fillRect(clipX, clipY2, clipWidth, clipHeight);
            backBuffer2.setColor(messageBorderColor);
            backBuffer2.drawRect(clipX, clipY2, clipWidth, clipHeight);
            backBuffer2.setColor(messageTextColor);
            bgColor = messageBorderColor;
            drawLines(backBuffer2, cursorX, textY, textX, barValue);
        } else {
            backBuffer2.setColor(messageTextColor);
            bgColor = messageBorderColor;
            drawLines(backBuffer2, cursorX, textY, textX, barValue);
        }

    }

    public static final void loadGroup(int elapsed) {
        // the top byte of sceneTimer holds the phase, the low 24 bits the time spent in it
        if ((sceneTimer & -16777216) == 0) {
            if (isTouchInRange()) {
                sceneTimer = 16777216;

                for (int i = 0; i < 8; i++) {
                    // Bubble coordinates are scaled by 256, as in updateScene. For example, y
                    // 29440 is 115 * 256.
                    int bubbleX = 38656 + nextRandomInt() % 6997 + ((nextRandomInt() & 1) == 0 ? 13994 : 0);
                    addBubble(bubbleX, 29440);
                }
            }
        } else if ((sceneTimer & -16777216) == 16777216) {
            sceneTimer += elapsed;
            if ((sceneTimer & 16777215) >= 2000) {
                deactivateSprite(107);
                unlocked[77] = false;
                clearTouchPending();
                sceneTimer = 33554432;
            }
        } else if ((sceneTimer & -16777216) == 33554432) {
            if (isTouchInRange()) {
                sceneTimer = 50331648;
            }
        } else if ((sceneTimer & -16777216) == 50331648) {
            sceneTimer += elapsed;
            if ((sceneTimer & 16777215) > 1000) {
                endTransition();
                loadGroupAt(0, 0);

                showMessage(messages[93], 2000, false);
            }
        }

    }

    public static final void advanceTimer(int elapsed) {
        sceneTimer += elapsed;
        if (sceneTimer >= 4000) {
            startDefaultTransition(true);
            loadGroupAt(8, 0);
        }

    }

    public static final void updateScene(int elapsed) {
        sceneTimer += elapsed;
        if (sceneTimer < 1500) {
            updateSprites(elapsed);
        }

        if (sceneTimer < 2500) {
            // Coordinates are region positions from actorData plus random jitter, scaled by 256.
            addBubble((actorData[targetRegion * 2] + nextRandomInt() % 128) * 256,
                    (actorData[targetRegion * 2 + 1] + nextRandomInt() % 115) * 256);
            int trailX = (actorData[targetRegion * 2] + nextRandomInt() % 128) * 256;
            int trailY = (actorData[targetRegion * 2 + 1] + nextRandomInt() % 115) * 256;
            boolean withDrop = false;
            // The drop is added three times in four, whenever the low two bits are not both zero.
            if ((nextRandomInt() & 3) > 0) {
                withDrop = true;
            }

            addTrailWithDrop(trailX, trailY, withDrop);
        } else if (sceneTimer - elapsed < 2500) {
            scrollX = 0;
            scrollY = 0;
            playSound(9, 146, 1);
            switch (targetRegion) {
                case 0:
                    showMessageStyled(messages[86], 4194303, false, false, 4, 51151, -1, 789);
                    break;
                case 1:
                    showMessageStyled(messages[87], 4194303, false, false, 4, 51151, -1, 789);
                    break;
                case 3:
                    showMessageStyled(messages[88], 4194303, false, false, 4, 51151, -1, 789);
                    break;
                case 4:
                    showMessageStyled(messages[89], 4194303, false, false, 4, 51151, -1, 789);
            }

            startDefaultTransition(false);
        }

    }

    public static final void drawScene() {
        if (sceneTimer >= 2500) {
            // Panel sizes below are fractions of 192 of this height. If fullHeight were 192,
            // region 0 would give panelY = 3 + 96 - 8 = 91 and a height of 94.
            int fullHeight = 159 - fontHeight(0) - 6;
            int panelY = 3;
            int panelHeight = fullHeight;
            switch (targetRegion) {
                case 0:
                    panelY = 3 + (panelHeight >> 1) - 8 * panelHeight / 192;
                    panelHeight = 94 * panelHeight / 192;
                    break;
                case 1:
                    panelY = 3 + (panelHeight >> 1) - 84 * panelHeight / 192;
                    panelHeight = 106 * panelHeight / 192;
                    break;
                case 2:
                    panelY = 3 + (panelHeight >> 1) - 80 * panelHeight / 192;
                    panelHeight = 44 * panelHeight / 192;
                    break;
                case 3:
                case 4:
                    panelY = 3 + (panelHeight >> 1) - 70 * panelHeight / 192;
                    panelHeight = 110 * panelHeight / 192;
            }

            boolean settled = true;
            // From 3000 to 3500 the panel shrinks from full size to the region box. From 7500 to
            // 8000 it grows back. In between it stays on the region box, and outside 3000..8000 it
            // is full size.
            if (sceneTimer >= 3000 && sceneTimer < 8000) {
                if (sceneTimer >= 3000 && sceneTimer < 3500) {
                    panelY = 3 + (panelY - 3) * (sceneTimer - 3000) / 500;
                    panelHeight = fullHeight + (panelHeight - fullHeight) * (sceneTimer - 3000) / 500;
                    settled = false;
                } else if (sceneTimer >= 7500 && sceneTimer < 8000) {
                    panelY += (3 - panelY) * (sceneTimer - 7500) / 500;
                    panelHeight += (fullHeight - panelHeight) * (sceneTimer - 7500) / 500;
                    settled = false;
                }
            } else {
                panelY = 3;
                panelHeight = fullHeight;
            }

            drawFramedPanel(backBuffer2, 51151, 3, panelY, 122, panelHeight, settled, true);

            for (int region = 0; region < 5; region++) {
                if (region == targetRegion) {
                    if (sceneTimer >= 3700 && sceneTimer < 7300) {
                        // Blinks with a period of 600, using the first colour for the first 300 of
                        // each period, counted from 3700.
                        if ((sceneTimer - 2500 - 1200) % 600 < 300) {
                            barColors[region] = 16711680;
                        } else {
                            barColors[region] = 19543;
                        }
                    } else if (sceneTimer < 3700) {
                        barColors[region] = 51151;
                    } else {
                        barColors[region] = 19543;
                    }
                } else if (region != 2 && counts[region] >= 100) {
                    barColors[region] = 19543;
                } else {
                    barColors[region] = 51151;
                }
            }

            // Turns one degree every 16 time units.
            drawMeshDefault(0, 0, 128, 159 - fontHeight(0), sceneTimer >> 4);

            if (sceneTimer > 3500) {
                drawHud();
            }

            if (sceneTimer < 3000) {
                // Shift binds looser than minus, so this is (sceneTimer - 2500) << 8, running
                // 0..255 over 500 units.
                drawProgressBar(51151, false, (sceneTimer - 2500 << 8) / 500);
            }

            drawBackdrop(56, -1);
        }

    }

    public static final void advanceAnimation(int elapsed) {
        sceneTimer += elapsed;
        // Each check fires only on the call that crosses its threshold, so the summary and the
        // group load each run once.
        if (sceneTimer - elapsed < 9900 && sceneTimer >= 9900) {
            showSummary();
            startDefaultTransition(true);
        } else if (sceneTimer - elapsed < 10900 && sceneTimer >= 10900) {
            loadGroupAt(0, 0);
        }

    }

    public static final void drawIntro() {
        // Vertical grid lines grow down to full height over the first 1000 units.
        if (sceneTimer >= 0 && sceneTimer < 1000) {
            backBuffer2.setColor(789);
            backBuffer2.fillRect(0, 0, 128, 160);
            backBuffer2.setColor(10553);

            for (int x = 0; x < 128; x += 8) {
                backBuffer2.drawLine(x, 0, x, 160 * sceneTimer / 1000);
            }
        }

        if (sceneTimer >= 1000 && sceneTimer < 2000) {
            backBuffer2.setColor(789);
            backBuffer2.fillRect(0, 0, 128, 160);
            backBuffer2.setColor(10553);

            int x;
            for (x = 0; x < 128; x += 8) {
                backBuffer2.drawLine(x, 0, x, 159);
            }

            // The horizontal lines and the dots sweep left to right between 1000 and 2000.
            x = 128 * (sceneTimer - 1000) / 1000;

            for (int y = 0; y < 160; y += 8) {
                backBuffer2.drawLine(0, y, x, y);
            }

            backBuffer2.setColor(21082);

            for (int dotX = 0; dotX < x; dotX += 8) {
                for (int dotY = 0; dotY < 160; dotY += 8) {
                    backBuffer2.drawLine(dotX, dotY, dotX, dotY);
                }
            }
        }

        if (sceneTimer >= 2000 && sceneTimer < 9900) {
            drawFramedPanel(backBuffer2, 51151, 3, 3, 122, 159 - fontHeight(0) - 6, true, true);
            int x;
            int y;
            int width;
            int height;
            // Between 8400 and 9400 the sphere box shrinks and moves down. At 9400 it reaches
            // width 17, height 17, x 64 - 8 = 56, y 80 + 20 - 8 = 92, which equals the fixed
            // values used afterwards.
            if (sceneTimer < 8400) {
                x = 0;
                y = 0;
                width = 128;
                height = 160;
            } else if (sceneTimer < 9400) {
                width = 128 - 111 * (sceneTimer - 8400) / 1000;
                height = 160 - 143 * (sceneTimer - 8400) / 1000;
                x = 64 - (width >> 1);
                y = 80 + 20 * (sceneTimer - 8400) / 1000 - (height >> 1);
            } else {
                width = 17;
                height = 17;
                x = 56;
                y = 92;
            }

            int band;
            int color;
            if (sceneTimer < 6000) {
                // Band is 0, 2, 4 or 6, one per 1000 units. Each step lights that band and its two
                // neighbours.
                band = 2 * ((sceneTimer - 2000) / 1000);
                int phase = (sceneTimer - 2000) % 1000;
                // The blend weight stays within 0..255. It fades in over the first 256 units and
                // out over the last 256.
                if (phase < 256) {
                    color = blendColor(19543, 51151, phase);
                } else if (phase >= 744) {
                    color = blendColor(51151, 19543, phase - 744);
                } else {
                    color = 51151;
                }

                for (int i = 0; i < 7; ++i) {
                    if (i >= band - 1 && i <= band + 1) {
                        barColors[i] = color;
                    } else {
                        barColors[i] = 19543;
                    }
                }
            } else {
                color = 51151;
                if (sceneTimer < 6256) {
                    color = blendColor(19543, 51151, sceneTimer - 6000);
                }

                for (band = 0; band < 7; ++band) {
                    barColors[band] = color;
                }
            }

            int angle;
            if (sceneTimer < 8000) {
                angle = sceneTimer >> 4;
            } else {
                // Adds a quadratic term so the spin speeds up. At 9900 this is 618 + (1900 * 1900
                // >> 16) = 618 + 55 = 673 degrees.
                angle = (sceneTimer >> 4) + ((sceneTimer - 8000) * (sceneTimer - 8000) >> 16);
            }

            renderMesh(sphereVertexCount, sphereVertices, faceIndices, x, y, width, height, angle, 94208, 2100, 0);
        }

        drawBackdrop(56, -1);
        if (sceneTimer > 9400) {
            // Runs from 0 at 9400 up to 256 at 9900.
            drawProgressBar(0, true, (sceneTimer - 9400 << 8) / 500);
        }

    }

}
