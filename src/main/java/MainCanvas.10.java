import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so every method here works on one shared game. saveGame and loadGame must
 * read and write the same fields in the same order, because the stream carries no tags or lengths.
 */
public final class MainCanvas extends GameCanvas implements Runnable {
    public static int[] auxTable;
    /**
     * ASCII name of the PNG transparency chunk.
     */
    public static final byte[] trnsChunkTag = "tRNS".getBytes();
    public static short[][] shortTables;
    public static byte[] smallBuffer = new byte[4096];
    public static byte[] largeBuffer = new byte[13024];
    public static boolean statusFlag = false;
    /**
     * MIDP constants: proportional face, bold style, large size.
     */
    public static Font largeBoldFont = Font.getFont(64, 1, 16);
    public static int selection = -1;
    public static byte byteSetting;
    public static boolean optionFlag;
    public static String[] messages = new String[129];
    public static DataOutputStream dataOut;
    public static DataInputStream dataIn;
    public static int[] valueSlots = new int[5];
    public static int auxValue;
    public static int auxCounter;
    public static byte byteCounter;
    public static int[] intList;
    public static String[] textLines;
    public static int stepValue;
    public static String[] textEntries = new String[100];
    public static boolean activeFlag;
    public static int[] valueTable;
    public static int activeEnemyCount;
    public static int sceneValue;
    public static int chainLength;
    public static int maxChainLength;
    public static int chainTimer;
    public static int[] blockData;
    public static int blockCount;
    public static int blockValue;
    public static int bombCount;
    public static int activeGroups;
    public static int[] extraData;
    public static boolean updateFlag;
    public static int sceneTimer;
    public static int comboLimit;
    public static int[] timerTable;
    public static int[] counts;
    public static int difficulty;
    public static boolean bossMode;
    public static boolean freshStart;
    public static int bonusCount;
    public static int secondBonusCount;
    public static int currentEventIndex;
    public static int currentAreaIndex;
    public static int secondaryTimer;
    public static int bonusTimer;
    public static int bossTimer;
    public static int cameraX;
    public static int cameraOffset;
    public static int resourcePoints;
    public static int swingValue;
    public static int achievementMask;
    public static int currentTriggerIndex;
    public static int accumulatedTime;
    public static int gameState;
    public static boolean[] unlocked;
    public static short[] drawPosTable;
    public static byte[] flags2;
    public static int tickValue;
    public static int activeCount;
    public static int frameValue;
    public static int indexValue;
    public static int colorMode;
    /**
     * Set by loadGame to 384 or 256 only, and saved as bit 1 of the header byte.
     */
    public static int canvasWidth;

    /** Recomputes counter 1 from the collected flags and the chain progress */
    public static final void updateEnergyBar() {
        // Example at difficulty 3 with flags 80 and 79 set but 78 clear, and chain 2 of 5 with
        // chainTimer at -2 or below. The tier rules add nothing there, and the two partial triples
        // add 0 + 2*5. The chain term adds 40*3/5 = 24, so the total is 34.
        int hpStep;
        int compLowLoss;
        int total = 0;
        // Higher difficulties give smaller steps: 30 by default, 15 at 3 and 10 at 4. The
        // partial-triple bonus shrinks the same way (10, 5, 3).
        hpStep = 30;
        if (difficulty == 4) {
            hpStep = 10;
            compLowLoss = 3;
        } else if (difficulty == 3) {
            hpStep = 15;
            compLowLoss = 5;
        } else {
            compLowLoss = 10;
        }
        // Once difficulty unlocks a tier, that tier's bit-0 flag decides the step. Below it, the
        // step needs all three flags of the matching triple to be positive.
        if (difficulty > 0) {
            if (((flags2[87] & 1) != 1)) {
                total += hpStep;
            }
        } else if ((flags2[77] > 0) && (flags2[76] > 0) && (flags2[75] > 0)) {
            total += hpStep;
        }
        if (difficulty > 1) {
            if (((flags2[93] & 1) != 1)) {
                total += hpStep;
            }
        } else if ((flags2[80] > 0) && (flags2[79] > 0) && (flags2[78] > 0)) {
            total += hpStep;
        }
        if (difficulty > 2) {
            if (((flags2[88] & 1) != 1)) {
                total += hpStep;
            }
            if (((flags2[94] & 1) != 1)) {
                total += hpStep;
            }
        }
        if (difficulty > 3) {
            if (((flags2[89] & 1) != 1)) {
                total += hpStep;
            }
            if (((flags2[95] & 1) != 1)) {
                total += hpStep;
            }
        }
        // A triple with only some flags positive earns a smaller amount per flag. A complete
        // triple skips this and relies on the full step above.
        if ((flags2[77] <= 0) || (flags2[76] <= 0) || (flags2[75] <= 0)) {
            if (flags2[77] > 0) {
                total += compLowLoss;
            }
            if (flags2[76] > 0) {
                total += compLowLoss;
            }
            if (flags2[75] > 0) {
                total += compLowLoss;
            }
        }
        if ((flags2[80] <= 0) || (flags2[79] <= 0) || (flags2[78] <= 0)) {
            if (flags2[80] > 0) {
                total += compLowLoss;
            }
            if (flags2[79] > 0) {
                total += compLowLoss;
            }
            if (flags2[78] > 0) {
                total += compLowLoss;
            }
        }
        // Multiplying before dividing keeps integer precision. maxChainLength must not be zero
        // here, or the division throws.
        if (chainTimer > -2) {
            total += 40;
        } else {
            total += (40 * (maxChainLength - chainLength) / maxChainLength);
        }
        setLevel(1, total);
    }
    
    // Level management (segment display) - counters converted
    public static final void adjustLevel(int levelIndex, int delta) {
        // The delta is applied to the stored raw count, which setLevel keeps unclamped and may sit
        // outside 0..100.
        setLevel(levelIndex, counts[levelIndex] + delta);
    }
    
    public static final void setLevel(int levelIndex, int value) {
        // Compared against the raw stored value, so repeating the same value never redraws.
        if (counts[levelIndex] == value) return;
        int milestoneSprite;
        int tensSprite;
        int compSprite2;
        int compSprite3;
        switch (levelIndex) {
            case 0:
                milestoneSprite = 60;
                tensSprite = 57;
                compSprite2 = 58;
                compSprite3 = 59;
                break;
            case 1:
                milestoneSprite = 106;
                tensSprite = 103;
                compSprite2 = 104;
                compSprite3 = 105;
                break;
            case 2:
            // Counter 2 and unknown indices neither store the value nor draw anything.
            default:
                return;
            case 3:
                milestoneSprite = 158;
                tensSprite = 155;
                compSprite2 = 156;
                compSprite3 = 157;
                break;
            case 4:
                milestoneSprite = 211;
                tensSprite = 208;
                compSprite2 = 209;
                compSprite3 = 210;
                break;
        }
        // Stored before clamping, so counts can hold values above 99 or below 0 while the display
        // shows 100 or 0.
        counts[levelIndex] = value;
        if (value > 99) {
            value = 100;
        }
        if (value < 0) {
            value = 0;
        }
        // At 100 the digit sprites are hidden and the milestone sprite takes their place.
        if (value == 100) {
            deactivateSprite(tensSprite);
            deactivateSprite(compSprite2);
            deactivateSprite(compSprite3);
            releaseSprite(milestoneSprite);
            return;
        }
        // digit sprites start at frame 71
        setHealth(tensSprite, (71 + ((value % 100) / 10)));
        setHealth(compSprite2, (71 + (value % 10)));
    }
    
    // Shows message 93, removes sprite 107 and locks slot 77
    public static final void resetGame() {
        clearRegion(0, 0);
        showMessage(messages[93], 2000, false);
        deactivateSprite(107);
        unlocked[77] = false;
        playSound(35, 150, 1);
        vibrate(500);
    }
    
    public static final void drawSwing(int angle) {
        int offsetX;
        int offsetY;
        // Fixed point with 8 fractional bits: X moves 22 units per angle step and Y moves -9. The
        // >> rounds toward negative infinity for negative products.
        offsetX = ((angle * 5632) >> 8);
        offsetY = ((angle * -2304) >> 8);
        if (gameState == 1) {
            // The two sprite pairs move mirrored in X. In state 1 they move back until index 216
            // reaches 0, and the inner test reads the position after the shift.
            if (drawPosTable[216] < 0) {
                shiftOffset(108, offsetX, (-offsetY));
                moveMarker(69, offsetX, (-offsetY));
                shiftOffset(110, (-offsetX), (-offsetY));
                moveMarker(73, (-offsetX), (-offsetY));
                if (drawPosTable[216] >= 0) {
                    resetOffset(108);
                    resetMarker(69);
                    resetOffset(110);
                    resetMarker(73);
                }
            }
        } else if (drawPosTable[216] > -5632) {
            shiftOffset(108, (-offsetX), offsetY);
            moveMarker(69, (-offsetX), offsetY);
            shiftOffset(110, offsetX, offsetY);
            moveMarker(73, offsetX, offsetY);
            if (drawPosTable[216] <= -5632) {
                // snap exactly onto the end position
                offsetX = (-5632 - drawPosTable[216]);
                offsetY = (-2304 - drawPosTable[217]);
                shiftOffset(108, offsetX, offsetY);
                moveMarker(69, offsetX, offsetY);
                shiftOffset(110, (-offsetX), offsetY);
                moveMarker(73, (-offsetX), offsetY);
            }
        }
    }
    
    // Clears extra entities and sets up the second area
    public static final void initLevel() {
        // Removes everything but entity 0. This loop ends only if removeEntity lowers activeCount.
        while (activeCount > 1) {
            removeEntity(1);
        }
        // The camera is reset only on the first entry. bossMode still holds its previous value
        // while onMenuSelect runs.
        if (!bossMode) {
            cameraX = 66048;
            cameraOffset = 0;
        }
        onMenuSelect(2);
        bossMode = true;
        spawnObject(0, 49280, 25728, 0, 0, 4194303, false);
        enqueueNormal(145, 1, 4194303);
        enqueueNormal(146, 2, 4194303);
        sceneTimer = 3500;
        comboLimit = 2;
        stopAllSounds();
        playSound(2, 160, 0);
    }
    
    /**
     * Record order: header, difficulty, resourcePoints, two timers, chainTimer, state byte,
     * section mask, counter 0, first-area bits, counter 1, chainLength, collected bits,
     * bonusCount, tex bits, secondBonusCount, posGrab bits, then block bytes. Any exception ends
     * the write silently, so the stream may be cut short.
     */
    public static final void saveGame() {
        try {
            // bit 0: fresh start, bit 1: wide canvas
            byte header = 0;
            if (freshStart) {
                header = (byte) (0 | 1);
            }
            if (canvasWidth == 384) {
                header = (byte) (header | 2);
            }
            dataOut.writeByte(header);
            dataOut.writeByte(difficulty);
            dataOut.writeInt(resourcePoints);
            dataOut.writeShort(secondaryTimer);
            dataOut.writeShort(bonusTimer);
            dataOut.writeInt(chainTimer);
            byte stateByte = 0;
            if (bossMode) {
                stateByte = (byte) (0 | 1);
            }
            // Bit 0 holds bossMode and the bits above it hold achievementMask. The byte cast keeps
            // only the mask's low 7 bits.
            dataOut.writeByte((byte) (stateByte | (achievementMask << 1)));
            int sectionMask = 0;
            // One bit per section, taken from flags2[37..56].
            for (int i2 = 0; i2 < 20; i2 = i2 + 1) {
                if ((flags2[37 + i2] & 1) == 1) {
                    sectionMask |= 1 << i2;
                }
            }
            dataOut.writeInt(sectionMask);
            // writeByte keeps only the low 8 bits, so loadGame reads counts back in -128..127.
            dataOut.writeByte(counts[0]);
            int firstAreaBits = (flags2[18] & 1)
                    | ((flags2[19] & 1) << 1)
                    | ((flags2[16] & 1) << 2)
                    | ((flags2[17] & 1) << 3)
                    | ((flags2[13] & 1) << 4)
                    | ((flags2[14] & 1) << 5)
                    | ((flags2[15] & 1) << 6)
                    | ((flags2[10] & 1) << 7)
                    | ((flags2[11] & 1) << 8)
                    | ((flags2[12] & 1) << 9);
            dataOut.writeShort(firstAreaBits);
            dataOut.writeByte(counts[1]);
            dataOut.writeByte(chainLength);
            int collectedBits = 0
                    | (flags2[87] & 1)
                    | ((flags2[88] & 1) << 1)
                    | ((flags2[89] & 1) << 2)
                    | ((flags2[93] & 1) << 3)
                    | ((flags2[94] & 1) << 4)
                    | ((flags2[95] & 1) << 5)
                    | ((flags2[77] & 1) << 6)
                    | ((flags2[76] & 1) << 7)
                    | ((flags2[75] & 1) << 8)
                    | ((flags2[80] & 1) << 9)
                    | ((flags2[79] & 1) << 10)
                    | ((flags2[78] & 1) << 11)
                    | ((flags2[107] & 1) << 12);
            dataOut.writeShort(collectedBits);
            dataOut.writeShort(bonusCount);
            int tex = 0
                    | (flags2[171] & 1)
                    | ((flags2[172] & 1) << 1)
                    | ((flags2[173] & 1) << 2)
                    | ((flags2[165] & 1) << 3)
                    | ((flags2[166] & 1) << 4)
                    | ((flags2[167] & 1) << 5);
            // Bits 6..11 are written only while bossTimer is negative. A complete triple stores
            // all of its bits: 448 covers bits 6-8 and 3584 covers bits 9-11.
            if (bossTimer < 0) {
                if ((flags2[159] <= 0) || (flags2[160] <= 0) || (flags2[161] <= 0)) {
                    tex = tex | ((1 & (flags2[159] | (flags2[159] >> 1))) << 6);
                    tex = tex | ((1 & (flags2[160] | (flags2[159] >> 2))) << 7);
                    tex = tex | ((1 & (flags2[161] | (flags2[159] >> 3))) << 8);
                } else {
                    tex = tex | 448;
                }
                if ((flags2[162] <= 0) || (flags2[163] <= 0) || (flags2[164] <= 0)) {
                    tex = tex | ((1 & (flags2[162] | (flags2[162] >> 1))) << 9);
                    tex = tex | ((1 & (flags2[163] | (flags2[162] >> 2))) << 10);
                    tex = tex | ((1 & (flags2[164] | (flags2[162] >> 3))) << 11);
                } else {
                    tex = tex | 3584;
                }
            }
            dataOut.writeShort(tex);
            dataOut.writeShort(secondBonusCount);
            int posGrab = 0
                    | (flags2[224] & 1)
                    | ((flags2[225] & 1) << 1)
                    | ((flags2[226] & 1) << 2)
                    | ((flags2[218] & 1) << 3)
                    | ((flags2[219] & 1) << 4)
                    | ((flags2[220] & 1) << 5);
            if (bossTimer < 0) {
                if ((flags2[212] <= 0) || (flags2[213] <= 0) || (flags2[214] <= 0)) {
                    posGrab = posGrab | ((1 & (flags2[212] | (flags2[212] >> 1))) << 6);
                    posGrab = posGrab | ((1 & (flags2[213] | (flags2[212] >> 2))) << 7);
                    posGrab = posGrab | ((1 & (flags2[214] | (flags2[212] >> 3))) << 8);
                } else {
                    posGrab = posGrab | 448;
                }
                if ((flags2[215] <= 0) || (flags2[216] <= 0) || (flags2[217] <= 0)) {
                    posGrab = posGrab | ((1 & (flags2[215] | (flags2[215] >> 1))) << 9);
                    posGrab = posGrab | ((1 & (flags2[216] | (flags2[215] >> 2))) << 10);
                    posGrab = posGrab | ((1 & (flags2[217] | (flags2[215] >> 3))) << 11);
                } else {
                    posGrab = posGrab | 3584;
                }
            }
            dataOut.writeShort(posGrab);
            // extra entries are numbered across all blocks
            int extraIndex = 0;
            int block = 0;
            // Block and entry counts are not written. Loading needs the same blockCount, bombCount
            // and blockData[4 + block*7] values to consume exactly these bytes.
            while (block < blockCount) {
                dataOut.writeByte(blockData[3 + (block * 7)]);
                if (bombCount > 0) {
                    int entry = 0;
                    while (entry < blockData[4 + (block * 7)]) {
                        // extraData uses 26 ints per entry, and only the first int of each entry
                        // is saved.
                        dataOut.writeByte(extraData[extraIndex++ * 26]);
                        entry = entry + 1;
                    }
                }
                block = block + 1;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }
    
    /**
     * b true starts a new game with defaults instead of reading the stream. A failed read leaves
     * the state partly restored.
     */
    public static final void loadGame(boolean b) {
        try {
            if (!b) {
                byte header = dataIn.readByte();
                boolean z = false;
                if ((header & 1) == 1) {
                    z = true;
                }
                freshStart = z;
                // Bit 1 picks both the wide canvas and colour mode 1.
                if ((header & 2) == 2) {
                    canvasWidth = 384;
                    colorMode = 1;
                } else {
                    canvasWidth = 256;
                    colorMode = 0;
                }
                // This return skips the index resets at the end of the method.
                if (freshStart) {
                    markDirty();
                    return;
                }
                // Set before the remaining fields, because later checks in this method depend on
                // difficulty.
                setDifficulty(dataIn.readByte());
                resourcePoints = dataIn.readInt();
                secondaryTimer = dataIn.readShort();
                bonusTimer = dataIn.readShort();
                // A non-negative timer hides its sprite: 31 for secondaryTimer and 30 for
                // bonusTimer.
                if (secondaryTimer >= 0) {
                    deactivateSprite(31);
                }
                if (bonusTimer >= 0) {
                    deactivateSprite(30);
                }
                chainTimer = dataIn.readInt();
                byte stateByte = dataIn.readByte();
                z = false;
                if ((stateByte & 1) != 0) {
                    z = true;
                }
                bossMode = z;
                achievementMask = stateByte >> 1;
                // initLevel also resets the camera, sceneTimer and comboLimit, so it must run
                // before the later fields adjust the scene.
                if (bossMode) {
                    initLevel();
                } else {
                    spawnObject(0, 49280, 73088, 0, 0, 4194303, true);
                    switchScene(0);
                }
                int sectionMask = dataIn.readInt();
                int section = 0;
                while (section < 20) {
                    int bit = 0;
                    if ((sectionMask & (1 << section)) != 0) {
                        bit = 1;
                    }
                    // A clear bit hides section sprite 37+section and clears flag section+1 in
                    // group 2.
                    if (bit == 0) {
                        deactivateSprite(37 + section);
                        clearFlag(2, section + 1);
                    }
                    section = section + 1;
                }
                setLevel(0, dataIn.readByte());
                // With counter 0 at 100 or more, sprites 30 and 31 are hidden and all first-area
                // sprites are released at once.
                if (counts[0] >= 100) {
                    deactivateSprite(30);
                    deactivateSprite(31);
                    releaseSprite(18);
                    releaseSprite(19);
                    releaseSprite(16);
                    releaseSprite(17);
                    releaseSprite(13);
                    releaseSprite(14);
                    releaseSprite(15);
                    releaseSprite(10);
                    releaseSprite(11);
                    releaseSprite(12);
                    releaseSprite(23);
                    releaseSprite(24);
                    releaseSprite(25);
                    releaseSprite(20);
                    releaseSprite(21);
                    releaseSprite(22);
                    releaseSprite(28);
                    releaseSprite(29);
                    releaseSprite(26);
                    releaseSprite(27);
                }
                short s = dataIn.readShort();
                flags2[18] = (byte) (s & 1);
                flags2[19] = (byte) ((s >> 1) & 1);
                flags2[16] = (byte) ((s >> 2) & 1);
                flags2[17] = (byte) ((s >> 3) & 1);
                flags2[13] = (byte) ((s >> 4) & 1);
                flags2[14] = (byte) ((s >> 5) & 1);
                flags2[15] = (byte) ((s >> 6) & 1);
                flags2[10] = (byte) ((s >> 7) & 1);
                flags2[11] = (byte) ((s >> 8) & 1);
                flags2[12] = (byte) ((s >> 9) & 1);
                // These follow-up actions are queued only while counter 0 is below 100.
                if (counts[0] < 100) {
                    if ((flags2[18] & 1) == 1) {
                        if ((flags2[19] & 1) == 1) {
                            enqueueNormal(33, 1, 4194303);
                        }
                    }
                    if ((flags2[16] & 1) == 1) {
                        if ((flags2[17] & 1) == 1) {
                            enqueueNormal(32, 1, 4194303);
                        }
                    }
                }
                setLevel(1, dataIn.readByte());
                if (counts[1] >= 100) {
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
                }
                byte savedChain = dataIn.readByte();
                // Trims the live chain down to the saved length. This loop ends only if clearSlot
                // shortens chainLength.
                while (savedChain < chainLength) {
                    clearSlot(chainLength - 1);
                }
                s = dataIn.readShort();
                // Bits 0..5 clear hide a sprite pair and lock unlocked[78..83]. Bits 6..11 set
                // release the triple sprites.
                if ((s & 1) == 0) {
                    deactivateSprite(87);
                    deactivateSprite(90);
                    unlocked[78] = false;
                }
                if ((s & 2) == 0) {
                    deactivateSprite(88);
                    deactivateSprite(91);
                    unlocked[79] = false;
                }
                if ((s & 4) == 0) {
                    deactivateSprite(89);
                    deactivateSprite(92);
                    unlocked[80] = false;
                }
                if ((s & 8) == 0) {
                    deactivateSprite(93);
                    deactivateSprite(96);
                    unlocked[81] = false;
                }
                if ((s & 16) == 0) {
                    deactivateSprite(94);
                    deactivateSprite(97);
                    unlocked[82] = false;
                }
                if ((s & 32) == 0) {
                    deactivateSprite(95);
                    deactivateSprite(98);
                    unlocked[83] = false;
                }
                if ((s & 64) != 0) {
                    releaseSprite(77);
                }
                if ((s & 128) != 0) {
                    releaseSprite(76);
                }
                if ((s & 256) != 0) {
                    releaseSprite(75);
                }
                if ((s & 512) != 0) {
                    releaseSprite(80);
                }
                if ((s & 1024) != 0) {
                    releaseSprite(79);
                }
                if ((s & 2048) != 0) {
                    releaseSprite(78);
                }
                if ((s & 4096) == 0) {
                    deactivateSprite(107);
                    unlocked[77] = false;
                }
                bonusCount = dataIn.readShort();
                // 25600 fits in a signed short, so this bonus threshold survives the
                // writeShort/readShort round trip.
                if ((difficulty > 0) && (bonusCount >= 25600)) {
                    unlocked[84] = true;
                    unlocked[41] = false;
                    releaseSprite(175);
                    releaseSprite(174);
                    releaseSprite(149);
                    releaseSprite(153);
                    releaseSprite(154);
                    releaseSprite(159);
                    releaseSprite(160);
                    releaseSprite(161);
                    releaseSprite(162);
                    releaseSprite(163);
                    releaseSprite(164);
                    releaseSprite(165);
                    releaseSprite(166);
                    releaseSprite(167);
                    releaseSprite(171);
                    releaseSprite(172);
                    releaseSprite(173);
                    releaseSprite(168);
                    releaseSprite(169);
                    releaseSprite(170);
                    // The same enemy cleanup runs for both bonus counters.
                    int enemy = 0;
                    while (enemy < activeEnemyCount) {
                        unlocked[22 + enemy] = false;
                        deactivateSprite(178 + enemy);
                        enemy = enemy + 1;
                    }
                }
                s = dataIn.readShort();
                if ((s & 1) != 0) {
                    releaseSprite(171);
                }
                if ((s & 2) != 0) {
                    releaseSprite(172);
                }
                if ((s & 4) != 0) {
                    releaseSprite(173);
                }
                // saveGame reads bits 0..2 from flags2[171..173], and load passes them to
                // releaseSprite under the same numbers. This triple check must stay after those
                // calls.
                if ((flags2[171] & 1) == 1) {
                    if ((flags2[172] & 1) == 1) {
                        if ((flags2[173] & 1) == 1) {
                            releaseSprite(149);
                        }
                    }
                }
                if ((s & 8) != 0) {
                    releaseSprite(165);
                }
                if ((s & 16) != 0) {
                    releaseSprite(166);
                }
                if ((s & 32) != 0) {
                    releaseSprite(167);
                }
                if ((s & 64) != 0) {
                    releaseSprite(159);
                }
                if ((s & 128) != 0) {
                    releaseSprite(160);
                }
                if ((s & 256) != 0) {
                    releaseSprite(161);
                }
                // Like the check above, this relies on the releases of 159..161 having already
                // run.
                if ((flags2[159] & 1) == 1) {
                    if ((flags2[160] & 1) == 1) {
                        if ((flags2[161] & 1) == 1) {
                            enqueueNormal(159, 4, 4194303);
                            enqueueNormal(160, 5, 4194303);
                            enqueueNormal(161, 6, 4194303);
                        }
                    }
                }
                if ((s & 512) != 0) {
                    releaseSprite(162);
                }
                if ((s & 1024) != 0) {
                    releaseSprite(163);
                }
                if ((s & 2048) != 0) {
                    releaseSprite(164);
                }
                if ((flags2[162] & 1) == 1) {
                    if ((flags2[163] & 1) == 1) {
                        if ((flags2[164] & 1) == 1) {
                            enqueueNormal(162, 4, 4194303);
                            enqueueNormal(163, 5, 4194303);
                            enqueueNormal(164, 6, 4194303);
                        }
                    }
                }
                secondBonusCount = dataIn.readShort();
                if ((difficulty > 1) && (secondBonusCount >= 25600)) {
                    releaseSprite(228);
                    releaseSprite(227);
                    unlocked[85] = true;
                    unlocked[65] = false;
                    releaseSprite(200);
                    releaseSprite(206);
                    releaseSprite(207);
                    releaseSprite(212);
                    releaseSprite(213);
                    releaseSprite(214);
                    releaseSprite(215);
                    releaseSprite(216);
                    releaseSprite(217);
                    releaseSprite(218);
                    releaseSprite(219);
                    releaseSprite(220);
                    releaseSprite(224);
                    releaseSprite(225);
                    releaseSprite(226);
                    releaseSprite(221);
                    releaseSprite(222);
                    releaseSprite(223);
                    int enemy = 0;
                    while (enemy < activeEnemyCount) {
                        unlocked[22 + enemy] = false;
                        deactivateSprite(178 + enemy);
                        enemy = enemy + 1;
                    }
                }
                s = dataIn.readShort();
                if ((s & 1) != 0) {
                    releaseSprite(224);
                }
                if ((s & 2) != 0) {
                    releaseSprite(225);
                }
                if ((s & 4) != 0) {
                    releaseSprite(226);
                }
                if ((flags2[224] & 1) == 1) {
                    if ((flags2[225] & 1) == 1) {
                        if ((flags2[226] & 1) == 1) {
                            releaseSprite(200);
                        }
                    }
                }
                if ((s & 8) != 0) {
                    releaseSprite(218);
                }
                if ((s & 16) != 0) {
                    releaseSprite(219);
                }
                if ((s & 32) != 0) {
                    releaseSprite(220);
                }
                if ((s & 64) != 0) {
                    releaseSprite(212);
                }
                if ((s & 128) != 0) {
                    releaseSprite(213);
                }
                if ((s & 256) != 0) {
                    releaseSprite(214);
                }
                if ((flags2[212] & 1) == 1) {
                    if ((flags2[213] & 1) == 1) {
                        if ((flags2[214] & 1) == 1) {
                            enqueueNormal(212, 4, 4194303);
                            enqueueNormal(213, 5, 4194303);
                            enqueueNormal(214, 6, 4194303);
                        }
                    }
                }
                if ((s & 512) != 0) {
                    releaseSprite(215);
                }
                if ((s & 1024) != 0) {
                    releaseSprite(216);
                }
                if ((s & 2048) != 0) {
                    releaseSprite(217);
                }
                if ((flags2[215] & 1) == 1) {
                    if ((flags2[216] & 1) == 1) {
                        if ((flags2[217] & 1) == 1) {
                            enqueueNormal(215, 4, 4194303);
                            enqueueNormal(216, 5, 4194303);
                            enqueueNormal(217, 6, 4194303);
                        }
                    }
                }
                // extra entries are numbered across all blocks
                int extraIndex = 0;
                int block = 0;
                while (block < blockCount) {
                    int blockBase = block * 7;
                    blockData[3 + blockBase] = dataIn.readByte();
                    // Each block whose saved byte is zero or negative lowers activeGroups once.
                    if (blockData[3 + blockBase] <= 0) {
                        activeGroups--;
                    }
                    if (bombCount > 0) {
                        int entry = 0;
                        while (entry < blockData[4 + blockBase]) {
                            extraData[extraIndex++ * 26] = dataIn.readByte();
                            entry = entry + 1;
                        }
                    }
                    block = block + 1;
                }
                // Skipped when flags2[89] bit 0 is set. Otherwise the bonus count decides between
                // queuing sprites 99/100 and releasing them.
                if ((difficulty > 0) && ((flags2[89] & 1) != 1)) {
                    if (bonusCount < 25600) {
                        enqueueNormal(99, 5, 4194303);
                        enqueueNormal(100, 4, 4194303);
                    } else {
                        releaseSprite(99);
                        releaseSprite(100);
                    }
                }
                if ((difficulty > 1) && ((flags2[95] & 1) != 1)) {
                    if (secondBonusCount < 25600) {
                        enqueueNormal(101, 5, 4194303);
                        enqueueNormal(102, 4, 4194303);
                    } else {
                        releaseSprite(101);
                        releaseSprite(102);
                    }
                }
            } else {
                freshStart = false;
                setDifficulty(0);
                accumulatedTime = 0;
                bossMode = false;
                achievementMask = 0;
                switchScene(0);
                // New-game defaults. The scene is set before the shared resets below.
                resourcePoints = 400000;
            }
            // Both paths end here, but the freshStart return and any caught exception skip these
            // resets.
            activeCount = 1;
            currentAreaIndex = -1;
            currentEventIndex = -1;
            currentTriggerIndex = -1;
            return;
        } catch (Exception e) {
            return;
        }
    }
}
