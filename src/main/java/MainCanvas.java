import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Game canvas that keeps its state in static fields; this code turns packed indexed frames into
 * PNG images and loads sounds.
 */
public final class MainCanvas extends GameCanvas implements Runnable {

  // Marks the end of the list of transformed variants of a frame
  private static final int END_OF_ALTERNATIVES = 15;

  public static int[] crcTable;
  public static int crc;
  public static int pngWritePos;
  public static int pngSize;
  public static final byte[] CHUNK_IHDR = "IHDR".getBytes();
  public static final byte[] CHUNK_PLTE = "PLTE".getBytes();
  public static final byte[] CHUNK_TRNS = "tRNS".getBytes();
  public static final byte[] CHUNK_IEND = "IEND".getBytes();
  public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
  public static short[][] palettes;
  public static boolean palettesLoaded = false;
  /**
   * Sized so that a 4087-byte stored block plus its 5-byte header fits.
   */
  public static byte[] chunkData = new byte[4096];
  /**
   * Shared by input and output: a packed frame is read from its tail while the PNG built from it
   * is written from index 0, so the output must stay behind the read position for the whole
   * encode.
   */
  public static byte[] imageData = new byte[13024];
  public static Image[] frameImages = new Image[239];
  public static int[] frameOrder = new int[239];
  public static byte[] sourceData = new byte[13024];
  public static int imageOffset;
  public static int pixelDataOffset;
  public static int imageWidth;
  public static int imageHeight;
  public static int loadProgress = 0;
  public static int loadStep = 0;
  public static int loadTotal = 0;
  public static boolean[] soundGroupLoaded;
  public static Player[] players;
  public static ToneControl[] toneControls;
  public static PlayerListener playerListener;
  public static boolean soundInitialized = false;
  public static VolumeControl volumeControl;
  public static int viewX = 0;
  public static int viewY = 0;
  public static int viewWidth = 128;
  public static int viewHeight = 160;
  public static Graphics3D graphics3D;
  public static Font smallFont = Font.getFont(0, 0, 8);
  public static Font mediumBoldFont = Font.getFont(64, 1, 0);
  public static Font largeBoldFont = Font.getFont(64, 1, 16);
  public static Font textFont = Font.getFont(0, 0, 8);
  public static int lineHeight;
  public static int pendingState = -1;
  public static int pendingMenu = -1;
  public static Graphics currentGraphics = null;
  public static int keyCode;
  public static int keyRepeat;
  public static int pressedKeys;
  public static int releasedKeys;
  public static boolean paused;
  public static int pauseTimer;
  public static boolean keyLocked;
  public static int tickCount;
  public static int frameTime;
  public static int lastFrameTime;
  public static int elapsedTime;
  public static int sleepTime;
  public static int[] softKeyCodes = new int[4];
  public static byte[] settings;
  public static byte[] resourceTypes;
  public static short[] indexTable;
  public static int[] lengthTable;
  public static boolean resourcesLoaded;
  public static byte languageId;
  public static boolean streamOpen;
  public static int streamPosition;
  public static DataInputStream resourceStream;
  public static String[] texts = new String[129];
  public static int[] stats = new int[20];
  public static boolean[] unlockedItems = new boolean[110];
  public static boolean[] achievedFlags = new boolean[20];
  public static int messageCount = 0;
  public static boolean bufferReady;
  public static Image backBuffer;
  public static Graphics backGraphics;
  public static Graphics screenGraphics;
  public static boolean repaintPending = false;
  public static boolean saveLoaded;
  public static ByteArrayOutputStream saveByteOut;
  public static DataOutputStream saveDataOut;
  public static ByteArrayInputStream saveByteIn;
  public static DataInputStream saveDataIn;
  public static boolean running;
  public static boolean started;
  public static boolean visible;
  public static boolean interrupted;
  public static GameMidlet midlet;
  public static Thread gameThread;
  public static MainCanvas instance;
  public static boolean exitRequested;
  public static boolean hideNotified;
  public static boolean showNotified;
  public static boolean soundEnabled;
  public static boolean vibrationEnabled;
  public static int gameState;
  public static String statusText;
  public static int[] keyTimers = new int[5];
  public static int[] buttonState = new int[5];
  public static int[] menuItems = new int[8];
  public static int menuIndex;
  public static int menuCount;
  public static int menuScroll;
  public static int menuTop;
  public static int menuTimer;
  public static int menuId;
  public static String titleText;
  public static int textScroll;
  public static int textLines;
  public static int textWidth;
  public static int textHeight;
  public static String[] wrappedLines;
  public static int dialogX;
  public static int dialogY;
  public static int dialogWidth;
  public static int dialogHeight;
  public static byte dialogType;
  public static int levelIndex;
  public static int levelCount;
  public static int worldIndex;
  public static int stageIndex;
  public static int score;
  public static int highScore;
  public static int[] highScores;
  public static String[] highScoreNames;
  public static int lives;
  public static int bonus;
  public static int timeLeft;
  public static int timeLimit;
  public static int[] entryValues = new int[100];
  public static String[] entryNames = new String[100];
  public static String[] entryTexts = new String[100];
  public static int[] entryIds = new int[100];
  public static boolean entriesDirty;
  public static int entryCount;
  public static int entryIndex;
  public static int cameraX;
  public static int cameraY;
  public static int targetCameraX;
  public static int targetCameraY;
  public static int mapWidth;
  public static int mapHeight;
  public static int tileWidth;
  public static int tileHeight;
  public static int mapColumns;
  public static int mapRows;
  public static int mapId;
  public static String mapName;
  public static Random random;
  public static int bubbleCount;
  public static int[] bubbleX;
  public static int bubbleTimer;
  public static int[] bubbleY;
  public static int enemyCount;
  public static int[] enemyX;
  public static short[] enemyTypes;
  public static int enemyIndex;
  public static int enemyTimer;
  public static int spawnTimer;
  public static int spawnCount;
  public static int spawnIndex;
  public static short[] spawnData;
  public static int playerX;
  public static int playerY;
  public static int playerSpeedX;
  public static int playerSpeedY;
  public static int[] playerFrames;
  public static short[] playerAnim;
  public static int playerHealth;
  public static int[] weaponAmmo;
  public static int weaponIndex;
  public static int weaponTimer;
  public static int fireTimer;
  public static int[] bulletX;
  public static int bulletCount;
  public static int bulletIndex;
  public static int shotDelay;
  public static int comboCount;
  public static int comboTimer;
  public static int hitCount;
  public static int killCount;
  public static int bossHealth;
  public static int bossX;
  public static int bossY;
  public static boolean bossActive;
  public static int bossTimer;
  public static int bossState;
  public static int bossPhase;
  public static int[] itemX;
  public static int[] itemY;
  public static int itemCount;
  public static int itemTimer;
  public static int[] itemTypes;
  public static int coinCount;
  public static boolean shieldActive;
  public static int shieldTimer;
  public static int powerLevel;
  public static short[] pathX;
  public static short[] pathY;
  public static int pathIndex;
  public static int pathLength;
  public static short[] waveData;
  public static short[] waveTimes;
  public static int waveIndex;
  public static int[] particleX;
  public static int[] particleY;
  public static int particleCount;
  public static boolean shakeActive;
  public static int shakeTimer;
  public static int shakeX;
  public static int shakeY;
  public static int flashTimer;
  public static int fadeLevel;
  public static int fadeSpeed;
  public static int scrollSpeed;
  public static int scrollOffset;
  public static int backgroundX;
  public static int backgroundY;
  public static int animFrame;
  public static int animTimer;
  public static int blinkTimer;
  public static int blinkState;
  public static int cursorIndex;
  public static short[] cursorPath;
  public static int cursorX;
  public static int cursorY;
  public static int selectionX;
  public static int selectionY;
  public static int selectedItem;
  public static int selectedLevel;
  public static int selectedWeapon;
  public static int shopIndex;
  public static int shopCount;
  public static int money;
  public static int price;
  public static int[] prices;
  public static int upgradeLevel;
  public static boolean upgradeAvailable;
  public static boolean gameOver;
  public static boolean levelComplete;
  public static boolean bossDefeated;
  public static boolean continueAllowed;
  public static int continueTimer;
  public static int continueCount;
  public static int[] bonusValues;
  public static int bonusIndex;
  public static boolean tutorialShown;
  public static boolean hintVisible;
  public static boolean menuVisible;
  public static boolean cheatEnabled;
  public static int hintTimer;
  public static int hintIndex;
  public static int messageTimer;
  public static int messageX;
  public static int messageY;
  public static int popupTimer;
  public static int popupValue;
  public static int popupX;
  public static int popupY;
  public static int counterDisplay;
  public static int displayedScore;
  public static int targetScore;
  public static int scoreTimer;
  public static int lifeTimer;
  public static int invincibleTimer;
  public static int respawnTimer;
  public static int deathTimer;
  public static int endTimer;
  public static int introTimer;
  public static int splashTimer;
  public static int loadingTimer;
  public static int creditsScroll;
  public static int creditsTimer;
  public static int helpPage;
  public static int helpPageCount;
  public static int optionsIndex;
  public static boolean optionChanged;
  public static int volumeLevel;
  public static int volumeStep;
  public static int soundId;
  public static boolean musicPlaying;
  public static int musicTrack;
  public static boolean vibrating;
  public static int vibrateTimer;
  public static int lightTimer;
  public static int objectCount;
  public static int objectIndex;
  public static short[][] objectData;
  public static int layerCount;
  public static int layerIndex;
  public static short[] layerX;
  public static short[] layerY;
  public static int[] layerSpeeds;
  public static int tileCount;
  public static short[] tileData;
  public static boolean[] tileSolid;
  public static int[] tileFrames;
  public static short[] collisionX;
  public static short[] collisionY;
  public static int collisionCount;
  public static int[] actorX;
  public static byte[] actorTypes;
  public static int[] actorY;
  public static byte[] actorStates;
  public static byte[] actorDirections;
  public static int[] actorTimers;
  public static byte[] actorFlags;
  public static short[] actorHealth;
  public static byte[] actorFrames;
  public static short[] actorSpeeds;
  public static int[] actorTargets;
  public static byte[] actorGroups;
  public static int actorCount;
  public static int actorIndex;
  public static int activeActors;
  public static int maxActors;
  public static boolean actorsFrozen;
  public static int freezeTimer;
  public static int[] triggerX;
  public static int triggerCount;
  public static int triggerIndex;
  public static int eventId;
  public static int[] eventParams;
  public static int[] eventTimes;
  public static int eventCount;
  public static int[] scriptData;
  public static byte[] scriptBytes;
  public static int[] scriptStack;
  public static int scriptPos;
  public static int scriptWait;
  public static int scriptState;
  public static int cutsceneTimer;
  public static int cutsceneIndex;
  public static int cutsceneFrame;
  public static int transitionTimer;
  public static boolean transitionActive;
  public static int transitionType;
  public static int transitionStep;
  public static boolean demoMode;
  public static boolean demoFinished;
  public static boolean recordMode;
  public static boolean replayActive;
  public static boolean replayFinished;
  public static int replayIndex;
  public static int replayLength;
  public static int replaySeed;
  public static int replayTimer;
  public static int replayKey;
  public static byte[] replayData;
  public static int[] replayKeys;
  public static boolean saveNeeded;
  public static boolean saveFailed;
  public static int saveSlot;
  public static int[] saveData;
  public static int checksum;
  public static int versionCode;
  public static int buildCode;
  public static int randomSeed;
  public static boolean debugMode;

  // Builds the CRC-32 lookup table used for PNG chunks
  public static final void initCrcTable() {
      crcTable = new int[256];
      for (int n = 0; n < 256; ++n) {
          int c = n;
          for (int k = 0; k < 8; ++k) {
              if ((c & 0x1) != 0x0) {
                  // Reflected CRC-32 polynomial shared by PNG and zlib.
                  c = (int)(0xEDB88320L ^ (long)(c >>> 1));
              }
              else {
                  c >>>= 1;
              }
          }
          crcTable[n] = c;
      }
  }
  
  public static final void updateCrc(final byte[] data, final int length) {
      if (crcTable == null) {
          initCrcTable();
      }
      for (int i = 0; i < length; i++) {
          // ^ binds looser than >>>, so this is table[...] ^ (crc >>> 8). Masking with 0xFF undoes
          // the sign extension of data[i].
          crc = crcTable[(crc ^ data[i]) & 0xFF] ^ crc >>> 8;
      }
  }

  public static final void putIntAt(final int pos, final int value) {
    chunkData[pos] = (byte) (value >>> 24);
    chunkData[pos + 1] = (byte) ((value >>> 16) & 255);
    chunkData[pos + 2] = (byte) ((value >>> 8) & 255);
    chunkData[pos + 3] = (byte) (value & 255);
  }

  /**
   * Each write advances pngWritePos, so the whole PNG must fit in the 13024 bytes of imageData.
   */
  public static final void appendBytes(final byte[] data, final int length) {
    for (int i = 0; i < length; i++) {
      imageData[pngWritePos++] = data[i];
    }
  }

  public static final void appendInt(final int value) {
    imageData[pngWritePos++] = (byte) (value >>> 24);
    imageData[pngWritePos++] = (byte) (value >>> 16);
    imageData[pngWritePos++] = (byte) (value >>> 8);
    imageData[pngWritePos++] = (byte) value;
  }

  // Writes one PNG chunk: length, type, the first bytes of chunkData, CRC
  public static final void writeBytesAt(final byte[] data, final int length) {
    // The CRC covers the chunk type and data but not the length; it starts from all ones and is
    // inverted at the end.
    crc = -1;
    appendInt(length);
    appendBytes(data, 4);
    appendBytes(chunkData, length);
    updateCrc(data, 4);
    updateCrc(chunkData, length);
    appendInt(~crc);
  }

  // Converts the packed image at pos into an indexed PNG in imageData, returns the position after the pixels
  public static final int encodePngFrame(int pos) throws Exception {
    pngWritePos = 0;
    final byte[] areYouSure = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
    appendBytes(areYouSure, 8);
    final int width = getKeyIndex(pos);
    pos += 2;
    final int height = getKeyIndex(pos);
    pos += 2;
    int paletteIndex = imageData[pos++];
    if (paletteIndex < 0) {
      paletteIndex += 256;
    }
    putIntAt(0, width);
    putIntAt(4, height);
    // Bit depth 8, colour type 3 (indexed), then default compression, filter and interlace.
    chunkData[8] = 8;
    chunkData[9] = 3;
    chunkData[10] = 0;
    chunkData[11] = 0;
    chunkData[12] = 0;
    writeBytesAt(CHUNK_IHDR, 13);
    // RGB565 palette entries expanded to 8 bits per channel
    for (int entry = 1; entry < palettes[paletteIndex].length; entry++) {
      // loadPalettes never fills entry 0. Entries land at chunkData[entry * 3], so bytes 0 to 2
      // keep the IHDR width bytes.
      final short color = palettes[paletteIndex][entry];
      final int r5 = (color >> 11) & 31;
      // Repeating the top bits in the low bits maps 31 to 255 and 0 to 0; for example, red 16
      // becomes 132.
      chunkData[entry * 3] = (byte) ((r5 << 3) + (r5 >> 2));
      final int g6 = (color >> 5) & 63;
      chunkData[entry * 3 + 1] = (byte) ((g6 << 2) + (g6 >> 4));
      final int b5 = color & 31;
      chunkData[entry * 3 + 2] = (byte) ((b5 << 3) + (b5 >> 2));
    }
    // The length covers the whole palette array plus three bytes; for example, a 16-element array
    // gives 51 bytes, or 17 entries.
    writeBytesAt(CHUNK_PLTE, palettes[paletteIndex].length * 3 + 3);
    // Reuses chunkData[0], which still holds the top byte of the 16-bit width written for IHDR and
    // so is always 0. Palette index 0 becomes fully transparent.
    writeBytesAt(CHUNK_TRNS, 1);
    // This is the size of the frame header (width, height, palette byte), which is 5 bytes when
    // pos starts at the frame. blitTransformed copies this many bytes.
    pixelDataOffset = pos - imageOffset;
    // zlib header for a deflate stream. PNG joins consecutive IDAT chunks, so the header, blocks
    // and checksum can each be separate chunks.
    chunkData[0] = 120;
    chunkData[1] = -38;
    writeBytesAt(CHUNK_IDAT, 2);
    int adlerA = 1;
    int adlerB = 0;
    int chunk = 0;
    // Each scanline gets a leading filter byte 0 (no filter), so width 10 and height 4 give 44
    // bytes.
    int remaining = (width + 1) * height;
    int pixelIndex = 0;
    // Stored (uncompressed) deflate blocks, each small enough for chunkData
    do {
      // The loop runs at least once, so a zero-height image still emits one empty final block that
      // ends the deflate stream.
      chunk = remaining;
      // 4087 data bytes plus the 5-byte stored-block header fill 4092 of the 4096 bytes in
      // chunkData.
      if (remaining > 4087) {
        chunk = 4087;
      }
      remaining -= chunk;
      for (int i = 0; i < chunk; i++) {
        int value = 0;
        // Column 0 of every (width + 1)-byte row is the filter byte and consumes no input.
        if (pixelIndex % (width + 1) != 0) {
          value = imageData[pos++];
        }
        pixelIndex++;
        chunkData[i + 5] = (byte) value;
        if (value < 0) {
          value += 256;
        }
        adlerA += value;
        adlerB += adlerA;
        // This is Adler-32 as zlib uses it: A starts at 1, B adds every A, and both are reduced
        // modulo 65521 after each byte so neither can overflow.
        adlerA %= 65521;
        adlerB %= 65521;
      }
      if (remaining == 0) {
        // Bit 0 marks the final block; the remaining zero bits select stored mode.
        chunkData[0] = 1;
      }
      else {
        chunkData[0] = 0;
      }
      chunkData[1] = (byte) (chunk & 255);
      chunkData[2] = (byte) ((chunk >>> 8) & 255);
      // NLEN is the ones' complement of LEN, both little-endian as deflate requires.
      chunkData[3] = (byte) ((65535 - chunk) & 255);
      chunkData[4] = (byte) (((65535 - chunk) >>> 8) & 255);
      writeBytesAt(CHUNK_IDAT, chunk + 5);
    } while (remaining > 0);
    // The Adler-32 value follows the deflate data big-endian, with B in the high half.
    putIntAt(0, (adlerB << 16) + adlerA);
    writeBytesAt(CHUNK_IDAT, 4);
    writeBytesAt(CHUNK_IEND, 0);
    pngSize = pngWritePos;
    return pos;
  }

  // Reads an unsigned big-endian 16-bit value from imageData
  public static final int getKeyIndex(final int pos) {
    int high = imageData[pos];
    int low = imageData[pos + 1];
    if (high < 0) {
      high += 256;
    }
    if (low < 0) {
      low += 256;
    }
    return (high << 8) + low;
  }

  /**
   * The stream holds a count byte, then for each palette a length byte and length - 1 big-endian
   * shorts; index 0 is left 0. A failure leaves palettesLoaded false, so the next call starts
   * over.
   */
  public static final void loadPalettes() {
    if (palettesLoaded) {
      return;
    }
    try {
      openResource("p", 0L);
      int count = resourceStream.readByte();
      if (count < 0) {
        count += 256;
      }
      palettes = new short[count][];
      for (int i = 0; i < count; i++) {
        int length = resourceStream.readByte();
        if (length < 0) {
          length += 256;
        }
        palettes[i] = new short[length];
        for (int j = 1; j < length; j++) {
          palettes[i][j] = resourceStream.readShort();
        }
      }
      palettesLoaded = true;
    }
    catch (Exception ex) {
    }
  }

  public static final Image createImage(final byte[] a, final int a0, final int a1) {
    return Image.createImage(a, a0, a1);
  }

  public static final void blitPixels(boolean flipX, boolean flipY) {
    int stepX = 1;
    int rowSkip = 0;
    int dst = imageOffset + pixelDataOffset;
    int src = pixelDataOffset;
    if (flipX) {
      stepX = -1;
      dst += imageWidth - 1;
      if (!flipY) {
        // After a backward row, dst sits one before the row start, and 2 * width reaches the end
        // of the next row. For example, width 4 writes 3 to 0, leaving dst at -1, then moves to 7.
        rowSkip = imageWidth * 2;
      }
    }
    if (flipY) {
      dst += imageWidth * (imageHeight - 1);
      if (!flipX) {
        // After a forward row, dst sits at the next row's start, and subtracting 2 * width reaches
        // the row above.
        rowSkip = -imageWidth * 2;
      }
    }
    // With both flips, the walk runs backward from the last pixel and rowSkip stays 0.
    for (int row = 0; row < imageHeight; ++row) {
      for (int col = 0; col < imageWidth; ++col) {
        imageData[dst] = sourceData[src];
        dst += stepX;
        ++src;
      }
      dst += rowSkip;
    }
  }
  
  // Transposes the image (width and height swap), optionally flipped
  public static final void blitRotated(boolean flipX, boolean flipY) {
      // Writes the source height bytes into the width position and vice versa.
      imageData[imageOffset] = sourceData[2];
      imageData[imageOffset + 1] = sourceData[3];
      imageData[imageOffset + 2] = sourceData[0];
      imageData[imageOffset + 3] = sourceData[1];
      // The destination swaps width and height, so its rows are imageHeight long. By default,
      // source (row r, column c) lands at destination row c, column r.
      int colStep = imageHeight;
      // After a source row, dst has moved width * height down one column; this returns it to the
      // top of the next column.
      int rowStep = -imageWidth * imageHeight + 1;
      int dst = imageOffset + pixelDataOffset;
      int src = pixelDataOffset;
      if (flipX && flipY) {
          // Source (r, c) lands at row width - 1 - c, column height - 1 - r.
          colStep = -imageHeight;
          rowStep = imageHeight * imageWidth - 1;
          dst += imageWidth * imageHeight - 1;
      }
      else if (flipX) {
          // Source (r, c) lands at row c, column height - 1 - r, filling columns right to left.
          rowStep = -imageHeight * imageWidth - 1;
          dst += imageHeight - 1;
      }
      else if (flipY) {
          // Source (r, c) lands at row width - 1 - c, column r, starting from the bottom-left.
          rowStep = imageHeight * imageWidth + 1;
          colStep = -imageHeight;
          dst += imageHeight * (imageWidth - 1);
      }
      for (int row = 0; row < imageHeight; ++row) {
          for (int col = 0; col < imageWidth; ++col) {
              imageData[dst] = sourceData[src];
              dst += colStep;
              ++src;
          }
          dst += rowStep;
      }
  }
  
  public static final void blitTransformed(int mode) throws Exception {
      // The header is copied first and blitRotated then overwrites width and height, so this order
      // must stay.
      for (int index = 0; index < pixelDataOffset; ++index) {
          imageData[index + imageOffset] = sourceData[index];
      }
      // Each variant is rebuilt from sourceData, the untouched copy, because the frame area of
      // imageData already holds the previous variant. Modes other than 1 to 7 copy only the
      // header, so the pixels encoded are whatever the frame area already holds.
      switch (mode) {
          case 3: {
              blitRotated(false, true);
              break;
          }
          case 5: {
              blitPixels(false, true);
              break;
          }
          case 6: {
              blitRotated(false, false);
              break;
          }
          case 7: {
              blitRotated(true, true);
              break;
          }
          case 2: {
              blitPixels(true, true);
              break;
          }
          case 4: {
              blitPixels(true, false);
              break;
          }
          case 1: {
              blitRotated(true, false);
              break;
          }
      }
      encodePngFrame(imageOffset);
  }
  
  public static final void loadImageData(final int start, final int length) {
      imageOffset = start;
      imageWidth = getKeyIndex(start);
      imageHeight = getKeyIndex(start + 2);
      for (int i = 0; i < length; ++i) {
          sourceData[i] = imageData[i + start];
      }
  }
  
  /**
   * A frame with k variants owns k + 1 consecutive image slots from its base slot. frameOrder[base
   * + i] holds the transform of the image at base + i + 1, and frameOrder[base + k] holds 15. An
   * n2 of 0 means the untransformed image.
   */
  public static final int findFrameIndex(final int frameIndex, final int n2) {
      int index = indexTable[60 + frameIndex];
      if (n2 != 0) {
          int code;
          do {
              code = frameOrder[index];
              if (code == 15) {
                  // If n2 is not listed, this returns base + k, the index of the marker.
                  return index;
              }
              ++index;
          } while (code != n2);
          // The slot after the matching code holds that variant's image.
          return index;
      }
      return index;
  }
  
  public static final int getFrameHeight(final int n) {
      final int index = findFrameIndex(n, 0);
      return frameImages[index].getHeight();
  }
  
  public static final int getFrameWidth(final int n) {
      final int index = findFrameIndex(n, 0);
      return frameImages[index].getWidth();
  }
  
  /**
   * indexTable[42 + id] holds the frame count and indexTable[51 + id] the first frame id. Only the
   * first frame's slot is checked, so a sprite counts as loaded once that slot is filled.
   */
  public static final void loadSpriteFrames(final int spriteId) {
      final short n = indexTable[42 + spriteId];
      int firstIndex = indexTable[51 + spriteId];
      loadPalettes();
      final Image image = frameImages[findFrameIndex(firstIndex, 0)];
      if (image != null) {
          return;
      }
      try {
          openResource(new StringBuffer("g").append(spriteId).toString(), 0L);
          for (int i = 0; i < n; ++i) {
              updateAndPlay(2, firstIndex);
              decodeFrame(firstIndex);
              ++firstIndex;
          }
          closeStream();
      }
      catch (Exception ex) {}
  }
  
  public static final void unloadSprite(final int n) {
      final short n2 = indexTable[51 + n];
      final int n3 = n2 + indexTable[42 + n] - 1;
      final short n4 = indexTable[60 + n2];
      final short n5 = indexTable[60 + n3];
      // Clears from the first frame's base slot through the last frame's base slot, inclusive.
      for (int i = n4; i <= n5; ++i) {
          frameImages[i] = null;
      }
  }

  /**
   * Decodes one packed frame into its base image plus any transformed variants. If an exception
   * occurs, slots not yet assigned stay unchanged.
   */
  public static final void decodeFrame(final int frameId)
  {
    try {
      final int length = lengthTable[4 + frameId];
      // Puts the packed frame at the end of imageData with one spare byte. For example, length
      // 1000 gives pos 12023 and a last byte at 13022. The PNG is then written from index 0 of the
      // same array.
      final int pos = 13024 - length - 1;
      readFully(pos, length, imageData);
      loadImageData(pos, length);
      int next = encodePngFrame(pos);
      frameImages[indexTable[60 + frameId]] = createImage(imageData, 0, pngSize);
      // The low four bits give the number of transformed variants that follow
      final int variantCount = imageData[next++] & 0xf;
      if (variantCount > 0) {
        // The codes are copied out before any re-encode, since encoding rewrites imageData.
        final int[] transforms = new int[variantCount];
        for (int j = 0; j < variantCount; ++j) {
          transforms[j] = imageData[next++];
        }
        for (int i = 0; i < variantCount; ++i) {
          blitTransformed(transforms[i]);
          // Variant i goes in the slot after the base image, one past its frameOrder entry.
          frameImages[indexTable[60 + frameId] + i + 1] = createImage(imageData, 0, pngSize);
          frameOrder[indexTable[60 + frameId] + i] = transforms[i];
        }
        frameOrder[indexTable[60 + frameId] + variantCount] = END_OF_ALTERNATIVES;
      }
    }
    catch (Exception ex) {
    }
  }

  public static final void drawFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
    // getFrameWidth throws NullPointerException when the frame's slot has not been loaded.
    final int frameWidth = getFrameWidth(n);
    final int frameHeight = getFrameHeight(n);
    final int n6 = n2 - scaleForFlagsLow(n4, frameWidth);
    final int n7 = n3 - scaleForFlagsHigh(n4, frameHeight);
    final int index = findFrameIndex(n, n5);
    graphics.drawImage(frameImages[index], n6, n7, 0);
  }

  public static final void setVolume(final int n) {
    if (players != null) {
      // Maps a setting of 0 to 64 onto 0 to 100; for example, 32 gives 50 and 64 gives 100. The *
      // 256 >> 8 step leaves the value unchanged, and the result is clamped to 0 to 99.
      int level = n * 100 >> 6;
      level = (level * 256 >> 8);
      if (level > 99) {
        level = 99;
      }
      else if (level < 0) {
        level = 0;
      }
      for (int i = 0; i < 42; ++i) {
        if (players[i] != null) {
          volumeControl = (VolumeControl)players[i].getControl("VolumeControl");
          volumeControl.setLevel(level);
        }
      }
    }
  }

  public static final void initPlayers() {
    soundGroupLoaded = new boolean[2];
    playerListener = new PlayerListener() {
      public final void playerUpdate(final Player player, final String event, final Object eventData) {
      }
    };
    // Each sound picks its slot through indexTable[215 + i].
    players = new Player[42];
    for (int i = 0; i < 2; ++i) {
      soundGroupLoaded[i] = false;
    }
    soundInitialized = true;
  }

  /**
   * n selects one of the two sound groups. A group is marked loaded only after every sound has
   * been read; on failure it stays unmarked and the next call retries, keeping any players already
   * created.
   */
  public static final void loadTrack(final int n) {
    if (!soundInitialized) {
      initPlayers();
    }
    if (soundGroupLoaded[n]) {
      return;
    }
    final short firstSound = indexTable[213 + n];
    final short soundCount = indexTable[211 + n];
    final int offset = lengthTable[155 + firstSound];
    try {
      openResource("s", (long) offset);
      for (int i = firstSound; i < firstSound + soundCount; ++i) {
        final byte type = resourceTypes[i];
        final int length = lengthTable[249 + i];
        // Type 1 is MIDI and type 11 a tone sequence for the tone device. Other types are skipped
        // by their length so the stream stays aligned.
        if (type == 1) {
          final short slot = indexTable[215 + i];
          if (players[slot] == null) {
            final byte[] array = new byte[length];
            readFully(0, length, array);
            players[slot] = Manager.createPlayer(new ByteArrayInputStream(array, 0, length), "audio/midi");
            players[slot].prefetch();
            players[slot].addPlayerListener(playerListener);
          }
        }
        else if (type == 11) {
          final short slot = indexTable[215 + i];
          if (players[slot] == null) {
            final byte[] array = new byte[length];
            readFully(0, length, array);
            players[slot] = Manager.createPlayer("device://tone");
            players[slot].realize();
            toneControls[slot] = (ToneControl)players[slot].getControl("ToneControl");
            toneControls[slot].setSequence(array);
          }
        }
        else {
          skipFully((long) length);
        }
      }
      soundGroupLoaded[n] = true;
      // Newly created players get the stored volume setting.
      setVolume(settings[2]);
    }
    catch (Exception ex) {
    }
  }
}
