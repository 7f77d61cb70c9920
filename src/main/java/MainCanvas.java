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
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.IOException;
import javax.microedition.rms.RecordStore;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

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
  public static int soundStartTime = 0;
  public static int soundPriority = 0;
  public static int soundLength = 0;
  public static boolean[] soundGroupLoaded;
  public static Player[] players;
  public static ToneControl[] toneControls;
  public static PlayerListener playerListener;
  public static boolean soundInitialized = false;
  public static VolumeControl volumeControl;
  public static int clipX = 0;
  public static int clipY = 0;
  public static int clipWidth = 128;
  public static int clipHeight = 160;
  public static Graphics3D graphics3D;
  public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  public static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
  public static Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static int bgColor;
  public static int lastFontId = -1;
  public static int fontFrame = -1;
  public static Graphics currentGraphics = null;
  public static int frame;
  public static int frameCounter;
  public static int activeTime;
  public static int frameDelta;
  public static boolean blinkOn;
  public static int lastBlinkTime;
  public static boolean activeTimePaused;
  public static int realTime;
  public static int lastFrameTime;
  public static int sampleCount;
  public static int avgFrameTime;
  public static int clockBase;
  public static int[] frameSamples = new int[4];
  public static byte[] options;
  public static byte[] recordTypes;
  public static short[] indexTable;
  public static int[] lengthTable;
  public static boolean initialized;
  public static byte savedVolume;
  public static boolean loadingPending;
  public static int loadingDots;
  public static DataInputStream dataStream;
  public static String[] messages = new String[129];
  public static int[] keyQueue = new int[20];
  public static boolean[] keyHeld = new boolean[110];
  public static boolean[] keyQueuePressed = new boolean[20];
  public static int keyQueueCount = 0;
  public static boolean keyEventSeen;
  public static Image backBuffer;
  public static Graphics backGraphics;
    /** The graphics that paint draws into: the back buffer's. */
    public static Graphics paintGraphics;
  public static boolean paintPending = false;
  public static boolean frameDone;
    /** Streams of the save being written (saveGame) or read (loadGame). */
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
  public static boolean inGame;
  public static boolean gameActive;
  public static boolean loadingPaint;
  public static boolean needsRedraw;
    public static GameMidlet app;
    /** The game loop's thread; run ends once it is null. */
    public static Thread gameThread;
    public static MainCanvas instance;
    /** Set to close the menu and go into play. */
    public static boolean closeMenuRequested;
  public static boolean showingIntro;
  public static boolean messageOpen;
  public static boolean introStarted;
  public static boolean menuInitialized;
  public static int messageIndex;
  public static String messageText;
  public static int[] menuStack = new int[5];
  public static int[] selectionStack = new int[5];
  public static int[] menuItems = new int[8];

    // --- Generic menu state ---
    public static int menuDepth;
  public static int selectedItem;
  public static int menuEntryCount;
  public static int menuType;
  public static int menuParam;
  public static int scrollTop;
  public static String pageText;
  public static int pendingMenuId;
  public static int pendingInGameMenuId;
  public static int textScroll;
  public static int visibleLines;
    /** The 8 player names, saved with the game. */
    public static String[] playerNames;
  public static int selectedName;
  public static int nameEditState;
  public static int lastKey;
  public static int lastKeyTime;
  public static byte charCycle;
  public static int nameListTop;
  public static int visibleNameRows;
    /** Number of players chosen in the names menu; a new game takes it as playerCount. */
    public static int nameCount;
  public static int maxNames;
  public static int messageScroll;

    // --- High scores ---
    public static int loadedScoreTable;
  public static int[] scoreValues;
  public static String[] scoreLabels;

    // --- Text area ---
    public static int linesPerPage;
  public static int lineCount;
  public static int pageCount;
    /** The last line that can stand at the top of a page: the limit of textScroll and textBoxScroll. */
    public static int maxTopLine;
    /**
     * One entry per wrapped line across these four arrays, limited to 100 lines.
     */
    public static int[] lineFlags = new int[100];
  public static String[] lineTexts = new String[100];
  public static String[] rightColumnTexts = new String[100];
  public static int[] lineIcons = new int[100];
  public static boolean linesReady;
  public static int textBoxX;
  public static int textBoxY;
  public static int textBoxWidth;
  public static int textBoxHeight;
  public static int textLeft;
  public static int textTop;
  public static int widestLine;
  public static int textBoxFont;
  public static int textBoxScroll;
  public static int columnWidth;
  public static int savedTextFont;
  public static int savedTextWidth;
  public static int savedTextHeight;
  public static String savedText;
  public static Random random;
  public static int explosionCount;
	// Explosions, 3 ints each: timer | frame << 16, x, y
	public static int[] explosions;
  public static int scorePopupCount;
	// Score popups, 3 ints each: highlighted | timer << 1 | value << 16, x, y
	public static int[] scorePopups;
  public static int sparkCount;
	// Sparks, 3 ints each: linkedFromPrevious | linksToNext << 1 | timer << 2, x, y
	public static int[] sparks;
  public static short[] shipPaths;
  public static int shipSprite;
  public static int shipPivotX;
  public static int shipPivotY;
  public static int blinkTimer;
  public static int orbiterCount;
	// Respawn timers of the orbiters, left side at 0..9, right side at 10..19
	public static short[] orbiterTimers; // 0 - 9 left side, 10 - 19 right side
	public static int orbitAngle;
  public static int shipCount;
  public static int shipSpawnTimer;
  public static int shipSpawnSide;
	// Ships, 9 ints each: path segment | progress << 8, x, y, target x, target y,
	// type, direction, previous x, previous y
	public static int[] ships; // nine ints per ship
	public static short[] snakePaths;
  public static int snakeLength;
	public static int[] snakeSegments; // eight ints per snake segment: path position, x, y, target x, target y, direction, previous x, previous y
	public static int snakeGrowTimer; // counter since last segment addition
	public static int snakeMaxLength; // maximum number of segments
	public static int snakeRegrowTimer;
   // 7 ints per enemy: x, y, movement state, hit points, chain count / animation, fire timer, blink timer
   public static int[] enemies;
	public static int enemyCount;
  public static int enemyHitPoints;
  public static int enemyPath;
  public static int chainsPerEnemy;
  public static int chainSegments;
  public static int bombPattern;
  public static int fireInterval;
  public static int bombSpeed;
  public static int enemiesLeft;
  public static int hitEnemy;
  public static boolean enemyFlashes;
  public static int enemySprite;
  public static int enemyFlashSprite;
  public static int chainCount;
   // 26 ints per chain: segment count, growth timer, then angle, x, y for each segment
   public static int[] chains;
	public static int[] shots;
  public static int shotCount;
  public static int shotTimer;
  public static int[] bombs;
  public static int bombCount;
  public static boolean battleWon;
  public static int invulnerableTime;
  public static int craftLives;
  public static short[] edgeIndices;
  public static short[] meshVertices;
  public static int meshVertexCount;
  public static int meshEdgeCount;
  public static short[] sphereEdges;
  public static short[] sphereVertices;
  public static int sphereVertexCount;
    /**
     * Holds three ints per vertex. renderMesh swaps x and y for screen offsets from the centre of
     * the draw box, and an x of -32767 marks a vertex that is not drawn. It must hold as many
     * vertices as the largest mesh passed to renderMesh.
     */
    public static int[] projectedVertices;
  public static int[] meshColors;
  public static int messageTime;
  public static boolean yesNoPrompt;
  public static int messageTextColor;
  public static int messageBgColor;
  public static int messageBorderColor;
  public static int spawnAccumulator;
  public static int resultStep;
  public static int endingPhase;
  public static int lastEndingPhase;
  public static int endingStepTime;
  public static int jitterTimer;
  public static int scrollJumpTimer;
  public static int scrollJumpAmount;
  public static int squashTimer;
  public static int squashScale;
  public static int nextBlackoutTimer;
  public static int blackoutTime;
  public static short[] sinTable; // lookup table for sine values
  public static int animFrame;
	public static int stage;
  public static int counterBU;
  public static int shakeStartTime;
  public static int lastStageKey;
  public static int scrollDirX;
  public static int scrollDirY;
  public static int scrollX;
  public static int scrollY;
  public static int gradientPhase;
  public static int randomSeed;
  public static int[] boltStates;
  public static int introTime;
  public static boolean logoShowing;
  public static boolean effectsEnabled;
  public static boolean firstHintShown;
  public static boolean secondHintShown;
  public static boolean flashDone;
  public static int pendingMusic;
  public static int comboClock;
  public static int[] gauges;
  public static int difficulty;
  public static boolean inBattle;
  public static boolean noticePending;
  public static boolean launchPending;
  public static boolean freshStart;
  public static int bonusCount;
  public static int secondBonusCount;
  public static int currentEventIndex;
  public static int currentAreaIndex;
  public static int spriteTimer;
  public static int bonusTimer;
  public static int powerUpTimer;
  public static int steerTimer;
  public static int barsTimer;
  public static int ballSaveTimer;
  public static int craftMorphTime;
  public static int burstTimer;
  public static int scene;
    /**
     * updateCapture packs a phase into the top byte of this value. The other scene methods treat
     * it as plain elapsed time, compared against fixed thresholds. All scenes share it, so only
     * one of them can run at a time.
     */
    public static int sceneTimer;
  public static int nextExtraBall;
  public static int comboState;
  public static int comboCount;
  public static int snakeCombo; // hits in the current combo
	public static int shipHitTime; // timer for combo hits
	public static int shipCombo;
  public static int stepCount;
  public static int turnCount;  // combo counter
	public static int leftOrbiterHitTime;
  public static int leftOrbiterCombo;
  public static int rightOrbiterHitTime;
  public static int rightOrbiterCombo;
  public static boolean hudDirty;
  public static int craftSteps;
  public static int hintsShown;
  public static int animClock;
  public static boolean messageVisible;
  public static int finishedArea;
  public static boolean debugMode;
  public static int score;
    /** The area the camera is in, 0..4; -1 before the first. */
    public static int currentArea;
    /** Size of an area's screen in pixels. */
    public static int areaWidth;
    public static int areaHeight;
	// Segment ids per grid cell, each packed as (body << 8 | segment)
	public static short[][] gridCells;
  public static int gridColumns;
  public static int gridRows;
  public static short[] vertexData;
	/**
	 * Five shorts per segment: start vertex, end vertex, and at offset 4 a flag word whose high
	 * byte is a tag, bit 0 marks the segment collidable and bits 6 and 7 end a query.
	 */
	public static short[] edgeData;
	/**
	 * The first bodyCount entries are each body's start index into edgeData; the next bodyCount
	 * entries are its segment counts.
	 */
	public static int[] groupOffsets;
  public static int bodyCount;
  public static short[] bodyLayers;
  public static boolean[] bodyActive;
  public static int[] bodyBounds;
	/**
	 * Per-body x, y offset added to every vertex; bodies with a nonzero offset are skipped in the
	 * grid and tested by their bounds instead.
	 */
	public static short[] bodyOffsets;
    /** Per-sprite x, y offset in 1/256 px from its place in spriteData. */
    public static short[] spriteOffsets;
  public static int activeSprites;
	/**
	 * Two ints per entry: sprite << 20, then the loop flag in bit 31, animation << 22 and the
	 * duration in the low bits.
	 */
	public static int[] spriteQueue;
    /** Per sprite: 0 hidden, 1 shown, 2 and 3 animating (spriteQueue); bit 0 draws it. */
    public static byte[] spriteStates;
  public static int[] kickQuads;
  public static byte[] kickSides;
  public static byte[] kickStates;
  public static int[] animDefs;
    /** The sprite sets each area loads. */
    public static byte[] areaSprites;
    /** Where each area's screen starts on the table, in pixels. */
    public static short[] areaOrigins;
  public static byte[] flipperKicks;
    /** Each area's first sprite and sprite count, then from index 10 five shorts a sprite: frame, x, y, transform, layer << 1. */
    public static short[] spriteData;
  public static int[] kickData;
  public static byte[] kickCurve;
  public static int lastKick;
    /** Direction of the last nudge, for the screen shake. */
    public static int nudgeDirection;
    public static int shakeTimer;
  public static int tiltLevel;
  public static boolean tilted;
    public static int ballCount;
	// Balls, 6 ints each: x, y, vx, vy, layer, and one unused
	public static int[] balls;
	/**
	 * Distance of the stopping hit, -1 when nothing stopped the query, -2 when handleEvent
	 * refused.
	 */
	public static int hitDistance;
  public static int hitEdge;
  public static int hitBody;
  public static int[] crossing;
	// Sorted hits: distance, body, segment
	public static int[] hitList;
  public static int hitCount;
  public static int[] ballTimers;
    /** Per ball: bit 0 hides it while its timer is 600 or more, bit 1 counts its timer in raw frame time. */
    public static byte[] ballFlags;
  public static int[] ballSounds;
  public static int playerCount;
    /** The player whose turn it is. */
    public static int currentPlayer;
  public static int screenState;
  public static int savedState;
  public static int ballsLeft;
    /** Camera position, in 1/256 px. */
    public static int cameraX;
    public static int cameraY;
    /** Set to jump the camera to its goal at the next update. */
    public static boolean cameraSnap;
    /** Where the camera goes when cameraTargetSet, instead of following ball 0. */
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static boolean cameraTargetSet;
    /** Keeps the camera inside the area while it goes to its target. */
    public static boolean clampCamera;
  public static boolean ballOver;
  public static boolean finished;
  public static boolean extraBallTurn;
  public static int extraBalls;
  public static int lastFlipperSound;
  public static int elapsedTime;
  public static int gameMode;
    /**
     * Set by loadGame to 384 or 256 only, and saved as bit 1 of the header byte.
     */
    public static int gameSpeed;
    /** The continue record: 4 header bytes, then 46 bytes per player (saveGame). */
    public static byte[] saveData;
    /** Each player's score. */
    public static int[] playerScores;
    /** A message or cut-scene holds the table until endTransition or transitionTimer ends it. */
    public static boolean dialogActive;
    /** The table is still drawn behind it. */
    public static boolean transitionShowsScene;
    public static int transitionTimer;
  public static int[] inputBuffer;
  public static int inputWritePos;
    /** Where the current area's screen starts, in pixels. */
    public static int cameraOffsetX;
    public static int cameraOffsetY;
  public static int menuStartTime;
  public static boolean isContinued;

  // Builds the CRC-32 lookup table used for PNG chunks
  public static final void initCrcTable() {
      crcTable = new int[256];
      for (int n = 0; n < 256; ++n) {
          int c = n;
          for (int k = 0; k < 8; ++k) {
              if ((c & 0x1) != 0x0) {
                  // Reflected CRC-32 polynomial shared by PNG and zlib.
                  c = 0xEDB88320 ^ (c >>> 1);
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
  public static final void writeChunk(final byte[] data, final int length) {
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
    final byte[] pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
    appendBytes(pngSignature, 8);
    final int width = readUnsignedShort(pos);
    pos += 2;
    final int height = readUnsignedShort(pos);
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
    writeChunk(CHUNK_IHDR, 13);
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
    writeChunk(CHUNK_PLTE, palettes[paletteIndex].length * 3 + 3);
    // Reuses chunkData[0], which still holds the top byte of the 16-bit width written for IHDR and
    // so is always 0. Palette index 0 becomes fully transparent.
    writeChunk(CHUNK_TRNS, 1);
    // This is the size of the frame header (width, height, palette byte), which is 5 bytes when
    // pos starts at the frame. blitTransformed copies this many bytes.
    pixelDataOffset = pos - imageOffset;
    // zlib header for a deflate stream. PNG joins consecutive IDAT chunks, so the header, blocks
    // and checksum can each be separate chunks.
    chunkData[0] = 120;
    chunkData[1] = -38;
    writeChunk(CHUNK_IDAT, 2);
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
      writeChunk(CHUNK_IDAT, chunk + 5);
    } while (remaining > 0);
    // The Adler-32 value follows the deflate data big-endian, with B in the high half.
    putIntAt(0, (adlerB << 16) + adlerA);
    writeChunk(CHUNK_IDAT, 4);
    writeChunk(CHUNK_IEND, 0);
    pngSize = pngWritePos;
    return pos;
  }

  // Reads an unsigned big-endian 16-bit value from imageData
  public static final int readUnsignedShort(final int pos) {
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
      int count = dataStream.readByte();
      if (count < 0) {
        count += 256;
      }
      palettes = new short[count][];
      for (int i = 0; i < count; i++) {
        int length = dataStream.readByte();
        if (length < 0) {
          length += 256;
        }
        palettes[i] = new short[length];
        for (int j = 1; j < length; j++) {
          palettes[i][j] = dataStream.readShort();
        }
      }
      palettesLoaded = true;
    }
    catch (Exception ex) {
    }
  }

  public static final Image createImage(final byte[] data, final int offset, final int length) {
    return Image.createImage(data, offset, length);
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
      imageWidth = readUnsignedShort(start);
      imageHeight = readUnsignedShort(start + 2);
      for (int i = 0; i < length; ++i) {
          sourceData[i] = imageData[i + start];
      }
  }
  
  /**
   * A frame with k variants owns k + 1 consecutive image slots from its base slot. frameOrder[base
   * + i] holds the transform of the image at base + i + 1, and frameOrder[base + k] holds END_OF_ALTERNATIVES. An
   * transform of 0 means the untransformed image.
   */
  public static final int findFrameIndex(final int frameIndex, final int transform) {
      int index = indexTable[60 + frameIndex];
      if (transform != 0) {
          int code;
          do {
              code = frameOrder[index];
              if (code == END_OF_ALTERNATIVES) {
                  // If transform is not listed, this returns base + k, the index of the marker.
                  return index;
              }
              ++index;
          } while (code != transform);
          // The slot after the matching code holds that variant's image.
          return index;
      }
      return index;
  }
  
  public static final int getFrameHeight(final int frame) {
      final int index = findFrameIndex(frame, 0);
      return frameImages[index].getHeight();
  }
  
  public static final int getFrameWidth(final int frame) {
      final int index = findFrameIndex(frame, 0);
      return frameImages[index].getWidth();
  }
  
  /**
   * indexTable[42 + id] holds the frame count and indexTable[51 + id] the first frame id. Only the
   * first frame's slot is checked, so a sprite counts as loaded once that slot is filled.
   */
  public static final void loadSpriteFrames(final int spriteId) {
      final short frameCount = indexTable[42 + spriteId];
      int firstIndex = indexTable[51 + spriteId];
      loadPalettes();
      final Image image = frameImages[findFrameIndex(firstIndex, 0)];
      if (image != null) {
          return;
      }
      try {
          openResource(new StringBuffer("g").append(spriteId).toString(), 0L);
          for (int i = 0; i < frameCount; ++i) {
              loadingStep(2, firstIndex);
              decodeFrame(firstIndex);
              ++firstIndex;
          }
          closeStream();
      }
      catch (Exception ex) {}
  }
  
  public static final void unloadSprite(final int spriteId) {
      final short firstFrame = indexTable[51 + spriteId];
      final int lastFrame = firstFrame + indexTable[42 + spriteId] - 1;
      final short firstSlot = indexTable[60 + firstFrame];
      final short lastSlot = indexTable[60 + lastFrame];
      // Clears from the first frame's base slot through the last frame's base slot, inclusive.
      for (int i = firstSlot; i <= lastSlot; ++i) {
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

  public static final void drawFrame(final Graphics graphics, final int frame, final int x, final int y, final int anchor, final int transform) {
    // getFrameWidth throws NullPointerException when the frame's slot has not been loaded.
    final int frameWidth = getFrameWidth(frame);
    final int frameHeight = getFrameHeight(frame);
    final int left = x - anchorOffsetX(anchor, frameWidth);
    final int top = y - anchorOffsetY(anchor, frameHeight);
    final int index = findFrameIndex(frame, transform);
    graphics.drawImage(frameImages[index], left, top, 0);
  }

  public static final void setVolume(final int volume) {
    if (players != null) {
      // Maps a setting of 0 to 64 onto 0 to 100; for example, 32 gives 50 and 64 gives 100. The *
      // 256 >> 8 step leaves the value unchanged, and the result is clamped to 0 to 99.
      int level = volume * 100 >> 6;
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
    toneControls = new ToneControl[42];
    for (int i = 0; i < 2; ++i) {
      soundGroupLoaded[i] = false;
    }
    soundInitialized = true;
  }

  /**
   * group selects one of the two sound groups. A group is marked loaded only after every sound has
   * been read; on failure it stays unmarked and the next call retries, keeping any players already
   * created.
   */
  public static final void loadSoundGroup(final int group) {
    if (!soundInitialized) {
      initPlayers();
    }
    if (soundGroupLoaded[group]) {
      return;
    }
    final short firstSound = indexTable[213 + group];
    final short soundCount = indexTable[211 + group];
    final int offset = lengthTable[155 + firstSound];
    try {
      openResource("s", offset);
      for (int i = firstSound; i < firstSound + soundCount; ++i) {
        final byte type = recordTypes[i];
        final int length = lengthTable[249 + i];
        // Type 1 is MIDI and type 11 a tone sequence for the tone device. Other types are skipped
        // by their length, and a sound whose slot is already filled is read and dropped, so the
        // stream stays aligned.
        if (type == 1) {
          final short slot = indexTable[215 + i];
          final byte[] array = new byte[length];
          readFully(0, length, array);
          if (players[slot] == null) {
            players[slot] = Manager.createPlayer(new ByteArrayInputStream(array, 0, length), "audio/midi");
            players[slot].prefetch();
            players[slot].addPlayerListener(playerListener);
          }
        }
        else if (type == 11) {
          final short slot = indexTable[215 + i];
          final byte[] array = new byte[length];
          readFully(0, length, array);
          if (players[slot] == null) {
            players[slot] = Manager.createPlayer("device://tone");
            players[slot].realize();
            toneControls[slot] = (ToneControl)players[slot].getControl("ToneControl");
            toneControls[slot].setSequence(array);
          }
        }
        else {
          skipFully(length);
        }
      }
      soundGroupLoaded[group] = true;
      // Newly created players get the stored volume setting.
      setVolume(options[2]);
    }
    catch (Exception ex) {
    }
  }

  public static final void releaseSoundGroup(int group)
  {
    if (!soundInitialized)
      return;
    stopSoundGroup(group);
    if (soundGroupLoaded[group])
    {
      // Group g's sounds are the count indexTable[211 + g] starting at indexTable[213 + g]; only
      // groups 0 and 1 are used by stopAllSounds.
      int start = indexTable[213 + group];
      int count = indexTable[211 + group];
      for (int j = start; j < start + count; j++)
      {
        loadingStep(3, j);
        if (recordTypes[j] == 1)
        {
          int player = indexTable[215 + j];
          if (players[player] != null)
          {
            // Type-1 players in the group are closed and their slots nulled; a later playSound on
            // them needs a new player in that slot.
            players[player].close();
            players[player] = null;
          }
        }
      }
      soundGroupLoaded[group] = false;
    }
  }

  public static final void startPlayerLoop(int player, int loopCount)
  {
    try
    {
      if (loopCount != 1)
      {
        // Zero means loop forever, passed to the player as -1; 1 is the player's default and needs
        // no call.
        if (loopCount == 0)
        {
          loopCount = -1;
        }
        players[player].setLoopCount(loopCount);
      }
      players[player].start();
    }
    catch (Exception _ex)
    {
    }
  }

  public static final void startPlayer(int player, int loopCount)
  {
    try
    {
      // loopCount is not applied on this path.
      players[player].start();
    }
    catch (Exception _ex)
    {
    }
  }

  public static final void playSound(int index, int priority, int loopCount)
  {
    // A lower-priority sound is dropped while the current one's length window (start frame plus
    // soundLength) is still running.
    if ((priority < soundPriority) && (frameCounter < soundStartTime + soundLength))
      return;
    stopAllSounds();
    // The window is recorded even with sound off, so priorities still hold when nothing is heard.
    soundStartTime = frameCounter;
    soundPriority = priority;
    soundLength = lengthTable[202 + index];
    if (options[0] == 0)
      return;

    byte type;
    if ((type = recordTypes[index]) == 1)
      startPlayerLoop(indexTable[215 + index], loopCount);
    if (type == 11)
      startPlayer(indexTable[215 + index], loopCount);
  }

  public static final void stopPlayer(int index)
  {
    int player = indexTable[215 + index];
    byte type;
    if ((type = recordTypes[index]) == 1)
    {
      // Stopping clears the priority window so the next request of any priority can play.
      soundStartTime = 0;
      soundPriority = 0;
      soundLength = 0;
      try
      {
        players[player].stop();
      }
      catch (Exception _ex)
      {
      }
    }
    if (type == 11)
    {
      soundStartTime = 0;
      soundPriority = 0;
      soundLength = 0;
      try
      {
        players[player].stop();
      }
      catch (Exception _ex)
      {
      }
    }
  }

  public static final void stopSoundGroup(int group)
  {
    if (soundGroupLoaded[group])
    {
      int start = indexTable[213 + group];
      int count = indexTable[211 + group];
      for (int j = start; j < start + count; j++)
      {
        stopPlayer(j);
      }
    }
  }

  public static final void stopAllSounds()
  {
    for (int i = 0; i < 2; i++)
    {
      stopSoundGroup(i);
    }
  }

  public static final int anchorOffsetX(int anchor, int value)
  {
    if ((anchor & Graphics.HCENTER) != 0)
    {
      // HCENTER wins over RIGHT; the arithmetic shift rounds negatives down, so -3 gives -2.
      return value >> 1;
    }
    if ((anchor & Graphics.RIGHT) != 0)
    {
      return value;
    }
    return 0;
  }

  public static final int anchorOffsetY(int anchor, int value)
  {
    if ((anchor & Graphics.VCENTER) != 0)
    {
      return value >> 1;
    }
    if ((anchor & Graphics.BOTTOM) != 0)
    {
      return value;
    }
    return 0;
  }

  public static final void setClipRect(Graphics g, int x, int y, int w, int h)
  {
    clipX = x;
    clipY = y;
    clipWidth = w;
    clipHeight = h;
    applyClip(g);
  }

  public static final void applyClip(Graphics g)
  {
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  public static final void drawHLine(Graphics g, int x1, int y, int x2)
  {
    if (x2 < x1)
    {
      int tmp = x1;
      x1 = x2;
      x2 = tmp;
    }
    // Width is x2 - x1, so the pixel at x2 is not drawn and equal ends draw nothing.
    g.fillRect(x1, y, x2 - x1, 1);
  }

  public static final void initGraphics3D()
  {
    if (graphics3D == null)
      graphics3D = Graphics3D.getInstance();
  }

  public static final void drawText(Graphics g, int flags, String text, int x, int y, int anchor)
  {
    setFontFor(g, flags & 0x7F);
    int c = g.getColor();
    g.setColor(bgColor);
    // Flag 0x200 adds a shadow one pixel down-left and 0x400 a four-way outline, both in bgColor
    // beneath the text; the low 7 bits pick the font.
    if ((flags & 0x200) != 0)
     g.drawString(text, x - 1, y + 1, anchor);
    if ((flags & 0x400) != 0)
    {
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x, y + 1, anchor);
    }
    g.setColor(c);
    g.drawString(text, x, y, anchor);
  }

  public static final int stringWidthForFont(int fontId, String text)
  {
    Font font = getFontById(fontId);
    return font.stringWidth(text);
  }

  public static final Font getFontById(int id)
  {
    int fontId = id & 0x7F;
    switch (fontId)
    {
      case 0:
        return smallFont;
      case 1:
        return bodyFont;
      case 2:
        return largeFont;
      case 16:
        return fontSmall;
    }
    // Unknown ids give null, so stringWidthForFont on them fails; fontHeight returns -1 instead.
    return null;
  }

  public static final void setFontFor(Graphics g, int flags)
  {
    int fontId = flags & 0x7F;
    // The cache is keyed on graphics, frame and font id; fontFrame holds the frame of the last
    // change.
    if ((currentGraphics == g) && (fontFrame == frame) && (lastFontId == fontId))
      return;
    currentGraphics = g;
    fontFrame = frame;
    lastFontId = fontId;
    g.setFont(getFontById(fontId));
  }

  public static final int fontHeight(int fontId)
  {
    switch (fontId & 0x7F)
    {
      case 0:
        return smallFont.getHeight();
      case 1:
        return bodyFont.getHeight();
      case 2:
        return largeFont.getHeight();
      case 16:
        return fontSmall.getHeight();
    }
    return -1;
  }

  public static final void resetTimer()
  {
    frame = 0;
    realTime = 0;
    lastFrameTime = 0;
    sampleCount = 0;
    // Only differences of this truncated clock are used, which stay right across int wraparound.
    clockBase = (int)System.currentTimeMillis();
    frameDelta = 0;
    activeTime = 0;
    frameCounter = 0;
    activeTimePaused = false;
    for (int i = 0; i < 4; i++)
    {
      frameSamples[i] = 0;
    }
    blinkOn = true;
    lastBlinkTime = 0;
  }

  public static final void updateTimer()
  {
    frame++;
    lastFrameTime = frameCounter;
    realTime = (int)System.currentTimeMillis() - clockBase;
    int delta;
    // A wall-clock jump of more than a second either way moves the base instead, so game time
    // carries on from the last frame rather than leaping.
    if (((delta = realTime - lastFrameTime) < -1000) || (delta > 1000))
    {
      clockBase += delta;
      realTime = (int)System.currentTimeMillis() - clockBase;
    }

    for (int i = 0; i < 3; i++)
    {
      frameSamples[i] = frameSamples[(i + 1)];
    }
    frameSamples[3] = realTime;
    if (sampleCount < 4)
    {
      sampleCount += 1;
    }
    // With sampleCount at 1 this reads frameSamples[3], the sample just stored, so the first frame
    // adds 0; with four samples at 0, 33, 66 and 100 it adds (100 - 0) / 4 = 25.
    avgFrameTime = ((realTime - frameSamples[(4 - sampleCount)]) / sampleCount);
    frameCounter += avgFrameTime;

    // Subtraction binds tighter than the shift, so this adds a quarter of the gap to real time:
    // realTime 1000 and frameCounter 960 add 10.
    frameCounter += realTime - frameCounter >> 2;

    frameDelta = (frameCounter - lastFrameTime);
    if ((gameActive) && (!activeTimePaused))
    {
      activeTime += frameDelta;
    }
    if (frameCounter - lastBlinkTime > 300)
    {
      blinkOn = !blinkOn;
      lastBlinkTime = frameCounter;
    }
  }

  public static final void loadOptions()
  {
    options = readRecord("ropt");
    // Defaults when the record is missing or not 5 bytes: byte 0 (sound) on, byte 1 (vibration)
    // on.
    if ((options == null) || (options.length != 5))
    {
      options = new byte[5];
      for (int i = 0; i < 5; i++)
      {
        options[i] = 0;
      }

      options[0] = 1;
      options[1] = 1;
      options[2] = 0;
    }
    // Byte 2 is consumed once per load and cleared, so it is saved as 0 unless set again before
    // saveOptions.
    savedVolume = options[2];
    options[2] = 0;
  }

  public static final void saveOptions()
  {
    writeRecord("ropt", options);
  }

  public static final void loadGameData()
  {
    try
    {
      // Layout of "i": 47 type bytes, 540 big-endian shorts, 296 big-endian ints, 2311 bytes in
      // all.
      openResource("i", 0L);
      recordTypes = new byte[47];
      readFully(0, 47, recordTypes);
      indexTable = new short[540];
      for (int i = 0; i < 540; i++)
      {
        indexTable[i] = dataStream.readShort();
      }
      lengthTable = new int[296];
      for (int i = 0; i < 296; i++)
      {
        lengthTable[i] = dataStream.readInt();
      }
      closeStream();
    }
    catch (IOException _ex)
    {
    }
  }

  public static final void paintFrame()
  {
    if (loadingPaint)
    {
      if (loadingPending)
      {
        String text = messages[50];

        for (int i = 0; i < 1 + loadingDots % 3; i++)
        {
          text = new StringBuffer().append(text).append('.').toString();
        }
        loadingDots += 1;
        int textWidth;
        // Width is measured with all three dots so the box does not change as the dots cycle 1 to
        // 3, plus a quarter for padding: text 40 wide gives 50.
        int boxWidth = (textWidth = stringWidthForFont(0, new StringBuffer().append(messages[50]).append("...").toString())) + (textWidth >> 2);
        int height = smallFont.getHeight();
        int boxTop = 80 - (height >> 1) - height;
        paintGraphics.setColor(0);
        // Box is centred on x 64 of the 128-wide buffer, its dark copy offset 1 left and 2 down.
        paintGraphics.fillRect(64 - (boxWidth >> 1) - 1, boxTop + 2, boxWidth, height << 1);
        paintGraphics.setColor(789);
        paintGraphics.fillRect(64 - (boxWidth >> 1), boxTop, boxWidth, height << 1);
        paintGraphics.setColor(51151);
        paintGraphics.drawRect(64 - (boxWidth >> 1), boxTop, boxWidth, height << 1);

        paintGraphics.setColor(51151);
        drawText(paintGraphics, 0, text, 64 - (stringWidthForFont(0, new StringBuffer().append(messages[50]).append("...").toString()) >> 1), 80, Graphics.BOTTOM | Graphics.LEFT);

        loadingPending = false;
      }
      else
      {
      drawBackdrop();
      }
    } else
    if (!gameActive)
    {
      paintScreen();
    } else
    {
      renderScene();
    }
  }

  public static final void loadingStep(int index, int value)
  {
    if (!initialized)
      return;
    // The clock advances on every call, before the flag is applied.
    updateTimer();
    loadingFrame(index, value);
  }

  public static final void showLoading()
  {
    loadingPending = true;
    waitForFrame();
  }

  public static final byte[] readRecord(String name)
  {
    RecordStore store = null;
    byte[] record = null;
    try
    {
      store = RecordStore.openRecordStore(name, false);
      record = store.getRecord(1);
    }
    catch (Exception _ex)
    {
    }
    try
    {
      if (store != null)
        store.closeRecordStore();
    }
    catch (Exception _ex)
    {
    }
    return record;
  }

  public static final boolean writeRecord(String name, byte[] data)
  {
    RecordStore store = null;
    boolean ok = true;
    try
    {
      store = RecordStore.openRecordStore(name, true);

      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      stream.write(data, 0, data.length);
      byte[] bytes = stream.toByteArray();
      // A new store's first record gets ID 1, the ID readRecord reads.
      if (store.getNumRecords() == 0)
        store.addRecord(bytes, 0, bytes.length);
      else
        store.setRecord(1, bytes, 0, bytes.length);
    }
    catch (Exception _ex)
    {
      ok = false;
    }
    try
    {
      if (store != null)
        store.closeRecordStore();
    }
    catch (Exception _ex)
    {
    }
    return ok;
  }

  public static final void deleteRecord(String name)
  {
    try
    {
      RecordStore.deleteRecordStore(name);
    }
    catch (Exception _ex)
    {
    }
  }

  public static final void closeStream()
  {
    if (dataStream != null)
    {
      try
      {
        dataStream.close();
      }
      catch (Exception _ex)
      {
      }
      dataStream = null;
    }
  }

  public static final void openResource(String name, long offset)
  {
    try
    {
      loadingStep(4, (int)offset);
      closeStream();
      // A missing resource leaves dataStream null and the exception is swallowed.
      DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/").append(name).toString()));

      long n;
      // skip may skip fewer bytes than asked, so it repeats until the offset is reached.
      for (n = offset; n > 0L; n -= stream.skip(n));
      dataStream = stream;
    }
    catch (Exception _ex)
    {
    }
  }

  public static final void readFully(int offset, int length, byte[] buf) throws IOException
  {
    int read;
    // read may return fewer bytes than asked, so it repeats until length is filled.
    while (length > 0)
    {
      read = dataStream.read(buf, offset, length);
      offset += read;
      length -= read;
    }
  }

  public static final void skipFully(long n) throws IOException
  {
    while (n > 0L)
    {
      n -= dataStream.skip(n);
    }
  }

  public static final byte[] loadByteBlock(int id, int offset, int length, byte[] buf)
  {
    // A passed buffer is reused when large enough; only its first length bytes are overwritten.
    if ((buf == null) || (buf.length < length))
    {
      buf = new byte[length];
    }
    try
    {
      openResource(new StringBuffer("b").append(id).toString(), offset);
      readFully(0, length, buf);
      closeStream();
    }
    catch (IOException _ex)
    {
    }
    return buf;
  }

  public static final int[] loadIntBlock(int id, int offset, int size, int[] buf)
  {
    // size is in bytes: size 10 reads 2 ints and ignores the last 2 bytes.
    if ((buf == null) || (buf.length < size >> 2))
    {
      buf = new int[size >> 2];
    }
    try
    {
      openResource(new StringBuffer("b").append(id).toString(), offset);
      for (int i = 0; i < size >> 2; i++)
      {
        buf[i] = dataStream.readInt();
      }
      closeStream();
    }
    catch (IOException _ex)
    {
    }
    return buf;
  }

  public static final short[] loadShortBlock(int id, int offset, int size, short[] buf)
  {
    if ((buf == null) || (buf.length < size >> 1))
    {
      buf = new short[size >> 1];
    }
    try
    {
      openResource(new StringBuffer("b").append(id).toString(), offset);
      for (int i = 0; i < size >> 1; i++)
      {
        buf[i] = dataStream.readShort();
      }
      closeStream();
    }
    catch (Exception _ex)
    {
    }
    return buf;
  }

  public static final void vibrate(int duration)
  {
    if (options[1] == 0)
      return;
    // Durations 1..299 are raised to 300; zero and negatives pass through unchanged.
    if ((duration > 0) && (duration < 300))
    {
      duration = 300;
    }
    try
    {
      DeviceControl.stopVibra();
      DeviceControl.startVibra(50, duration);
    }
    catch (Exception _ex)
    {
    }
  }

  public static final void clearStrings(int index)
  {
    for (int i = indexTable[(37 + index)]; i < indexTable[(37 + (index + 1))]; i++)
    {
      messages[i] = null;
    }
  }

  public static final void loadStrings(int index)
  {
    // Block n holds messages[indexTable[37 + n]] up to but not including messages[indexTable[38 +
    // n]]; a non-null first entry means it is already loaded.
    if (messages[indexTable[(37 + index)]] != null)
      return;
    try
    {
      // lengthTable[n] is the byte offset of block n inside "l".
      openResource("l", lengthTable[index]);
      for (int i = indexTable[(37 + index)]; i < indexTable[(37 + (index + 1))]; i++)
      {
        messages[i] = dataStream.readUTF();
      }
      closeStream();
    }
    catch (Exception _ex)
    {
    }
  }

  public static final String replacePlaceholder(String text, String replacement, int index)
  {
    int indexOf;
    if ((indexOf = text.indexOf(new StringBuffer("%").append(index).toString())) == -1)
    {
      return text;
    }
    // Two characters are cut, so only single-digit placeholders %1..%9 are replaced, and only
    // their first occurrence.
    return new StringBuffer().append(text.substring(0, indexOf)).append(replacement).append(text.substring(indexOf + 2, text.length())).toString();
  }

  public static final String formatString(String text, String[] args)
  {
    for (int i = 0; i < args.length; i++)
    {
      text = replacePlaceholder(text, args[i], i + 1);
    }
    return text;
  }

  public static final void resetKeys()
  {
    keyQueueCount = 0;
    for (int i = 0; i < 110; i++)
    {
      keyHeld[i] = false;
    }
  }

  // Key codes from -50 to 59 are queued, shifted to the range 0..109.
  public final synchronized void keyPressed(int keyCode)
  {
    int overHigh = 0;
    if (keyCode + 50 >= 110)
      overHigh = 1;
    int underLow = 0;
    if (keyCode < -50)
      underLow = 1;
    if ((overHigh | underLow) != 0)
      return;
    keyEventSeen = true;
    // At 19 queued events the queue and every held-key state are dropped, so index 19 of keyQueue
    // and keyQueuePressed is never written.
    if (keyQueueCount >= 19)
      resetKeys();
    // Key codes -50..59 become 0..109, the indices of keyHeld; keyToDigit's 98..107 are raw
    // codes 48..57.
    keyQueue[keyQueueCount] = (keyCode += 50);
    keyQueuePressed[keyQueueCount] = true;
    keyQueueCount += 1;
  }

  public final synchronized void keyReleased(int keyCode)
  {
    int overHigh = 0;
    if (keyCode + 50 >= 110)
      overHigh = 1;
    int underLow = 0;
    if (keyCode < -50)
      underLow = 1;
    if ((overHigh | underLow) != 0)
      return;
    keyEventSeen = true;
    if (keyQueueCount >= 19)
      resetKeys();
    keyQueue[keyQueueCount] = (keyCode += 50);
    keyQueuePressed[keyQueueCount] = false;
    keyQueueCount += 1;
  }

  public final void processKeys()
  {
    for (int i = 0; ; i++)
    {
      // The queue is emptied under the lock that the event thread queues under, only once no
      // key is left in it, so a key queued while the loop ran is not dropped.
      synchronized (this)
      {
        if (i >= keyQueueCount)
        {
          keyQueueCount = 0;
          return;
        }
      }
      int key = keyQueue[i];
      if (keyQueuePressed[i])
      {
        keyHeld[key] = true;
        if (!gameActive)
          handleMenuKey(key);
        else
          handleKeyPress(key);
      }
      else if (keyHeld[key])
      {
        keyHeld[key] = false;
        if (gameActive)
          releaseKey(key);
      }
    }
  }

  // Codes of 65536 and above hold a key count in the high half and an index table offset in the low half.
  public static final boolean isKeyDown(int code)
  {
    if (code < 65536)
    {
      return keyHeld[code];
    }
    // The high half is the number of alternative keys to test.
    for (int i = 0; i < code >> 16; i++)
    {
      // The (char) cast keeps only the low 16 bits, so code 0x3000A checks the three keys listed
      // at indexTable[10..12].
      if (keyHeld[indexTable[((code & (char)0xFFFFFFFF) + i)]])
      {
        return true;
      }
    }
    return false;
  }

  public static final boolean hasKeyMapping(int value, int code)
  {
    if (code < 65536)
    {
      boolean result = false;
      if (value == code)
      {
        result = true;
      }
      return result;
    }
    for (int i = 0; i < code >> 16; i++)
    {
      if (indexTable[((code & (char)0xFFFFFFFF) + i)] == value)
      {
        return true;
      }
    }
    return false;
  }

  public static final int keyToDigit(int key)
  {
    int digit;
    if ((digit = key - 98) >= 0 && digit <= 9)
    {
      return digit;
    }
    return -1;
  }

  public final void requestFrame()
  {
    if ((backBuffer == null) || (backGraphics == null))
    {
      backBuffer = Image.createImage(128, 160);
      backGraphics = backBuffer.getGraphics();
    }
    frameDone = false;
    paintPending = true;
    repaint();
    serviceRepaints();
  }

  public final void paint(Graphics g)
  {
    // The font cache is reset so the first text drawn in each paint sets its font.
    lastFontId = -1;
    // paintPending is a one-shot token set by requestFrame, so repaints the system asks for on its
    // own draw nothing.
    if (!paintPending)
    {
      return;
    }
    paintPending = false;
    DirectUtils.getDirectGraphics(backGraphics);
    paintGraphics = backGraphics;
    paintFrame();
    g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    // Set only after the back buffer is shown; waitForFrame and run spin on it.
    frameDone = true;
  }

  public static final void waitForFrame()
  {
    // Returns at once if a frame is already pending, so frames never nest.
    if (!frameDone)
    {
      return;
    }
    needsRedraw = false;
    loadingPaint = true;
    instance.requestFrame();
    do
    {
      try
      {
        Thread.yield();
      }
      catch (Exception _ex)
      {
      }
    }
    while (!frameDone);
    loadingPaint = false;
  }

  public static final void startGame()
  {
    if (initialized)
    {
      return;
    }
    // Options are loaded before strings and sound so playback and vibration checks see them.
    loadOptions();
    loadStrings(1);
    initialized = true;
    resetState();
    initGame();
  }

  public final void run()
  {
    initialized = false;
    loadedScoreTable = -1;
    frameDone = true;
    loadGameData();
    initGraphics3D();
    startGame();
    inGame = false;
    gameActive = false;
    loadingPaint = false;
    needsRedraw = false;
    loadingPending = false;
    initMenu();
    resetKeys();
    while (gameThread != null)
    {
      updateTimer();
      processKeys();
      if (gameThread == null)
      {
        return;
      }
      if (gameActive)
      {
        if (!updateGame())
        {
          if (gameThread == null)
          {
            return;
          }
          resetTimer();
          inGame = false;
          gameActive = false;
          needsRedraw = false;
          initMenu();
          resetKeys();
        }
      }
      else if (!updateMenu())
      {
        if (gameThread == null)
        {
          return;
        }
        needsRedraw = false;
        gameActive = true;
        if (!inGame)
        {
          closeMenu();
          resetTimer();
          inGame = true;
          startRound();
        }
        else if (savedText != null)
        {
          setText(savedTextFont, savedText, savedTextWidth, savedTextHeight, false);
        }
        resetKeys();
      }
      if (gameThread == null)
      {
        return;
      }
      if (needsRedraw)
      {
        instance.requestFrame();
        // Waits for the frame to finish and keeps waiting while key events keep arriving during
        // the wait. Each wait is 20 ms, a phone's frame: game time moves at least 1 ms a frame, so
        // frames that take no time would run the game too fast.
        do
        {
          keyEventSeen = false;
          try
          {
            Thread.sleep(20);
          }
          catch (Exception _ex)
          {
          }
        }
        while ((!frameDone) || (keyEventSeen));
        needsRedraw = false;
        // Skips the yield below since the wait already yielded.
        continue;
      }
      if (gameThread == null)
      {
        return;
      }
      try
      {
        Thread.yield();
      }
      catch (Exception _ex)
      {
      }
    }
  }

  public final void hideNotify()
  {
    if (gameActive)
    {
      pauseGame();
    }
  }

  public final void showNotify()
  {
    // Held keys are dropped because releases can be lost while hidden.
    resetKeys();
    needsRedraw = true;
  }

  public static final void stopThread()
  {
    // Clearing gameThread ends run at its next check.
    gameThread = null;
    stopAllSounds();
    saveOptions();
  }

  public static final void exitApp()
  {
    app.exit();
  }

  public static final void pauseGame()
  {
    gameActive = false;
    initMenu();
  }

  public static final void resetState()
  {
    showingIntro = true;
    introStarted = false;
    menuInitialized = false;
    pendingMenuId = -1;
    pendingInGameMenuId = -1;
    messageOpen = false;
  }

    public static final void initMenu() {
        if (showingIntro) {
            loadSpriteFrames(1);
            loadStrings(3);
            loadSoundGroup(0);
            // Sound starts off and the user is asked, through item 9, whether to turn it on.
            options[0] = 0;
            checkConfirmation(9);
            return;
        }
        // Text lines that fit between the title and the bottom label row: screen bottom 159, minus
        // one small line for labels, a 10 px margin, and a title band of fontHeight(1) plus 5 px
        // above and below. With heights 12 and 14 this gives (159 - 12 - 10 - 24) / 12 = 9.
        visibleLines = (159 - fontHeight(0) - 10 - (5 + fontHeight(1) + 5)) / fontHeight(0);
        closeMenuRequested = false;
        resetMenuStack();
        if (inGame) {
            if (pendingInGameMenuId != -1) {
                openMenu(pendingInGameMenuId);
                pendingInGameMenuId = -1;
            } else {
                openMenu(2);
            }
            stopAllSounds();
            return;
        }
        loadSpriteFrames(0);
        loadStrings(0);
        if (!menuInitialized) {
            resumeGame();
            menuInitialized = true;
        }
        openMenu(0);
        if (pendingMenuId != -1) {
            openMenu(pendingMenuId);
            pendingMenuId = -1;
        }
    }

    public static final void closeMenu() {
        unloadSprite(0);
        clearStrings(0);
        // This drops the page and message strings once the menu closes.
        pageText = null;
        messageText = null;
    }

    public static final boolean updateMenu() {
        if (showingIntro) {
            if (!messageOpen) {
                if (!introStarted) {
                    startIntro();
                    introStarted = true;
                }
                playPendingMusic();
            }
            needsRedraw = true;
            return true;
        }
        if (closeMenuRequested) {
            return false;
        }
        // keep the selected item inside the visible window
        while (scrollTop > selectedItem) {
            scrollTop--;
        }
        while (scrollTop + visibleLines <= selectedItem) {
            scrollTop++;
        }
        if (menuType == 0) {
            fontHeight(1);
            fontHeight(0);
        } else if (menuType == 3) {
            if (selectedName < visibleNameRows) {
                fontHeight(1);
                fontHeight(0);
            } else {
                fontHeight(1);
                fontHeight(0);
            }
        }
        needsRedraw = true;
        return true;
    }

    // Returns true when the item may run now; otherwise opens a confirmation message.
    public static final boolean checkConfirmation(int itemId) {
        // Item records are 4 shorts starting at 400 + itemId * 4: type, argument, selectability
        // and a message index. For action and execute items, the argument slot also serves as the
        // confirm flag, and a value of 1 means ask first.
        short needsConfirm = indexTable[400 + (itemId * 4 + 1)];
        if (!messageOpen && needsConfirm == 1) {
            messageOpen = true;
            messageIndex = itemId;
            messageText = replacePlaceholder(messages[35], messages[indexTable[400 + (itemId * 4 + 3)]], 1);
            setText(0, messageText, 112, 159 - fontHeight(0) - 10 - (5 + fontHeight(1) + 5), false);
            messageScroll = 0;
            return false;
        }
        return true;
    }

    public static final void activateItem(int itemId, int action) {
        short itemType = indexTable[400 + itemId * 4];
        short itemArg = indexTable[400 + (itemId * 4 + 1)];
        if (itemType == 1 && action == 1) {
            openMenu(itemArg);
        }
        if (itemType == 4 && action == 1) {
            // Toggle items flip their setting byte between 0 and 1.
            options[itemArg] = (byte) (1 - options[itemArg]);
            saveOptions();
            if (itemArg == 0) {
                stopAllSounds();
            }
            if (itemArg == 1 && options[1] != 0) {
                // Turning vibration on gives a 300 ms pulse as feedback.
                vibrate(300);
            }
        }
        if (itemType == 5) {
            if (action == 1) {
                // The first action adjusts by 100, and the two side actions adjust by +1 and -1.
                adjustVolume(itemArg, 100);
            }
            if (action == 2) {
                adjustVolume(itemArg, 1);
            }
            if (action == 3) {
                adjustVolume(itemArg, -1);
            }
            if (itemArg == 0 && options[itemArg] == 0) {
                stopAllSounds();
            }
            saveOptions();
        }
        if (itemType == 2 && action == 1 && checkConfirmation(itemId)) {
            performAction(itemId);
        }
        if (itemType == 3 && action == 1 && checkConfirmation(itemId)) {
            onGameEvent(itemId);
        }
    }

    public static final void performAction(int actionId) {
        if (actionId == 11) {
            closeMenuRequested = true;
        }
        if (actionId == 5) {
            exitApp();
        }
        if (actionId == 13) {
            returnToParentMenu();
        }
        if (actionId == 14) {
            // messageOpen must still be true here so that checkConfirmation lets the stored item
            // run instead of opening the message again. It is cleared only afterwards.
            activateItem(messageIndex, 1);
            messageOpen = false;
        }
        if (actionId == 15) {
            messageOpen = false;
        }
        if (actionId == 7) {
            resetAllScores();
        }
        if (actionId == 9) {
            // The volume saved earlier is restored, and a saved 0 becomes 32 so that turning sound
            // on is always audible.
            options[2] = savedVolume;
            if (options[2] == 0) {
                options[2] = 32;
            }
            options[0] = 1;
            setVolume(options[2]);
        }
    }

    public static final void handleMenuKey(int key) {
        // start of each keypad key's group in keyChars
        byte[] groupStarts = new byte[11];
        groupStarts[1] = 2;
        groupStarts[2] = 17;
        groupStarts[3] = 21;
        groupStarts[4] = 25;
        groupStarts[5] = 29;
        groupStarts[6] = 33;
        groupStarts[7] = 37;
        groupStarts[8] = 42;
        groupStarts[9] = 46;
        groupStarts[10] = 51;
        char[] keyChars = {' ', '0', '.', ',', '?', '!', '\'', '1', '-', '/', ':', '_', '+', '&', '*', '<', '>', 'a', 'b',
                'c', '2', 'd', 'e', 'f', '3', 'g', 'h', 'i', '4', 'j', 'k', 'l', '5', 'm', 'n', 'o', '6', 'p', 'q', 'r',
                's', '7', 't', 'u', 'v', '8', 'w', 'x', 'y', 'z', '9'};
        if (messageOpen) {
            if (hasKeyMapping(key, 196612)) {
                activateItem(14, 1);
            }
            if (hasKeyMapping(key, 43)) {
                activateItem(15, 1);
            }
            if (hasKeyMapping(key, 131072) && --messageScroll < 0) {
                messageScroll = 0;
            }
            // messageScroll is kept within 0 to pageCount - 1.
            if (hasKeyMapping(key, 131074) && ++messageScroll >= pageCount - 1) {
                messageScroll = pageCount - 1;
            }
            return;
        }
        if (showingIntro) {
            if (!handleIntroKey(key)) {
                showingIntro = false;
                unloadSprite(1);
                clearStrings(3);
                releaseSoundGroup(0);
                initMenu();
                resetTimer();
            }
            return;
        }
        switch (menuType) {
            case 0:
                {
                    int step = 0;
                    if (hasKeyMapping(key, 131072)) {
                        step = -1;
                    }
                    if (hasKeyMapping(key, 131074)) {
                        step = 1;
                    }
                    // skip items that cannot be selected
                    while (step != 0) {
                        blinkOn = true;
                        lastBlinkTime = frameCounter;
                        selectedItem += step;
                        if (selectedItem < 0) {
                            selectedItem = menuEntryCount - 1;
                        }
                        if (selectedItem >= menuEntryCount) {
                            selectedItem = 0;
                        }
                        if (indexTable[400 + (menuItems[selectedItem] * 4 + 2)] == 0) {
                            step = 0;
                        }
                    }
                    int item = menuItems[selectedItem];
                    if (!hasKeyMapping(key, 196612) && !hasKeyMapping(key, 131085) && !hasKeyMapping(key, 131087)) {
                        break;
                    }
                    int action = 1;
                    if (!hasKeyMapping(key, 196612)) {
                        if (hasKeyMapping(key, 131085)) {
                            action = 2;
                        } else if (hasKeyMapping(key, 131087)) {
                            action = 3;
                        }
                    }
                    activateItem(item, action);
                    break;
                }
            case 1:
                if (hasKeyMapping(key, 131074)) {
                    textScroll++;
                }
                if (hasKeyMapping(key, 131072)) {
                    textScroll--;
                }
                if (textScroll > maxTopLine) {
                    textScroll = maxTopLine;
                }
                if (textScroll < 0) {
                    textScroll = 0;
                }
                break;
            case 3:
                {
                    if (nameEditState == 1) {
                        if (hasKeyMapping(key, 43)) {
                            activateItem(13, 1);
                            return;
                        }
                        // The list is navigated with selectedName, where -2 is the confirm row, -1
                        // is the name-count row and 0 to nameCount - 1 are names. Moving down runs
                        // -2, -1, 0 … nameCount - 1 and then back to -2. Moving up from -2 wraps
                        // to nameCount - 1.
                        if (!hasKeyMapping(key, 131072) && (selectedName == -1 || !hasKeyMapping(key, 131087))) {
                            if (!hasKeyMapping(key, 131074) && (selectedName == -1 || !hasKeyMapping(key, 131085))) {
                                // On the count row, the two side keys and the select key change
                                // nameCount within 1 to maxNames, wrapping at both ends.
                                if (selectedName == -1) {
                                    if (hasKeyMapping(key, 131087)) {
                                        if (--nameCount == 0) {
                                            nameCount = maxNames;
                                        }
                                        blinkOn = true;
                                    } else if (hasKeyMapping(key, 131085) || hasKeyMapping(key, 196612)) {
                                        if (++nameCount > maxNames) {
                                            nameCount = 1;
                                        }
                                        blinkOn = true;
                                    }
                                } else if (hasKeyMapping(key, 196612)) {
                                    if (selectedName == -2) {
                                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                        DataOutputStream output = new DataOutputStream(stream);
                                        try {
                                            // The record is a count byte followed by one UTF
                                            // string per name. Empty names are stored as the
                                            // default name plus their 1-based number, so slot 0
                                            // saves with suffix "1".
                                            output.writeByte(nameCount);
                                            for (int i = 0; i < nameCount; i++) {
                                                String name = playerNames[i];
                                                if ("".equals(name)) {
                                                    name = messages[60] + (i + 1);
                                                }
                                                output.writeUTF(name);
                                            }
                                        } catch (Exception ex) {}
                                        writeRecord("mrgdefnames", stream.toByteArray());
                                        // In a name menu, menuItems[0] holds the item that
                                        // loadMenu read from the menu record, and it runs once the
                                        // names are saved.
                                        activateItem(menuItems[0], 1);
                                        return;
                                    }
                                    if (selectedName >= 0) {
                                        // Default names are cleared on entry to edit mode so
                                        // typing starts from an empty name.
                                        if (playerNames[selectedName].startsWith(messages[60])) {
                                            playerNames[selectedName] = "";
                                        }
                                        nameEditState = 2;
                                        charCycle = 0;
                                    }
                                }
                            } else {
                                if (++selectedName > nameCount - 1) {
                                    selectedName = -2;
                                }
                                int top = 0;
                                // This keeps the selected name on the bottom visible row. For
                                // example, with visibleNameRows 4 and selectedName 5, the list
                                // starts at row 2. Rows -1 and -2 give top 0.
                                if (selectedName - visibleNameRows + 1 >= 0) {
                                    top = selectedName - visibleNameRows + 1;
                                }
                                nameListTop = top;
                                blinkOn = true;
                            }
                        } else {
                            if (--selectedName < -2) {
                                selectedName = nameCount - 1;
                            }
                            int top = 0;
                            if (selectedName - visibleNameRows + 1 >= 0) {
                                top = selectedName - visibleNameRows + 1;
                            }
                            nameListTop = top;
                            blinkOn = true;
                        }
                        return;
                    }
                    int keyIndex;
                    if ((keyIndex = keyToDigit(key)) != -1) {
                        String name = playerNames[selectedName];
                        // repeated presses of the same key within a second cycle through its letters
                        if (lastKey == keyIndex && frameCounter - lastKeyTime < 1000) {
                            if (++charCycle == groupStarts[keyIndex + 1] - groupStarts[keyIndex]) {
                                charCycle = 0;
                            }
                            if (name.length() > 0) {
                                name = name.substring(0, name.length() - 1);
                            }
                            playerNames[selectedName] = name + keyChars[groupStarts[keyIndex] + charCycle];
                        } else if (lastKey != keyIndex || frameCounter - lastKeyTime >= 1000) {
                            charCycle = 0;
                            if (name.length() == 8) {
                                name = name.substring(0, name.length() - 1);
                            }
                            playerNames[selectedName] = name + keyChars[groupStarts[keyIndex] + charCycle];
                        }
                        lastKeyTime = frameCounter;
                        lastKey = keyIndex;
                        return;
                    }
                    if (hasKeyMapping(key, 196612)) {
                        // An empty name gets its default back when editing ends, so the list never
                        // shows a blank entry.
                        if (playerNames[selectedName].length() == 0) {
                            playerNames[selectedName] = messages[60] + (selectedName + 1);
                        }
                        nameEditState = 1;
                        blinkOn = true;
                        return;
                    }
                    if (hasKeyMapping(key, 43)) {
                        if (playerNames[selectedName].length() > 0) {
                            playerNames[selectedName] = playerNames[selectedName].substring(0, playerNames[selectedName].length() - 1);
                            charCycle = 0;
                            blinkOn = true;
                        }
                        lastKeyTime = frameCounter;
                        // Setting lastKey to -1 makes the next key press start a new character
                        // rather than cycle the deleted one.
                        lastKey = -1;
                    }
                    return;
                }
            default:
                break;
        }
        if (hasKeyMapping(key, 43)) {
            // Back at the top level leaves the game menu in play (item 11) or quits (item 5).
            // Deeper levels pop one menu (item 13). All go through activateItem, so the table's
            // type and confirm flag apply.
            if (menuDepth == 0) {
                if (inGame) {
                    activateItem(11, 1);
                } else {
                    activateItem(5, 1);
                }
                return;
            }
            activateItem(13, 1);
        }
    }

    public static final void resetMenuStack() {
        // -1 means empty, so the next openMenu pushes at depth 0 and saves no selection.
        menuDepth = -1;
    }

    public static final void loadMenu() {
        int menuId = menuStack[menuDepth];
        // indexTable[377 + menuId] gives the menu's offset into the block at 262. The record there
        // holds type, parameter, then either an entry count followed by item ids, or a text source
        // and text id.
        short menuOffset = indexTable[377 + menuId];
        menuType = indexTable[262 + menuOffset];
        menuParam = indexTable[262 + (menuOffset + 1)];
        menuEntryCount = 0;
        scrollTop = 0;
        if (menuType == 0) {
            for (int i = 3; i < indexTable[262 + (menuOffset + 2)] + 3; i++) {
                short item;
                // Entries of -1 and items whose selectability slot is 2 are left out. menuItems
                // holds at most 8 entries.
                if ((item = indexTable[262 + (menuOffset + i)]) != -1 && indexTable[400 + (item * 4 + 2)] != 2) {
                    menuItems[menuEntryCount] = item;
                    menuEntryCount++;
                }
            }
            return;
        }
        if (menuType == 1) {
            short textSource = indexTable[262 + (menuOffset + 2)];
            short textId = indexTable[262 + (menuOffset + 3)];
            switch (textSource) {
                case 1:
                    pageText = messages[textId];
                    if (menuId == 3) {
                        pageText = pageText + "\n\n" + messages[2];
                    }
                    break;
                case 2:
                    if (textId < 256) {
                        pageText = scoresToString(textId);
                    }
                    break;
                default:
                    break;
            }
            setText(0, pageText, 112, 159 - fontHeight(0) - 10 - (5 + fontHeight(1) + 5), false);
            textScroll = 0;
            // A text page counts as one entry.
            menuEntryCount++;
            return;
        }
        if (menuType == 3) {
            maxNames = indexTable[262 + (menuOffset + 2)];
            // menuEntryCount is 0 here, so this sets menuItems[0].
            menuItems[menuEntryCount] = indexTable[262 + (menuOffset + 4)];
            // The array is made once and reused on later visits.
            if (playerNames == null) {
                playerNames = new String[8];
            }
            // nameCount always restarts at 1 here, whatever count was saved.
            nameCount = 1;
            selectedName = -2;
            nameEditState = 1;
            lastKey = -1;
            lastKeyTime = frameCounter;
            nameListTop = 0;
            // This is two rows fewer than the menu text area.
            visibleNameRows = (159 - fontHeight(0) - 10 - (5 + fontHeight(1) + 5)) / fontHeight(0) - 2;
            byte savedCount = 0;
            // A read failure, including a stored count above 8 overflowing playerNames, resets
            // savedCount to 0 so that all 8 slots below get default names.
            try {
                byte[] record;
                if ((record = readRecord("mrgdefnames")) != null) {
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
                    savedCount = input.readByte();
                    for (int i = 0; i < savedCount; i++) {
                        playerNames[i] = input.readUTF();
                    }
                }
            } catch (Exception ex) {
                savedCount = 0;
            }
            for (int i = savedCount; i < 8; i++) {
                playerNames[i] = messages[60] + (i + 1);
            }
        }
    }

    public static final void openMenu(int menuId) {
        if (menuDepth >= 0) {
            // The current level's selection is stored before pushing, so returnToParentMenu can
            // restore it. menuStack holds 5 levels, so depth must stay below 5.
            selectionStack[menuDepth] = selectedItem;
        }
        menuDepth++;
        menuStack[menuDepth] = menuId;
        selectedItem = 0;
        loadMenu();
    }

    public static final void returnToParentMenu() {
        // This needs menuDepth of at least 1. At depth 0 it would index selectionStack[-1].
        menuDepth--;
        selectedItem = selectionStack[menuDepth];
        loadMenu();
    }

    public static final void drawArrows(boolean arg1, boolean arg2) {
        if (loadingPending) {
            return;
        }
        int yCor = 159 - fontHeight(0) + (fontHeight(0) >> 1);
        int distance = fontHeight(0) >> 1;
        int halfWidth = distance;
        // dark shadow first, then the coloured arrows one pixel higher
        paintGraphics.setColor(0x000000);
        // Triangle colours are ARGB for DirectGraphics, so the alpha byte is forced to 0xff.
        // Without it the triangle would be fully transparent. The up arrow points up from yCor - 1
        // and the down arrow points down from yCor + 1, both centred on x 64.
        if (arg1) {
            DirectUtils.getDirectGraphics(paintGraphics)
                    .fillTriangle(64 - halfWidth, yCor - 1, 64, yCor - distance - 1, 64 + halfWidth, yCor - 1,
                    paintGraphics.getColor() & 0xffffff | 0xff000000);
        }
        if (arg2) {
            DirectUtils.getDirectGraphics(paintGraphics)
                    .fillTriangle(64 - halfWidth, yCor + 1, 64, yCor + distance + 1, 64 + halfWidth, yCor + 1,
                    paintGraphics.getColor() & 0xffffff | 0xff000000);
        }
        // The coloured arrows are drawn one pixel up and right of the black ones, leaving those as
        // a shadow.
        yCor--;
        paintGraphics.setColor(0xCCC6);
        if (arg1) {
            DirectUtils.getDirectGraphics(paintGraphics)
                    .fillTriangle(65 - halfWidth, yCor - 1, 65, yCor - distance - 1, 65 + halfWidth, yCor - 1,
                    paintGraphics.getColor() & 0xffffff | 0xff000000);
        }
        if (arg2) {
            DirectUtils.getDirectGraphics(paintGraphics)
                    .fillTriangle(65 - halfWidth, yCor + 1, 65, yCor + distance + 1, 65 + halfWidth, yCor + 1,
                    paintGraphics.getColor() & 0xffffff | 0xff000000);
        }
    }

    public static final void drawArrowsCentered(boolean left, boolean right) {
        if (loadingPending) {
            return;
        }
        int distance = 159 - fontHeight(0)
                + (fontHeight(0) >> 1);
        int horizontalOffset = (fontHeight(0) >> 1);
        // The arrow width is forced odd. For example, fontHeight 12 gives a half height of 6 and a
        // width of 7.
        int cutHalf = (horizontalOffset & 1) != 0
                ? horizontalOffset : horizontalOffset + 1;
        paintGraphics.setColor(0x000000);
        if (left) {
            DirectUtils.getDirectGraphics(paintGraphics)
                    .fillTriangle(64 - 1, distance - horizontalOffset, 64 - cutHalf, distance,
                    64 - 1, distance + horizontalOffset,
                    (paintGraphics.getColor() & 0x00FFFFFF) | 0xff000000);
        }
        if (right) {
            DirectUtils.getDirectGraphics(paintGraphics)
                    .fillTriangle(64 + 1, distance - horizontalOffset, 64 + cutHalf, distance,
                    64 + 1, distance + horizontalOffset,
                    (paintGraphics.getColor() & 0x00FFFFFF) | 0xff000000);
        }
        distance--;
        paintGraphics.setColor(0xccc6);
        if (left) {
            DirectUtils.getDirectGraphics(paintGraphics)
                    .fillTriangle(64, distance - horizontalOffset, 64 - cutHalf + 1, distance,
                    64, distance + horizontalOffset,
                    (paintGraphics.getColor() & 0x00FFFFFF) | 0xff000000);
        }
        if (right) {
            DirectUtils.getDirectGraphics(paintGraphics)
                    .fillTriangle(64 + 2, distance - horizontalOffset, 64 + cutHalf + 1, distance,
                    64 + 2, distance + horizontalOffset,
                    (paintGraphics.getColor() & 0x00FFFFFF) | 0xff000000);
        }
    }

    public static final void drawLabels(final int direction, final int cancel) {
        if (loadingPending) {
            return;
        }
        bgColor = 0;
        paintGraphics.setColor(37774);
        if (direction != -1) {
            // The left label is anchored at x 2 and the right one at x 126. An index of -1 skips
            // that label.
            drawText(paintGraphics, 0, messages[direction], 2,
                    159 - fontHeight(0), Graphics.TOP | Graphics.LEFT);
        }
        if (cancel != -1) {
            drawText(paintGraphics, 0, messages[cancel], 126,
                    159 - fontHeight(0), Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Draws one frame into paintGraphics for a 128x160 screen. Font 1 height plus 10 is reserved at
     * the top, and font 0 height plus 10 at the bottom above row 159. Content shorter than the
     * remaining space is centred in it.
     */
    public static final void paintScreen()
    {
        setClipRect(paintGraphics, 0, 0, 128, 160);
        // Paged text view showing page messageScroll of linesPerPage lines, with arrows while earlier or
        // later pages exist.
        if (messageOpen)
        {
            int totalHeight = 0;
            drawMenuBackground();

            totalHeight = lineCount * fontHeight(0);
            int textY = 5 + fontHeight(1) + 5;
            int heights = 159 - fontHeight(0) - 10 - (5 + fontHeight(1) + 5);

            if (totalHeight < heights)
            {
                textY = textY + (heights >> 1) - (totalHeight >> 1);
            }

            paintGraphics.setColor(0x938E);
            drawLines(paintGraphics, 0,
                    8, textY, messageScroll * linesPerPage);

            boolean disArrowUp = false;
            if (messageScroll > 0)
            {
                disArrowUp = true;
            }
            boolean disArrowDown = false;
            if (messageScroll < pageCount - 1)
            {
                disArrowDown = true;
            }
            MainCanvas.drawArrows(disArrowUp, disArrowDown);
            drawLabels(33, 34);
            return;
        }
        else
        {
            if (showingIntro)
            {
                drawIntroScene();
                drawLabels(128, -1);
                return;
            }
            else
            {
                drawMenuBackground();

                int springY = 5 + fontHeight(1) + 5;

                int skLeft = -1;
                int skRight = 0;

                int counterC = 0;
                boolean disArrowUp = false;
                boolean disArrowDown = false;

                if (menuDepth > 0)
                {
                    skRight = 37;
                }
                else if (inGame)
                {
                    skRight = 40;
                }
                else
                {
                    skRight = 39;
                }

                switch (menuType)
                {
                    case 0:
                        //################################################
                        int heights = (menuEntryCount) * (fontHeight(0) + 1);
                        int listHeight = 159 - fontHeight(0) - 10 - (5 + fontHeight(1) + 5);
                        if (heights < listHeight)
                        {
                            springY = springY + (listHeight >> 1) - (heights >> 1);
                        }

                        // Shows visibleLines items from scrollTop. menuItems maps each slot to an
                        // item id whose four shorts start at indexTable[400 + 4 * id]: type,
                        // variable, disabled flag and message index.
                        for (int i = scrollTop; i < menuEntryCount && i - scrollTop < visibleLines; i++)
                        {
                            int index = (menuItems[i]) * 4;

                            // Obtener datos del item
                            int typeFont = indexTable[400 + index];
                            int refVar = indexTable[401 + index];
                            int flag = indexTable[402 + index];
                            int idxLabel = indexTable[403 + index];

                            String txti = messages[idxLabel];
                            int dl = 0xC7CF;
                            // Type 4 shows messages[41] when options[refVar] is 1, otherwise messages[42].
                            if (typeFont == 4)
                            {
                                txti = txti + " : ";
                                if (options[refVar] == 1)
                                {
                                    txti = txti + messages[41];
                                }
                                else
                                {
                                    txti = txti + messages[42];
                                }
                            }

                            int posX = 64;
                            // Type 5 centres label and bars together on x 64. A label 40 px wide
                            // with 32 px of bars gives barX 68, so the label spans 28..68 and the
                            // bars 68..100. Variable 0 shows the level in options[2].
                            if (typeFont == 5)
                            {
                                txti = txti + " : ";
                                int w = stringWidthForFont(0, txti);
                                int barX = posX - ((w + volumeBarsWidth(refVar)) >> 1) + w;
                                if (refVar == 0)
                                {
                                    drawVolumeBars(paintGraphics, barX, springY, volumeBarsWidth(2), fontHeight(0), options[2], 2);
                                }
                                else
                                {
                                    drawVolumeBars(paintGraphics, barX, springY, volumeBarsWidth(refVar), fontHeight(0), options[refVar], refVar);
                                }
                                posX = barX - (w >> 1);
                                if (i == selectedItem)
                                {
                                    MainCanvas.drawArrowsCentered(true, true);
                                }
                            }

                            // Disabled items are grey and never set the left soft key.
                            if (flag == 1)
                            {
                                dl = 0x666666;
                            }
                            else if (i == selectedItem)
                            {
                                // The selected item turns white only while blinkOn is set. Types 4
                                // and 5 get left soft key 38; other items get 36.
                                if (blinkOn)
                                {
                                    dl = 0xFFFFFF;
                                }
                                if (typeFont == 4 || typeFont == 5)
                                {
                                    skLeft = 38;
                                }
                                else
                                {
                                    skLeft = 36;
                                }
                            }
                            bgColor = 0;
                            paintGraphics.setColor(dl);
                            drawText(paintGraphics, 0, txti, posX, springY, Graphics.TOP | Graphics.HCENTER);
                            springY = springY + fontHeight(0) + 1;
                        }
                        if (scrollTop > 0)
                        {
                            disArrowUp = true;
                        }
                        // Down arrow while items remain below the window.
                        if (scrollTop < menuEntryCount - visibleLines)
                        {
                            disArrowDown = true;
                        }
                        MainCanvas.drawArrows(disArrowUp, disArrowDown);
                        drawLabels(skLeft, skRight);
                        return;
                    //################################################
                    case 1:
                        paintGraphics.setColor(0xC7CF);
                        drawLines(paintGraphics, 0, 8, 5 + fontHeight(1) + 5, textScroll);

                        if (textScroll > 0)
                        {
                            disArrowUp = true;
                        }
                        if (textScroll < maxTopLine)
                        {
                            disArrowDown = true;
                        }
                        MainCanvas.drawArrows(disArrowUp, disArrowDown);

                        skLeft = -1;
                        drawLabels(skLeft, skRight);
                        break;
                    //################################################
                    case 3:
                        counterC = 5 + fontHeight(1) + 5;
                        // selectedName -2 and -1 highlight the two header lines; 0 and up highlight
                        // list rows.
                        if (blinkOn && selectedName == -2)
                        {
                            paintGraphics.setColor(0xFFFFFF);
                        }
                        else
                        {
                            paintGraphics.setColor(0xC7CF);
                        }
                        drawText(paintGraphics, 0, messages[indexTable[400 + (menuItems[0] * 4 + 3)]], 64, counterC, Graphics.TOP | Graphics.HCENTER);
                        counterC = counterC + fontHeight(0);

                        if (blinkOn && selectedName == -1)
                        {
                            paintGraphics.setColor(0xFFFFFF);
                        }
                        else
                        {
                            paintGraphics.setColor(0xC7CF);
                        }
                        String mS = replacePlaceholder(messages[9], "" + nameCount, 1);
                        drawText(paintGraphics, 0, mS, 64, counterC, Graphics.TOP | Graphics.HCENTER);
                        counterC = counterC + fontHeight(0);

                        if (nameListTop < 0)
                        {
                            nameListTop = 0;
                        }
                        // Rows run from nameListTop for at most visibleNameRows and stop before the
                        // bottom band. Rows at or past nameCount show dashes.
                        for (int j = nameListTop; j < maxNames && j < visibleNameRows + nameListTop && counterC < 159 - fontHeight(0) - 10; j++, counterC = counterC + fontHeight(0))
                        {
                            String n1 = null;
                            if (j < nameCount)
                            {
                                n1 = playerNames[j];
                            }
                            // While nameEditState is 2, the row at selectedName gets a trailing '_'.
                            if (nameEditState == 2 && j == selectedName)
                            {
                                n1 = n1 + '_';
                            }
                            else if (n1 == null)
                            {
                                n1 = "--------";
                            }
                            if ((blinkOn || nameEditState == 2) && selectedName == j)
                            {
                                paintGraphics.setColor(0xFFFFFF);
                            }
                            else
                            {
                                paintGraphics.setColor(0xC7CF);
                            }
                            drawText(paintGraphics, 0, n1, 64, counterC, Graphics.TOP | Graphics.HCENTER);
                        }
                        if (nameEditState == 1)
                        {
                            skLeft = 36;
                            skRight = 37;
                        }
                        else
                        {
                            skLeft = 67;
                            skRight = 68;
                        }
                        // Up arrow when the list is longer than visibleNameRows and selectedName is past
                        // the first screen. Down arrow when the list is longer than visibleNameRows
                        // and selectedName is before the last entry.
                        boolean a = false;
                        if (nameCount > visibleNameRows)
                        {
                            a = true;
                        }
                        boolean b = false;
                        if (selectedName > visibleNameRows - 1)
                        {
                            b = true;
                        }
                        a = a & b;
                        boolean c = false;
                        if (nameCount > visibleNameRows)
                        {
                            c = true;
                        }
                        boolean d = false;
                        if (selectedName < nameCount - 1)
                        {
                            d = true;
                        }
                        c = c & d;
                        MainCanvas.drawArrows(a, c);
                        drawLabels(skLeft, skRight);
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Only dir 0 changes anything. The level in options[2] moves in steps of 8 over 0..64 and wraps:
     * up from 64 gives 0, down from 0 gives 64. Index 100 toggles between 0 and 64; other positive
     * indexes step up, and zero or negative ones step down.
     */
    public static final void adjustVolume(int dir, int index)
    {
        if (dir == 0)
        {

            final int incr = 8;
            if (index == 100)
            {
                if (options[2] > 0)
                {
                    options[2] = 0;
                }
                else
                {
                    options[2] = 8 * incr;
                }
            }
            else if (index > 0)
            {
                if ((options[2] += incr) > 8 * incr)
                {
                    options[2] = 0;
                }
            }
            else
            {
                if ((options[2] -= incr) < 0)
                {
                    options[2] = 8 * incr;
                }
            }

            // options[0] follows the level: 0 when silent, otherwise 1.
            if (options[2] == 0)
            {
                options[0] = 0;
            }
            else
            {
                options[0] = 1;
            }
            MainCanvas.setVolume(options[2]);
        }
    }

    /**
     * Always 32 whatever the key: 8 bars of 4 px.
     */
    public static final int volumeBarsWidth(int key)
    {
        return 8 * 4;
    }

    /**
     * Draws 8 rising bars, with minH as the total width and maxH as the row height. Bar spacing is
     * kept in 8.8 fixed point: a width of 32 gives 4 px steps, each bar 3 px wide.
     */
    public final static void drawVolumeBars(Graphics g, int x, int y, int minH, int maxH, int vol, int ateg)
    {
        int w = (minH << 8) / 8;
        for (int i = 0; i < 8; i++)
        {
            // The number of lit bars is vol / 8, so 64 lights all 8 and 24 lights 3.
            if (vol * 8 >> 6 > i)
            {
                g.setColor(0xFFFFFF);
            }
            else
            {
                g.setColor(0x444444);
            }
            // Heights step in ninths of maxH - 2, at least 1 px, aligned to the bottom; maxH 11
            // gives 1..8 px.
            int h = (maxH - 2) * (i + 1) / 9;
            if (h <= 0)
            {
                h = 1;
            }
            g.fillRect(x + (i * (w >> 8)), y + 1 + (maxH - 2) - h, (w >> 8) - 1, h);
        }
    }

    /**
     * The offsets 20, 30 and 40 used for level, seconds and playerID are written as literals, so
     * they hold only while each block is 10 rows long.
     */
    private static final int HS_NAMESLEN = 10;
    private static final int HS_NUM = HS_NAMESLEN;

    /**
     * Inserts a score into the 10-row table and returns the row it took. It returns -1 if the
     * score ranks below every row, or if the same nonzero player already holds an equal or better
     * row. Ties go below existing rows, because only a strictly higher score claims a slot.
     */
    public final static int addScore(int tableIndex, String newDate, int score, int level, int playerID, String name)
    {
        // Scores are ordered from highest to lowest
        // [0-10]   score values
        // [10-20]  positions
        // [20-30]  level
        // [30-40]  seconds
        // [40-50]  playerID
        if (loadedScoreTable != tableIndex || scoreValues == null)
        {
            loadScores(tableIndex);
        }
        int inserted = -1;
        int i = 0;
        for (i = 0; i < HS_NUM; i++)
        {
            if (score <= scoreValues[i])
            {
                continue;
            }

            if (playerID == 0)
            {
                // Entries with playerID 0 always open a new row: rows i..8 move down one and row 9
                // falls off.
                for (int j = HS_NUM - 2; j >= i; j--)
                {
                    for (int k = 0; k < 5; k++)
                    {
                        // Shift the row one place down
                        scoreValues[j + 1 + (k * HS_NUM)] = scoreValues[j + (k * HS_NUM)];
                    }
                    for (int k = 0; k < 2; k++)
                    {
                        // Shift the scoreLabels one place down
                        scoreLabels[j + 1 + (k * HS_NUM)] = scoreLabels[j + (k * HS_NUM)];
                    }
                }
            }
            else
            {
                // Finds the last row already owned by this player, if any, so that a nonzero
                // player is kept to one row.
                int insHs = -1;
                for (int j = 0; j < HS_NUM; j++)
                {
                    if (scoreValues[j + 40] == playerID)
                    {
                        insHs = j;
                    }
                }
                if (insHs == -1)
                {
                    for (int j = HS_NUM - 2; j >= i; j--)
                    {
                        for (int k = 0; k < 5; k++)
                        {
                            // Shift the row one place down
                            scoreValues[j + 1 + (k * HS_NUM)] = scoreValues[j + (k * HS_NUM)];
                        }
                        for (int k = 0; k < 2; k++)
                        {
                            // Shift the scoreLabels one place down
                            scoreLabels[j + 1 + (k * HS_NUM)] = scoreLabels[j + (k * HS_NUM)];
                        }
                    }
                }
                else if (insHs == i)
                {
                    //ya esta entra bien y sin problema
                }
                else if (insHs >= i)
                {
                    // The player's old row lies below the new slot. Rows i..insHs-1 move down one
                    // and overwrite that old row, so nothing falls off the bottom.
                    for (int j = insHs - 1; j >= i; j--)
                    {
                        for (int k = 0; k < 5; k++)
                        {
                            // Shift the row one place down
                            scoreValues[j + 1 + (k * HS_NUM)] = scoreValues[j + (k * HS_NUM)];
                        }
                        for (int k = 0; k < 2; k++)
                        {
                            // Shift the scoreLabels one place down
                            scoreLabels[j + 1 + (k * HS_NUM)] = scoreLabels[j + (k * HS_NUM)];
                        }
                    }
                }
                else
                {
                    // The old row sits above slot i, and every earlier row scored at least as
                    // much, so it is kept and nothing is inserted.
                    break;
                }
            }
            if (newDate == null)
            {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                int tmpyear = calendar.get(Calendar.YEAR) - 2000;
                // Gives day/month/yy: day and month unpadded, year counted from 2000 with a
                // leading zero below 10.
                newDate = calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + (tmpyear < 10 ? "0" + tmpyear : "" + tmpyear);
            }
            scoreValues[i] = score;
            scoreValues[i + HS_NAMESLEN] = i; // Pos
            scoreValues[i + 20] = level;
            // Whole seconds, truncated to int.
            scoreValues[i + 30] = (int) (System.currentTimeMillis() / 1000);
            scoreValues[i + 40] = playerID;
            scoreLabels[i] = newDate;
            scoreLabels[i + HS_NAMESLEN] = name == null ? "" : name;
            inserted = i;
            break;
        }
        if (inserted < 0)
        {
            return -1;
        }
        // Positions are recomputed after every insert. A row tied with the one above shares its
        // position only when it has a nonzero playerID: scores 90, 90, 80 from such players give
        // positions 1, 1, 3.
        int pos = 1;
        int points = -1;
        for (int j = 0; j < HS_NUM; j++)
        {
            if (scoreValues[j] == points && scoreValues[j + 40] != 0)
            {
                scoreValues[j + HS_NAMESLEN] = pos;
            }
            else
            {
                scoreValues[j + HS_NAMESLEN] = j + 1;
                pos = j + 1;
                points = scoreValues[j];
            }
        }
        saveScores();
        return inserted;
    }

    /**
     * Loads a table from the record named "420" followed by the index. A missing record falls back
     * to defaults, which resetScores also saves. The read order of 50 ints, then 20 strings, must
     * match saveScores.
     */
    public static final boolean loadScores(int tableIndex)
    {
        if (scoreValues == null)
        {
            scoreValues = new int[HS_NUM * 5];
            scoreLabels = new String[HS_NUM * 2];
        }
        loadedScoreTable = tableIndex;
        byte[] data = readRecord("420" + loadedScoreTable);
        if (data != null)
        {
            try
            {
                // An exception ends the read early; values read so far stay, and true is still
                // returned.
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                for (int i = 0; i < scoreValues.length; i++)
                {
                    scoreValues[i] = dis.readInt();
                }
                for (int i = 0; i < scoreLabels.length; i++)
                {
                    scoreLabels[i] = dis.readUTF();
                }
            }
            catch (Exception e)
            {
            }
            return true;
        }
        resetScores(tableIndex);
        return false;
    }

    /**
     * Writes the loaded table back under the same record name. Returns false when loadedScoreTable is
     * negative or serialising fails, as writeUTF does on a null label.
     */
    public final static boolean saveScores()
    {
        if (loadedScoreTable < 0)
        {
            return false;
        }
        ByteArrayOutputStream uco;
        try
        {
            uco = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(uco);
            for (int i = 0; i < scoreValues.length; i++)
            {
                dos.writeInt(scoreValues[i]);
            }
            for (int i = 0; i < scoreLabels.length; i++)
            {
                dos.writeUTF(scoreLabels[i]);
            }
        }
        catch (Exception e)
        {
            return false;
        }
        return writeRecord("420" + loadedScoreTable, uco.toByteArray());
    }

    /**
     * Resets tables 0 and 1, then restores loadedScoreTable.
     */
    public final static void resetAllScores()
    {
        int oldH = loadedScoreTable;
        for (int i = 0; i < 2; i++)
        {
            resetScores(i);
        }
        loadedScoreTable = oldH;
    }

    /**
     * Refills every row from the per-table defaults and saves at once. playerID 0 means default
     * rows never share a position.
     */
    public final static void resetScores(int tableIndex)
    {
        if (scoreValues == null)
        {
            scoreValues = new int[HS_NUM * 5];
            scoreLabels = new String[HS_NUM * 2];
        }
        loadedScoreTable = tableIndex;
        for (int i = 0; i < HS_NUM; i++)
        {
            scoreValues[i + HS_NAMESLEN] = i + 1;
            scoreValues[i] = rewardFor(tableIndex, i);
            scoreValues[i + 20] = noValue(tableIndex, i);
            scoreLabels[i] = playerName(tableIndex, i);
            scoreValues[i + 40] = 0;
            scoreValues[i + 30] = (int) (System.currentTimeMillis() / 1000);
            scoreLabels[i + HS_NAMESLEN] = "";
        }
        saveScores();
    }

    /**
     * Builds text for setText. Each row is a 0x14 left-anchor code, the position, a space and the
     * date label, then 0x15, which setText turns into a right-aligned second column holding the
     * score.
     */
    public final static String scoresToString(int tableIndex)
    {
        if (loadedScoreTable != tableIndex)
        {
            loadScores(tableIndex);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < HS_NUM; i++)
        {
            sb.append((char) 0x14);
            sb.append(scoreValues[i + HS_NAMESLEN]);// Pos
            sb.append(' ');
            sb.append(scoreLabels[i]);
            sb.append((char) 0x15);
            sb.append(scoreValues[i]);
        }
        return sb.toString();
    }

    /**
     * Wraps longstring into lineTexts at the given pixel width and sets the paging counters:
     * linesPerPage lines per page, lineCount lines, pageCount pages and maxTopLine as the last top line.
     * Codes: '\n' ends a line, 0x14 anchors left, 0x16 centres, 0x15 splits columns or anchors
     * right, and 0x18 marks icon lines.
     */
    public static final void setText(int fontId, String longstring, int width, int maxHeight, boolean newText)
    {
        if (newText)
        {
            savedTextFont = fontId;
            savedText = longstring;
            savedTextWidth = width;
            savedTextHeight = maxHeight;
        }
        int last1 = -1;
        int last2 = -1;
        int plantilla = Graphics.TOP | Graphics.HCENTER;
        int prov = 0;

        for (int i = 0; i < lineTexts.length; i++)
        {
            lineTexts[i] = null;
            rightColumnTexts[i] = null;
        }
        System.gc();

        columnWidth = width;
        // A 100 px height with a 12 px font gives 8 lines per page. The minimum of 1 keeps the
        // page-count loop at the end finite.
        linesPerPage = maxHeight / fontHeight(fontId);
        if (linesPerPage < 1)
        {
            linesPerPage = 1;
        }
        String roles2 = null;// two columns
        int cc = -1; //two columns
        lineCount = 0;
        widestLine = 0;

        for (int i = 0; i < lineIcons.length; i++)
        {
            lineIcons[i] = -1;
        }
        int iline = 0;
        int numl = 0;
        int firstRhomb = -1;
        int initTime = (int) System.currentTimeMillis();
        int justifySpace = 0;

        linesReady = false;
        for (int i = 0; i < longstring.length(); i++)
        {
            // While inGame is clear, the loading screen is refreshed at most every 250 ms during
            // long wraps.
            if (!inGame)
            {
                if ((int) (System.currentTimeMillis() - initTime) > 250)
                {
                    showLoading();
                    initTime = (int) System.currentTimeMillis();
                }
            }
            boolean aLine = true;
            boolean removeSpace = false;
            int ilast = i;
            char ch;
            int mlastplantilla = -1;
            if ((ch = longstring.charAt(i)) == '\n')
            {
                // A line holding 0x18 set firstRhomb. Lines after it, up to this newline, get
                // lineIcons set to the running marker count, which drawLines passes to fillPanel.
                if (firstRhomb != -1 && numl != 0)
                {
                    numl--;
                    while (numl > 0)
                    {
                        lineIcons[firstRhomb + (numl - 1)] = iline;
                        numl--;
                    }
                }
                numl = 0;
                firstRhomb = -1;
            }
            else if (ch == (char) 0x0014)
            { // 20 
                mlastplantilla = Graphics.TOP | Graphics.LEFT;
            }
            else if (ch == (char) 0x0016)
            { // 22
                mlastplantilla = Graphics.TOP | Graphics.HCENTER;
            }
            else if (ch == (char) 0x0015)
            { // 21
                // two columns / 1 columna
                if (plantilla == (Graphics.TOP | Graphics.LEFT) && cc < 0)
                {
                    roles2 = longstring.substring(last1 + 1, i);
                    cc = i;
                    aLine = false;
                    ch = ' ';
                }
                else
                {
                    mlastplantilla = Graphics.TOP | Graphics.RIGHT;
                }
            }
            else
            {
                prov = 1;
                aLine = false;
            }

            // Anchor codes act only at the start of a line, where they set the anchor and last1
            // steps past them. Mid-line, aLine stays true, so the current line ends here and the
            // new anchor applies from the next line.
            if (prov == 0 && mlastplantilla != -1)
            {
                plantilla = mlastplantilla;
                aLine = false;
                mlastplantilla = -1;
                last1++;
            }
            else if (!aLine && stringWidthForFont(fontId, longstring.substring(last1 + 1, i + 1)) >= columnWidth)
            {
                aLine = true;
                if (cc >= 0) // At least two columns
                {
                    ilast = cc;
                    cc = -1;
                    mlastplantilla = Graphics.TOP | Graphics.RIGHT;
                }
                else
                {
                    if (last2 != -1)
                    {
                        ilast = last2;
                    }
                    else
                    {
                        ilast = i - 1;
                        removeSpace = true;
                    }
                }
            }

            if (ch == ' ')
            {
                last2 = i;
            }
            // The last character flushes the remaining text as a final line.
            if (!aLine && i == longstring.length() - 1)
            {
                aLine = true;
                ilast = longstring.length();
            }

            if (aLine)
            {
                if (cc >= 0)
                {
                    lineTexts[lineCount] = roles2;
                    rightColumnTexts[lineCount] = longstring.substring(cc + 1, ilast);
                    // -65535 marks a two-column row for drawLines.
                    lineFlags[lineCount] = -65535;
                    cc = -1;
                }
                else
                {
                    lineTexts[lineCount] = longstring.substring(last1 + 1, ilast);
                    lineFlags[lineCount] = plantilla;
                }
                last1 = ilast;
                i = ilast;
                if (removeSpace) last1 = last1 - 1;
                // The 0x18 code is removed and its line is marked; the lines wrapped after it in
                // the same paragraph are marked at the paragraph's newline.
                int rh = lineTexts[lineCount].indexOf((char) 0x0018);
                if (rh != -1)
                {
                    iline++;
                    lineTexts[lineCount] = lineTexts[lineCount].substring(0, rh) + lineTexts[lineCount].substring(rh + 1);
                    firstRhomb = lineCount;
                    lineIcons[lineCount] = iline;
                }
                numl++;
                lineCount++;

                last2 = -1;
                prov = 0;

                // After a column split, the next line takes a right anchor.
                if (mlastplantilla != -1)
                {
                    plantilla = mlastplantilla;
                }

                int tw = stringWidthForFont(fontId, lineTexts[lineCount - 1]);
                if (tw > widestLine)
                {
                    widestLine = tw;
                }
            }
        }
        // Pages are rounded up: 23 lines at 10 per page give 3. maxTopLine is negative when all
        // text fits on one page.
        pageCount = 0;
        while (pageCount * linesPerPage < lineCount)
        {
            pageCount++;
        }
        maxTopLine = lineCount - linesPerPage;

        // drawLines draws nothing until this is set, so a half-built line table is never shown.
        linesReady = true;
        System.gc();
    }

    /**
     * Draws linesPerPage lines starting at line. Two-column rows draw lineTexts left-aligned at x and
     * rightColumnTexts right-aligned at x + columnWidth.
     */
    public static final void drawLines(Graphics g, int fontId, int x, int y, int line)
    {
        if (!linesReady)
        {
            return;
        }
        int anchor;
        for (int i = line; i < line + linesPerPage && i < lineCount; i++)
        {
            if (i < 0 || i >= lineTexts.length)
            {
                continue;
            }
            anchor = lineFlags[i];
            int columnX = x;
            int mudo = 0;
            if (anchor == -65535)
            {
                anchor = Graphics.TOP | Graphics.LEFT;
                mudo = 1;
            }
            if ((anchor & Graphics.HCENTER) != 0)
            {
                columnX = x + (columnWidth >> 1);
            }
            if ((anchor & Graphics.RIGHT) != 0)
            {
                columnX = x + columnWidth;
            }
            int cHeight = fontHeight(fontId);
            if (lineIcons[i] != -1)
            {
                fillPanel(g, lineIcons[i], y, cHeight);
            }
            drawText(g, fontId, lineTexts[i], columnX, y, anchor);
            if (mudo != 0)
            {
                drawText(g, fontId, rightColumnTexts[i], columnX + columnWidth, y, Graphics.TOP | Graphics.RIGHT);
            }
            y += fontHeight(fontId);
        }
    }

    /**
     * Wraps text inside the box minus borders, then sets textBoxX, textBoxY, textBoxWidth and
     * textBoxHeight to the outer box, with textTop as the first text row. Flag bits 1 and 2 shrink
     * the box horizontally; bits 4 and 8 shrink it vertically, but only for single-page text.
     * Setting both bits of a pair centres.
     */
    public static final void setTextArea(int fontId, String longstring, int x, int y, int w, int h, int borderx, int bordery, int flags, boolean newText)
    {
        setText(fontId, longstring, w - (borderx << 1), h - (bordery << 1), newText);
        textBoxX = x + borderx;
        textBoxY = y + bordery;
        textBoxWidth = w - (borderx << 1);
        textBoxHeight = h - (bordery << 1);
        textLeft = textBoxX;
        textTop = textBoxY;

        int totalHeight = lineCount * fontHeight(fontId);
        // Short text is centred: a 100 px area holding 60 px of text starts 20 px down.
        if (totalHeight < textBoxHeight)
        {
            textTop = textTop + (textBoxHeight >> 1) - (totalHeight >> 1);
        }

        if (flags != 0)
        {
            // Vertical
            if (pageCount == 1)
            {
                int dif = h - (bordery << 1) - totalHeight;
                if ((flags & 4) != 0 && (flags & 8) != 0)
                {
                    // Center
                    textBoxY = textBoxY + (dif >> 1);
                    textBoxHeight = textBoxHeight - (dif);
                }
                else if ((flags & 4) != 0)
                {
                    // Bit 4 alone keeps the box at the bottom of the area; bit 8 alone keeps it at
                    // the top.
                    textTop = textBoxY + textBoxHeight - totalHeight;
                    textBoxY = textTop;
                    textBoxHeight = totalHeight;
                }
                else if ((flags & 8) != 0)
                {
                    textTop = textBoxY;
                    textBoxHeight = totalHeight;
                }
            }
            // Horizontal
            int dif = w - (borderx << 1) - widestLine;
            if ((flags & 1) != 0 && (flags & 2) != 0)
            {
                // Center
                textBoxX = textBoxX + (dif >> 1);
                textBoxWidth = textBoxWidth - dif;
            }
            else if ((flags & 1) != 0)
            {
                textBoxX = textBoxX + (dif >> 1);
                textBoxWidth = textBoxWidth - (dif >> 1);
            }
            else if ((flags & 2) != 0)
            {
                textBoxWidth = textBoxWidth - (dif >> 1);
            }
        }
        // Borders are added back so the c fields describe the outer box.
        textBoxX = textBoxX - borderx;
        textBoxY = textBoxY - bordery;
        textBoxWidth = textBoxWidth + (borderx << 1);
        textBoxHeight = textBoxHeight + (bordery << 1);
        textBoxFont = fontId;
        textBoxScroll = 0;
    }

    /**
     * Action 2 moves one line down and 4 one line up. textBoxScroll stays within 0..maxTopLine, and
     * false means it was already at the limit.
     */
    public static final boolean scrollDown(int accionMenu)
    {
        if (accionMenu == 2)
        {
            if (++textBoxScroll > maxTopLine)
            {
                textBoxScroll = maxTopLine;
                return false;
            }
        }
        else if (accionMenu == 4)
        {
            if (--textBoxScroll < 0)
            {
                textBoxScroll = 0;
                return false;
            }
        }
        return true;
    }

    /**
     * Action 1 pages down and 3 pages up; a step past the end is undone and returns false. The
     * limit maxTopLine + linesPerPage - 1 allows a partly filled last page.
     */
    public static final boolean pageScroll(int accionMenu)
    {
        if (accionMenu == 1)
        {
            if ((textBoxScroll += linesPerPage) > maxTopLine + linesPerPage - 1)
            {
                textBoxScroll -= linesPerPage;
                return false;
            }
        }
        else if (accionMenu == 3)
        {
            if ((textBoxScroll -= linesPerPage) < 0)
            {
                textBoxScroll += linesPerPage;
                return false;
            }
        }
        return true;
    }

    public static final int abs(int time)
    {
        // Integer.MIN_VALUE has no positive int, so it comes back negative.
        return time < 0 ? -time : time;
    }

	public static final int nextRandomInt() {
		if (random == null) {
			random = new Random();
		}
		return abs(random.nextInt());
	}

	/**
	 * perc runs from 0 (all color) to 256 (all color2) in each channel, and alpha is dropped. For
	 * example, 0xFF0000 with 0x0000FF at 128 gives 0x7F007F.
	 */
	public static final int blendColor(int color, int color2, int perc) {
		int perc2 = 256 - perc;
		return ((color & 0xFF) * perc2 + (color2 & 0xFF) * perc >> 8)
				+ (((color & 0xFF00) >> 8) * perc2 + ((color2 & 0xFF00) >> 8) * perc >> 8 << 8)
				+ (((color & 0xFF0000) >> 16) * perc2 + ((color2 & 0xFF0000) >> 16) * perc >> 8 << 16);
	}

	public static final void updateExplosions(int delta) {
		for (int index = 0; index < explosionCount; index++) {
			int timer = (explosions[index * 3] & 0xffff) + delta;
			int frame = explosions[index * 3] >> 16;
			// Every 100 units advances one frame. After frame 4 (sprite 70) the explosion is
			// removed.
			for (; timer >= 100; timer -= 100) {
				frame++;
			}
			if (frame >= 5) {
				// Later entries shift down, and this index is visited again.
				for (int next = index + 1; next < explosionCount; next++) {
					System.arraycopy(explosions, next * 3, explosions, (next - 1) * 3, 3);
				}
				explosionCount--;
				index--;
			} else {
				explosions[index * 3] = timer | frame << 16;
			}
		}
	}

	public static final void drawExplosions(int offsetX, int offsetY) {
		for (int index = 0; index < explosionCount; index++) {
			drawFrame(paintGraphics, 66 + (explosions[index * 3] >> 16), explosions[index * 3 + 1] + offsetX,
					explosions[index * 3 + 2] + offsetY, Graphics.TOP | Graphics.LEFT, 0);
		}
	}

	public static final void addExplosion(int x, int y) {
		if (explosionCount < 64) {
			explosions[explosionCount * 3] = 0;
			// Input is in 1/256 px. The stored value is the pixel corner that centres sprite 66 on
			// the point. Past 64 explosions, new ones are dropped.
			explosions[explosionCount * 3 + 1] = (x >> 8) - (getFrameWidth(66) >> 1);
			explosions[explosionCount * 3 + 2] = (y >> 8) - (getFrameHeight(66) >> 1);
			explosionCount++;
		}
	}

	public static final void updateScorePopups(int delta) {
		for (int index = 0; index < scorePopupCount; index++) {
			// The timer is bits 1..15, and the value is the signed upper half.
			int timer = (scorePopups[index * 3] >> 1 & 0x7fff) - delta;
			int value = scorePopups[index * 3] >> 16;
			int highlighted = scorePopups[index * 3] & 1;
			if (timer < 0) {
				for (int next = index + 1; next < scorePopupCount; next++) {
					System.arraycopy(scorePopups, next * 3, scorePopups, (next - 1) * 3, 3);
				}
				scorePopupCount--;
				index--;
			} else {
				// Popups rise 5/256 px per unit of delta.
				scorePopups[index * 3 + 2] -= delta * 5;
				scorePopups[index * 3] = highlighted | timer << 1 | value << 16;
			}
		}
	}

	public static final void drawScorePopups(int offsetX, int offsetY) {
		int[] highlightDigits = new int[10];
		highlightDigits[0] = 104;
		highlightDigits[2] = 105;
		highlightDigits[3] = 106;
		highlightDigits[4] = 107;
		highlightDigits[8] = 108;
		for (int index = 0; index < scorePopupCount; index++) {
			int value = scorePopups[index * 3] >> 16;
			boolean highlighted = (scorePopups[index * 3] & 1) == 1;
			// Positions are in 1/256 px. A value of 0 draws no digits.
			int y = scorePopups[index * 3 + 2] >> 8;
			int x = scorePopups[index * 3 + 1] >> 8;
			// digits are drawn from the last one leftwards
			for (int rest = value; rest > 0; rest /= 10) {
				int sprite;
				if (highlighted) {
					sprite = highlightDigits[rest % 10];
				} else {
					sprite = 94 + rest % 10;
				}
				drawFrame(paintGraphics, sprite, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT, 0);
				x -= 7;
			}
		}
	}

	public static final void addScorePopup(int value, int x, int y, boolean highlighted) {
		if (scorePopupCount < 8) {
			int index = scorePopupCount++;
			// 0x7d0 lands on the timer field at bit 1, giving a life of 1000 units. Bit 0 stays
			// the highlight flag.
			scorePopups[index * 3] = (highlighted ? 1 : 0) | 0x7d0 | value << 16;
			// The popup starts 2.5 px left and 8 px up. Each extra digit adds 896 (3.5 px), half
			// the 7 px digit step, because digits are drawn leftwards from x; for example, 250
			// adds 1792.
			scorePopups[index * 3 + 1] = x - 768 + 128;
			for (int power = 10; power <= value; power *= 10) {
				scorePopups[index * 3 + 1] += 896;
			}
			scorePopups[index * 3 + 2] = y - 2048;
		}
	}

	public static final void updateSparks(int delta) {
		int index = 0;
		while (index < sparkCount) {
			int timer = (sparks[index * 3] >> 2) - delta;
			if (timer < 0) {
				for (int next = index + 1; next < sparkCount; next++) {
					System.arraycopy(sparks, next * 3, sparks, (next - 1) * 3, 3);
				}
				sparkCount--;
				continue;
			}
			sparks[index * 3] = sparks[index * 3] & 3 | timer << 2;
			index++;
		}
	}

	public static final void addChainedSpark(int x, int y) {
		addSpark(x, y, true, true);
	}

	public static final void addSparkFrom(int x, int y, boolean linkedFromPrevious) {
		addSpark(x, y, linkedFromPrevious, true);
	}

	public static final void addSpark(int x, int y, boolean linkedFromPrevious, boolean linksToNext) {
		// drop the oldest sparks when the list is full
		while (sparkCount >= 128) {
			for (int next = 1; next < sparkCount; next++) {
				System.arraycopy(sparks, next * 3, sparks, (next - 1) * 3, 3);
			}
			sparkCount--;
		}
		if (sparkCount < 128) {
			int index = sparkCount++;
			// 0xfa0 on the timer field at bit 2 gives a life of 1000 units. Bits 0 and 1 are the
			// link flags.
			sparks[index * 3] = (linkedFromPrevious ? 1 : 0) | (linksToNext ? 2 : 0) | 0xfa0;
			sparks[index * 3 + 1] = x >> 8;
			sparks[index * 3 + 2] = y >> 8;
		}
	}

	public static final void drawSparks(int offsetX, int offsetY) {
		for (int index = 0; index < sparkCount; index++) {
			drawSpark(offsetX + sparks[index * 3 + 1], offsetY + sparks[index * 3 + 2]);
		}
		for (int index = 1; index < sparkCount; index++) {
			// A bolt joins two neighbours only when the earlier one links forward and the later
			// one links back.
			if ((sparks[(index - 1) * 3] & 2) != 0 && (sparks[index * 3] & 1) != 0) {
				drawBolt(offsetX + sparks[(index - 1) * 3 + 1], offsetY + sparks[(index - 1) * 3 + 2],
						offsetX + sparks[index * 3 + 1], offsetY + sparks[index * 3 + 2]);
			}
		}
	}

	public static final void drawSpark(int x, int y) {
		for (int a = 0; a < 2; a++) {
			// There are two strokes, one in each half-circle. sinTable is indexed by whole degree
			// and scaled to 32768, and the cosine is read 90 degrees on. Lengths are 2..7 px, with
			// up to 3 branches turned by -25..24 degrees.
			int angle = a * 360 / 2 + nextRandomInt() % 180;
			int size = 2 + nextRandomInt() % 6;

			int x2 = x + (sinTable[angle] * size >> 15);
			int y2 = y + (sinTable[(angle + 90) % 360] * size >> 15);

			paintGraphics.setColor(colorToRGB(nextRandomInt() & 0xFF));
			paintGraphics.drawLine(x, y, x2, y2);

			int branches = nextRandomInt() & 3;
			for (int b = 0; b < branches; b++) {
				int branchSize = 2 + nextRandomInt() % 6;
				int branchAngle = (360 + angle + nextRandomInt() % 50 - 25) % 360;

				paintGraphics.setColor(colorToRGB(nextRandomInt() & 0xFF));
				paintGraphics.drawLine(x2, y2, x2 + (sinTable[branchAngle] * branchSize >> 15),
						y2 + (sinTable[(branchAngle + 90) % 360] * branchSize >> 15));
			}
		}
	}

	public static final void drawBolt(int startX, int startY, int endX, int endY) {
		for (int a = 0; a < 3; a++) {
			int jitterX1 = (nextRandomInt() & 7) - 3;
			int jitterY1 = (nextRandomInt() & 7) - 3;
			int jitterX2 = (nextRandomInt() & 7) - 3;
			int jitterY2 = (nextRandomInt() & 7) - 3;
			paintGraphics.setColor(colorToRGB(nextRandomInt() & 0xFF));
			// Each of three layers bends at (endX, middle y). Jitter is -3..4 px, and both ends
			// reuse the same two offsets.
			paintGraphics.drawLine(startX + jitterX1, startY + jitterY1, endX + jitterX2, (startY + endY) / 2 + jitterY2);
			paintGraphics.drawLine(endX + jitterX2, (startY + endY) / 2 + jitterY2, endX + jitterX1, endY + jitterY1);
		}
	}

	public static final int colorToRGB(int color) {
		// Only the low two bits choose the colour, and 1 and 2 give the same one.
		switch (color & 3) {
			case 1:
			case 2:
				return 0x3B46;
			case 3:
				return 0xEFE7;
			default:
				return 0xFFFFFF;
		}
	}

	public static final void initFleetTables() {
		// There are ten ships of 9 ints each, matching the cap in spawnShip. The 20 timers hold 10
		// orbiters per side.
		ships = new int[90];
		shipPaths = loadShortBlock(0, 5128, 156, null);
		orbiterTimers = new short[20];
		blinkTimer = 400;
	}

	public static final void resetFleet() {
		shipCount = 0;
		shipSpawnTimer = 4000;
		shipSpawnSide = 0;
		for (int index = 0; index < 10; index++) {
			bodyActive[3 + index] = false;
			hideSprite(61 + index);
		}
		if (difficulty == 0) {
			shipSprite = 116;
			shipPivotX = 1280;
			shipPivotY = 1280;
		} else if (difficulty == 1) {
			shipSprite = 118;
			shipPivotX = 640;
			shipPivotY = 640;
		} else if (difficulty == 2) {
			shipSprite = 120;
			shipPivotX = 1664;
			shipPivotY = 1664;
		} else if (difficulty == 3) {
			shipSprite = 122;
			shipPivotX = 1664;
			shipPivotY = 1664;
		} else {
			shipSprite = 124;
			shipPivotX = 1664;
			shipPivotY = 1664;
		}
		// Orbiters appear only from difficulty 2, with 3, 4 or 5 per side.
		orbiterCount = 1 + difficulty;
		if (difficulty < 2) {
			orbiterCount = 0;
		}
		orbitAngle = 0;
		for (int index = 0; index < 10; index++) {
			orbiterTimers[index] = orbiterTimers[10 + index] = -1;
			if (index < orbiterCount) {
				showSprite(178 + index);
				showSprite(231 + index);
			} else {
				hideSprite(178 + index);
				hideSprite(231 + index);
			}
			bodyActive[22 + index] = index < orbiterCount;
			bodyActive[46 + index] = index < orbiterCount;
		}
	}

	public static final void updateOrbiters(int delta) {
		if (tilted) {
			return;
		}
		int previousAngle = orbitAngle;
		orbitAngle += delta * 19;
		// The angle is in degrees << 8, so 92160 is 360 degrees.
		if (orbitAngle >= 92160) {
			orbitAngle -= 92160;
		}
		while ((blinkTimer -= delta) < 0) {
			blinkTimer += 400;
		}
		int blinkPhase = 0;
		// The blink cycle is 400 units. While the timer is below 200 animation 137 is used,
		// otherwise 138.
		if (blinkTimer < 200) {
			blinkPhase = 1;
		}
		int animation = 138 - blinkPhase;
		for (int index = 0; index < orbiterCount; index++) {
			// Orbiters are spread evenly, so 3 of them sit 120 degrees apart. The sum can reach
			// 719 degrees, which is why % 360 is applied below.
			int angle = orbitAngle + index * 92160 / orbiterCount >> 8;
			// The sine is brought to about +-256. The cosine term is scaled from 1 to about 1.5
			// times as the sine rises, which bends the orbit.
			int offsetX = 3744 * (sinTable[angle % 360] >> 7)
					- 4878 * ((sinTable[(angle + 90) % 360] >> 7) * (32768 + (sinTable[angle % 360] + 32768 >> 2)) >> 15) >> 8;
			int offsetY = 6485 * (sinTable[angle % 360] >> 7)
					+ 2816 * ((sinTable[(angle + 90) % 360] >> 7) * (32768 + (sinTable[angle % 360] + 32768 >> 2)) >> 15) >> 8;
			// The previous position lets a hit be tested along the whole path swept this frame,
			// within 1024 (4 px).
			int lastAngle = previousAngle + index * 92160 / orbiterCount >> 8;
			int lastOffsetX = 3744 * (sinTable[lastAngle % 360] >> 7)
					- 4878 * ((sinTable[(lastAngle + 90) % 360] >> 7) * (32768 + (sinTable[lastAngle % 360] + 32768 >> 2)) >> 15) >> 8;
			int lastOffsetY = 6485 * (sinTable[lastAngle % 360] >> 7)
					+ 2816 * ((sinTable[(lastAngle + 90) % 360] >> 7) * (32768 + (sinTable[lastAngle % 360] + 32768 >> 2)) >> 15) >> 8;
			// Left
			if (orbiterTimers[index] >= 0 && (orbiterTimers[index] -= delta) < 0) {
				bodyActive[22 + index] = true;
				showSprite(178 + index);
				if (currentArea == 3) {
					playSound(26, 128, 1);
					vibrate(100);
				}
			}
			if (orbiterTimers[index] < 0) {
				// Hits are tested only in state 3 or when more than one projectile is out. Only
				// projectiles in state 0 count, and the first hit ends the search.
				if (currentArea == 3 || ballCount > 1) {
					for (int p = 0; p < ballCount; p++) {
						if (balls[p * 6 + 4] == 0 && circleHitsSegment(balls[p * 6], balls[p * 6 + 1],
								8704 + lastOffsetX, 24064 + lastOffsetY, 8704 + offsetX, 24064 + offsetY, 1024)) {
							onOrbiterHit(0, index, 178 + index);
							reverseVelocity(p);
							break;
						}
					}
				}
				// The orbit centre is (34, 94) px on the left and is mirrored around x = 349 px on
				// the right. Subtracting 1280 moves 5 px to the sprite corner.
				placeSprite(178 + index, 8704 + offsetX - 1280, 24064 + offsetY - 1280);
				bodyOffsets[(22 + index) * 2] = spriteOffsets[(178 + index) * 2];
				bodyOffsets[(22 + index) * 2 + 1] = spriteOffsets[(178 + index) * 2 + 1];
				setSpriteFrame(178 + index, animation);
			}
			// Right
			if (orbiterTimers[index + 10] >= 0 && (orbiterTimers[index + 10] -= delta) < 0) {
				bodyActive[46 + index] = true;
				showSprite(231 + index);
				if (currentArea == 4) {
					playSound(26, 128, 1);
					vibrate(100);
				}
			}
			if (orbiterTimers[index + 10] < 0) {
				if (currentArea == 4 || ballCount > 1) {
					for (int p = 0; p < ballCount; p++) {
						if (balls[p * 6 + 4] == 0 && circleHitsSegment(balls[p * 6], balls[p * 6 + 1],
								89344 - lastOffsetX, 24064 + lastOffsetY, 89344 - offsetX, 24064 + offsetY, 1024)) {
							onOrbiterHit(1, index, 231 + index);
							reverseVelocity(p);
							break;
						}
					}
				}
				placeSprite(231 + index, 89344 - offsetX - 1280, 24064 + offsetY - 1280);
				bodyOffsets[(46 + index) * 2] = spriteOffsets[(231 + index) * 2];
				bodyOffsets[(46 + index) * 2 + 1] = spriteOffsets[(231 + index) * 2 + 1];
				setSpriteFrame(231 + index, animation);
			}
		}
	}

	public static final void updateFleet(int delta) {
		if (tilted) {
			return;
		}

		for (int a = 0; a < shipCount; a++) {
			int dis = delta * (6 + difficulty);

			// The old position is kept so the hit test covers the swept segment.
			ships[a * 9 + 7] = ships[a * 9 + 1];
			ships[a * 9 + 8] = ships[a * 9 + 2];

			// Short of the waypoint, the ship steps proportionally; distance2Target is then above
			// zero, so the division cannot fail. Otherwise it snaps to the waypoint, spends that
			// distance and fetches the next waypoint 16/256 of a segment on.
			while (dis > 0) {
				int dx = ships[a * 9 + 3] - ships[a * 9 + 1];
				int dy = ships[a * 9 + 4] - ships[a * 9 + 2];
				int distance2Target = approxHypot(dx, dy);

				if (dis < distance2Target) {
					ships[a * 9 + 1] += dx * dis / distance2Target;
					ships[a * 9 + 2] += dy * dis / distance2Target;
					dis = 0;
					continue;
				}
				ships[a * 9 + 1] = ships[a * 9 + 3];
				ships[a * 9 + 2] = ships[a * 9 + 4];
				dis -= distance2Target;

				advanceShipPath(a, 16);
			}

			updateShipTarget(a);

			if (currentArea == 0 || ballCount > 1) {
				for (int b = 0; b < ballCount; b++) {
					if (balls[b * 6 + 4] == 0 && circleHitsSegment(balls[b * 6], balls[b * 6 + 1],
							ships[a * 9 + 7], ships[a * 9 + 8], ships[a * 9 + 1], ships[a * 9 + 2], 1024)) {
						int fleet = shipCount;
						onShipHit(a);
						reverseVelocity(b);
						// Stepping back makes this index run again after the ship is destroyed, for
						// the ship moved into its place; a ship that is only hit is not hit again.
						if (shipCount < fleet) {
							a--;
						}
						break;
					}
				}
			}
		}

		// Ships are capped at 2, 4, 6, 6 and 8 for difficulty 0 to 4.
		if (shipCount < (difficulty << 1) + (difficulty > 2 ? 0 : 2)) {
			shipSpawnTimer -= delta;
			// In the last 1000 units before a spawn, a warning dialog is shown for the coming
			// side. Returning here leaves the side unchanged.
			if (shipSpawnTimer < 1000 && shipSpawnTimer > 0) {
				if (shipSpawnSide == 0 && (spriteStates[31] & 2) != 2 && spriteTimer < 0) {
					enqueue(31, 1, 1000, true);
				}
				if (shipSpawnSide == 1 && (spriteStates[30] & 2) != 2 && bonusTimer < 0) {
					enqueue(30, 1, 1000, true);
				}
				return;
			}
			if (shipSpawnTimer <= 0) {
				if (shipSpawnSide == 0 && ((spriteStates[31] & 2) == 2 || spriteTimer < 0)
						|| shipSpawnSide == 1 && ((spriteStates[30] & 2) == 2 || bonusTimer < 0)) {
					spawnShip(shipSpawnSide);
					if (currentArea == 0) {
						playSound(21, 128, 1);
					}
				}
				// The side alternates whether or not a ship was spawned. The interval shrinks by
				// 500 per difficulty level.
				shipSpawnTimer = 4000 - difficulty * 500;
				shipSpawnSide = 1 - shipSpawnSide;
			}
		}
	}

	public static final void spawnShip(int id) {
		if (shipCount < 10) {
			int e = shipCount++;

			ships[e * 9] = 0;
			ships[e * 9 + 5] = (difficulty > 2 ? 1 : 0) + 1;
			// Ships start at x 134 or 249 px and y 286 px, in 1/256 px. The previous position
			// matches, so the first hit test is a single point.
			ships[e * 9 + 7] = ships[e * 9 + 1] = (id == 0 ? 134 : 249) << 8;
			ships[e * 9 + 8] = ships[e * 9 + 2] = 286 << 8;

			// Step 0 only computes the first waypoint and heading.
			advanceShipPath(e, 0);

			// Sprite 61 + e and target 3 + e belong to the slot, not to the ship.
			showSprite(61 + shipCount - 1);
			bodyActive[3 + shipCount - 1] = true;

			updateShipTarget(e);
		}
	}

	public static final void updateShipTarget(int e) {
		int l = ships[e * 9 + 6];
		int b = shipSprite + (l & 1);
		int i4 = getFrameWidth(b) << 8;
		int i5 = getFrameHeight(b) << 8;
		int quadrant;
		// This sets quadrant = l >> 1, one quarter turn per pair of the eight directions. Odd
		// directions use the second sprite.
		if (l >> 1 < 2) {
			quadrant = l >> 1 == 0 ? 0 : 1;
		} else {
			quadrant = l >> 1 == 2 ? 2 : 3;
		}

		int i11;
		int i12;
		// The pivot turns with the sprite, so width and height swap in quadrants 1 and 3.
		switch (quadrant) {
			case 0:
				i11 = -shipPivotX;
				i12 = -shipPivotY;
				break;
			case 1:
				i11 = -(i5 - shipPivotY);
				i12 = -shipPivotX;
				break;
			case 2:
				i11 = -(i4 - shipPivotX);
				i12 = -(i5 - shipPivotY);
				break;
			default:
				i11 = -shipPivotY;
				i12 = -(i4 - shipPivotX);
				break;
		}
		spriteData[10 + (61 + e) * 5] = (short) b;
		spriteData[10 + (61 + e) * 5 + 3] = (short) quadrant;
		placeSprite(61 + e, ships[e * 9 + 1] + i11, ships[e * 9 + 2] + i12);
		// This must follow placeSprite so the target copies the new draw position.
		bodyOffsets[(3 + e) * 2] = spriteOffsets[(61 + e) * 2];
		bodyOffsets[(3 + e) * 2 + 1] = spriteOffsets[(61 + e) * 2 + 1];
	}

	public static final void removeShip(int i) {
		for (int a = i; a < shipCount - 1; a++) {
			System.arraycopy(ships, (a + 1) * 9, ships, a * 9, 9);
		}

		// Ships shift down, so the last slot's sprite and target are the ones switched off.
		hideSprite(61 + shipCount - 1);
		bodyActive[3 + shipCount - 1] = false;
		shipCount--;
	}

	public static final void advanceShipPath(int ship, int step) {
		// For each difficulty, the header holds this path's first point a and its point count b.
		short a = shipPaths[difficulty << 1];
		short b = shipPaths[(difficulty << 1) + 1];

		int i = ships[ship * 9] & 0xFF;
		int i2 = (ships[ship * 9] >> 8) + step;

		// Progress runs 0..255 within a segment. Each 256 moves to the next segment, and the
		// segment index wraps at b >> 1.
		while (i2 >= 256) {
			i2 -= 256;
			i++;
			if (i >= b >> 1) {
				i = 0;
			}
		}

		// a + i << 1 parses as (a + i) << 1. Points are x, y short pairs from index 10; this
		// segment's curve uses points i to i+3, wrapped modulo b, with i2 / 256 as its parameter.
		ships[ship * 9 + 3] = interpolate(shipPaths[10 + (a + i << 1)] << 8, shipPaths[10 + (a + (i + 1) % b << 1)] << 8,
				shipPaths[10 + (a + (i + 2) % b << 1)] << 8, shipPaths[10 + (a + (i + 3) % b << 1)] << 8, i2);
		ships[ship * 9 + 4] = interpolate(shipPaths[10 + (a + i << 1) + 1] << 8, shipPaths[10 + (a + (i + 1) % b << 1) + 1] << 8,
				shipPaths[10 + (a + (i + 2) % b << 1) + 1] << 8, shipPaths[10 + (a + (i + 3) % b << 1) + 1] << 8, i2);
		ships[ship * 9 + 6] = angleSector(ships[ship * 9 + 3] - ships[ship * 9 + 1], ships[ship * 9 + 4]
				- ships[ship * 9 + 2]);
		ships[ship * 9] = i | i2 << 8;
	}

	public static final int angleSector(int dx, int dy) {
		// Slope dy/dx in 1/256 units; a vertical move uses 2048 so it counts as steep. 106 and 618
		// are about tan 22.5 and tan 67.5 degrees times 256. Sectors run clockwise on screen from
		// 0 = left: 1 up-left, 2 up, 4 right, 6 down. A zero vector gives 6.
		int k = dx == 0 ? 2048 : (dy << 8) / dx;

		if (abs(k) < 106) {
			return dx < 0 ? 0 : 4;
		}
		if (abs(k) > 618) {
			return dy < 0 ? 2 : 6;
		}
		if (k < 0) {
			return dx < 0 ? 7 : 3;
		}
		return dx < 0 ? 1 : 5;
	}

   // Positions are fixed point with 8 fractional bits.
   public static final void updateBattle(int elapsed) {
      if (tilted) {
         return;
      }
      if (craftLives <= 0) {
         stopPlayer(2);
         setScene(7, 0);
         if (ballsLeft <= 1 && extraBalls <= 0 && currentPlayer >= playerCount - 1) {
            playSound(11, 128, 1);
            vibrate(500);
            return;
         }
         playSound(24, 128, 1);
         vibrate(500);
         return;
      }
      int moveX = 0;
      if (isKeyDown(99)) {
         // 16 units per ms: elapsed 32 moves 512, which is 2 px. Each craftSteps unit is 4 px.
         moveX = 0 - (4096 * elapsed >> 8);
      }
      if (isKeyDown(101)) {
         moveX += 4096 * elapsed >> 8;
      }
      int deltaX = moveX + (craftSteps * 4 << 8);
      craftSteps = 0;
      // The clamp acts on deltaX, keeping x within 39552..58752, so the bomb test can use the same
      // value before the move is applied.
      if (balls[0] + deltaX < 39552) {
         deltaX = 39552 - balls[0];
      }
      if (balls[0] + deltaX > 58752) {
         deltaX = 58752 - balls[0];
      }
      if (battleWon) {
         if (explosionCount <= 0) {
            stopPlayer(2);
            if (difficulty < 4) {
               addPoints(20000);
               inBattle = false;
               saveProgress(true);
               finishArea(2);
               setScene(5, 0);
               endingPhase = 0;
               lastEndingPhase = -1;
               resultStep = -1;
               playSound(7, 155, 1);
               vibrate(3000);
               return;
            }
            indexTable[474] = 0;
            options[4] = 1;
            saveOptions();
            addPoints(100000);
            inBattle = false;
            saveProgress(true);
            finishArea(2);
            setScene(6, 0);
            endingPhase = 0;
            lastEndingPhase = -1;
            resultStep = -1;
            playSound(7, 155, 1);
            vibrate(3000);
         }
         return;
      }
      if (invulnerableTime > 0) {
         invulnerableTime -= elapsed;
      }
      int step = elapsed;
      // the last remaining enemy moves twice as fast
      if (enemyCount > 1 && enemiesLeft == 1) {
         // Doubling step also speeds up that enemy's fire, blink and chain timers.
         step += step;
      }
      int chain = 0;
      for (int enemy = 0; enemy < enemyCount; enemy++) {
         if (enemies[enemy * 7 + 3] > 0) {
            if (enemyPath != 1 && enemyPath != 2) {
               if (enemies[enemy * 7 + 2] >> 16 > 0) {
                  // When not on a path, the high 16 bits of field 2 are a wait in ms. When the
                  // wait runs out, placeNonOverlapping sets a target packed as two bytes, each (byte - 128)
                  // px.
                  enemies[enemy * 7 + 2] = (enemies[enemy * 7 + 2] >> 16) - step << 16;
                  if (enemies[enemy * 7 + 2] >> 16 <= 0) {
                     placeNonOverlapping(enemy);
                  }
               } else {
                  int targetX = (enemies[enemy * 7 + 2] & 0xff) - 128 << 8;
                  int targetY = (enemies[enemy * 7 + 2] & 0xff00) - 32768;
                  int dx = targetX - enemies[enemy * 7];
                  int dy = targetY - enemies[enemy * 7 + 1];
                  int dist = approxHypot(dx, dy);
                  int speed;
                  // Speed is step × 8 units. When the target is within one step, the enemy stops
                  // short of it and waits 1000 ms plus a random amount below 3000.
                  if ((speed = step << 3) > dist) {
                     enemies[enemy * 7 + 2] = 1000 + nextRandomInt() % 3000 << 16;
                  } else {
                     enemies[enemy * 7] = enemies[enemy * 7] + dx * speed / dist;
                     enemies[enemy * 7 + 1] = enemies[enemy * 7 + 1] + dy * speed / dist;
                  }
               }
            } else {
               // On paths 1 and 2, field 2 is a path parameter growing by 16 per ms.
               enemies[enemy * 7 + 2] += step << 4;
               enemies[enemy * 7] = enemyPathPoint(enemyPath, 0, enemies[enemy * 7 + 2]);
               enemies[enemy * 7 + 1] = enemyPathPoint(enemyPath, 1, enemies[enemy * 7 + 2]);
            }
            if ((enemies[enemy * 7 + 6] -= step) < 0) {
               // More hit points mean a longer blink period: 680 ms plus up to 340 per point.
               // drawBattle shows the flash sprite during the last 340 ms.
               enemies[enemy * 7 + 6] = 680 + nextRandomInt() % (enemies[enemy * 7 + 3] * 340);
            }
            if (bombPattern != 0) {
               enemies[enemy * 7 + 5] -= step;
               if (enemies[enemy * 7 + 5] < 0) {
                  // Only enemies above y 4096 (16 px) drop bombs. 48896 and 12032 are the same
                  // offsets drawBattle adds to enemy positions.
                  if (enemies[enemy * 7 + 1] < 4096) {
                     if (bombPattern == 2) {
                        for (int n = 0; n < 3 && bombCount < 16; n++) {
                           bombs[bombCount * 4] = enemies[enemy * 7] + 48896;
                           bombs[bombCount * 4 + 1] = enemies[enemy * 7 + 1] + 12032;
                           // Spread of horizontal speeds: -bombSpeed/2, 0 and +bombSpeed/2. At
                           // most 16 bombs exist.
                           bombs[bombCount * 4 + 2] = (n - 1) * (bombSpeed >> 1);
                           bombs[bombCount * 4 + 3] = bombSpeed;
                           bombCount++;
                        }
                     } else if (bombPattern == 1) {
                        for (int n = 0; n < 2 && bombCount < 16; n++) {
                           bombs[bombCount * 4] = enemies[enemy * 7] + 48896 + ((n == 0 ? -12 : 12) << 8);
                           bombs[bombCount * 4 + 1] = enemies[enemy * 7 + 1] + 12032;
                           bombs[bombCount * 4 + 2] = 0;
                           bombs[bombCount * 4 + 3] = bombSpeed;
                           bombCount++;
                        }
                     }
                  }
                  int nextFire = 0;
                  if (bombPattern != 0) {
                     nextFire = fireInterval + nextRandomInt() % fireInterval;
                  }
                  // The next shot comes after fireInterval up to just under twice that.
                  enemies[enemy * 7 + 5] = nextFire;
               }
            }
            // The chain index advances only through living enemies, in enemy order. The shot test
            // and drawBattle walk the chains the same way, so these loops must stay in step.
            if (chainCount > 0) {
               for (int c = 0; c < enemies[enemy * 7 + 4]; c++) {
                  // A chain grows one segment per 2048 ms up to chainSegments, and its timer only
                  // runs while below that. Eight segments fill the 26 ints, so chainSegments must
                  // not exceed 8.
                  if (chains[chain * 26] < chainSegments && (chains[chain * 26 + 1] += step) >= 2048) {
                     chains[chain * 26 + 1] = 0;
                     chains[chain * 26]++;
                  }
                  // Angles are degrees with 8 fractional bits, so 92160 is one full turn. At step
                  // 32 the head turns 360 units, about 1.4 degrees. Segment 0 stores this absolute
                  // angle; later segments store a bend relative to the one before.
                  int angle = (chains[chain * 26 + 2] + (step * 360 >> 5)) % 92160;
                  chains[chain * 26 + 2] = angle;
                  int x = enemies[enemy * 7] + (sinTable[angle >> 8] * 14 >> 7) + 48896;
                  chains[chain * 26 + 2 + 1] = x;
                  int y = enemies[enemy * 7 + 1] + (sinTable[((angle >> 8) + 90) % 360] * 14 >> 7) + 12032;
                  chains[chain * 26 + 2 + 2] = y;
                  for (int seg = 1; seg < chains[chain * 26]; seg++) {
                     // Bends can be negative, so the remainder can be too. It is brought back into
                     // 0..92159 before sinTable is indexed by whole degrees.
                     if ((angle = (angle + chains[chain * 26 + 2 + seg * 3]) % 92160) < 0) {
                        angle += 92160;
                     }
                     int nextX = x + (sinTable[angle >> 8] * 5 >> 7);
                     int nextY = y + (sinTable[((angle >> 8) + 90) % 360] * 5 >> 7);
                     // bend the segment towards the player, or away while invulnerable
                     int side = edgeSign(x, y, nextX, nextY, balls[0], balls[1]);
                     if (invulnerableTime > 0) {
                        side = -side;
                     }
                     if (side < 0) {
                        // The bend only changes while all four points 4 px around the player lie
                        // on the same side of the segment. It changes by step × 8 and is clamped
                        // to ±10240, which is 40 degrees.
                        if (edgeSign(x, y, nextX, nextY, balls[0] - 1024, balls[1]) < 0
                              && edgeSign(x, y, nextX, nextY, balls[0] + 1024, balls[1]) < 0
                              && edgeSign(x, y, nextX, nextY, balls[0], balls[1] - 1024) < 0
                              && edgeSign(x, y, nextX, nextY, balls[0], balls[1] + 1024) < 0
                              && (chains[chain * 26 + 2 + seg * 3] -= step << 3) < -10240) {
                           chains[chain * 26 + 2 + seg * 3] = -10240;
                        }
                     } else if (side > 0 && edgeSign(x, y, nextX, nextY, balls[0] - 1024, balls[1]) > 0
                           && edgeSign(x, y, nextX, nextY, balls[0] + 1024, balls[1]) > 0
                           && edgeSign(x, y, nextX, nextY, balls[0], balls[1] - 1024) > 0
                           && edgeSign(x, y, nextX, nextY, balls[0], balls[1] + 1024) > 0
                           && (chains[chain * 26 + 2 + seg * 3] += step << 3) > 10240) {
                        chains[chain * 26 + 2 + seg * 3] = 10240;
                     }
                     chains[chain * 26 + 2 + seg * 3 + 1] = nextX;
                     x = nextX;
                     chains[chain * 26 + 2 + seg * 3 + 2] = nextY;
                     y = nextY;
                  }
                  chain++;
               }
               // With chains in play, field 4 holds the enemy's chain count, so the animation
               // update below must not touch it.
               continue;
            }
            // While no chains are in play, field 4 animates. The low 16 bits are a phase that
            // grows by (high 16 bits × step) >> 8 and wraps below 0xffff, and the high bits are
            // kept. When (phase >> 11) % 3 is 0 or 1 the enemy is shielded.
            enemies[enemy * 7 + 4] = ((enemies[enemy * 7 + 4] & 0xffff) + ((enemies[enemy * 7 + 4] >> 16) * step >> 8)) % 0xffff
                  | enemies[enemy * 7 + 4] & ~0xffff;
         }
      }
      int shot = 0;
      while (shot < shotCount) {
         // Shots rise 26 units per ms; elapsed 40 gives -1040, about 4 px.
         int shotMove = -(elapsed * 6656) >> 8;
         int hit = 0;
         int chainIndex = 0;
         for (int enemy = 0; enemy < enemyCount && hit == 0; enemy++) {
            if (enemies[enemy * 7 + 3] > 0) {
               if (chainCount > 0) {
                  for (int c = 0; c < enemies[enemy * 7 + 4] && hit == 0; c++) {
                     for (int seg = 0; seg < chains[chainIndex * 26] && hit == 0; seg++) {
                        int segX = chains[chainIndex * 26 + 2 + seg * 3 + 1];
                        int segY;
                        // Swept test: the segment's ±1536 box is checked against the whole path
                        // the shot covers this step, so a fast shot cannot pass through it.
                        if ((segY = chains[chainIndex * 26 + 2 + seg * 3 + 2]) + 1536 > shots[shot * 2 + 1] + shotMove
                              && segY - 1536 < shots[shot * 2 + 1] && abs(segX - shots[shot * 2]) < 1536) {
                           hit = 1;
                           vibrate(500);
                           chains[chainIndex * 26 + 1] = 0;
                           addPoints(200);
                           addScorePopup(200, segX, segY, false);
                           addExplosion(segX, segY);
                           // A hit shortens the chain from its end by one, or by two under
                           // power-up when a segment precedes the one hit. The growth timer
                           // restarts.
                           if (powerUpTimer >= 0 && seg > 0) {
                              int prevX = chains[chainIndex * 26 + 2 + (seg - 1) * 3 + 1];
                              int prevY = chains[chainIndex * 26 + 2 + (seg - 1) * 3 + 2];
                              addPoints(200);
                              addScorePopup(200, prevX, prevY, false);
                              addExplosion(prevX, prevY);
                              chains[chainIndex * 26]--;
                           }
                           chains[chainIndex * 26]--;
                        }
                     }
                     chainIndex++;
                  }
               }
               if (hit == 0 && enemies[enemy * 7 + 1] + 12032 + 3072 > shots[shot * 2 + 1] + shotMove
                     && enemies[enemy * 7 + 1] + 12032 - 3072 < shots[shot * 2 + 1]
                     && abs(enemies[enemy * 7] + 48896 - shots[shot * 2]) < 3072) {
                  hit = 1;
                  if (((enemies[enemy * 7 + 4] & 0xffff) >> 11) % 3 >= 2) {
                     vibrate(500);
                  }
                  // Damage lands only in the open phase, or in any phase when chainsPerEnemy is above
                  // 0. With powerUpTimer at 0 or more each hit costs two points, so hit points can
                  // drop below zero.
                  if (chainsPerEnemy > 0 || ((enemies[enemy * 7 + 4] & 0xffff) >> 11) % 3 >= 2) {
                     enemies[enemy * 7 + 3]--;
                     hitEnemy = enemy;
                     addExplosion(shots[shot * 2], shots[shot * 2 + 1] + shotMove);
                     if (powerUpTimer >= 0) {
                        enemies[enemy * 7 + 3]--;
                        addPoints(1000);
                        addScorePopup(1000, shots[shot * 2], shots[shot * 2 + 1] + shotMove - 896, false);
                     }
                     addPoints(1000);
                     addScorePopup(1000, shots[shot * 2], shots[shot * 2 + 1] + shotMove, false);
                     if (enemies[enemy * 7 + 3] <= 0) {
                        enemiesLeft--;
                        // Once every enemy is down, later calls take the battleWon branch above.
                        // That branch waits for explosionCount to reach zero before finishing the
                        // level.
                        battleWon = enemiesLeft < 1;
                     }
                  }
               }
            }
         }
         shots[shot * 2 + 1] += shotMove;
         if (hit == 0 && shots[shot * 2 + 1] >= 0) {
            shot++;
            continue;
         }
         // Removal shifts later entries down and leaves shot unchanged, so the entry moved into
         // this slot is processed next.
         for (int next = shot + 1; next < shotCount; next++) {
            System.arraycopy(shots, next * 2, shots, (next - 1) * 2, 2);
         }
         shotCount--;
      }
      shotTimer += elapsed;
      // spawnAge is how long ago each pending 540 ms tick fell, newest first. Each shot starts
      // that far up, as if fired on time. With shotTimer 1200, two shots spawn, aged 120 and 660
      // ms.
      int spawnAge = shotTimer % 540;
      while (shotTimer >= 540) {
         // The timer still drains while firing is blocked, so no burst follows.
         if (barsTimer < 0) {
            // With craftLives above 1, two shots fire 4 px either side. The array holds at most 32
            // shots.
            if (craftLives > 1) {
               if (shotCount < 32) {
                  shots[shotCount * 2] = balls[0] - 1024;
                  shots[shotCount * 2 + 1] = balls[1] - (spawnAge * 6656 >> 8) - 1536;
                  shotCount++;
               }
               if (shotCount < 32) {
                  shots[shotCount * 2] = balls[0] + 1024;
                  shots[shotCount * 2 + 1] = balls[1] - (spawnAge * 6656 >> 8) - 1536;
                  shotCount++;
               }
            } else if (shotCount < 32) {
               shots[shotCount * 2] = balls[0];
               shots[shotCount * 2 + 1] = balls[1] - (spawnAge * 6656 >> 8) - 1536;
               shotCount++;
            }
         }
         spawnAge += 540;
         shotTimer -= 540;
      }
      int bomb = 0;
      while (bomb < bombCount) {
         int moveBombX = elapsed * bombs[bomb * 4 + 2] >> 8;
         int moveBombY = elapsed * bombs[bomb * 4 + 3] >> 8;
         int hit = 0;
         // the bomb crosses the player's line during this step
         if (bombs[bomb * 4 + 1] < 25728 && bombs[bomb * 4 + 1] + moveBombY > 25728 && invulnerableTime <= 0) {
            // fraction is the part of this step, out of 256, at which the bomb reaches y 25728.
            // The player's x is interpolated with deltaX because balls[0] only moves at the
            // end of the method.
            int fraction = (25728 - bombs[bomb * 4 + 1] << 8) / moveBombY;
            int impactX = bombs[bomb * 4] + (fraction * moveBombX >> 8);
            if (abs(impactX - (balls[0] + (fraction * deltaX >> 8))) < 1536) {
               hit = 1;
               addExplosion(impactX, 25728);
               // When craftLives reaches 0 no message shows; the next call ends the battle at the
               // top.
               if (invulnerableTime <= 0 && --craftLives > 0) {
                  showMessage(messages[92], 2000, false);
                  invulnerableTime = 2500;
               }
            }
         }
         bombs[bomb * 4] += moveBombX;
         bombs[bomb * 4 + 1] += moveBombY;
         if (hit == 0 && bombs[bomb * 4 + 1] <= 29440) {
            bomb++;
            continue;
         }
         for (int next = bomb + 1; next < bombCount; next++) {
            System.arraycopy(bombs, next * 4, bombs, (next - 1) * 4, 4);
         }
         bombCount--;
      }
      if (chainCount > 0 && invulnerableTime <= 0) {
         int touched = 0;
         // Only the living enemies' chains, which the loops above number first, are tested.
         for (int c = 0; c < enemiesLeft * chainsPerEnemy && touched == 0; c++) {
            for (int seg = 0; seg < chains[c * 26] && touched == 0; seg++) {
               int segX = chains[c * 26 + 2 + seg * 3 + 1];
               int segY = chains[c * 26 + 2 + seg * 3 + 2];
               if (abs(balls[0] - segX) < 1536 && abs(balls[1] - segY) < 1536) {
                  touched = 1;
                  addExplosion(balls[0] + segX >> 1, balls[1] + segY >> 1);
                  if (invulnerableTime <= 0 && --craftLives > 0) {
                     showMessage(messages[92], 2000, false);
                     invulnerableTime = 2500;
                  }
               }
            }
         }
      }
      // Applied last so the bomb test could interpolate the player's motion across the step.
      balls[0] += deltaX;
      int cameraY;
      // The camera holds at areaHeight << 7 unless the player is more than 18816 (73.5 px) below
      // it.
      if ((cameraY = areaHeight << 7) + 18816 < balls[1]) {
         cameraY = balls[1] - 18816;
      }
      setCameraTarget(balls[0], cameraY, true);
   }

   public static final void drawBattle(int offsetX, int offsetY) {
      if (currentArea != 2) {
         return;
      }
      int chain = 0;
      for (int enemy = 0; enemy < enemyCount; enemy++) {
         if (enemies[enemy * 7 + 3] > 0) {
            // Sprite 37 marks the shielded phases, matching the damage rule in updateBattle.
            if (chainCount == 0 && ((enemies[enemy * 7 + 4] & 0xffff) >> 11) % 3 < 2) {
               Graphics g = paintGraphics;
               int x = offsetX + (48896 + enemies[enemy * 7] >> 8);
               int y = offsetY + (12032 + enemies[enemy * 7 + 1] >> 8);
               int frame = (enemies[enemy * 7 + 4] & 0xffff) >> 8 & 3;
               drawFrame(g, 37, x, y, Graphics.HCENTER | Graphics.VCENTER, frame);
            }
            if (chainCount > 0) {
               for (int c = 0; c < enemies[enemy * 7 + 4]; c++) {
                  int angle = 0;
                  for (int seg = 0; seg < chains[chain * 26]; seg++) {
                     // one of eight directions from the accumulated angle; the added full turn keeps
                     // a negative sum of bends from rounding towards the wrong direction
                     int direction = ((angle += chains[chain * 26 + 2 + seg * 3]) + 92160 >> 8) / 45 + 2 & 7;
                     int segX = chains[chain * 26 + 2 + seg * 3 + 1];
                     int segY = chains[chain * 26 + 2 + seg * 3 + 2];
                     Graphics g = paintGraphics;
                     int sprite = 12 - (direction & 1);
                     int x = offsetX + (segX >> 8);
                     int y = offsetY + (segY >> 8);
                     int frame = direction >> 1;
                     drawFrame(g, sprite, x, y, Graphics.HCENTER | Graphics.VCENTER, frame);
                  }
                  chain++;
               }
            }
            if (hitEnemy == enemy) {
               paintGraphics.setColor(16777215);
               paintGraphics.fillArc(offsetX + (48896 + enemies[enemy * 7] >> 8) - 11, offsetY + (12032 + enemies[enemy * 7 + 1] >> 8) - 11, 22, 22,
                     0, 360);
               // Cleared here, so the white flash lasts one painted frame.
               hitEnemy = -1;
            } else if (enemyFlashes && enemies[enemy * 7 + 6] < 340) {
               drawFrame(paintGraphics, enemyFlashSprite, offsetX + (48896 + enemies[enemy * 7] >> 8), offsetY + (12032 + enemies[enemy * 7 + 1] >> 8), Graphics.HCENTER | Graphics.VCENTER, 0);
            } else {
               drawFrame(paintGraphics, enemySprite, offsetX + (48896 + enemies[enemy * 7] >> 8), offsetY + (12032 + enemies[enemy * 7 + 1] >> 8), Graphics.HCENTER | Graphics.VCENTER, 0);
            }
         }
      }
      int shotSprite;
      if (powerUpTimer >= 0) {
         // Under power-up, shots alternate sprites every 256 ticks.
         shotSprite = (elapsedTime & 0x1ff) < 256 ? 39 : 40;
      } else {
         shotSprite = 38;
      }
      for (int shot = 0; shot < shotCount; shot++) {
         drawFrame(paintGraphics, shotSprite, offsetX + (shots[shot * 2] >> 8), offsetY + (shots[shot * 2 + 1] >> 8), Graphics.HCENTER | Graphics.VCENTER, 0);
      }
      for (int bomb = 0; bomb < bombCount; bomb++) {
         drawFrame(paintGraphics, 41, offsetX + (bombs[bomb * 4] >> 8), offsetY + (bombs[bomb * 4 + 1] >> 8), Graphics.HCENTER | Graphics.VCENTER, 0);
      }
      paintGraphics.setColor(16777215);
      // health bars
      for (int enemy = 0; enemy < enemyCount; enemy++) {
         int barX;
         // Slots exist for three enemies; any further enemies share the third.
         if (enemyCount == 1) {
            barX = 47;
         } else if (enemyCount == 2) {
            if (enemy == 0) {
               barX = 28;
            } else {
               barX = 66;
            }
         } else if (enemy == 0) {
            barX = 9;
         } else if (enemy == 1) {
            barX = 47;
         } else {
            barX = 85;
         }
         int barY;
         if ((barY = cameraOffsetY + offsetY + 2) < 15) {
            barY = 15;
         }
         // enemyHitPoints is the full-health value and must not be 0; full health gives 32 px. Zero or
         // negative hit points, as on dead enemies, give a width for which fillRect draws nothing.
         int barWidth = 32 * enemies[enemy * 7 + 3] / enemyHitPoints;
         paintGraphics.setColor(16777215);
         paintGraphics.fillRect(barX, barY, 34, 6);
         paintGraphics.setColor(0);
         paintGraphics.fillRect(barX + 1, barY + 1, 32, 4);
         paintGraphics.setColor(16711680);
         paintGraphics.fillRect(barX + 1, barY + 1, barWidth, 4);
      }
   }
    /**
     * Only levels 0 to 4 are handled, and any other value leaves every field as it was.
     * enemyFlashSprite is set only for level 1, so the other levels keep whatever value was set
     * before.
     */
    public static final void configureBattle(int level) {
        switch (level) {
            case 0:
                enemyCount = 1;
                enemyHitPoints = 24;
                enemyPath = 2;
                chainsPerEnemy = 2;
                chainSegments = 8;
                bombPattern = 0;
                fireInterval = 0;
                bombSpeed = 0;
                enemyFlashes = false;
                enemySprite = 35;
                break;
            case 1:
                enemyCount = 1;
                enemyHitPoints = 24;
                enemyPath = 0;
                chainsPerEnemy = 3;
                chainSegments = 8;
                bombPattern = 2;
                fireInterval = 800;
                bombSpeed = 2048;
                enemyFlashes = true;
                enemySprite = 33;
                enemyFlashSprite = 34;
                break;
            case 2:
                enemyCount = 2;
                enemyHitPoints = 24;
                enemyPath = 1;
                chainsPerEnemy = 0;
                chainSegments = 0;
                bombPattern = 1;
                fireInterval = 1000;
                bombSpeed = 2048;
                enemyFlashes = false;
                enemySprite = 36;
                break;
            case 3:
                enemyCount = 2;
                enemyHitPoints = 24;
                enemyPath = 2;
                chainsPerEnemy = 2;
                chainSegments = 8;
                bombPattern = 0;
                fireInterval = 0;
                bombSpeed = 0;
                enemyFlashes = false;
                enemySprite = 35;
                break;
            case 4:
                enemyCount = 3;
                enemyHitPoints = 24;
                enemyPath = 0;
                chainsPerEnemy = 0;
                chainSegments = 0;
                bombPattern = 2;
                fireInterval = 1000;
                bombSpeed = 2048;
                enemyFlashes = false;
                enemySprite = 36;
                break;
        }
    }

    public static final void drawMesh(int x, int y,
                                      int width, int height, int angle,
                                      int skew) {
        // A positive skew offsets each line end across the line, in 1/256 units of its length.
        renderMesh(meshVertexCount, meshVertices, edgeIndices, x, y, width,
                height, angle, 94208, 2100, skew);
    }

    public static final void drawMeshDefault(int x, int y,
                                             int width, int height, int angle) {
        renderMesh(meshVertexCount, meshVertices, edgeIndices, x, y, width,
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
        int[] matrix = new int[9];
        matrix[0] = 256;
        matrix[4] = 256;
        matrix[8] = 256;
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
            // The slot is masked to 0..255 and indexes meshColors, so every slot stored in the list
            // must be below meshColors.length.
            int colorIndex = edges[pos + 1] & 255;
            int color = meshColors[colorIndex];
            paintGraphics.setColor(color);
            pos += 2;
            for (int i = 0; i < count; i++) {
                int ax = projectedVertices[edges[pos] * 3];
                int bx = projectedVertices[edges[pos + 1] * 3];
                if (ax != -32767 && bx != -32767) {
                    int ay = projectedVertices[edges[pos] * 3 + 1];
                    int by = projectedVertices[edges[pos + 1] * 3 + 1];
                    // A negative colour in meshColors hides every edge in its group, while the walk
                    // still steps through that group.
                    if (color >= 0) {
                        if (skew > 0) {
                            paintGraphics.drawLine(x + (width >> 1) + ax + ((ay - by) * skew >> 8), y + (height >> 1) + ay + ((ax - bx) * skew >> 8), x + (width >> 1) + bx + ((by - ay) * skew >> 8), y + (height >> 1) + by + ((bx - ax) * skew >> 8));
                        } else {
                            paintGraphics.drawLine(x + (width >> 1) + ax, y + (height >> 1) + ay, x + (width >> 1) + bx, y + (height >> 1) + by);
                        }
                    }
                }
                pos += 2;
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
        blackoutTime = -1;
        nextBlackoutTimer = -1;
        squashTimer = -1;
        scrollJumpTimer = -1;
        jitterTimer = -1;
        lastEndingPhase = -1;
        resultStep = -1;
        meshColors = new int[7];

        try {
            openResource("b0", 0L);
            meshVertexCount = dataStream.readShort();
            meshVertices = new short[meshVertexCount * 3];

            for (int i = 0; i < meshVertexCount * 3; i++) {
                meshVertices[i] = dataStream.readShort();
            }

            edgeIndices = new short[dataStream.readShort()];

            for (int i = 0; i < edgeIndices.length; i++) {
                edgeIndices[i] = dataStream.readShort();
            }

            // remaps the colour slot stored after each edge group's count
            short[] remap = new short[5];
            // Slot mapping is 0->4, 1->3, 2->0, 3->2 and 4->1. Index 2 keeps its default of 0. A
            // stored slot outside 0..4 would throw here.
            remap[0] = 4;
            remap[1] = 3;
            remap[3] = 2;
            remap[4] = 1;
            meshEdgeCount = 0;
            short count;
            int pos;
            // The scan needs the list to end with a zero count, as renderMesh does. Each group
            // advances pos by 2 plus count * 2. meshEdgeCount ends as the total number of edges.
            for (pos = 0; (count = edgeIndices[pos]) > 0; pos += count * 2) {
                short colorIndex = edgeIndices[pos + 1];
                edgeIndices[pos + 1] = remap[colorIndex];
                meshEdgeCount += count;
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
        sphereEdges = new short[495];
        pos = 0;

        // seven colour bands of sphere edges, ordered from the equator outwards
        for (ring = 0; ring < 7; ring++) {
            // Vertex index = 1 + ring * 16 + step. Index 0 is the south pole and 129 is the north
            // pole. Band b uses rings 3 - b/2 and 4 + b/2.
            int lowerRing = 3 - ring / 2;
            int upperRing = 4 + ring / 2;
            if (ring == 0) {
                sphereEdges[pos++] = 16;
                // The band number is stored as the colour slot. drawBallStart lights bands through
                // meshColors[0..6].
                sphereEdges[pos++] = (short) ring;

                for (step = 0; step < 16; step++) {
                    int base = 1 + lowerRing * 16;
                    sphereEdges[pos++] = (short) (base + step % 16);
                    base = 1 + upperRing * 16;
                    sphereEdges[pos++] = (short) (base + step % 16);
                }
            } else if (ring == 6) {
                sphereEdges[pos++] = 64;
                sphereEdges[pos++] = (short) ring;

                for (step = 0; step < 16; step++) {
                    sphereEdges[pos++] = 0;
                    sphereEdges[pos++] = (short) (1 + step % 16);
                    sphereEdges[pos++] = (short) (1 + step % 16);
                    sphereEdges[pos++] = (short) (1 + 16 + step % 16);
                    sphereEdges[pos++] = (short) (1 + 16 * 7 + step % 16);
                    sphereEdges[pos++] = (short) (sphereVertexCount - 1);
                    sphereEdges[pos++] = (short) (1 + 16 * 6 + step % 16);
                    sphereEdges[pos++] = (short) (1 + 16 * 7 + step % 16);
                }
            } else if ((ring & 1) == 1) {
                sphereEdges[pos++] = 32;
                sphereEdges[pos++] = (short) ring;

                for (step = 0; step < 16; step++) {
                    sphereEdges[pos++] = (short) (1 + lowerRing * 16 + step % 16);
                    sphereEdges[pos++] = (short) (1 + lowerRing * 16 + (step + 1) % 16);
                    sphereEdges[pos++] = (short) (1 + upperRing * 16 + step % 16);
                    sphereEdges[pos++] = (short) (1 + upperRing * 16 + (step + 1) % 16);
                }
            } else {
                sphereEdges[pos++] = 32;
                sphereEdges[pos++] = (short) ring;

                for (step = 0; step < 16; step++) {
                    sphereEdges[pos++] = (short) (1 + lowerRing * 16 + step % 16);
                    sphereEdges[pos++] = (short) (1 + (lowerRing + 1) * 16 + step % 16);
                    sphereEdges[pos++] = (short) (1 + upperRing * 16 + step % 16);
                    sphereEdges[pos++] = (short) (1 + (upperRing - 1) * 16 + step % 16);
                }
            }
        }

        // A zero count ends the list that renderMesh walks.
        sphereEdges[pos] = 0;
        // Both the loaded mesh and the sphere are projected into this one buffer, so it is sized
        // for the larger of the two.
        projectedVertices = new int[3 * (meshVertexCount > sphereVertexCount ? meshVertexCount : sphereVertexCount)];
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
            int messageTime,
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
        MainCanvas.messageTime = messageTime;
        yesNoPrompt = isYesNoPrompt;
        setMessageText(s, textSizeIndex);
        if (isOkPrompt) {
            startTransition(isYesNoPrompt, messageTime + 1000);
        }

    }

    public static final void setMessageText(String s, int textSizeIndex) {
        // Flag 512 is passed only for a plain message whose border colour is not negative.
        setTextArea(!yesNoPrompt && messageBorderColor >= 0 ? 512 : 0, s, 8, 21, 112, 159 - fontHeight(0) - 13 - 16,
                6, 6, textSizeIndex, true);
    }

    public static final void closeMessage() {
        messageTime = -1;
        endTransition();
    }

    public static final void drawMessageBox() {
        // Only a yes/no prompt fills and outlines its box first. Both paths set bgColor to the
        // border colour before drawing the text.
        if (yesNoPrompt) {
            paintGraphics.setColor(messageBgColor);
            paintGraphics.fillRect(textBoxX, textBoxY, textBoxWidth, textBoxHeight);
            paintGraphics.setColor(messageBorderColor);
            paintGraphics.drawRect(textBoxX, textBoxY, textBoxWidth, textBoxHeight);
            paintGraphics.setColor(messageTextColor);
            bgColor = messageBorderColor;
            drawLines(paintGraphics, textBoxFont, textLeft, textTop, textBoxScroll);
        } else {
            paintGraphics.setColor(messageTextColor);
            bgColor = messageBorderColor;
            drawLines(paintGraphics, textBoxFont, textLeft, textTop, textBoxScroll);
        }

    }

    public static final void updateCapture(int elapsed) {
        // the top byte of sceneTimer holds the phase, the low 24 bits the time spent in it
        if ((sceneTimer & -16777216) == 0) {
            if (cameraAtTarget()) {
                sceneTimer = 16777216;

                for (int i = 0; i < 8; i++) {
                    // Bubble coordinates are scaled by 256, as in updateAreaFinished. For example, y
                    // 29440 is 115 * 256.
                    int bubbleX = 38656 + nextRandomInt() % 6997 + ((nextRandomInt() & 1) == 0 ? 13994 : 0);
                    addExplosion(bubbleX, 29440);
                }
            }
        } else if ((sceneTimer & -16777216) == 16777216) {
            sceneTimer += elapsed;
            if ((sceneTimer & 16777215) >= 2000) {
                hideSprite(107);
                bodyActive[77] = false;
                clearCameraTarget();
                sceneTimer = 33554432;
            }
        } else if ((sceneTimer & -16777216) == 33554432) {
            if (cameraAtTarget()) {
                sceneTimer = 50331648;
            }
        } else if ((sceneTimer & -16777216) == 50331648) {
            sceneTimer += elapsed;
            if ((sceneTimer & 16777215) > 1000) {
                endTransition();
                setScene(0, 0);

                showMessage(messages[93], 2000, false);
            }
        }

    }

    public static final void updateBattleLost(int elapsed) {
        sceneTimer += elapsed;
        if (sceneTimer >= 4000) {
            startDefaultTransition(true);
            setScene(8, 0);
        }

    }

    public static final void updateAreaFinished(int elapsed) {
        sceneTimer += elapsed;
        if (sceneTimer < 1500) {
            updateSprites(elapsed);
        }

        if (sceneTimer < 2500) {
            // Coordinates are region positions from areaOrigins plus random jitter, scaled by 256.
            addExplosion((areaOrigins[finishedArea * 2] + nextRandomInt() % 128) * 256,
                    (areaOrigins[finishedArea * 2 + 1] + nextRandomInt() % 115) * 256);
            int trailX = (areaOrigins[finishedArea * 2] + nextRandomInt() % 128) * 256;
            int trailY = (areaOrigins[finishedArea * 2 + 1] + nextRandomInt() % 115) * 256;
            boolean withDrop = false;
            // The drop is added three times in four, whenever the low two bits are not both zero.
            if ((nextRandomInt() & 3) > 0) {
                withDrop = true;
            }

            addSparkFrom(trailX, trailY, withDrop);
        } else if (sceneTimer - elapsed < 2500) {
            explosionCount = 0;
            sparkCount = 0;
            playSound(9, 146, 1);
            switch (finishedArea) {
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

    public static final void drawAreaFinished() {
        if (sceneTimer >= 2500) {
            // Panel sizes below are fractions of 192 of this height. If fullHeight were 192,
            // region 0 would give panelY = 3 + 96 - 8 = 91 and a height of 94.
            int fullHeight = 159 - fontHeight(0) - 6;
            int panelY = 3;
            int panelHeight = fullHeight;
            switch (finishedArea) {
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

            drawFramedPanel(paintGraphics, 51151, 3, panelY, 122, panelHeight, settled, true);

            for (int region = 0; region < 5; region++) {
                if (region == finishedArea) {
                    if (sceneTimer >= 3700 && sceneTimer < 7300) {
                        // Blinks with a period of 600, using the first colour for the first 300 of
                        // each period, counted from 3700.
                        if ((sceneTimer - 2500 - 1200) % 600 < 300) {
                            meshColors[region] = 16711680;
                        } else {
                            meshColors[region] = 19543;
                        }
                    } else if (sceneTimer < 3700) {
                        meshColors[region] = 51151;
                    } else {
                        meshColors[region] = 19543;
                    }
                } else if (region != 2 && gauges[region] >= 100) {
                    meshColors[region] = 19543;
                } else {
                    meshColors[region] = 51151;
                }
            }

            // Turns one degree every 16 time units.
            drawMeshDefault(0, 0, 128, 159 - fontHeight(0), sceneTimer >> 4);

            if (sceneTimer > 3500) {
                drawMessageBox();
            }

            if (sceneTimer < 3000) {
                // Shift binds looser than minus, so this is (sceneTimer - 2500) << 8, running
                // 0..255 over 500 units.
                drawWipe(51151, false, (sceneTimer - 2500 << 8) / 500);
            }

            drawLabels(56, -1);
        }

    }

    public static final void updateBallStart(int elapsed) {
        sceneTimer += elapsed;
        // Each check fires only on the call that crosses its threshold, so the summary and the
        // group load each run once.
        if (sceneTimer - elapsed < 9900 && sceneTimer >= 9900) {
            showSummary();
            startDefaultTransition(true);
        } else if (sceneTimer - elapsed < 10900 && sceneTimer >= 10900) {
            setScene(0, 0);
        }

    }

    public static final void drawBallStart() {
        // Vertical grid lines grow down to full height over the first 1000 units.
        if (sceneTimer >= 0 && sceneTimer < 1000) {
            paintGraphics.setColor(789);
            paintGraphics.fillRect(0, 0, 128, 160);
            paintGraphics.setColor(10553);

            for (int x = 0; x < 128; x += 8) {
                paintGraphics.drawLine(x, 0, x, 160 * sceneTimer / 1000);
            }
        }

        if (sceneTimer >= 1000 && sceneTimer < 2000) {
            paintGraphics.setColor(789);
            paintGraphics.fillRect(0, 0, 128, 160);
            paintGraphics.setColor(10553);

            int x;
            for (x = 0; x < 128; x += 8) {
                paintGraphics.drawLine(x, 0, x, 159);
            }

            // The horizontal lines and the dots sweep left to right between 1000 and 2000.
            x = 128 * (sceneTimer - 1000) / 1000;

            for (int y = 0; y < 160; y += 8) {
                paintGraphics.drawLine(0, y, x, y);
            }

            paintGraphics.setColor(21082);

            for (int dotX = 0; dotX < x; dotX += 8) {
                for (int dotY = 0; dotY < 160; dotY += 8) {
                    paintGraphics.drawLine(dotX, dotY, dotX, dotY);
                }
            }
        }

        if (sceneTimer >= 2000 && sceneTimer < 9900) {
            drawFramedPanel(paintGraphics, 51151, 3, 3, 122, 159 - fontHeight(0) - 6, true, true);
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
                        meshColors[i] = color;
                    } else {
                        meshColors[i] = 19543;
                    }
                }
            } else {
                color = 51151;
                if (sceneTimer < 6256) {
                    color = blendColor(19543, 51151, sceneTimer - 6000);
                }

                for (band = 0; band < 7; ++band) {
                    meshColors[band] = color;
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

            renderMesh(sphereVertexCount, sphereVertices, sphereEdges, x, y, width, height, angle, 94208, 2100, 0);
        }

        drawLabels(56, -1);
        if (sceneTimer > 9400) {
            // Runs from 0 at 9400 up to 256 at 9900.
            drawWipe(0, true, (sceneTimer - 9400 << 8) / 500);
        }

    }
    /**
     * Does nothing before 15200. endingPhase is 1 until 24088, 2 until 55196, then one phase per
     * 4444.
     */
    public static final void advanceEnding(int baseTime, int delta) {
        if (baseTime >= 15200) {
            if (endingPhase == 0) {
                playSound(6, 250, 1);
            }
            if (baseTime < 24088) {
                endingPhase = 1;
            } else if (baseTime < 55196) {
                endingPhase = 2;
            } else {
                // For example, baseTime 64084 gives 3 + 8888/4444 = 5.
                endingPhase = 3 + (baseTime - 55196) / 4444;
            }
            // lastEndingPhase holds the previous raw phase, so text is set only on the call where the
            // phase changes.
            if (endingPhase != lastEndingPhase) {
                if (endingPhase >= 3) {
                    int idx = 114 + endingPhase - 3;
                    if (endingPhase == 14) {
                        idx = 125;
                        if (gameSpeed == 384) {
                            idx = 126;
                        }
                    }
                    if (endingPhase <= 14) {
                        setText(512, messages[idx], 128, 65536, true);
                    }
                }
            } else {
                if (endingPhase == 2 && sceneTimer >= 37420) {
                    // Result steps advance every 4444 after 37420. For example, sceneTimer 41865
                    // gives 3 - 13331*4/17776 = 1.
                    int t = 3 - ((55196 - sceneTimer) * 4 / 17776);
                    // resultStep guards each step, so the ballsLeft bonus at step 3 is added
                    // to score once.
                    if (t != resultStep) {
                        String m = messages[110 + t];
                        if (t == 1) {
                            m = replacePlaceholder(m, new StringBuffer().append(score).toString(), 1);
                        }
                        if (t == 2) {
                            m = replacePlaceholder(m, new StringBuffer().append(ballsLeft).toString(), 1);
                        }
                        if (t == 3) {
                            score += (ballsLeft * 50000);
                            m = replacePlaceholder(m, new StringBuffer().append(score).toString(), 1);
                        }
                        setText(512, m, 128, 65536, true);
                        resultStep = t;
                    }
                }
            }
            // lastEndingPhase is saved before the clamp to 19. The raw phase is what gets compared, so
            // phase 14 onward does not re-set text on every call.
            lastEndingPhase = endingPhase;
            if (endingPhase >= 3) {
                if (endingPhase < 15) {
                    // endingStepTime is the position within the current step, 0..4443. It stops updating
                    // once the raw phase reaches 15.
                    endingStepTime = (baseTime - 55196) % 4444;
                }
                if (endingPhase >= 14) {
                    // From raw phase 14 on, drawLevelEnd and drawSkyline see 19.
                    endingPhase = 19;
                }
            }
        }
    }

    /**
     * Driven entirely by sceneTimer: intro bubbles until 5500, panel animation, a glitching mesh
     * from 9800, and from 15200 the staged sequence when difficulty is at least 4.
     */
    public static final void updateLevelEnd(int delta) {
        sceneTimer += delta;

        if (sceneTimer < 1500) {
            updateSprites(delta);
        }
        if (sceneTimer < 5500) {
            hudDirty = true;
            spawnAccumulator += delta;
            int spawnTime = sceneTimer;
            // One spawn step per 75 of accumulated time. spawnTime advances with each step, so a
            // large delta still lays the path out evenly.
            while (spawnAccumulator > 75) {
                int te = spawnTime;
                if (spawnTime < 500) {
                    // Positions are scaled by 256. Each segment starts where the last ended: at te
                    // 500, ax is 15872, giving 65024 and 33280; at te 1000, ay2 reaches 20480.
                    int ax = 62 * te * 256 / 500;
                    int ay = 15 * te * 256 / 500;
                    addExplosion(49152 + ax, ay);
                    addExplosion(49152 - ax, ay);
                } else if (te < 1000) {
                    te -= 500;
                    int ay2 = 3840 + 65 * te * 256 / 500;
                    addExplosion(65024, ay2);
                    addExplosion(33280, ay2);
                } else if (te < 1500) {
                    te -= 1000;
                    int ax2 = 20 * te * 256 / 500;
                    int ay3 = 20480 + 32 * te * 256 / 500;
                    addExplosion(65024 - ax2, ay3);
                    addExplosion(33280 + ax2, ay3);
                } else if (te >= 2500) {
                    balls[1] = 43520;
                    te -= 2500;
                    for (int i = 0; i < 1 + te / 1500; i++) {
                        // The shift binds after the addition, so the cursor offset and the random
                        // term are both in unscaled units.
                        addExplosion(areaOrigins[4] + nextRandomInt() % 128 << 8, areaOrigins[5] + nextRandomInt() % 115 << 8);
                    }
                } else {
                    te -= 1500;
                    // Between 1500 and 2500 the value drops by a growing amount each step.
                    balls[1] -= 75 * te >> 4;
                }
                spawnAccumulator -= 75;
                spawnTime += 75;
            }
        } else if (sceneTimer - delta < 5500) {
            explosionCount = 0;
            sparkCount = 0;
            playSound(5, 165, 1);
            startDefaultTransition(false);
        }

        if (sceneTimer >= 9800) {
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
                int spread = (6000 - (sceneTimer - 9800)) / 5;
                if (spread < 1000) {
                    spread = 1000;
                }
                nextBlackoutTimer = blackoutTime + 1200 + (nextRandomInt() % spread);
            }
        }

        if (sceneTimer >= 15200) {
            // True only on the call that crosses 15200, so the message is shown once.
            if (sceneTimer - delta < 15200) {
                if (difficulty < 4) {
                    showMessageStyled(messages[90], 4194303, false, false, 12, 51151, -1, -1);
                } else {
                    showMessageStyled(messages[91], 4194303, false, false, 12, 51151, -1, -1);
                }
            }
        }

        if (difficulty >= 4) {
            advanceEnding(sceneTimer, delta);
        }
    }

    public static final void drawLevelEnd() {
        int slide;
        if (sceneTimer >= 5500) {
            int panelHeight = (159 - fontHeight(0)) - 6;
            int panelY = (((panelHeight >> 1) + 3) - ((panelHeight * 80) / 192));
            int panelSize = (panelHeight * 44) / 192;
            boolean settled = true;
            // Full size outside 6000..9300. Inside that range the panel shrinks over 500, holds,
            // then grows back from 8800. settled is false only while it moves.
            if ((sceneTimer < 6000 || sceneTimer >= 9300)) {
                panelY = 3;
                panelSize = panelHeight;
            } else {
                if ((sceneTimer >= 6000 && sceneTimer < 6500)) {
                    panelY = 3 + (((panelY - 3) * (sceneTimer - 6000)) / 500);
                    panelSize = panelHeight + (((panelSize - panelHeight) * (sceneTimer - 6000)) / 500);
                    settled = false;
                } else if (sceneTimer >= 8800 && sceneTimer < 9300) {
                    panelY = panelY + ((3 - panelY) * (sceneTimer - 8800)) / 500;
                    panelSize += ((panelHeight - panelSize) * (sceneTimer - 8800)) / 500;
                    settled = false;
                }
            }
            paintGraphics.setColor(0x000000);
            paintGraphics.fillRect(0, 0, 128, 160);
            if ((difficulty >= 4 && endingPhase == 2) && sceneTimer >= 30754) {
                paintGraphics.setColor(0x2939);
                int deltaT = sceneTimer - 30754;
                // Grid wipe over one 4444 step: the horizontals shorten to nothing in the first
                // 2222, then the verticals in the second.
                if (deltaT < 2222) {
                    int lineEnd = 128 - deltaT * 128 / 2222;
                    int i = 0;
                    while (i < 160) {
                        paintGraphics.drawLine(0, i, lineEnd, i);
                        i += 8;
                    }
                    int i2 = 0;
                    while (i2 < 128) {
                        paintGraphics.drawLine(i2, 0, i2, 160);
                        i2 += 8;
                    }
                } else if (deltaT < 4444) {
                    int lineEnd = 160 - (((deltaT - 2222) * 160) / 2222);
                    int i3 = 0;
                    while (i3 < 128) {
                        paintGraphics.drawLine(i3, 0, i3, lineEnd);
                        i3 += 8;
                    }
                }
            }
            drawFramedPanel(paintGraphics, 51151, 3, panelY, 122, panelSize, settled, sceneTimer < 30754);
            // From 55196 the panel is blacked out before the stage graphics draw over it.
            if (sceneTimer >= 55196) {
                paintGraphics.setColor(0);
                paintGraphics.fillRect(0, 0, 128, 160);
            }
            for (int bar = 0; bar < 5; bar++) {
                if (sceneTimer >= 9800) {
                    meshColors[bar] = sceneTimer % 600 < 300 ? 0xff0000 : 0x004c57;
                } else if (bar == 2) {
                    if (sceneTimer < 6700) {
                        meshColors[bar] = 0x00c7cf;
                    } else if (sceneTimer < 8600) {
                        meshColors[bar] = sceneTimer % 600 < 300 ? 0xff0000 : 0x004c57;
                    } else {
                        meshColors[bar] = 0x004c57;
                    }
                } else {
                    meshColors[bar] = 0x004c57;
                }
            }
            if (sceneTimer < 9800) {
                drawMeshDefault(0, 0, 128, 159 - fontHeight(0), sceneTimer >> 4);
            } else if (sceneTimer < 14700) {
                // The quadratic term speeds up rotation; at 14700 it adds 4900*4900 >> 14 = 1465.
                int angle = (sceneTimer >> 4) + (((sceneTimer - 9800) * (sceneTimer - 9800)) >> 14);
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
            } else if (sceneTimer >= 15200 && difficulty < 4) {
                drawMessageBox();
            }
            if (difficulty >= 4) {
                if (endingPhase == 1) {
                    drawMessageBox();
                }
                if (endingPhase == 2) {
                    if (sceneTimer < 37420) {
                        int elapsed = sceneTimer - 24088;
                        // Odd counts are rounded down, so the lit count changes every 1666.
                        int litSteps = elapsed / 833;
                        if (litSteps > 0 && (litSteps & 1) == 1) {
                            litSteps--;
                        }
                        for (int bar = 0; bar < 7; bar++) {
                            if (elapsed > 8888) {
                                meshColors[bar] = blendColor(19543, 0, ((elapsed - 8888) << 8) / 4444);
                            } else if ((6 - bar) > (litSteps - 4)) {
                                meshColors[bar] = 51151;
                            } else {
                                meshColors[bar] = 19543;
                            }
                        }
                        // Reaches exactly 2100 at elapsed 2499, after which the clamp holds it.
                        // elapsed stays below 13332 here, so elapsed * 0xFFFF fits in an int.
                        int distance = 67635 - ((elapsed * 0xFFFF) / 2499);
                        if (distance < 2100) {
                            distance = 2100;
                        }
                        renderMesh(sphereVertexCount, sphereVertices, sphereEdges, 0, 0, 128, 160, (elapsed >> 6) % 360, 94208, distance, 0);
                    } else {
                        // Fades in over the first 1111 of each 4444 step, holds, then fades out
                        // over the last 1111.
                        int pulse = (55196 - sceneTimer) % 4444;
                        if (pulse < 1111) {
                            paintGraphics.setColor(blendColor(0, 51151, (pulse << 8) / 1111));
                        } else if (pulse > 3333) {
                            paintGraphics.setColor(blendColor(0, 51151, ((4444 - pulse) << 8) / 1111));
                        } else {
                            paintGraphics.setColor(51151);
                        }
                        // Centred on row 80, with the block height taken as lineCount times the font
                        // height.
                        drawLines(paintGraphics, 512, 0, 80 - ((lineCount * fontHeight(512)) >> 1), 0);
                    }
                }
                if (endingPhase >= 3) {
                    int textHalf = (lineCount * fontHeight(512)) >> 1;
                    // Odd phases slide from -256 to +256 across one 4444 step and even phases go
                    // the other way. Phase 19 is forced into the second branch.
                    if ((endingPhase & 1) != 0 && endingPhase != 19) {
                        slide = -256 + (((endingStepTime * 512) / 4444));
                    } else {
                        slide = 256 - (((endingStepTime * 512) / 4444));
                    }
                    if ((endingPhase == 19 && endingStepTime > 2222)) {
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
                    drawSkyline((slide * abs(slide)) >> 8);
                    paintGraphics.setColor(0xffffff);
                    // At ±3200, blockY has moved the whole block, 160 plus its height, off screen,
                    // so drawing stops there.
                    if (offset > -3200 && offset < 3200) {
                        int blockY = (80 - textHalf) - (((offset * (160 + textHalf)) / 3200));
                        drawLines(paintGraphics, 512, 0, blockY, 0);
                    }
                }
            }
            if (sceneTimer < 6000) {
                // Fade weight runs from 0 to 256 over 5500..6000.
                drawWipe(51151, false, (((sceneTimer - 5500) << 8) / 500));
            }
            drawLabels((difficulty >= 4 && sceneTimer < 104080) ? -1 : 56, -1);
        }
    }

    public static final void updateEnding(int delta) {
        updateLevelEnd(delta);
    }

    public static final void drawLevelClear() {
        drawLevelEnd();
    }

    public static final void drawSkyline(int skew) {
        for (int y = 0; y < 160; y += 16) {
            int i = 0;
            int m2 = ((((endingPhase - 1) >> 1) & 1) == 0) ? 1 : 0;
            int m3 = ((((endingPhase - 1) >> 2) & 1) == 0) ? 0 : 1;
            if (endingPhase == 13) {
                m2 = 0;
            }
            int m = ((((endingPhase + 3) * 3) >> 2) % 2);
            switch (endingPhase % 5) {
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
            int m4 = ((endingPhase + 1) % 3);
            i += (1073741824 - (frameCounter << 4));
            for (int x = 0; x < 128; x += 16) {
                int c2 = (((x - 64) * m4) * ((x - 64) * m4)) + i + (((y * ((x - 64) * m4)) * m) >> 1);
                // While c2 is non-negative, the modulus gives 0..512, so c is 0..256 before skew
                // and 0..8 after the shift. A negative skew can push c to zero or below, which
                // skips the cell.
                int c = abs((c2 >> 6) % 513 - 256) + skew;
                c >>= 5;
                if (c > 7) {
                    c = 7;
                }
                if (c > 0) {
                    if (m2 != 0) {
                        if (m3 == 0 && c > 2) {
                            // c is 3..7 here, so frames 66..70 are used; the other branch uses
                            // 47..53.
                            drawFrame(paintGraphics, 66 + c - 3, x, y, Graphics.TOP | Graphics.LEFT, 0);
                        } else {
                            drawFrame(paintGraphics, 47 + c - 1, x, y, Graphics.TOP | Graphics.LEFT, 0);
                        }
                    } else {
                        paintGraphics.setColor(0x00343b);
                        paintGraphics.fillRect((x + 7) - c, (y + 7) - c, (c << 1) + 2, (c << 1) + 2);
                        paintGraphics.setColor(0x00c7cf);
                        paintGraphics.fillRect((x + 7) - (c >> 1), (y + 7) - (c >> 1), c, c);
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
            sinTable[j] = (short) (cos_3 >> 15);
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
            meshColors[j] = 0;
        }
    }

    public static final void loadingFrame(int flagID, int enabled) {
        waitForFrame();
    }

    public static final void drawBackdrop() {
        paintGraphics.setColor(0);
        paintGraphics.fillRect(0, 0, 128, 160);
        int color = 37776;
        // The scan line moves one row every 16 frames and wraps after 190 rows, with a fading
        // trail drawn above it.
        int pt = (frameCounter >> 4) % 190;
        paintGraphics.setColor(color);
        drawHLine(paintGraphics, 0, pt, 128);
        for (int i = 0; i < 10; i++) {
            int v3 = 256 - i * 256 / 10;
            color = (78 * v3 >> 8) + (77 * v3 >> 8 << 8) + (0 * v3 >> 8 << 16);
            paintGraphics.setColor(color);
            paintGraphics.fillRect(0, pt - i * 3 - 1, 128, 3);
        }
        paintGraphics.setColor(37776);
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
            paintGraphics.setColor(blendColor(51151, 19790, i));
            paintGraphics.drawRect(x, y, (64 - x) << 1, (80 - y) << 1);
            i2--;
            i += 16;
        }
        paintGraphics.setColor(0x00c7cf);
        drawText(paintGraphics, 0, messages[50], 4, 155, Graphics.BOTTOM | Graphics.LEFT);
    }

	public static final void hitDropTarget(int tileId) {
		int actorIdx = 37 + tileId;
		// Only acts when bit 0 of the actor's flags is set.
		if ((spriteStates[actorIdx] & 1) != 1) {
			return;
		}
		addPoints(300);
		hideSprite(actorIdx);
		clearFlag(2, tileId + 1);
		if (currentArea == 0) {
			// The actor record is five shorts from offset 10: frame, x, y and more. The bubble
			// goes at the sprite center, shifted left 8 bits.
			addExplosion((spriteData[10 + actorIdx * 5 + 1]
					+ (getFrameWidth(spriteData[10 + actorIdx * 5]) >> 1)) << 8,
					(spriteData[10 + actorIdx * 5 + 2]
							+ (getFrameHeight(spriteData[10 + actorIdx * 5]) >> 1)) << 8);
		}
		if (currentArea == 0) {
			// The spark's y is the top plus twice the frame height, not half.
			addScorePopup(300,
					(spriteData[10 + actorIdx * 5 + 1]
							+ (getFrameWidth(spriteData[10 + actorIdx * 5]) >> 1)) << 8,
					(spriteData[10 + actorIdx * 5 + 2]
							+ (getFrameHeight(spriteData[10 + actorIdx * 5]) << 1)) << 8,
					false);
		}
		int timePenalty;
		// By difficulty the value is 20, 10, 6 (7 when tileId is 10 or more), or 5 for any other
		// value.
		if (difficulty == 0) {
			timePenalty = 20;
		} else if (difficulty == 1) {
			timePenalty = 10;
		} else if (difficulty == 2) {
			timePenalty = 6 + (tileId >= 10 ? 1 : 0);
		} else {
			timePenalty = 5;
		}
		adjustGauge(0, timePenalty);
	}

	/**
	 * The table's rules. queryRegion calls this for every edge a ball crosses in a step, nearest
	 * first, on a body of the ball's layer; tag is the edge's event code, the high byte of its flag
	 * word in the model at b0@5284. Returning false stops the ball's move for this step. Codes:
	 * 0 no rule; 1..20 on body 2 the drop target of sprite 36 + tag (hitDropTarget), the one that
	 * fills gauge 0 finishing region 0; 21 drain, the ball is lost; 22 bumper, 100 points;
	 * 30..34 the ball crosses into area tag - 30; 35..39 a hole that drops the ball at the top of
	 * area tag - 35; 40..45 lights sprite 35 + tag of region 1's triples; 46 collects the item of
	 * body 78..83 and its two sprites; 52 and 53 fill a quarter of gauge 3 or 4, finishing region 3
	 * or 4 when full; 60 the battle gate, open once regions 0, 1, 3 and 4 are finished; 61 the
	 * capture hole, body 77 with sprite 107; 62 launches one more ball; 63 lets the balls be
	 * steered for 10 s; 64 a power-up for 10 s.
	 */
	public static final boolean handleEvent(int ball, int body, int tag) {
		int before = gauges[body == 2 ? 0 : 1];
		if (body == 2 && tag >= 1 && tag <= 20) {
			hitDropTarget(tag - 1);
			if (before < 100 && gauges[0] >= 100) {
				finishArea(0);
			}
		} else if (tag == 21) {
			if (ballCount > 1) {
				removeBall(ball);
			} else {
				endBall();
			}
			return false;
		} else if (tag == 22) {
			addPoints(100);
		} else if (tag >= 30 && tag <= 34) {
			enterArea(tag - 30);
		} else if (tag >= 35 && tag <= 39) {
			// The ball drops from the top centre of the area, at rest.
			balls[ball * 6] = areaOrigins[(tag - 35) * 2] + 64 << 8;
			balls[ball * 6 + 1] = areaOrigins[(tag - 35) * 2 + 1] + 16 << 8;
			balls[ball * 6 + 2] = 0;
			balls[ball * 6 + 3] = 0;
			enterArea(tag - 35);
			return false;
		} else if ((tag >= 40 && tag <= 46) && (tag == 46 || (spriteStates[35 + tag] & 1) == 0)) {
			if (tag == 46) {
				// Items of bodies 78..83 show as sprites 87..89 and 93..95, each with a blinking
				// marker three sprites on.
				int sprite = 87 + body - 78 + (body >= 81 ? 3 : 0);
				hideSprite(sprite);
				hideSprite(sprite + 3);
				bodyActive[body] = false;
				addPoints(1000);
			} else {
				showSprite(35 + tag);
				addPoints(500);
			}
			updateArea1Gauge();
			if (before < 100 && gauges[1] >= 100) {
				updateUnlocks();
				finishArea(1);
			}
		} else if (tag == 52 && bonusCount < 25600) {
			if ((bonusCount += 6400) >= 25600) {
				bonusCount = 25600;
				bodyActive[84] = true;
				bodyActive[41] = false;
				finishArea(3);
			}
		} else if (tag == 53 && secondBonusCount < 25600) {
			if ((secondBonusCount += 6400) >= 25600) {
				secondBonusCount = 25600;
				bodyActive[85] = true;
				bodyActive[65] = false;
				finishArea(4);
			}
		} else if (tag == 60 && gauges[0] >= 100 && gauges[1] >= 100 && gauges[3] >= 100 && gauges[4] >= 100) {
			startBattle();
			return false;
		} else if (tag == 61) {
			// updateCapture runs the capture once the camera reaches the hole, then closes it.
			addPoints(5000);
			startDefaultTransition(true);
			setScene(3, 0);
			aimCamera(balls[ball * 6], balls[ball * 6 + 1]);
			return false;
		} else if (tag == 62) {
			if (addBall(0, 0, 0, 0, 0)) {
				spawnBall(ballCount - 1, 49280, 73088, 0, -4096, 600, true, 34);
			}
		} else if (tag == 63) {
			steerTimer = 10000;
		} else if (tag == 64) {
			powerUpTimer = 10000;
		}
		return true;
	}

	public static final void drawMenuBackground() {
		paintGraphics.setColor(0);
		paintGraphics.fillRect(0, 0, 128, 160);
		int margin = 5;
		int step;
		// The speed is frameDelta/30, at least 1 and at most 4. Below 20 it alternates 0 and 1 by
		// frame parity, which halves the speed.
		if ((step = frameDelta / 30) == 0) {
			step++;
		}
		if (frameDelta < 20) {
			step = frame & 1;
		}
		if (step > 4) {
			step = 4;
		}
		if (menuStartTime != -1) {
			// A change of stage, key state or room picks a new scroll direction and restarts the
			// shake.
			int stageKey = selectedName << 16 | (menuStack[menuDepth] << 8) + selectedItem;
			if (lastStageKey != stageKey) {
				// The draw is repeated until at least one axis is nonzero, so the background
				// always moves.
				do {
					scrollDirX = nextRandomInt() % 3 - 1;
					scrollDirY = nextRandomInt() % 3 - 1;
				} while (scrollDirX == 0 && scrollDirY == 0);
				lastStageKey = stageKey;
				shakeStartTime = frameCounter;
			}
			int shake;
			// The shake adds 128*s*s >> 23 with s = max(0, 512 - elapsed). At elapsed 0 that is
			// 2^25 >> 23 = 4, so the frame swells from 5 to 9 pixels and eases back quadratically
			// to 5.
			margin += 128 * (shake = 512 - (frameCounter - shakeStartTime) < 0
					? 0
					: 512 - (frameCounter - shakeStartTime))
					* shake
					>> 23;
		}
		int left = 8 - margin;
		int right = 120 + margin;
		int top = 5 + fontHeight(1) + 5 - margin;
		int bottom = 159 - fontHeight(0) - 10 + margin;
		scrollX += step * scrollDirX;
		scrollY += step * scrollDirY;
		// Java % keeps the sign of the dividend, so the offset lies between -159 and -1. Starting
		// left of or above the screen, the 80x64 tiles still cover it.
		int tileX = scrollX % 80 - 80;
		int tileY = scrollY % 64 - 64;
		gradientPhase += frameDelta;
		// The bar moves one row per 16 units of gradientPhase and wraps at 240, so it passes below
		// the 160-row screen before restarting.
		int gradientY = (gradientPhase >> 4) % 240;
		int offset = 0;
		// Pass 0 fills the whole screen with the bright colors and layer 0. Pass 1 repeats the
		// fill inside the frame rectangle with darker colors and layer 1.
		for (int pass = 0; pass < 2; pass++) {
			int baseColor = 37776;
			int fadeColor = 19790;
			if (pass == 1) {
				setClipRect(paintGraphics, left, top, right - left, bottom - top);
				baseColor = 18760;
				fadeColor = 9767;
			}
			fillGradientBar(paintGraphics, baseColor, fadeColor, gradientY, 10);
			if (!inGame && menuStartTime != -1) {
				for (int y = tileY; y < 160; y += 64) {
					for (int x = tileX; x < 128; x += 80) {
						drawFrame(paintGraphics, pass, x, y, Graphics.TOP | Graphics.LEFT, 0);
					}
				}
			}
			// The clip is reset so the message and the frame outline are not cut off.
			setClipRect(paintGraphics, 0, 0, 128, 160);
			if (inGame) {
				paintGraphics.setColor(37774);
				drawText(paintGraphics, 1, messages[menuParam], 64, 5, Graphics.TOP | Graphics.HCENTER);
			}
		}
		paintGraphics.setColor(32894);
		paintGraphics.drawRect(left, top, right - left, bottom - top);
	}

	public static final void fillGradientBar(Graphics graphics, int lineColor, int fadeColor, int baseY, int rows) {
		graphics.setColor(lineColor);
		drawHLine(graphics, 0, baseY, 128);
		for (int row = 0; row < rows; row++) {
			// Brightness falls from 256 toward 256/rows. With 10 rows, row 5 is at 128, which is
			// half. Each channel is scaled on its own, so nothing carries into the next channel.
			int brightness = 256 - 256 * row / rows;
			graphics.setColor(
					((fadeColor & 0xff) * brightness >> 8) + ((fadeColor >> 8 & 0xff) * brightness >> 8 << 8)
							+ ((fadeColor >> 16 & 0xff) * brightness >> 8 << 16));
			// The 3-pixel bands stack upward from just above the line at baseY.
			graphics.fillRect(0, baseY - row * 3 - 1, 128, 3);
		}
	}

	public static final void startIntro() {
		scrollDirX = 1;
		scrollDirY = 1;
		shakeStartTime = 0;
		logoShowing = true;
		effectsEnabled = false;
		pendingMusic = -1;
		flashDone = false;
		secondHintShown = false;
		firstHintShown = false;
		loadSpriteFrames(1);
		introTime = -1;
		boltStates = new int[10];
		for (int i = 0; i < 5; i++) {
			boltStates[i * 2] = nextRandomInt();
			// + binds before <<, so the whole sum lands in bits 16 and up. Bit 16, the active
			// flag, takes the parity of the random part, and the timer starts at 256 to 511.
			boltStates[i * 2 + 1] = 512 + (nextRandomInt() & 0x1ff) << 16;
		}
		playSound(0, 128, 1);
	}

	public static final boolean handleIntroKey(int key) {
		if (hasKeyMapping(key, 196612)) {
			if (logoShowing) {
				stopAllSounds();
				playSound(1, 128, 1);
				pendingMusic = 1;
				introTime = 0;
				logoShowing = false;
			} else {
				// A second press jumps to 23000. It returns false only if the clock is already at
				// or past 23000.
				if (introTime >= 23000) {
					return false;
				}
				introTime = 23000;
			}
		}
		return true;
	}

	public static final void playPendingMusic() {
		if (pendingMusic >= 0) {
			stopAllSounds();
			playSound(pendingMusic, 128, 1);
			pendingMusic = -1;
		}
	}

	public static final void drawIntroScene() {
		// A value of -1, set in startIntro, makes the first frame start at 0 without adding that
		// frame's delta.
		if (introTime < 0) {
			introTime = 0;
		} else {
			introTime += frameDelta;
		}
		if (logoShowing) {
			int backOffset = 0;
			int frontOffset = 0;
			paintGraphics.setColor(789);
			paintGraphics.fillRect(0, 0, 128, 160);
			if (!effectsEnabled) {
				effectsEnabled = true;
			}
			if (introTime < 2000) {
				// The clip height grows to 160, so the reveal covers all 160 rows by time 2000.
				// For example, 1250 gives 100.
				int reveal = 200 * introTime / 2500;
				fillGradientBar(paintGraphics, 37776, 19790, reveal, 10);
				setClipRect(paintGraphics, 0, 0, 128, reveal);
				drawFrame(paintGraphics, 2, 64, 29, Graphics.TOP | Graphics.HCENTER, 0);
				drawFrame(paintGraphics, 3, 64, 119, Graphics.HCENTER | Graphics.VCENTER, 0);
				setClipRect(paintGraphics, 0, 0, 128, 160);
			} else if (introTime < 2400) {
				drawFrame(paintGraphics, 2, 64, 29, Graphics.TOP | Graphics.HCENTER, 0);
				drawFrame(paintGraphics, 3, 64, 119, Graphics.HCENTER | Graphics.VCENTER, 0);
			} else if (introTime < 4500) {
				int logoOffset = 0;
				int extraX = 0;
				int extraY = 0;
				if (introTime >= 2450) {
					backOffset = -(introTime - 2450) * 128 / 250;
				}
				if (introTime < 2500) {
					frontOffset = (100 - (introTime - 2400)) * 128 / 100;
				} else if (introTime < 2975) {
					frontOffset = ((12 + (sinTable[((introTime - 2500) / 2
							+ 90) % 360] * 12 >> 15))
							* (475
									- (introTime
											- 2500))
							/ 475);
				} else if (introTime < 3400) {
					frontOffset = 0;
				} else if (introTime < 3760) {
					frontOffset = (-((sinTable[(((introTime - 3400) / 2) + 90) % 360] * 24 >> 15)
							* (introTime
									- 3400))
							/ 1000);
				} else {
					frontOffset = -(introTime - 3760) * 192 / 200;
				}
				if (introTime >= 2475 && introTime < 2975) {
					logoOffset = ((5
							- sinTable[(introTime - 2475 + 90) % 360] * 5 >> 14)
							* (500
									- (introTime
											- 2475))
							/ 500);
				} else if (introTime >= 3760) {
					int rise;
					logoOffset = -((rise = (introTime - 3760) * 200 / 200) * rise) / 160;
				}
				drawFrame(paintGraphics, 2, 64, 29 + logoOffset, Graphics.TOP | Graphics.HCENTER, 0);
				drawFrame(paintGraphics, 3, 64 + backOffset, 119, Graphics.HCENTER | Graphics.VCENTER, 0);
				drawFrame(paintGraphics, 4, 64 + frontOffset, 119, Graphics.HCENTER | Graphics.VCENTER, 0);
			} else {
				// After 4500 the logo ends: the main intro restarts its clock and music 1 is
				// queued.
				pendingMusic = 1;
				introTime = 0;
				logoShowing = false;
			}
		} else if (introTime < 600) {
			paintGraphics.setColor(789);
			paintGraphics.fillRect(0, 0, 128, 160);
			paintGraphics.setColor(10553);
			for (int x = 0; x < 128; x += 8) {
				paintGraphics.drawLine(x, 0, x,
						160 * introTime / 600);
			}
		} else if (introTime < 1200) {
			paintGraphics.setColor(789);
			paintGraphics.fillRect(0, 0, 128, 160);
			paintGraphics.setColor(10553);
			for (int x = 0; x < 128; x += 8) {
				paintGraphics.drawLine(x, 0, x, 159);
			}
			int gridWidth = 128 * (introTime - 600) / 600;
			for (int y = 0; y < 160; y += 8) {
				paintGraphics.drawLine(0, y, gridWidth, y);
			}
			paintGraphics.setColor(21082);
			for (int x = 0; x < gridWidth; x += 8) {
				for (int y = 0; y < 160; y += 8) {
					paintGraphics.drawLine(x, y, x, y);
				}
			}
		} else if (introTime < 1400) {
			drawFramedPanel(paintGraphics, 51151, 3, 3,
					122, 159 - fontHeight(0) - 6,
					false, true);
		} else if (introTime < 4200) {
			drawFramedPanel(paintGraphics, 51151, 3, 3,
					122, 159 - fontHeight(0) - 6,
					true, true);
			// The hint blinks 300 on and 300 off. showMessageStyled runs once per intro, and
			// drawLines runs on every visible half.
			if ((introTime - 1400) % 600 < 300) {
				paintGraphics.setColor(51151);
				if (!firstHintShown) {
					bgColor = 789;
					setTextArea(512, messages[73], 8, 8,
							112,
							159 - fontHeight(0) - 16, 3, 3, 12, true);
					firstHintShown = true;
				}
				drawLines(paintGraphics, textBoxFont, textLeft, textTop,
						textBoxScroll);
			}
		} else if (introTime < 4300) {
			drawFramedPanel(paintGraphics, 51151, 3, 3,
					122, 159 - fontHeight(0) - 6,
					false, true);
		} else if (introTime < 13900) {
			// From 4300 to 13900 there are four stages of 2400 each. Within a stage, the panel
			// shrinks over 0–500, the highlight fades in at 500, blinks until 1900, then fades out
			// while the panel grows back.
			int stage = (introTime - 4300) / 2400;
			int stageTime = (introTime - 4300) % 2400;
			// The bars are reset every frame, so only the current and earlier stages keep a color.
			meshColors[0] = meshColors[1] = meshColors[2] = meshColors[3] = meshColors[4] = -1;
			int highlight;
			if (stageTime < 500) {
				highlight = -1;
			} else if (stageTime < 600) {
				highlight = blendColor(19543, 51151, (stageTime - 500) * 256 / 100);
			} else if (stageTime < 1900) {
				highlight = stageTime % 600 < 300 ? 51151 : 19543;
			} else {
				highlight = blendColor(51151, 19543,
						(stageTime - 1900) * 256 / 500);
			}
			int padX = 0;
			int padY = 0;
			int padZ = 0;
			int fullHeight = 159 - fontHeight(0) - 6;
			int panelX = 3;
			int panelY = 3;
			int panelWidth = 122;
			int panelHeight = fullHeight;
			switch (stage) {
				case 0:
					meshColors[0] = highlight;
					// The target panel is given in 192ths of the full height, measured from its
					// middle.
					panelY = 3 + (panelHeight >> 1)
							- 8 * panelHeight / 192;
					panelHeight = 94 * panelHeight / 192;
					break;
				case 1:
					meshColors[0] = 19543;
					meshColors[1] = highlight;
					panelY = 3 + (panelHeight >> 1)
							- 84 * panelHeight / 192;
					panelHeight = 106 * panelHeight / 192;
					break;
				case 2:
					meshColors[0] = meshColors[1] = 19543;
					meshColors[4] = meshColors[3] = highlight;
					panelY = 3 + (panelHeight >> 1)
							- 70 * panelHeight / 192;
					panelHeight = 110 * panelHeight / 192;
					break;
				case 3:
					meshColors[0] = meshColors[1] = meshColors[3] = meshColors[4] = 19543;
					meshColors[2] = highlight;
					panelY = 3 + (panelHeight >> 1)
							- 80 * panelHeight / 192;
					panelHeight = 44 * panelHeight / 192;
					break;
			}
			if (stageTime < 500) {
				panelX = 3 + 0 * stageTime / 500;
				// The panel moves linearly from the full panel to the stage target over 500 units.
				panelY = 3 + (panelY - 3) * stageTime / 500;
				panelWidth = 122 + 0 * stageTime / 500;
				panelHeight = fullHeight + (panelHeight - fullHeight) * stageTime / 500;
			} else if (stageTime >= 1900) {
				panelX = 3 + 0 * (stageTime - 1900) / 500;
				panelY += (3 - panelY) * (stageTime - 1900) / 500;
				panelWidth = 122 + 0 * (stageTime - 1900) / 500;
				panelHeight += (fullHeight - panelHeight) * (stageTime - 1900) / 500;
			}
			drawFramedPanel(paintGraphics, 51151, panelX, panelY, panelWidth,
					panelHeight, stageTime >= 500 && stageTime < 1900, true);
			drawMeshDefault(0, 0, 128, 159 - fontHeight(0), introTime >> 4);
		} else if (introTime < 34200) {
			drawFramedPanel(paintGraphics, 51151, 3, 3,
					122, 159 - fontHeight(0) - 6,
					false, true);
			if (introTime < 22400) {
				meshColors[0] = meshColors[1] =
						meshColors[2] =
								meshColors[3] =
										meshColors[4] = 19543;
				drawMeshDefault(0, 0, 128,
						159 - fontHeight(0), introTime <= 46080 ? introTime >> 4 : 0);
				if (introTime >= 14400 && introTime < 19200) {
					if (!secondHintShown) {
						bgColor = 789;
						setTextArea(512, messages[74], 8, 8,
								112,
								159 - fontHeight(0) - 16, 3, 3, 12, true);
						secondHintShown = true;
					}
					paintGraphics.setColor(51151);
					drawLines(paintGraphics, textBoxFont, textLeft, textTop,
							textBoxScroll);
				}
			} else if (introTime < 22700) {
				meshColors[0] = meshColors[1] = meshColors[2] = meshColors[3] = meshColors[4] = blendColor(
						19543, 51151,
						(introTime - 22400) * 256 / 300);
				drawMeshDefault(0, 0, 128,
						159 - fontHeight(0), introTime <= 46080 ? introTime >> 4 : 0);
			} else if (introTime < 23000) {
				meshColors[0] = meshColors[1] = meshColors[2] = meshColors[3] = meshColors[4] = blendColor(
						51151, 19543,
						(introTime - 22700) * 256 / 300);
				drawMeshDefault(0, 0, 128,
						159 - fontHeight(0), introTime <= 46080 ? introTime >> 4 : 0);
			} else if (introTime >= 23700) {
				int halfGap = 0;
				if (introTime < 24000) {
					// The two halves close from a gap of 80 to 0 over 300 units. The bounce after
					// that folds the gap through 0, 1, 2, 1.
					halfGap = 80 - (introTime - 23700) * 80 / 300;
				} else if (introTime < 34200) {
					if (introTime < 24200) {
						halfGap = (introTime - 24000 << 2) / 200;
						if (halfGap >= 2) {
							halfGap = 4 - halfGap;
						}
					}
					// Each bolt uses two slots: a seed, and packed drift (low 16 bits), active flag (bit 16) and timer (from bit 17)
					for (int bolt = 0; bolt < 5; bolt++) {
						int active = boltStates[bolt * 2 + 1] >> 16 & 1;
						int storedTime;
						int timeLeft;
						// Each bolt keeps its timer in bits 17 and up. When the timer runs out the
						// bolt toggles. An idle bolt becomes active for 800 to 2847 units with a
						// new seed. An active bolt goes idle for 200 to 711 units.
						if ((timeLeft = (storedTime = boltStates[bolt * 2 + 1] >> 17)) - frameDelta < 0) {
							if (active == 0) {
								// frameDelta is added here because it is subtracted again below,
								// so the net wait is 800 plus 0 to 2047.
								timeLeft = frameDelta + 800 + (nextRandomInt() & 0x7ff);
								boltStates[bolt * 2] = nextRandomInt();
								// Only the low 16 bits matter before the rewrite below. 0x8000
								// reads back as zero drift at line 488.
								boltStates[bolt * 2 + 1] = 0x8000 | timeLeft << 16;
								active = 1;
							} else {
								timeLeft = frameDelta + 200 + (nextRandomInt() & 0x1ff);
								active = 0;
							}
						}
						if (active == 0) {
							int remaining = timeLeft - frameDelta;
							// An idle slot stores only its timer, so the flag and drift bits are
							// cleared.
							boltStates[bolt * 2 + 1] = remaining << 17;
						} else {
							// The bolt's stored seed is reloaded every frame, so the first draw
							// gives the same base angle for the bolt's whole life. Only the drift
							// moves it.
							randomSeed = boltStates[bolt * 2] ^ 0x5deed;
							int drift = (boltStates[bolt * 2 + 1] & 0xffff) - 32768;
							// drift >> 8 shifts the angle by up to about ±128 degrees. The added
							// 360 keeps the sum from going negative before the modulo.
							int angle = (abs(randomSeed = randomSeed * 384751 + 11) + 360 + (drift >> 8)) % 360;
							int remaining = timeLeft - frameDelta;
							int newDrift;
							// A random direction each frame, with a magnitude of frameDelta *
							// (128..255) >> 6. For example, frameDelta 50 with 128 gives 100 drift
							// units.
							if ((abs(randomSeed = randomSeed * 384751 + 11) & 1) == 0) {
								newDrift = drift + (frameDelta * (128 + (abs(randomSeed = randomSeed * 384751 + 11) & 0x7f)) >> 6);
							} else {
								newDrift = drift - (frameDelta * (128 + (abs(randomSeed = randomSeed * 384751 + 11) & 0x7f)) >> 6);
							}
							boltStates[bolt * 2 + 1] = newDrift + 32768 | active << 16 | remaining << 17;
							// Reseeding from the angle makes the jagged path depend only on the
							// angle. The seed is not reset between the two calls, so the colored
							// bolt takes a different path from the white one.
							randomSeed = angle ^ 0x5deed;
							paintGraphics.setColor(16777215);
							drawLightning(angle);
							paintGraphics.setColor(51151);
							drawLightning(angle);
						}
					}
				}
				// The screen is white from 23950 through 24050. flashDone lets later frames draw
				// the halves again.
				if (introTime < 23950
						|| (introTime > 24050 && flashDone)) {
					drawFrame(paintGraphics, 5, 64,
							80 - halfGap, Graphics.BOTTOM | Graphics.HCENTER, 0);
					drawFrame(paintGraphics, 6, 64,
							80 + halfGap, Graphics.TOP | Graphics.HCENTER, 0);
					if (halfGap == 0) {
						drawFrame(paintGraphics,
								7 + (frameCounter >> 7 & 1),
								61, 77, Graphics.HCENTER | Graphics.VCENTER, 0);
					}
				} else {
					paintGraphics.setColor(16777215);
					paintGraphics.fillRect(0, 0, 128,
							160);
					flashDone = true;
				}
			}
		} else {
			// After 34200 the bolt slots are released and keyPressed receives a code taken from
			// indexTable.
			boltStates = null;
			instance.keyPressed(indexTable[4] - 50);
		}
	}

	// Computes the end of a ray from (x, y) in the given direction, clipped to the 128x160 screen
	public static final void clipLineToScreen(int[] result, int x, int y, int angle) {
		// The raw table entries are large, so the end point lies far off screen and is then
		// clipped to the edge.
		int endX = x + sinTable[angle % 360];
		int endY = y + sinTable[(angle + 90) % 360];
		// If the start is off screen, the result is the start itself, which gives a zero-length
		// ray.
		if (y < 0 || y >= 160 || x < 0
				|| x >= 128) {
			result[0] = x;
			result[1] = y;
		} else {
			// y is clipped first. The x clip then works on the adjusted end point, which still
			// lies on the same line. Each divisor is nonzero because the end is out of range while
			// the start is in range.
			if (endY < 0) {
				endX = x
						+ -y * (endX - x) / (endY - y);
				endY = 0;
			} else if (endY >= 160) {
				endX = x + (160 - y)
						* (endX - x) / (endY - y);
				endY = 159;
			}
			if (endX < 0) {
				endY = y
						+ -x * (endY - y) / (endX - x);
				endX = 0;
			} else if (endX >= 128) {
				endY = y
						+ (128 - x) * (endY - y) / (endX - x);
				endX = 127;
			}
			result[0] = endX;
			result[1] = endY;
		}
	}

	public static final void drawLightning(int angle) {
		int[] end = new int[2];
		// sinTable >> 15 gives a unit range, so bolts start 30 pixels from (64, 80).
		int startX = 64 + (30 * sinTable[angle] >> 15);
		int startY = 80 + (30 * sinTable[(angle + 90) % 360] >> 15);
		clipLineToScreen(end, startX, startY, angle);
		drawJaggedLine(startX, startY, end[0], end[1], angle, 4 + abs(randomSeed = randomSeed * 384751 + 11) % 3);
	}

	// Draws a line split into segments, each joint jittered randomly
	public static final void drawJaggedLine(int fromX, int fromY, int toX,
			int toY, int angle, int segments) {
		// Integer steps drop the remainder, and the final segment makes it up by ending exactly at
		// the target. segments must be at least 1.
		int stepX = (toX - fromX) / segments;
		int stepY = (toY - fromY) / segments;
		int lastX = fromX;
		int lastY = fromY;
		for (int segment = 1; segment < segments; segment++) {
			// Each joint is jittered by -8 to 8 pixels on each axis.
			int nextX = fromX + segment * stepX
					+ abs(randomSeed = randomSeed * 384751
							+ 11) % 17 - 8;
			int nextY = fromY + segment * stepY
					+ abs(randomSeed = randomSeed * 384751
							+ 11) % 17 - 8;
			paintGraphics.drawLine(lastX, lastY, nextX, nextY);
			lastX = nextX;
			lastY = nextY;
		}
		paintGraphics.drawLine(lastX, lastY, toX, toY);
	}

	public static final void drawFramedPanel(Graphics graphics, int color, int x, int y,
			int width, int height, boolean showIcon, boolean tiledBackground) {
		if (tiledBackground) {
			for (int tileY = 0; tileY < 160; tileY += 64) {
				for (int tileX = 0; tileX < 128; tileX += 64) {
					drawFrame(graphics, 43, tileX, tileY, Graphics.TOP | Graphics.LEFT, 0);
				}
			}
		}
		if (showIcon) {
			// The icon cycles through three frames, changing every 128 frameCounter units.
			drawFrame(graphics, 44 + (frameCounter >> 7) % 3, x + 4,
					y + 4, Graphics.TOP | Graphics.LEFT, 0);
		}
		if (color >= 0) {
			// The corner ticks are width/32 long, for example 3 for width 122. A negative color
			// skips the outline.
			int corner = width >> 5;
			graphics.setColor(color);
			graphics.drawLine(x, y, x + corner, y);
			graphics.drawLine(x, y, x, y + corner);
			graphics.drawLine(x + width - 1, y, x + width - 1
					- corner, y);
			graphics.drawLine(x + width - 1, y, x + width - 1,
					y + corner);
			graphics.drawLine(x, y + height - 1, x + corner, y
					+ height - 1);
			graphics.drawLine(x, y + height - 1, x, y + height
					- 1 - corner);
			graphics.drawLine(x + width - 1, y + height - 1, x
					+ width - 1 - corner, y + height - 1);
			graphics.drawLine(x + width - 1, y + height - 1, x
					+ width - 1, y + height - 1 - corner);
		}
	}
    /** Recomputes gauge 1 from the lit triples, the collected items and the snake's progress */
    public static final void updateArea1Gauge() {
        // Example at difficulty 3 with flags 80 and 79 set but 78 clear, and chain 2 of 5 with
        // snakeRegrowTimer at -2 or below. The tier rules add nothing there, and the two partial triples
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
            if (((spriteStates[87] & 1) != 1)) {
                total += hpStep;
            }
        } else if ((spriteStates[77] > 0) && (spriteStates[76] > 0) && (spriteStates[75] > 0)) {
            total += hpStep;
        }
        if (difficulty > 1) {
            if (((spriteStates[93] & 1) != 1)) {
                total += hpStep;
            }
        } else if ((spriteStates[80] > 0) && (spriteStates[79] > 0) && (spriteStates[78] > 0)) {
            total += hpStep;
        }
        if (difficulty > 2) {
            if (((spriteStates[88] & 1) != 1)) {
                total += hpStep;
            }
            if (((spriteStates[94] & 1) != 1)) {
                total += hpStep;
            }
        }
        if (difficulty > 3) {
            if (((spriteStates[89] & 1) != 1)) {
                total += hpStep;
            }
            if (((spriteStates[95] & 1) != 1)) {
                total += hpStep;
            }
        }
        // A triple with only some flags positive earns a smaller amount per flag. A complete
        // triple skips this and relies on the full step above.
        if ((spriteStates[77] <= 0) || (spriteStates[76] <= 0) || (spriteStates[75] <= 0)) {
            if (spriteStates[77] > 0) {
                total += compLowLoss;
            }
            if (spriteStates[76] > 0) {
                total += compLowLoss;
            }
            if (spriteStates[75] > 0) {
                total += compLowLoss;
            }
        }
        if ((spriteStates[80] <= 0) || (spriteStates[79] <= 0) || (spriteStates[78] <= 0)) {
            if (spriteStates[80] > 0) {
                total += compLowLoss;
            }
            if (spriteStates[79] > 0) {
                total += compLowLoss;
            }
            if (spriteStates[78] > 0) {
                total += compLowLoss;
            }
        }
        // Multiplying before dividing keeps integer precision. snakeMaxLength must not be zero
        // here, or the division throws.
        if (snakeRegrowTimer > -2) {
            total += 40;
        } else {
            total += (40 * (snakeMaxLength - snakeLength) / snakeMaxLength);
        }
        setGauge(1, total);
    }
    
    public static final void adjustGauge(int gauge, int delta) {
        // The delta is applied to the stored raw count, which setGauge keeps unclamped and may sit
        // outside 0..100.
        setGauge(gauge, gauges[gauge] + delta);
    }
    
    public static final void setGauge(int gauge, int value) {
        // Compared against the raw stored value, so repeating the same value never redraws.
        if (gauges[gauge] == value) return;
        int milestoneSprite;
        int tensSprite;
        int onesSprite;
        int thirdDigitSprite;
        switch (gauge) {
            case 0:
                milestoneSprite = 60;
                tensSprite = 57;
                onesSprite = 58;
                thirdDigitSprite = 59;
                break;
            case 1:
                milestoneSprite = 106;
                tensSprite = 103;
                onesSprite = 104;
                thirdDigitSprite = 105;
                break;
            case 2:
            // Gauge 2 and unknown indices neither store the value nor draw anything.
            default:
                return;
            case 3:
                milestoneSprite = 158;
                tensSprite = 155;
                onesSprite = 156;
                thirdDigitSprite = 157;
                break;
            case 4:
                milestoneSprite = 211;
                tensSprite = 208;
                onesSprite = 209;
                thirdDigitSprite = 210;
                break;
        }
        // Stored before clamping, so gauges can hold values above 99 or below 0 while the display
        // shows 100 or 0.
        gauges[gauge] = value;
        if (value > 99) {
            value = 100;
        }
        if (value < 0) {
            value = 0;
        }
        // At 100 the digit sprites are hidden and the milestone sprite takes their place.
        if (value == 100) {
            hideSprite(tensSprite);
            hideSprite(onesSprite);
            hideSprite(thirdDigitSprite);
            showSprite(milestoneSprite);
            return;
        }
        // digit sprites start at frame 71
        setSpriteFrame(tensSprite, (71 + ((value % 100) / 10)));
        setSpriteFrame(onesSprite, (71 + (value % 10)));
    }
    
    // Shows message 93, hides sprite 107 and turns body 77 off
    public static final void closeCaptureHole() {
        setScene(0, 0);
        showMessage(messages[93], 2000, false);
        hideSprite(107);
        bodyActive[77] = false;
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
        if (currentArea == 1) {
            // The two sprite pairs move mirrored in X. In state 1 they move back until index 216
            // reaches 0, and the inner test reads the position after the shift.
            if (spriteOffsets[216] < 0) {
                moveSprite(108, offsetX, (-offsetY));
                moveBody(69, offsetX, (-offsetY));
                moveSprite(110, (-offsetX), (-offsetY));
                moveBody(73, (-offsetX), (-offsetY));
                if (spriteOffsets[216] >= 0) {
                    resetSpritePosition(108);
                    resetBodyPosition(69);
                    resetSpritePosition(110);
                    resetBodyPosition(73);
                }
            }
        } else if (spriteOffsets[216] > -5632) {
            moveSprite(108, (-offsetX), offsetY);
            moveBody(69, (-offsetX), offsetY);
            moveSprite(110, offsetX, offsetY);
            moveBody(73, offsetX, offsetY);
            if (spriteOffsets[216] <= -5632) {
                // snap exactly onto the end position
                offsetX = (-5632 - spriteOffsets[216]);
                offsetY = (-2304 - spriteOffsets[217]);
                moveSprite(108, offsetX, offsetY);
                moveBody(69, offsetX, offsetY);
                moveSprite(110, (-offsetX), offsetY);
                moveBody(73, (-offsetX), offsetY);
            }
        }
    }
    
    // Clears extra entities and sets up the second area
    public static final void startBattle() {
        // Removes everything but entity 0. This loop ends only if removeBall lowers ballCount.
        while (ballCount > 1) {
            removeBall(1);
        }
        // The camera is reset only on the first entry. inBattle still holds its previous value
        // while enterArea runs.
        if (!inBattle) {
            barsTimer = 66048;
            craftMorphTime = 0;
        }
        enterArea(2);
        inBattle = true;
        spawnBall(0, 49280, 25728, 0, 0, 4194303, false);
        enqueueNormal(145, 1, 4194303);
        enqueueNormal(146, 2, 4194303);
        invulnerableTime = 3500;
        craftLives = 2;
        stopAllSounds();
        playSound(2, 160, 0);
    }
    
    /**
     * Record order: header, difficulty, nextExtraBall, two timers, snakeRegrowTimer, state byte,
     * section mask, gauge 0, first-area bits, gauge 1, snakeLength, collected bits,
     * bonusCount, tex bits, secondBonusCount, posGrab bits, then block bytes. Any exception ends
     * the write silently, so the stream may be cut short. loadGame must read the same fields in
     * the same order, because the stream carries no tags or lengths.
     */
    public static final void saveGame() {
        try {
            // bit 0: fresh start, bit 1: wide canvas
            byte header = 0;
            if (freshStart) {
                header = 1;
            }
            if (gameSpeed == 384) {
                header = (byte) (header | 2);
            }
            dataOut.writeByte(header);
            dataOut.writeByte(difficulty);
            dataOut.writeInt(nextExtraBall);
            dataOut.writeShort(spriteTimer);
            dataOut.writeShort(bonusTimer);
            dataOut.writeInt(snakeRegrowTimer);
            byte stateByte = 0;
            if (inBattle) {
                stateByte = 1;
            }
            // Bit 0 holds inBattle and the bits above it hold hintsShown. The byte cast keeps
            // only the mask's low 7 bits.
            dataOut.writeByte((byte) (stateByte | (hintsShown << 1)));
            int sectionMask = 0;
            // One bit per section, taken from spriteStates[37..56].
            for (int i2 = 0; i2 < 20; i2 = i2 + 1) {
                if ((spriteStates[37 + i2] & 1) == 1) {
                    sectionMask |= 1 << i2;
                }
            }
            dataOut.writeInt(sectionMask);
            // writeByte keeps only the low 8 bits, so loadGame reads gauges back in -128..127.
            dataOut.writeByte(gauges[0]);
            int firstAreaBits = (spriteStates[18] & 1)
                    | ((spriteStates[19] & 1) << 1)
                    | ((spriteStates[16] & 1) << 2)
                    | ((spriteStates[17] & 1) << 3)
                    | ((spriteStates[13] & 1) << 4)
                    | ((spriteStates[14] & 1) << 5)
                    | ((spriteStates[15] & 1) << 6)
                    | ((spriteStates[10] & 1) << 7)
                    | ((spriteStates[11] & 1) << 8)
                    | ((spriteStates[12] & 1) << 9);
            dataOut.writeShort(firstAreaBits);
            dataOut.writeByte(gauges[1]);
            dataOut.writeByte(snakeLength);
            int collectedBits = 0
                    | (spriteStates[87] & 1)
                    | ((spriteStates[88] & 1) << 1)
                    | ((spriteStates[89] & 1) << 2)
                    | ((spriteStates[93] & 1) << 3)
                    | ((spriteStates[94] & 1) << 4)
                    | ((spriteStates[95] & 1) << 5)
                    | ((spriteStates[77] & 1) << 6)
                    | ((spriteStates[76] & 1) << 7)
                    | ((spriteStates[75] & 1) << 8)
                    | ((spriteStates[80] & 1) << 9)
                    | ((spriteStates[79] & 1) << 10)
                    | ((spriteStates[78] & 1) << 11)
                    | ((spriteStates[107] & 1) << 12);
            dataOut.writeShort(collectedBits);
            dataOut.writeShort(bonusCount);
            int tex = 0
                    | (spriteStates[171] & 1)
                    | ((spriteStates[172] & 1) << 1)
                    | ((spriteStates[173] & 1) << 2)
                    | ((spriteStates[165] & 1) << 3)
                    | ((spriteStates[166] & 1) << 4)
                    | ((spriteStates[167] & 1) << 5);
            // Bits 6..11 are written only while steerTimer is negative. A complete triple stores
            // all of its bits: 448 covers bits 6-8 and 3584 covers bits 9-11.
            if (steerTimer < 0) {
                if ((spriteStates[159] <= 0) || (spriteStates[160] <= 0) || (spriteStates[161] <= 0)) {
                    tex = tex | ((1 & (spriteStates[159] | (spriteStates[159] >> 1))) << 6);
                    tex = tex | ((1 & (spriteStates[160] | (spriteStates[159] >> 2))) << 7);
                    tex = tex | ((1 & (spriteStates[161] | (spriteStates[159] >> 3))) << 8);
                } else {
                    tex = tex | 448;
                }
                if ((spriteStates[162] <= 0) || (spriteStates[163] <= 0) || (spriteStates[164] <= 0)) {
                    tex = tex | ((1 & (spriteStates[162] | (spriteStates[162] >> 1))) << 9);
                    tex = tex | ((1 & (spriteStates[163] | (spriteStates[162] >> 2))) << 10);
                    tex = tex | ((1 & (spriteStates[164] | (spriteStates[162] >> 3))) << 11);
                } else {
                    tex = tex | 3584;
                }
            }
            dataOut.writeShort(tex);
            dataOut.writeShort(secondBonusCount);
            int posGrab = 0
                    | (spriteStates[224] & 1)
                    | ((spriteStates[225] & 1) << 1)
                    | ((spriteStates[226] & 1) << 2)
                    | ((spriteStates[218] & 1) << 3)
                    | ((spriteStates[219] & 1) << 4)
                    | ((spriteStates[220] & 1) << 5);
            if (steerTimer < 0) {
                if ((spriteStates[212] <= 0) || (spriteStates[213] <= 0) || (spriteStates[214] <= 0)) {
                    posGrab = posGrab | ((1 & (spriteStates[212] | (spriteStates[212] >> 1))) << 6);
                    posGrab = posGrab | ((1 & (spriteStates[213] | (spriteStates[212] >> 2))) << 7);
                    posGrab = posGrab | ((1 & (spriteStates[214] | (spriteStates[212] >> 3))) << 8);
                } else {
                    posGrab = posGrab | 448;
                }
                if ((spriteStates[215] <= 0) || (spriteStates[216] <= 0) || (spriteStates[217] <= 0)) {
                    posGrab = posGrab | ((1 & (spriteStates[215] | (spriteStates[215] >> 1))) << 9);
                    posGrab = posGrab | ((1 & (spriteStates[216] | (spriteStates[215] >> 2))) << 10);
                    posGrab = posGrab | ((1 & (spriteStates[217] | (spriteStates[215] >> 3))) << 11);
                } else {
                    posGrab = posGrab | 3584;
                }
            }
            dataOut.writeShort(posGrab);
            // extra entries are numbered across all blocks
            int extraIndex = 0;
            int block = 0;
            // Block and entry counts are not written. Loading needs the same enemyCount, chainsPerEnemy
            // and enemies[4 + block*7] values to consume exactly these bytes.
            while (block < enemyCount) {
                dataOut.writeByte(enemies[3 + (block * 7)]);
                if (chainsPerEnemy > 0) {
                    int entry = 0;
                    while (entry < enemies[4 + (block * 7)]) {
                        // chains uses 26 ints per entry, and only the first int of each entry
                        // is saved.
                        dataOut.writeByte(chains[extraIndex++ * 26]);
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
     * newGame true starts a new game with defaults instead of reading the stream. A failed read leaves
     * the state partly restored.
     */
    public static final void loadGame(boolean newGame) {
        try {
            if (!newGame) {
                byte header = dataIn.readByte();
                boolean z = false;
                if ((header & 1) == 1) {
                    z = true;
                }
                freshStart = z;
                // Bit 1 picks both the wide canvas and colour mode 1.
                if ((header & 2) == 2) {
                    gameSpeed = 384;
                    gameMode = 1;
                } else {
                    gameSpeed = 256;
                    gameMode = 0;
                }
                // This return skips the index resets at the end of the method.
                if (freshStart) {
                    endBall();
                    return;
                }
                // Set before the remaining fields, because later checks in this method depend on
                // difficulty.
                setDifficulty(dataIn.readByte());
                nextExtraBall = dataIn.readInt();
                spriteTimer = dataIn.readShort();
                bonusTimer = dataIn.readShort();
                // A non-negative timer hides its sprite: 31 for spriteTimer and 30 for
                // bonusTimer.
                if (spriteTimer >= 0) {
                    hideSprite(31);
                }
                if (bonusTimer >= 0) {
                    hideSprite(30);
                }
                snakeRegrowTimer = dataIn.readInt();
                byte stateByte = dataIn.readByte();
                z = false;
                if ((stateByte & 1) != 0) {
                    z = true;
                }
                // inBattle stays clear until startBattle sets it, so that startBattle resets the camera
                // as on a first entry. It also resets invulnerableTime and craftLives, so it must
                // run before the later fields adjust the scene.
                inBattle = false;
                hintsShown = (stateByte & 0xFF) >> 1;
                if (z) {
                    startBattle();
                } else {
                    spawnBall(0, 49280, 73088, 0, 0, 4194303, true);
                    showArea(0);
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
                        hideSprite(37 + section);
                        clearFlag(2, section + 1);
                    }
                    section = section + 1;
                }
                setGauge(0, dataIn.readByte());
                // With gauge 0 at 100 or more, sprites 30 and 31 are hidden and all first-area
                // sprites are released at once.
                if (gauges[0] >= 100) {
                    hideSprite(30);
                    hideSprite(31);
                    showSprite(18);
                    showSprite(19);
                    showSprite(16);
                    showSprite(17);
                    showSprite(13);
                    showSprite(14);
                    showSprite(15);
                    showSprite(10);
                    showSprite(11);
                    showSprite(12);
                    showSprite(23);
                    showSprite(24);
                    showSprite(25);
                    showSprite(20);
                    showSprite(21);
                    showSprite(22);
                    showSprite(28);
                    showSprite(29);
                    showSprite(26);
                    showSprite(27);
                }
                short s = dataIn.readShort();
                spriteStates[18] = (byte) (s & 1);
                spriteStates[19] = (byte) ((s >> 1) & 1);
                spriteStates[16] = (byte) ((s >> 2) & 1);
                spriteStates[17] = (byte) ((s >> 3) & 1);
                spriteStates[13] = (byte) ((s >> 4) & 1);
                spriteStates[14] = (byte) ((s >> 5) & 1);
                spriteStates[15] = (byte) ((s >> 6) & 1);
                spriteStates[10] = (byte) ((s >> 7) & 1);
                spriteStates[11] = (byte) ((s >> 8) & 1);
                spriteStates[12] = (byte) ((s >> 9) & 1);
                // These follow-up actions are queued only while gauge 0 is below 100.
                if (gauges[0] < 100) {
                    if ((spriteStates[18] & 1) == 1) {
                        if ((spriteStates[19] & 1) == 1) {
                            enqueueNormal(33, 1, 4194303);
                        }
                    }
                    if ((spriteStates[16] & 1) == 1) {
                        if ((spriteStates[17] & 1) == 1) {
                            enqueueNormal(32, 1, 4194303);
                        }
                    }
                }
                setGauge(1, dataIn.readByte());
                if (gauges[1] >= 100) {
                    showSprite(77);
                    showSprite(76);
                    showSprite(75);
                    showSprite(80);
                    showSprite(79);
                    showSprite(78);
                    showSprite(81);
                    showSprite(82);
                    showSprite(83);
                    showSprite(84);
                    showSprite(85);
                    showSprite(86);
                }
                byte savedChain = dataIn.readByte();
                // Trims the live chain down to the saved length. This loop ends only if shortenSnake
                // shortens snakeLength.
                while (savedChain < snakeLength) {
                    shortenSnake(snakeLength - 1);
                }
                s = dataIn.readShort();
                // Bits 0..5 clear hide a sprite pair and lock bodyActive[78..83]. Bits 6..11 set
                // release the triple sprites.
                if ((s & 1) == 0) {
                    hideSprite(87);
                    hideSprite(90);
                    bodyActive[78] = false;
                }
                if ((s & 2) == 0) {
                    hideSprite(88);
                    hideSprite(91);
                    bodyActive[79] = false;
                }
                if ((s & 4) == 0) {
                    hideSprite(89);
                    hideSprite(92);
                    bodyActive[80] = false;
                }
                if ((s & 8) == 0) {
                    hideSprite(93);
                    hideSprite(96);
                    bodyActive[81] = false;
                }
                if ((s & 16) == 0) {
                    hideSprite(94);
                    hideSprite(97);
                    bodyActive[82] = false;
                }
                if ((s & 32) == 0) {
                    hideSprite(95);
                    hideSprite(98);
                    bodyActive[83] = false;
                }
                if ((s & 64) != 0) {
                    showSprite(77);
                }
                if ((s & 128) != 0) {
                    showSprite(76);
                }
                if ((s & 256) != 0) {
                    showSprite(75);
                }
                if ((s & 512) != 0) {
                    showSprite(80);
                }
                if ((s & 1024) != 0) {
                    showSprite(79);
                }
                if ((s & 2048) != 0) {
                    showSprite(78);
                }
                if ((s & 4096) == 0) {
                    hideSprite(107);
                    bodyActive[77] = false;
                }
                bonusCount = dataIn.readShort();
                // 25600 fits in a signed short, so this bonus threshold survives the
                // writeShort/readShort round trip.
                if ((difficulty > 0) && (bonusCount >= 25600)) {
                    bodyActive[84] = true;
                    bodyActive[41] = false;
                    showSprite(175);
                    showSprite(174);
                    showSprite(149);
                    showSprite(153);
                    showSprite(154);
                    showSprite(159);
                    showSprite(160);
                    showSprite(161);
                    showSprite(162);
                    showSprite(163);
                    showSprite(164);
                    showSprite(165);
                    showSprite(166);
                    showSprite(167);
                    showSprite(171);
                    showSprite(172);
                    showSprite(173);
                    showSprite(168);
                    showSprite(169);
                    showSprite(170);
                    // The same enemy cleanup runs for both bonus counters.
                    int enemy = 0;
                    while (enemy < orbiterCount) {
                        bodyActive[22 + enemy] = false;
                        hideSprite(178 + enemy);
                        enemy = enemy + 1;
                    }
                }
                s = dataIn.readShort();
                if ((s & 1) != 0) {
                    showSprite(171);
                }
                if ((s & 2) != 0) {
                    showSprite(172);
                }
                if ((s & 4) != 0) {
                    showSprite(173);
                }
                // saveGame reads bits 0..2 from spriteStates[171..173], and load passes them to
                // showSprite under the same numbers. This triple check must stay after those
                // calls.
                if ((spriteStates[171] & 1) == 1) {
                    if ((spriteStates[172] & 1) == 1) {
                        if ((spriteStates[173] & 1) == 1) {
                            showSprite(149);
                        }
                    }
                }
                if ((s & 8) != 0) {
                    showSprite(165);
                }
                if ((s & 16) != 0) {
                    showSprite(166);
                }
                if ((s & 32) != 0) {
                    showSprite(167);
                }
                if ((s & 64) != 0) {
                    showSprite(159);
                }
                if ((s & 128) != 0) {
                    showSprite(160);
                }
                if ((s & 256) != 0) {
                    showSprite(161);
                }
                // Like the check above, this relies on the releases of 159..161 having already
                // run.
                if ((spriteStates[159] & 1) == 1) {
                    if ((spriteStates[160] & 1) == 1) {
                        if ((spriteStates[161] & 1) == 1) {
                            enqueueNormal(159, 4, 4194303);
                            enqueueNormal(160, 5, 4194303);
                            enqueueNormal(161, 6, 4194303);
                        }
                    }
                }
                if ((s & 512) != 0) {
                    showSprite(162);
                }
                if ((s & 1024) != 0) {
                    showSprite(163);
                }
                if ((s & 2048) != 0) {
                    showSprite(164);
                }
                if ((spriteStates[162] & 1) == 1) {
                    if ((spriteStates[163] & 1) == 1) {
                        if ((spriteStates[164] & 1) == 1) {
                            enqueueNormal(162, 4, 4194303);
                            enqueueNormal(163, 5, 4194303);
                            enqueueNormal(164, 6, 4194303);
                        }
                    }
                }
                secondBonusCount = dataIn.readShort();
                if ((difficulty > 1) && (secondBonusCount >= 25600)) {
                    showSprite(228);
                    showSprite(227);
                    bodyActive[85] = true;
                    bodyActive[65] = false;
                    showSprite(200);
                    showSprite(206);
                    showSprite(207);
                    showSprite(212);
                    showSprite(213);
                    showSprite(214);
                    showSprite(215);
                    showSprite(216);
                    showSprite(217);
                    showSprite(218);
                    showSprite(219);
                    showSprite(220);
                    showSprite(224);
                    showSprite(225);
                    showSprite(226);
                    showSprite(221);
                    showSprite(222);
                    showSprite(223);
                    int enemy = 0;
                    while (enemy < orbiterCount) {
                        bodyActive[22 + enemy] = false;
                        hideSprite(178 + enemy);
                        enemy = enemy + 1;
                    }
                }
                s = dataIn.readShort();
                if ((s & 1) != 0) {
                    showSprite(224);
                }
                if ((s & 2) != 0) {
                    showSprite(225);
                }
                if ((s & 4) != 0) {
                    showSprite(226);
                }
                if ((spriteStates[224] & 1) == 1) {
                    if ((spriteStates[225] & 1) == 1) {
                        if ((spriteStates[226] & 1) == 1) {
                            showSprite(200);
                        }
                    }
                }
                if ((s & 8) != 0) {
                    showSprite(218);
                }
                if ((s & 16) != 0) {
                    showSprite(219);
                }
                if ((s & 32) != 0) {
                    showSprite(220);
                }
                if ((s & 64) != 0) {
                    showSprite(212);
                }
                if ((s & 128) != 0) {
                    showSprite(213);
                }
                if ((s & 256) != 0) {
                    showSprite(214);
                }
                if ((spriteStates[212] & 1) == 1) {
                    if ((spriteStates[213] & 1) == 1) {
                        if ((spriteStates[214] & 1) == 1) {
                            enqueueNormal(212, 4, 4194303);
                            enqueueNormal(213, 5, 4194303);
                            enqueueNormal(214, 6, 4194303);
                        }
                    }
                }
                if ((s & 512) != 0) {
                    showSprite(215);
                }
                if ((s & 1024) != 0) {
                    showSprite(216);
                }
                if ((s & 2048) != 0) {
                    showSprite(217);
                }
                if ((spriteStates[215] & 1) == 1) {
                    if ((spriteStates[216] & 1) == 1) {
                        if ((spriteStates[217] & 1) == 1) {
                            enqueueNormal(215, 4, 4194303);
                            enqueueNormal(216, 5, 4194303);
                            enqueueNormal(217, 6, 4194303);
                        }
                    }
                }
                // extra entries are numbered across all blocks
                int extraIndex = 0;
                int block = 0;
                while (block < enemyCount) {
                    int blockBase = block * 7;
                    enemies[3 + blockBase] = dataIn.readByte();
                    // Each block whose saved byte is zero or negative lowers enemiesLeft once.
                    if (enemies[3 + blockBase] <= 0) {
                        enemiesLeft--;
                    }
                    if (chainsPerEnemy > 0) {
                        int entry = 0;
                        while (entry < enemies[4 + blockBase]) {
                            chains[extraIndex++ * 26] = dataIn.readByte();
                            entry = entry + 1;
                        }
                    }
                    block = block + 1;
                }
                // Skipped when spriteStates[89] bit 0 is set. Otherwise the bonus count decides between
                // queuing sprites 99/100 and releasing them.
                if ((difficulty > 0) && ((spriteStates[89] & 1) != 1)) {
                    if (bonusCount < 25600) {
                        enqueueNormal(99, 5, 4194303);
                        enqueueNormal(100, 4, 4194303);
                    } else {
                        showSprite(99);
                        showSprite(100);
                    }
                }
                if ((difficulty > 1) && ((spriteStates[95] & 1) != 1)) {
                    if (secondBonusCount < 25600) {
                        enqueueNormal(101, 5, 4194303);
                        enqueueNormal(102, 4, 4194303);
                    } else {
                        showSprite(101);
                        showSprite(102);
                    }
                }
            } else {
                freshStart = false;
                setDifficulty(0);
                score = 0;
                inBattle = false;
                hintsShown = 0;
                showArea(0);
                // New-game defaults. The scene is set before the shared resets below.
                nextExtraBall = 400000;
            }
            // Both paths end here, but the freshStart return and any caught exception skip these
            // resets.
            ballCount = 1;
            currentAreaIndex = -1;
            currentEventIndex = -1;
            finishedArea = -1;
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static final void showSummary() {
        aimAtArea(inBattle ? 2 : 0);
        StringBuffer buffer = new StringBuffer();
        String text;
        if (extraBallTurn) {
            buffer.append(messages[72]);
            buffer.append("\n");
        }

        buffer.append(playerNames[currentPlayer]);
        buffer.append("\n");
        // Difficulty is shown 1-based. Values of 4 and above use a fixed message instead.
        if (difficulty < 4) {
            text = replacePlaceholder(messages[69], (new StringBuffer()).append(difficulty + 1).toString(), 1);
            buffer.append(text);
        } else {
            buffer.append(messages[71]);
        }

        buffer.append("\n");
        // The remaining count is shown as 4 - ballsLeft.
        text = replacePlaceholder(messages[70], (new StringBuffer()).append(4 - ballsLeft).toString(), 1);
        buffer.append(text);
        showMessageEx(buffer.toString(), 4194303, true, true);
        messageVisible = true;

        boolean hint = false;
        // The hint is set only on ballsLeft 3 while hintsShown bit 0 is still clear.
        if (ballsLeft == 3 && (hintsShown & 1) == 0) {
            hint = true;
        }

        noticePending = hint;
        launchPending = true;
    }

    public static final void playFlipperSound(boolean success) {
        // Nothing plays in state 2. Success plays 15 while continues remain and 13 otherwise;
        // failure plays 14.
        if (currentArea == 2) {
        } else {
            if (success) {
                if (powerUpTimer > 0) {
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
     * Reselecting the current scene skips all messages but still calls showArea. Each intro
     * message shows once, guarded by its own hintsShown bit: 2, 4 and 8 for difficulty 0 to 2
     * in scene 1, 32 for scene 2, and 16 shared by scenes 3 and 4.
     */
    public static final void enterArea(int scene) {
        String text;
        hudDirty = true;
        if (scene != currentArea) {
            switch (scene) {
                case 0:
                    if (!tilted) {
                        showMessage(messages[75], 2000, false);
                    }
                    break;
                case 1:
                    if (!tilted) {
                        if (difficulty == 0 && (hintsShown & 2) == 0) {
                            hintsShown |= 2;
                            aimAtArea(scene);
                            showMessageEx(messages[81], 4194303, true, true);
                            messageVisible = true;
                            // break leaves the switch, so the plain message is skipped but
                            // showArea still runs.
                            break;
                        }

                        if (difficulty == 1 && (hintsShown & 4) == 0) {
                            hintsShown |= 4;
                            aimAtArea(scene);
                            showMessageEx(messages[82], 4194303, true, true);
                            messageVisible = true;
                            break;
                        }

                        if (difficulty == 2 && (hintsShown & 8) == 0) {
                            hintsShown |= 8;
                            aimAtArea(scene);
                            showMessageEx(messages[83], 4194303, true, true);
                            messageVisible = true;
                            break;
                        }

                        showMessage(messages[76], 2000, false);
                    }
                    break;
                case 2:
                    if (!tilted) {
                        if ((hintsShown & 32) == 0) {
                            hintsShown |= 32;
                            aimAtArea(scene);
                            showMessageEx(messages[84], 4194303, true, true);
                            messageVisible = true;
                            break;
                        }

                        showMessage(messages[77], 2000, false);
                    }
                    break;
                case 3:
                case 4:
                    if (!tilted) {
                        if ((hintsShown & 16) == 0) {
                            hintsShown |= 16;
                            aimAtArea(scene);
                            showMessageEx(messages[85], 4194303, true, true);
                            messageVisible = true;
                            break;
                        }

                        if (lastKick != 0 && lastKick != 1) {
                            text = scene == 3 ? messages[78] : messages[79];
                            showMessage(text, 2000, false);
                        } else {
                            // addPoints scales the 2000 by ballCount, while the text always shows
                            // 2000.
                            addPoints(2000);
                            text = replacePlaceholder(messages[108], "2000", 1);
                            showMessage(text, 2000, false);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        showArea(scene);
    }

    public static final void addEdgeSpark(int x, int y) {
        if (powerUpTimer >= 0) {
            addChainedSpark(x, y);
        } else if (sparkCount > 0 && (sparks[(sparkCount - 1) * 3] & 2) != 0 && sparks[(sparkCount - 1) * 3] >> 2 < 1000) {
            addSpark(x, y, true, false);
        }

    }

    public static final void aimAtArea(int index) {
        // + binds tighter than <<, so the offsets are relative to (64, 57) and the sum is shifted
        // into 8.8. areaOrigins holds 10 pairs, so index runs from 0 to 9.
        aimCamera(areaOrigins[index * 2] + 64 << 8, areaOrigins[index * 2 + 1] + 57 << 8);
    }

    public static final void tilt() {
        hideSprite(13);
        hideSprite(14);
        hideSprite(15);
        hideSprite(10);
        hideSprite(11);
        hideSprite(12);
        hideSprite(18);
        hideSprite(19);
        hideSprite(16);
        hideSprite(17);
        hideSprite(31);
        hideSprite(30);
        hideSprite(33);
        hideSprite(32);
        hideSprite(36);
        bodyActive[0] = false;
        hideSprite(57);
        hideSprite(58);
        hideSprite(59);
        hideSprite(60);
        bodyActive[2] = false;

        // This covers sprites 37 to 56.
        for (int i = 0; i < 20; ++i) {
            hideSprite(37 + i);
        }

        // This loop ends only if removeShip(0) lowers shipCount. Each removed entry first leaves
        // a bubble at its position.
        while (shipCount > 0) {
            int eventX = ships[1];
            int eventY = ships[2];
            addExplosion(eventX, eventY);
            removeShip(0);
        }

        hideSprite(90);
        hideSprite(91);
        hideSprite(92);
        hideSprite(96);
        hideSprite(97);
        hideSprite(98);
        hideSprite(103);
        hideSprite(104);
        hideSprite(105);
        hideSprite(106);

        // This loop ends only if shortenSnake(0) lowers snakeLength.
        while (snakeLength > 0) {
            int cellX = snakeSegments[1];
            int cellY = snakeSegments[2];
            addExplosion(cellX, cellY);
            shortenSnake(0);
        }

        hideSprite(77);
        hideSprite(76);
        hideSprite(75);
        hideSprite(80);
        hideSprite(79);
        hideSprite(78);
        hideSprite(149);
        hideSprite(153);
        hideSprite(154);
        hideSprite(159);
        hideSprite(160);
        hideSprite(161);
        hideSprite(162);
        hideSprite(163);
        hideSprite(164);
        hideSprite(165);
        hideSprite(166);
        hideSprite(167);
        hideSprite(171);
        hideSprite(172);
        hideSprite(173);
        hideSprite(175);
        hideSprite(155);
        hideSprite(156);
        hideSprite(157);
        hideSprite(158);
        bonusCount = 0;
        hideSprite(200);
        hideSprite(206);
        hideSprite(207);
        hideSprite(212);
        hideSprite(213);
        hideSprite(214);
        hideSprite(215);
        hideSprite(216);
        hideSprite(217);
        hideSprite(218);
        hideSprite(219);
        hideSprite(220);
        hideSprite(224);
        hideSprite(225);
        hideSprite(226);
        hideSprite(228);
        hideSprite(208);
        hideSprite(209);
        hideSprite(210);
        hideSprite(211);
        secondBonusCount = 0;
        steerTimer = -1;
        // With powerUpTimer at -1, addEdgeSpark takes its second branch, and a successful
        // playFlipperSound plays 13.
        powerUpTimer = -1;
        showMessageColored(messages[105], 4194303, false, true, 13639712, 789, 13639712);
        kickArea(4);
        kickArea(5);
        playSound(19, 128, 1);
    }

    public static final void updateUnlocks() {
        showSprite(77);
        showSprite(76);
        showSprite(75);
        showSprite(80);
        showSprite(79);
        showSprite(78);
        showSprite(81);
        showSprite(82);
        showSprite(83);
        showSprite(84);
        showSprite(85);
        showSprite(86);
        // Sprites 99 and 100 are released only once gauges[3] reaches 100, and 101 and 102 only
        // once gauges[4] does.
        if (gauges[3] >= 100) {
            showSprite(99);
            showSprite(100);
        }

        if (gauges[4] >= 100) {
            showSprite(101);
            showSprite(102);
        }

    }

    public static final boolean drawBackground() {
        paintGraphics.setColor(0);
        paintGraphics.fillRect(0, 0, 128, 160);
        paintGraphics.setColor(789);
        // The inset box leaves one line of font 0 free at the bottom of the 128x160 area.
        paintGraphics.fillRect(8, 8, 128 - 8 * 2, 159 - 8 * 2 - fontHeight(0));
        paintGraphics.setColor(32894);
        paintGraphics.drawRect(8, 8, 128 - 8 * 2, 159 - 8 * 2 - fontHeight(0));
        return true;
    }

    public static final void fillPanel(Graphics graphics, int x, int y, int height) {
        int color;
        // This draws only while blinkOn is set and puts back the previous colour.
        if (blinkOn) {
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
                        drawFrame(paintGraphics, startFrame, x + (sinTable[(angle + fx) % 360] * radius >> 15), y + (sinTable[(angle + fx + 90) % 360] * radius >> 15), Graphics.HCENTER | Graphics.VCENTER, 0);
                    }
                } else if (stage == 0) {
                    if ((time & 255) < 128) {
                        drawFrame(paintGraphics, 60, x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
                    } else {
                        drawFrame(paintGraphics, 61, x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
                    }
                }
            }
        }

    }

    public static final void drawSpinner(int x, int y) {
        // The centre frame alternates between 60 and 61 every 128 units and is drawn only before
        // 2000.
        int baseFrame = (sceneTimer & 255) < 128 ? 1 : 0;
        baseFrame += 60;
        if (sceneTimer < 2000) {
            drawFrame(paintGraphics, baseFrame, x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
        }

        for (int wave = 0; wave < 8; ++wave) {
            int trigger;
            // Wave starts fall at wave² * 300 / 8: 0, 37, 150, 337, 600, 937, 1350 and 1837. Each
            // wave lives 500 units, growing to radius 62 while its frame steps from 59 down to 57.
            if ((trigger = sceneTimer - wave * wave * 300 / 8) >= 0 && trigger < 500) {
                int radius = trigger / 8;
                int stageFrame = 59 - trigger / 170;

                for (int angle = 0; angle < 360; angle += 45) {
                    drawFrame(paintGraphics, stageFrame, x + (radius * sinTable[(angle + wave * 8) % 360] >> 15), y + (radius * sinTable[(angle + 90 + wave * 8) % 360] >> 15), Graphics.HCENTER | Graphics.VCENTER, 0);
                }
            }
        }

    }

    // Each of the two key sequences switches on its own cheat
    public static final void checkCheatKeys() {
        if (isSequenceMatch(new int[]{105, 104, 100, 105, 102})) {
            indexTable[474] = 0;
        } else if (isSequenceMatch(new int[]{104, 101, 106, 100, 103})) {
            debugMode = true;
        }

    }

    /**
     * The point is measured against the line through both ends. The box check, grown by the
     * radius, rejects points far beyond the ends. A segment shorter than 1/16 px, whose squared
     * length >> 8 the projection would divide by zero, never hits.
     */
    public static final boolean circleHitsSegment(int px, int py, int x1, int y1, int x2, int y2, int radius) {
        int minX;
        int minY;
        int maxX;
        int maxY;
        if ((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1) >> 8 == 0) {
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
        balls[index * 6 + 2] = -balls[index * 6 + 2];
        balls[index * 6 + 3] = -balls[index * 6 + 3];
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
            long cross1 = crossDiff(rx1, ry1, rx2, ry2);
            long cross2 = crossDiff(rx3, ry3, rx4, ry4);
            long denom;
            if ((denom = crossDiff(rx1 - rx2, ry1 - ry2, rx3 - rx4, ry3 - ry4)) == 0L) {
                return false;
            } else {
                // For (0,0)-(512,0) against (256,-256)-(256,256): the centre is (256,0), denom is
                // 1024 and both numerators are 0, so out becomes (256,0).
                out[0] = (int)((crossDiff(cross1, rx1 - rx2, cross2, rx3 - rx4) << 8) / denom);
                out[1] = (int)((crossDiff(cross1, ry1 - ry2, cross2, ry3 - ry4) << 8) / denom);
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

    public static final void addPoints(int amount) {
        // With ballCount 0 nothing is added, but the HUD is still marked dirty.
        score += amount * ballCount;
        hudDirty = true;
    }

    public static final void loadTables() {
        areaSprites = loadByteBlock(0, 24042, 19, null);
        areaOrigins = loadShortBlock(0, 26591, 20, null);
        flipperKicks = loadByteBlock(0, 23556, 14, null);
        spriteData = loadShortBlock(0, 24061, 2530, null);
        kickData = loadIntBlock(0, 23570, 472, null);
        animDefs = loadIntBlock(0, 26611, 112, null);
        kickCurve = loadByteBlock(0, 26723, 16, null);
    }

    /**
     * Reads a flat short stream: a vertex count, two shorts per vertex, the body count, then per
     * body a value, an edge count and its edge chains. Every edge becomes five shorts in edgeData:
     * start vertex, end vertex, normal x, normal y and flags. edgeData has room for 2695 edges
     * across all bodies.
     */
    public static final void loadModel(short[] source) {
        loadingFrame(-1, -1);
        int readPos = 0;
        ++readPos;
        vertexData = new short[source[0] << 1];

        int k;
        for (k = 0; k < vertexData.length; ++k) {
            vertexData[k] = source[readPos++];
        }

        bodyCount = source[readPos++];
        edgeData = new short[13475];
        groupOffsets = new int[bodyCount * 2];
        bodyLayers = new short[bodyCount];
        bodyBounds = new int[bodyCount * 4];
        bodyOffsets = new short[bodyCount * 2];
        spriteOffsets = new short[502];

        int group;
        for (k = bodyCount * 2 - 1; k >= 0; --k) {
            // A vertex position is its palette value times 16 plus this per-body offset, which
            // starts at zero here.
            bodyOffsets[k] = 0;
        }

        int edges = 0;

        for (group = 0; group < bodyCount; ++group) {
            loadingFrame(-1, -1);
            bodyLayers[group] = source[readPos++];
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
                    int normalX = -((vertexData[(edgeData[groupOffsets[group] + edge * 5 + 1] << 1) + 1] << 4) + bodyOffsets[group * 2 + 1] - ((vertexData[(edgeData[groupOffsets[group] + edge * 5] << 1) + 1] << 4) + bodyOffsets[group * 2 + 1]));
                    int normalY = (vertexData[edgeData[groupOffsets[group] + edge * 5 + 1] << 1] << 4) + bodyOffsets[group * 2] - ((vertexData[edgeData[groupOffsets[group] + edge * 5] << 1] << 4) + bodyOffsets[group * 2]);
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
                bodyBounds[base + 2] = bodyBounds[base] = (vertexData[edgeData[groupOffsets[group]] << 1] << 4) + bodyOffsets[group * 2];
                bodyBounds[base + 3] = bodyBounds[base + 1] = (vertexData[(edgeData[groupOffsets[group]] << 1) + 1] << 4) + bodyOffsets[group * 2 + 1];

                for (int edgeIndex = 0; edgeIndex < groupCount; ++edgeIndex) {
                    int startX = (vertexData[edgeData[groupOffsets[group] + edgeIndex * 5] << 1] << 4) + bodyOffsets[group * 2];
                    int startY = (vertexData[(edgeData[groupOffsets[group] + edgeIndex * 5] << 1) + 1] << 4) + bodyOffsets[group * 2 + 1];
                    int endX = (vertexData[edgeData[groupOffsets[group] + edgeIndex * 5 + 1] << 1] << 4) + bodyOffsets[group * 2];
                    int endY = (vertexData[(edgeData[groupOffsets[group] + edgeIndex * 5 + 1] << 1) + 1] << 4) + bodyOffsets[group * 2 + 1];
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

        loadingFrame(-1, -1);
        // This runs only after every body's edges and bounds are filled.
        buildSpatialGrid();
    }

    public static final void initLayout() {
        // flipperKicks[0] and flipperKicks[1] are the counts of cells to set to type 0 and type 1.
        // The cell indices follow from index 2.
        for (int i = 2; i < 2 + flipperKicks[0]; ++i) {
            kickSides[flipperKicks[i]] = 0;
        }

        for (int i = 2 + flipperKicks[0]; i < 2 + flipperKicks[0] + flipperKicks[1]; ++i) {
            kickSides[flipperKicks[i]] = 1;
        }

        for (int i = 0; i < 12; ++i) {
            // This turns both coordinates of each of the 12 placements into 8.8 and adds 128, half
            // a unit, to centre them. Running it twice would convert and shift them again.
            kickData[10 + i * 9] = (kickData[10 + i * 9] << 8) + 128;
            kickData[10 + i * 9 + 1] = (kickData[10 + i * 9 + 1] << 8) + 128;
        }

        // 720 ints give 48 quads of 15.
        kickQuads = loadIntBlock(0, 4252, 720, null);
    }

    /**
     * Each quad is 15 ints. Offsets 0..3 hold a box minX, minY, maxX, maxY with exclusive
     * maximums, and offsets 4..13 hold points whose consecutive pairs form four edges. The box is
     * a cheap reject. The point must lie on the non-negative side of every edge, so a point on an
     * edge counts as inside.
     */
    public static final boolean insideQuad(int x, int y, int quad) {
        int base = quad * 15;
        if (x >= kickQuads[base] && x < kickQuads[base + 2] && y >= kickQuads[base + 1] && y < kickQuads[base + 2 + 1]) {
            for (int corner = 3; corner < 7; ++corner) {
                if (edgeSign(kickQuads[base + (corner - 1) * 2], kickQuads[base + (corner - 1) * 2 + 1], kickQuads[base + corner * 2], kickQuads[base + corner * 2 + 1], x, y) < 0) {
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

		/**
		 * Acts only when the unit is idle (state 0) and its actor sits at zero offset. Each ball
		 * of the same group inside the quad gets a new velocity. The unit is then set to state 1
		 * and its bodies swapped whether or not a ball was hit. Returns whether any ball was hit.
		 */
		public static final boolean kickArea(int unit)
	{
		if (kickStates[unit] > 0)
		{
			return false;
		}
		else if (spriteOffsets[kickData[10 + (unit * 9 + 4)] * 2] != 0 || spriteOffsets[kickData[10 + (unit * 9 + 4)] * 2 + 1] != 0)
		{
			return false;
		}
		else
		{
			boolean hit = false;

			for (int ball = 0; ball < ballCount; ball++)
			{
				if (bodyLayers[kickData[10 + unit * 9 + 2]] == balls[ball * 6 + 4] && insideQuad(balls[ball * 6], balls[ball * 6 + 1], unit))
				{
					int dx = balls[ball * 6] - kickData[10 + unit * 9];
					int dy = balls[ball * 6 + 1] - kickData[10 + unit * 9 + 1];
					int distance = isqrt(dx * dx + dy * dy >> 8);
					int dirX = dx * 256 / distance;
					int dirY = dy * 256 / distance;
					int normalX = -dirX;
					// scaled is 8.8: the integer part picks a kickCurve pair and the low byte
					// blends; 600 gives step 2 and fraction 88 of 256.
					int scaled = distance * 2048 / kickQuads[unit * 15 + 14];
					int step = scaled >> 8;
					int fraction = scaled - (step << 8);

					// With the guards below, indexes stay within 16 bytes, so kickCurve must hold
					// eight x, y pairs.
					if (step < 0)
					{
						step = 0;
					}
					else if (step > 7)
					{
						step = 7;
					}

					int evenIndex = step << 1;
					int oddIndex = evenIndex + 1;
					// Each sample is weighted by (index + 7) / 8, so 7/8 at step 0 up to 14/8 at
					// step 7; samples past the last pair stay zero.
					int curveA = kickCurve[evenIndex] * (step + 7) >> 3;
					int curveB = 0;

					if (step <= 6)
					{
						curveB = kickCurve[evenIndex + 2] * (step + 8) >> 3;
					}

					int curveC = 0;

					if (step < 6)
					{
						curveC = kickCurve[evenIndex + 4] * (step + 9) >> 3;
					}

					int forceX = quadInterp(curveA, curveB, curveC, fraction);
					int curveD = kickCurve[oddIndex] * (step + 7) >> 3;
					int curveE = 0;

					if (step <= 6)
					{
						curveE = kickCurve[oddIndex + 2] * (step + 8) >> 3;
					}

					int curveF = 0;

					if (step < 6)
					{
						curveF = kickCurve[oddIndex + 4] * (step + 9) >> 3;
					}

					int forceY = quadInterp(curveD, curveE, curveF, fraction);

					if (kickSides[unit] == 0)
					{
						normalX = -normalX;
					}

					// Rotates the curve value into the frame given by the normal and the direction
					// to the ball; kickSides picks the mirror.
					int velocityX = normalX * forceX - dirY * forceY >> 8;
					int velocityY = dirY * forceX + normalX * forceY >> 8;

					if (kickSides[unit] == 1)
					{
						velocityX = -velocityX;
					}

					// kickData offset 8 scales the kick in eighths, so 8 leaves it unchanged.
					balls[ball * 6 + 2] = velocityX * kickData[10 + unit * 9 + 8] >> 3;
					balls[ball * 6 + 3] = velocityY * kickData[10 + unit * 9 + 8] >> 3;
					int box = unit * 15;

					// If this step crosses the edge between points 8 and 10, the ball is moved to
					// the crossing. When that point lies outside an adjacent edge, the crossing
					// with that side's edge is used instead.
					if (MainCanvas.intersectLines(crossing, balls[ball * 6], balls[ball * 6 + 1], balls[ball * 6] + balls[ball * 6 + 2], balls[ball * 6 + 1] + balls[ball * 6 + 3], kickQuads[box + 8], kickQuads[box + 8 + 1], kickQuads[box + 10], kickQuads[box + 10 + 1]))
					{
						int hitX = crossing[0];
						int hitY = crossing[1];

						if (MainCanvas.edgeSign(kickQuads[box + 6], kickQuads[box + 6 + 1], kickQuads[box + 8], kickQuads[box + 8 + 1], hitX, hitY) < 0 || MainCanvas.edgeSign(kickQuads[box + 10], kickQuads[box + 10 + 1], kickQuads[box + 12], kickQuads[box + 12 + 1], hitX, hitY) < 0)
						{
							if (kickSides[unit] == 0)
							{
								MainCanvas.intersectLines(crossing, balls[ball * 6], balls[ball * 6 + 1], balls[ball * 6] + balls[ball * 6 + 2], balls[ball * 6 + 1] + balls[ball * 6 + 3], kickQuads[box + 6], kickQuads[box + 6 + 1], kickQuads[box + 8], kickQuads[box + 8 + 1]);
							}
							else
							{
								MainCanvas.intersectLines(crossing, balls[ball * 6], balls[ball * 6 + 1], balls[ball * 6] + balls[ball * 6 + 2], balls[ball * 6 + 1] + balls[ball * 6 + 3], kickQuads[box + 10], kickQuads[box + 10 + 1], kickQuads[box + 12], kickQuads[box + 12 + 1]);
							}

							hitX = crossing[0];
							hitY = crossing[1];
						}

						balls[ball * 6] = hitX;
						balls[ball * 6 + 1] = hitY;
					}

					hit = true;
					// Holds the last unit that struck a ball.
					lastKick = unit;
				}
			}

			// The unit stays spent until resetKickArea sets it back to 0.
			kickStates[unit] = 1;
			MainCanvas.hideSprite(kickData[10 + unit * 9 + 4]);
			MainCanvas.showSprite(kickData[10 + unit * 9 + 5]);
			bodyActive[kickData[10 + unit * 9 + 2]] = false;
			bodyActive[kickData[10 + unit * 9 + 3]] = true;
			return hit;
		}
	}

		/**
		 * Returns the unit to idle unless a ball is still inside its quad, which leaves it at
		 * state 2. Units 4 and 5 are left alone once tilted is set.
		 */
		public static final void resetKickArea(int unit)
	{
		if (tilted && (unit == 4 || unit == 5))
		{
			return;
		}

		kickStates[unit] = 0;

		for (int ball = 0; ball < ballCount; ball++)
		{
			if (insideQuad(balls[ball * 6], balls[ball * 6 + 1], unit))
			{
				kickStates[unit] = 2;
			}
		}

		// Reverses the sprite flags and body unlocks set by kickArea.
		if (kickStates[unit] == 0)
		{
			MainCanvas.showSprite(kickData[10 + unit * 9 + 4]);
			MainCanvas.hideSprite(kickData[10 + unit * 9 + 5]);
			bodyActive[kickData[10 + unit * 9 + 2]] = true;
			bodyActive[kickData[10 + unit * 9 + 3]] = false;
		}
	}

		/**
		 * Drops the sprite's queue entry if spriteStates bit 1 says it is queued, keeping the rest in
		 * order, then leaves spriteStates at 1.
		 */
		public static final void showSprite(int sprite)
	{
		if ((spriteStates[sprite] & 2) == 2)
		{
			for (int slot = 0; slot < activeSprites; slot++)
			{
				if (spriteQueue[slot << 1] >> 20 == sprite)
				{
					for (int next = slot + 1; next < activeSprites; next++)
					{
						spriteQueue[next - 1 << 1] = spriteQueue[next << 1];
						spriteQueue[(next - 1 << 1) + 1] = spriteQueue[(next << 1) + 1];
					}

					--activeSprites;
					break;
				}
			}
		}

		spriteStates[sprite] = 1;
	}

		/**
		 * Same removal as showSprite, but leaves spriteStates at 0.
		 */
		public static final void hideSprite(int sprite)
	{
		if ((spriteStates[sprite] & 2) == 2)
		{
			for (int slot = 0; slot < activeSprites; slot++)
			{
				if (spriteQueue[slot << 1] >> 20 == sprite)
				{
					for (int next = slot + 1; next < activeSprites; next++)
					{
						spriteQueue[next - 1 << 1] = spriteQueue[next << 1];
						spriteQueue[(next - 1 << 1) + 1] = spriteQueue[(next << 1) + 1];
					}

					--activeSprites;
					break;
				}
			}
		}

		spriteStates[sprite] = 0;
	}

		/**
		 * A negative duration does nothing. The sprite is always dequeued first, so it has at most
		 * one entry. With 32 entries queued, the new one is dropped and the sprite is left at
		 * spriteStates 0.
		 */
		public static final void enqueue(int sprite, int animation, int duration, boolean looping)
	{
		if (duration < 0)
		{
			return;
		}

		MainCanvas.hideSprite(sprite);

		if (activeSprites < 32)
		{
			if (duration == 0)
			{
				// Zero means the full length, low six bits times the rest: 0x143 gives 3 * 5 = 15.
				duration = (animDefs[animation << 1] & 63) * (animDefs[animation << 1] >> 6);
			}

			spriteQueue[activeSprites << 1] = sprite << 20;
			// The animation must fit in 9 bits and the duration in 22 bits, or the fields overlap.
			spriteQueue[(activeSprites << 1) + 1] = (looping ? 0x80000000 : 0) | (animation << 22) | duration;
			++activeSprites;
			spriteStates[sprite] = 2;
		}
	}

		public static final void enqueueNormal(int sprite, int animation, int duration)
	{
		MainCanvas.enqueue(sprite, animation, duration, false);
	}

		public static final void moveSprite(int actor, int dx, int dy)
	{
		spriteOffsets[actor * 2] += dx;
		spriteOffsets[actor * 2 + 1] += dy;
	}

		public static final void placeSprite(int actor, int x, int y)
	{
		// Sets the offset so that base << 8 plus offset equals the target; base 10 and target 3000
		// give offset 440.
		MainCanvas.moveSprite(actor, x - ((spriteData[10 + actor * 5 + 1] << 8) + spriteOffsets[actor * 2]), y - ((spriteData[10 + actor * 5 + 2] << 8) + spriteOffsets[actor * 2 + 1]));
	}

		public static final void moveBody(int body, int dx, int dy)
	{
		bodyOffsets[body * 2] += dx;
		bodyOffsets[body * 2 + 1] += dy;
	}

		public static final void resetSpritePosition(int actor)
	{
		MainCanvas.moveSprite(actor, -spriteOffsets[actor * 2], -spriteOffsets[actor * 2 + 1]);
	}

		public static final void resetBodyPosition(int body)
	{
		MainCanvas.moveBody(body, -bodyOffsets[body * 2], -bodyOffsets[body * 2 + 1]);
	}

		public static final void setSpriteFrame(int actor, int value)
	{
		spriteData[10 + actor * 5] = (short) value;
	}

		public static final void clearFlag(int body, int tag)
	{
		// Clears bit 0 on segments whose tag byte matches, which removes them from queryRegion
		// tests; the tag itself is kept.
		for (int segment = 0; segment < groupOffsets[bodyCount + body]; segment++)
		{
			if (edgeData[groupOffsets[body] + segment * 5 + 4] >> 8 == tag)
			{
				edgeData[groupOffsets[body] + segment * 5 + 4] &= 65534;
			}
		}
	}

		/**
		 * Bins every segment into 13 x 11 cells of 8192 units, using the current body offsets.
		 * queryRegion uses these entries only for bodies whose offset is zero.
		 */
		public static final void buildSpatialGrid()
	{
		gridColumns = 13;
		gridRows = 11;
		gridCells = new short[gridRows * gridColumns][];
		Vector[] cells = new Vector[gridRows * gridColumns];

		for (int body = 0; body < bodyCount; body++)
		{
			for (int segment = 0; segment < groupOffsets[bodyCount + body]; segment++)
			{
				int startX = (vertexData[edgeData[groupOffsets[body] + segment * 5] << 1] << 4) + bodyOffsets[body * 2];
				int startY = (vertexData[(edgeData[groupOffsets[body] + segment * 5] << 1) + 1] << 4) + bodyOffsets[body * 2 + 1];
				int endX = (vertexData[edgeData[groupOffsets[body] + segment * 5 + 1] << 1] << 4) + bodyOffsets[body * 2];
				int endY = (vertexData[(edgeData[groupOffsets[body] + segment * 5 + 1] << 1) + 1] << 4) + bodyOffsets[body * 2 + 1];
				// Grid cells are 8192 units wide and high
				int minColumn = min(gridColumns - 1, max(0, startX / 8192));
				// Clamping puts points outside the grid into border cells.
				int maxColumn = min(gridColumns - 1, max(0, endX / 8192));
				int minRow = min(gridRows - 1, max(0, startY / 8192));
				int maxRow = min(gridRows - 1, max(0, endY / 8192));

				// Endpoints can run in either direction, so the ranges are ordered.
				if (maxColumn < minColumn)
				{
					int swap = minColumn;
					minColumn = maxColumn;
					maxColumn = swap;
				}

				if (maxRow < minRow)
				{
					int swap = minRow;
					minRow = maxRow;
					maxRow = swap;
				}

				for (int row = minRow; row <= maxRow; row++)
				{
					for (int column = minColumn; column <= maxColumn; column++)
					{
						if (MainCanvas.segmentIntersectsRect((vertexData[edgeData[groupOffsets[body] + segment * 5] << 1] << 4) + bodyOffsets[body * 2], (vertexData[(edgeData[groupOffsets[body] + segment * 5] << 1) + 1] << 4) + bodyOffsets[body * 2 + 1], (vertexData[edgeData[groupOffsets[body] + segment * 5 + 1] << 1] << 4) + bodyOffsets[body * 2], (vertexData[(edgeData[groupOffsets[body] + segment * 5 + 1] << 1) + 1] << 4) + bodyOffsets[body * 2 + 1], column * 8192, row * 8192, (column + 1) * 8192, (row + 1) * 8192))
						{
							if (cells[row * gridColumns + column] == null)
							{
								cells[row * gridColumns + column] = new Vector(2, 2);
							}

							// The packing needs segment < 256 and body < 128, so the short stays
							// positive for the >> 8 in queryRegion.
							cells[row * gridColumns + column].addElement(new Short((short) (body << 8 | segment)));
						}
					}
				}
			}
		}

		int cell = 0;

		for (int row = 0; row < gridRows; row++)
		{
			for (int column = 0; column < gridColumns; column++)
			{
				if (cells[cell] != null)
				{
					gridCells[cell] = new short[cells[cell].size()];

					for (int index = 0; index < gridCells[cell].length; index++)
					{
						gridCells[cell][index] = (Short) cells[cell].elementAt(index);
					}
				}
				else
				{
					gridCells[cell] = null;
				}

				++cell;
			}
		}
	}

		public static final void startTransition(int direction)
	{
		if (tilted)
		{
			return;
		}

		// push is half of strength, so 768 gives 384.
		int strength = 768 + (nextRandomInt() >> 22);
		int push = strength * 128 >> 8;

		for (int ball = 0; ball < ballCount; ball++)
		{
			// Only balls with negative ballTimers are pushed.
			if (ballTimers[ball] < 0)
			{
				// Direction 0 is -x, 1 is +x, 2 is +y and 3 is -y.
				if (direction == 0)
				{
					balls[ball * 6 + 2] -= push;
				}
				else if (direction == 1)
				{
					balls[ball * 6 + 2] += push;
				}
				else if (direction == 2)
				{
					balls[ball * 6 + 3] += push;
				}
				else if (direction == 3)
				{
					balls[ball * 6 + 3] -= push;
				}
			}
		}

		nudgeDirection = direction;
		shakeTimer = 16;

		// A negative level means none. Each call adds 40, so calls from zero give 40, then 80 with
		// the warning, then 120, which saves, resets and sets tilted.
		if (tiltLevel < 0)
		{
			tiltLevel = 40;
		}
		else
		{
			tiltLevel += 40;
		}

		if (tilted)
		{
			if (tiltLevel > 90)
			{
				tiltLevel = 90;
			}
		}
		else if (tiltLevel > 90)
		{
			MainCanvas.writeSaveSlot();
			MainCanvas.tilt();
			tiltLevel = -1;
			tilted = true;
		}
		else if (tiltLevel > 60)
		{
			MainCanvas.showMessageEx(messages[106], 2000, false, true);
		}
	}

	/**
	 * The rectangle is half-open: left and top are inside, right and bottom are outside.
	 */
	public static final boolean segmentIntersectsRect(int x1, int y1, int x2, int y2, int left, int top, int right, int bottom)
	{
		if ((x1 < left && x2 < left) || (x1 >= right && x2 >= right) || (y1 < top && y2 < top) || (y1 >= bottom && y2 >= bottom))
		{
			return false;
		}
		else if ((x1 >= left && x1 < right && y1 >= top && y1 < bottom) || (x2 >= left && x2 < right && y2 >= top && y2 < bottom))
		{
			return true;
		}
		else
		{
			int cross;

			// Neither endpoint is inside, so the segment can hit only by crossing a side.
			if ((cross = MainCanvas.intersectYAt(top, x1, y1, x2, y2)) != -16000000 && cross >= left && cross < right)
			{
				return true;
			}

			if ((cross = MainCanvas.intersectYAt(bottom, x1, y1, x2, y2)) != -16000000 && cross >= left && cross < right)
			{
				return true;
			}

			if ((cross = MainCanvas.intersectXAt(left, x1, y1, x2, y2)) != -16000000 && cross >= top && cross < bottom)
			{
				return true;
			}

			if ((cross = MainCanvas.intersectXAt(right, x1, y1, x2, y2)) != -16000000 && cross >= top && cross < bottom)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	// Returns the x where the segment crosses the given y, or -16000000 if it does not
	public static final int intersectYAt(int y, int x1, int y1, int x2, int y2)
	{
		// Exactly one endpoint must lie below y, so y1 != y2 and the division is defined.
		if ((y1 < y && y2 < y) || (y1 >= y && y2 >= y))
		{
			return -16000000;
		}
		else
		{
			return x1 + (y - y1) * (x2 - x1) / (y2 - y1);
		}
	}

	// Returns the y where the segment crosses the given x, or -16000000 if it does not
	public static final int intersectXAt(int x, int x1, int y1, int x2, int y2)
	{
		// Exactly one endpoint must lie left of x, so x1 != x2 and the division is defined.
		if ((x1 < x && x2 < x) || (x1 >= x && x2 >= x))
		{
			return -16000000;
		}
		else
		{
			return y1 + (x - x1) * (y2 - y1) / (x2 - x1);
		}
	}

		/**
		 * Collects every collidable hit between start and end, nearest first, then walks them for
		 * the ball's group.
		 */
		public static final void queryRegion(int ball, int startX, int startY, int endX, int endY)
	{
		hitCount = 0;
		int minColumn = min(gridColumns - 1, max(0, startX / 8192));
		int maxColumn = min(gridColumns - 1, max(0, endX / 8192));
		int minRow = min(gridRows - 1, max(0, startY / 8192));
		int maxRow = min(gridRows - 1, max(0, endY / 8192));

		if (maxColumn < minColumn)
		{
			int swap = minColumn;
			minColumn = maxColumn;
			maxColumn = swap;
		}

		if (maxRow < minRow)
		{
			int swap = minRow;
			minRow = maxRow;
			maxRow = swap;
		}

		// Static bodies come from the grid
		for (int row = minRow; row <= maxRow; row++)
		{
			for (int column = minColumn; column <= maxColumn; column++)
			{
				int cell = row * gridColumns + column;

				if (gridCells[cell] != null)
				{
					for (int index = 0; index < gridCells[cell].length; index++)
					{
						int body = gridCells[cell][index] >> 8;
						int segment = gridCells[cell][index] & 255;

						if (bodyOffsets[body * 2] == 0 && bodyOffsets[body * 2 + 1] == 0 && bodyActive[body] && (edgeData[groupOffsets[body] + segment * 5 + 4] & 1) == 1)
						{
							MainCanvas.checkSegmentHit(startX, startY, endX, endY, body, segment);
						}
					}
				}
			}
		}

		// Moved bodies are tested against their shifted bounds
		for (int body = 0; body < bodyCount; body++)
		{
			int boundsIndex = body * 4;
			int offsetIndex = body * 2;

			// Checks whether the segment's extent overlaps the body's bounds moved by its offset,
			// borders included.
			if ((bodyOffsets[offsetIndex] != 0 || bodyOffsets[offsetIndex + 1] != 0) && bodyActive[body] && (startX >= bodyBounds[boundsIndex] + bodyOffsets[offsetIndex] || endX >= bodyBounds[boundsIndex] + bodyOffsets[offsetIndex]) && (startX <= bodyBounds[boundsIndex + 2] + bodyOffsets[offsetIndex] || endX <= bodyBounds[boundsIndex + 2] + bodyOffsets[offsetIndex]) && (startY >= bodyBounds[boundsIndex + 1] + bodyOffsets[offsetIndex + 1] || endY >= bodyBounds[boundsIndex + 1] + bodyOffsets[offsetIndex + 1]) && (startY <= bodyBounds[boundsIndex + 3] + bodyOffsets[offsetIndex + 1] || endY <= bodyBounds[boundsIndex + 3] + bodyOffsets[offsetIndex + 1]))
			{
				for (int segment = 0; segment < groupOffsets[bodyCount + body]; segment++)
				{
					if ((edgeData[groupOffsets[body] + segment * 5 + 4] & 1) == 1)
					{
						MainCanvas.checkSegmentHit(startX, startY, endX, endY, body, segment);
					}
				}
			}
		}

		// Walks hits nearest first: a refused event or a segment with bit 6 or 7 ends the walk,
		// and other hits only fire their event.
		for (int hit = 0; hit < hitCount; hit++)
		{
			if (bodyLayers[hitList[hit * 3 + 1]] == balls[ball * 6 + 4])
			{
				if (!MainCanvas.handleEvent(ball, hitList[hit * 3 + 1], edgeData[groupOffsets[hitList[hit * 3 + 1]] + hitList[hit * 3 + 2] * 5 + 4] >> 8))
				{
					hitDistance = -2;
					return;
				}

				if ((edgeData[groupOffsets[hitList[hit * 3 + 1]] + hitList[hit * 3 + 2] * 5 + 4] & 192) != 0)
				{
					// Takes the squared distance >> 8, which is never negative, so it cannot clash
					// with -1 or -2.
					hitDistance = hitList[hit * 3];
					hitBody = hitList[hit * 3 + 1];
					hitEdge = hitList[hit * 3 + 2];
					return;
				}
			}
		}

		hitDistance = -1;
	}

	public static final void checkSegmentHit(int startX, int startY, int endX, int endY, int body, int segment)
	{
		int edgeX1 = (vertexData[edgeData[groupOffsets[body] + segment * 5] << 1] << 4) + bodyOffsets[body * 2];
		int edgeY1 = (vertexData[(edgeData[groupOffsets[body] + segment * 5] << 1) + 1] << 4) + bodyOffsets[body * 2 + 1];
		int edgeX2 = (vertexData[edgeData[groupOffsets[body] + segment * 5 + 1] << 1] << 4) + bodyOffsets[body * 2];
		int edgeY2 = (vertexData[(edgeData[groupOffsets[body] + segment * 5 + 1] << 1) + 1] << 4) + bodyOffsets[body * 2 + 1];

		// On success crossing holds the crossing point.
		if (MainCanvas.segmentsCross(startX, startY, endX, endY, edgeX1, edgeY1, edgeX2, edgeY2) && MainCanvas.intersectLines(crossing, startX, startY, endX, endY, edgeX1, edgeY1, edgeX2, edgeY2))
		{
			// A hit 32 units away stores 1024 >> 8 = 4.
			int distance = (crossing[0] - startX) * (crossing[0] - startX) + (crossing[1] - startY) * (crossing[1] - startY) >> 8;
			boolean inserted = false;

			// Keep the hit list sorted by distance
			for (int slot = 0; slot < hitCount; slot++)
			{
				// Strict > puts equal distances after existing ones, so the hit found first stays
				// first.
				if (hitList[slot * 3] > distance)
				{
					for (int shift = hitCount; shift > slot; shift--)
					{
						hitList[shift * 3] = hitList[(shift - 1) * 3];
						hitList[shift * 3 + 1] = hitList[(shift - 1) * 3 + 1];
						hitList[shift * 3 + 2] = hitList[(shift - 1) * 3 + 2];
					}

					hitList[slot * 3] = distance;
					hitList[slot * 3 + 1] = body;
					hitList[slot * 3 + 2] = segment;
					inserted = true;
					break;
				}
			}

			if (!inserted)
			{
				hitList[hitCount * 3] = distance;
				hitList[hitCount * 3 + 1] = body;
				hitList[hitCount * 3 + 2] = segment;
			}

			++hitCount;
		}
	}
	public static final boolean stepBall(int ball, int delta) {
		int moveDist;
		int pushSteps;
		// Moves in steps until this frame's travel is used up.
		for (int remaining = 256; remaining > 0; remaining -= (pushSteps << 8) / moveDist + 1) {
			int velX = delta * balls[ball * 6 + 2] * remaining >> 14;
			int velY = delta * balls[ball * 6 + 3] * remaining >> 14;

			int accY = delta * (steerTimer > 0 ? 0 : 130) * remaining >> 14;
			// moveDist is the step length divided by 16, since the squared length is shifted right
			// 8 before the root.
			if ((moveDist = isqrt(velX * velX + velY * velY >> 8)) == 0) {
				// No move, only gravity.
				balls[ball * 6 + 3] += accY;
				return true;
			}

			queryRegion(ball, balls[ball * 6], balls[ball * 6 + 1],
					balls[ball * 6] + velX, balls[ball * 6 + 1] + velY);

			// No edge hit.
			if (hitDistance < 0) {
				if (hitDistance == -1) {
					int drag;
					if ((drag = steerTimer > 0 ? 32 : 0) > 0) {
						int dragX = drag * velX * delta / moveDist >> 4;
						int dragY = drag * velY * delta / moveDist >> 4;
						if (balls[ball * 6 + 2] > 0) {
							if ((balls[ball * 6 + 2] -= dragX) < 0)
								balls[ball * 6 + 2] = 0;
						} else if ((balls[ball * 6 + 2] -= dragX) > 0)
							balls[ball * 6 + 2] = 0;
						if (balls[ball * 6 + 3] > 0) {
							if ((balls[ball * 6 + 3] -= dragY) < 0)
								balls[ball * 6 + 3] = 0;
						} else if ((balls[ball * 6 + 3] -= dragY) > 0)
							balls[ball * 6 + 3] = 0;
					}
					balls[ball * 6] += velX;
					balls[ball * 6 + 1] += velY;
					balls[ball * 6 + 3] += accY;
					return true;
				}

				return false;
			}

			// The edge's normal.
			short normalX = edgeData[groupOffsets[hitBody] + hitEdge * 5 + 2];
			short normalY = edgeData[groupOffsets[hitBody] + hitEdge * 5 + 3];

			int dot;
			// No bounce while moving away from the edge.
			if ((dot = normalX * balls[ball * 6 + 2] + normalY * balls[ball * 6 + 3] >> 6) > 0) {
				balls[ball * 6 + 3] += accY;
				return true;
			}

			// Bounce along the normal.
			int reflectX = (dot >> 6) * (normalX >> 6) >> 10;
			int reflectY = (dot >> 6) * (normalY >> 6) >> 10;
			// 320/256 removes 1.25 times the computed normal component of the velocity.
			balls[ball * 6 + 2] -= 320 * reflectX >> 8;
			balls[ball * 6 + 3] -= 320 * reflectY >> 8;

			// Kicking edges push the ball off too.
			if (!tilted && (edgeData[groupOffsets[hitBody] + hitEdge * 5 + 4] & 0x80) != 0) {
				// Strength is the 0x7e bits times 64; for example, a flag of 0x8A gives 10 * 64 =
				// 640 before the random term.
				int base = 256 * (edgeData[groupOffsets[hitBody] + hitEdge * 5 + 4] & 0x7e) >> 2;
				int kick = base + (nextRandomInt() >> 23);
				balls[ball * 6 + 2] += kick * normalX >> 14;
				balls[ball * 6 + 3] += kick * normalY >> 14;
			}

			int vx = (velX << 8) / moveDist;
			int vy = (velY << 8) / moveDist;

			int startX = balls[ball * 6], startY = balls[ball * 6 + 1];

			// Vertex coordinates are shifted left by 4, then offset by the object's position to
			// reach ball coordinates.
			int corner1_x = (vertexData[edgeData[groupOffsets[hitBody] + hitEdge * 5] << 1] << 4)
					+ bodyOffsets[hitBody * 2];
			int corner1_y = (vertexData[(edgeData[groupOffsets[hitBody] + hitEdge * 5] << 1) + 1] << 4)
					+ bodyOffsets[hitBody * 2 + 1];
			int corner2_x = (vertexData[edgeData[groupOffsets[hitBody] + hitEdge * 5 + 1] << 1] << 4)
					+ bodyOffsets[hitBody * 2];
			int corner2_y = (vertexData[(edgeData[groupOffsets[hitBody] + hitEdge * 5 + 1] << 1) + 1] << 4)
					+ bodyOffsets[hitBody * 2 + 1];

			if (intersectLines(crossing,
					corner1_x, corner1_y,
					corner2_x, corner2_y,
					balls[ball * 6], balls[ball * 6 + 1],
					balls[ball * 6] + velX,
					balls[ball * 6 + 1] + velY))
				addEdgeSpark(crossing[0], crossing[1]);

			pushSteps = 0;
			// Push-out runs only when the move heads into or along the edge; otherwise the
			// position stays at the start of the step.
			if (normalX * vx + normalY * vy <= 0) {
				// Push the ball out past the edge along its move.
				do {
					startX += vx;
					startY += vy;
					pushSteps += 256;
				} while (crossProduct(corner1_x, corner1_y, corner2_x, corner2_y,
						startX, startY) >= 0);

				// The loop overshoots to the first point past the edge, so the ball is backed off
				// two steps.
				startX -= (vx << 1);
				startY -= (vy << 1);
			}

			balls[ball * 6] = startX;
			balls[ball * 6 + 1] = startY;
		}
		return true;
	}

	public static final boolean segmentsCross(int xa, int ya, int xb, int yb, int xc, int yc,
			int xd, int yd) {
		// Bounding boxes are rejected first on x, then on y, with either end of each segment
		// allowed to be the smaller one.
		if (xb - xa >= 0) {
			if (xd - xc >= 0) {
				if (xd < xa || xc > xb)
					return false;
			} else if (xc < xa || xd > xb)
				return false;
		} else if (xd - xc >= 0) {
			if (xd < xb || xc > xa)
				return false;
		} else if (xc < xb || xd > xa)
			return false;
		if (yb - ya >= 0) {
			if (yd - yc >= 0) {
				if (yd < ya || yc > yb)
					return false;
			} else if (yc < ya || yd > yb)
				return false;
		} else if (yd - yc >= 0) {
			if (yd < yb || yc > ya)
				return false;
		} else if (yc < yb || yd > ya)
			return false;

		int xi = 0;
		int yi = 0;
		boolean sts = false;

		// The test is one-sided: A must be strictly on the positive side of CD and B on the other
		// side or on it.
		if (crossProduct(xc, yc, xd, yd, xa, ya) > 0
				&& crossProduct(xc, yc, xd, yd, xb, yb) <= 0
				&& crossProduct(xa, ya, xb, yb, xd,
						yd) >= 0
				&& crossProduct(xa, ya, xb, yb, xc,
						yc) <= 0)
			sts = true;

		return sts;
	}

	public static final int crossProduct(int xa, int ya, int xb, int yb, int xc, int yc) {
		// Positive when C is left of A→B in y-up axes: A=(0,0), B=(1,0), C=(0,1) gives 0*1 -
		// (-1)*1 = 1. Differences over about 46340 overflow int.
		return (xc - xa) * (yc - yb) - (xc - xb) * (yc - ya);
	}

	public static final void spawnBall(int ball, int x, int y, int vx,
			int vy, int delay, boolean damp) {
		spawnBall(ball, x, y, vx, vy, delay, damp, -1);
	}

	public static final void spawnBall(int ball, int x, int y, int vx,
			int vy, int delay, boolean damp, int sound) {
		spawnBall(ball, x, y, vx, vy, delay, damp, sound, false);
	}

	public static final void spawnBall(int ball, int x, int y, int vx,
			int vy, int delay, boolean damp, int sound, boolean rawTime) {
		balls[ball * 6] = x;
		balls[ball * 6 + 1] = y;
		balls[ball * 6 + 2] = vx;
		balls[ball * 6 + 3] = vy;
		// Timers above 400 are a delay: the ball does not move until the timer falls to 400, when
		// its sound plays; a sound of -1 plays nothing.
		ballTimers[ball] = delay + 400;
		ballSounds[ball] = sound;
		ballFlags[ball] = 0;
		if (damp)
			ballFlags[ball] |= 1;
		if (rawTime)
			ballFlags[ball] |= 2;
	}

	public static final boolean isSequenceMatch(int[] seq) {
		// The write position is the oldest entry, so seq[0..4] is matched from the oldest key to
		// the newest; seq needs at least five entries.
		int pos = inputWritePos;

		for (int i = 0; i < 5; i++) {
			if (inputBuffer[pos] != seq[i]) {

				return false;
			}

			pos++;

			if (pos >= 5) {

				pos = 0;
			}
		}

		return true;
	}

	public static final void initGame() {

		areaWidth = 128;
		areaHeight = 115;
		gameMode = 0;
		inputWritePos = 0;
		inputBuffer = new int[5];
		menuStartTime = -1;
		currentArea = -1;
		gameSpeed = 256;
		nudgeDirection = 0;
		tiltLevel = -1;
		shakeTimer = -1;
		tilted = false;
		initTables();
		loadSpriteFrames(1);
		loadSpriteFrames(5);
		loadModel(loadShortBlock(0, 5284, 18272, null));
		loadTables();
		playerScores = new int[8];
		saveData = new byte[372];
		ballTimers = new int[10];
		ballFlags = new byte[10];
		ballSounds = new int[10];
		hitList = new int[96];
		// Six ints for each of ten balls: x, y, vx, vy, and two more.
		balls = new int[60];
		crossing = new int[2];
		spriteQueue = new int[64];
		// The length comes from bodyCount as it stands after the loading calls above.
		bodyActive = new boolean[bodyCount];
		kickStates = new byte[12];
		spriteStates = new byte[251];
		kickSides = new byte[12];
		initLayout();
		loadResources();
	}

	public static final void resetLevel() {
		// These fixed counts assume 110 objects, 251 tiles and 220 position shorts.
		for (int i = 0; i < 110; i++) {
			bodyActive[i] = true;
		}

		for (int i = 0; i < 251; i++) {
			spriteStates[i] = (byte) ((spriteData[10 + i * 5
					+ 4] & 1) == 1 ? 1
					: 0);
		}

		for (int i = 0; i < 12; i++) {
			resetKickArea(i);
		}

		for (int i = 0; i < bodyCount; i++) {

			// groupOffsets holds edge start offsets for each object, followed by each object's edge
			// count.
			for (int j = 0; j < groupOffsets[bodyCount + i]; j++) {
				edgeData[groupOffsets[i] + j * 5
						+ 4] |= 1;
			}
		}

		for (int idx = 0; idx < 220; idx++) {
			bodyOffsets[idx] = 0;
		}

		for (int idx = 0; idx < 502; idx++) {
			spriteOffsets[idx] = 0;
		}

		activeSprites = 0;

		// A timer of -1 leaves the first ball moving at once, with no delay.
		ballTimers[0] = -1;

		ballCount = 1;

		for (int i = 0; i < 12; i++) {
			resetKickArea(i);
		}

		tilted = false;
	}

	public static final void startRound() {
		elapsedTime = 0;
		lastFlipperSound = 0;
		endTransition();
		resetLevel();
		cameraTargetSet = false;
		ballOver = false;
		extraBallTurn = false;
		syncSaveData(!isContinued);
		saveProgress();
		screenState = 2;
		restartLevel();
		finished = false;
	}

	public static final void setFinished() {

		finished = true;
	}

	public static final void handleKeyPress(int keyCode) {
		inputBuffer[inputWritePos++] = keyCode;
		if (inputWritePos >= 5) {
			inputWritePos = 0;
		}
		checkCheatKeys();
		if (screenState == 4) {
			screenState = savedState;
		}
		if (hasKeyMapping(keyCode, 43)) {
			pauseGame();
			return;
		}
		if (screenState == 5 || screenState == 6) {
			if (hasKeyMapping(keyCode, 131099)) {
				scrollDown(4);
			}
			if (hasKeyMapping(keyCode, 131101)) {
				scrollDown(2);
			}
			// Confirming goes from the player results (5) to the high-score table (6), then ends
			// the game.
			if (hasKeyMapping(keyCode, 262153)) {
				resetKeys();
				if (screenState == 5) {
					screenState = 6;
					showResults();
				} else {
					setFinished();
				}
			}
			return;
		}
		if (screenState == 2) {
			if (hasKeyMapping(keyCode, 99) && !dialogActive && !tilted) {
				int moved = 0;
				for (int i = 2; i < 2 + flipperKicks[0]; i++) {
					if (kickArea(flipperKicks[i])) {
						moved = 1;
					}
				}
				// lastFlipperSound holds the time shifted left 1 with the moved bit at bit 0. A cue
				// fires after more than 500 time units, or sooner on the first press that moves
				// something after one that did not.
				if (frameCounter - (lastFlipperSound >> 1) > 500 || (moved != 0 && (lastFlipperSound & 1) == 0)) {
					lastFlipperSound = moved | frameCounter << 1;
					playFlipperSound(moved != 0);
				}
			}
			if (hasKeyMapping(keyCode, 101) && !dialogActive && !tilted) {
				int moved = 0;
				for (int i = 2 + flipperKicks[0]; i < 2 + flipperKicks[0] + flipperKicks[1]; i++) {
					if (kickArea(flipperKicks[i])) {
						moved = 1;
					}
				}
				if (frameCounter - (lastFlipperSound >> 1) > 500 || (moved != 0 && (lastFlipperSound & 1) == 0)) {
					lastFlipperSound = moved | frameCounter << 1;
					playFlipperSound(moved != 0);
				}
			}
			handleRoundKey(keyCode);
		}
	}

	public static final void releaseKey(int keyCode) {
		if (hasKeyMapping(keyCode, 99)) {
			for (int i = 2; i < 2 + flipperKicks[0]; i++) {
				resetKickArea(flipperKicks[i]);
			}
		}
		if (hasKeyMapping(keyCode, 101)) {
			for (int i = 2 + flipperKicks[0]; i < 2 + flipperKicks[0] + flipperKicks[1]; i++) {
				resetKickArea(flipperKicks[i]);
			}
		}
	}

	public static final boolean updateGame() {
		int delta;
		// Delta is clamped to 1..100 and then scaled by gameSpeed/256, so 128 halves it: 40
		// becomes 20.
		if ((delta = frameDelta) < 1) {
			delta = 1;
		}
		if (delta > 100) {
			delta = 100;
		}
		delta = (delta * gameSpeed) >> 8;
		elapsedTime += delta;

		if (screenState == 2) {
			updatePhase(delta);
			if (!dialogActive) {
				for (int i = 0; i < ballCount; i++) {
					if (ballTimers[i] > 400) {
						// Balls with flag 2 count down in raw frame time, ignoring gameSpeed and
						// the clamp.
						if ((ballFlags[i] & 2) != 0) {
							ballTimers[i] -= frameDelta;
						}
						else {
							ballTimers[i] -= delta;
						}
						if (ballTimers[i] <= 400
								&& ballSounds[i] >= 0) {
							playSound(ballSounds[i], 128, 1);
						}
					}
					else {
						if (ballTimers[i] >= 0) {
							if ((ballFlags[i] & 2) != 0) {
								ballTimers[i] -= frameDelta;
							}
							else {
								ballTimers[i] -= delta;
							}
						}
						stepBall(i, delta);
					}
				}
				updateSprites(delta);
				for (int i = 0; i < 12; i++) {
					if (kickStates[i] == 2) {
						resetKickArea(i);
					}
				}
			} else {
				transitionTimer -= delta;
				if (transitionTimer <= 0) {
					endTransition();
				}
			}
			if (ballOver) {
				advanceRound();
			}
			updateCamera(delta);
			if (shakeTimer >= 0) {
				// Each timer drops by at least 1 per frame and stops once it goes below zero; -1
				// means inactive.
				shakeTimer -= (delta >> 5) + 1;
			}
			if (tiltLevel >= 0) {
				tiltLevel -= (delta >> 4) + 1;
			}
		}
		needsRedraw = true;
		return !finished;
	}

	public static final void advanceRound() {
		ballOver = false;
		if (!tilted) {
			writeSaveSlot();
		}
		playerScores[currentPlayer] = score;
		boolean bonus;
		// An extra turn is used up here; with none left, play passes on, and a wrap back to player
		// 0 uses up a round.
		if (extraBalls-- <= 0) {
			if (++currentPlayer >= playerCount) {
				currentPlayer = 0;
				ballsLeft--;
			}
			extraBalls = 0;
			// The bonus applies only when the rounds left reach exactly 3.
			bonus = ballsLeft == 3;
			extraBallTurn = false;
		} else {
			bonus = false;
			extraBallTurn = true;
		}
		if (ballsLeft <= 0) {
			for (int i = 0; i < playerCount; i++) {
				addScore(gameMode, playerNames[i], playerScores[i], 0, 0, null);
			}
			resetContinueRecord();

			indexTable[402] = 2;
			screenState = 5;
			showResults();
			return;
		}
		resetLevel();
		syncSaveData(bonus);
		saveProgress();
		score = playerScores[currentPlayer];
		showSummary();
	}

	public static final void showResults() {
		byte[] order = new byte[playerCount];
		for (int i = 0; i < playerCount; i++) {
			order[i] = (byte) i;
			// This is an insertion sort, highest score first; on ties the lower player index stays
			// ahead.
			for (int j = i; j > 0; j--) {
				if (playerScores[order[j - 1]] >= playerScores[i]) {
					break;
				}
				byte t = order[j - 1];
				order[j - 1] = order[j];
				order[j] = t;
			}
		}
		StringBuffer sb = new StringBuffer();
		if (screenState == 5) {
			sb.append(messages[58]);
			sb.append("\n\n");
			for (int i = 0; i < playerCount; i++) {
				int idx = order[i];
				{
					String rank = new StringBuffer().append(i + 1).toString(),
							name = playerNames[idx],
							points = new StringBuffer().append(playerScores[idx]).toString();
					sb.append(formatString(messages[57], new String[] { rank, name, points }));
				}
				if (i + 1 < playerCount) {
					sb.append("\n");
				}
			}
		} else {
			sb.append(messages[59]);
			sb.append("\n\n");

			for (int i = 0; i < HS_NUM; i++) {
				{
					// scoreValues holds ten scores, followed by their ten rank values.
					String rank = new StringBuffer().append(scoreValues[i + HS_NAMESLEN]).toString(),
							name = scoreLabels[i],
							points = new StringBuffer().append(scoreValues[i]).toString();

					// Mark the rows this game's players have just entered.
					for (int k = 0; k < playerCount; k++) {
						if (scoreLabels[i].equals(playerNames[k]) && scoreValues[i] == playerScores[k]) {
							// The marker goes before entries that match a current player's name
							// and score.
							sb.append('\u0018');
							break;
						}
					}

					sb.append(formatString(messages[57], new String[] { rank, name, points }));
				}
				if (i + 1 < HS_NUM) {
					sb.append("\n");
				}
			}
		}
		setTextArea(0, sb.toString(), 8, 8, 112, 159 - fontHeight(0) - 8 - 8, 8, 8, 8, true);
	}

	public static final void updateSprites(int delta) {
		for (int i = 0; i < activeSprites; i++) {
			// Word 0 packs the tile index (bits 20 and up), frame time (bits 6-19) and frame (bits
			// 0-5); word 1 packs the flag (bit 31), definition (bits 22-29) and remaining time
			// (bits 0-21).
			int idx = spriteQueue[i << 1] >> 20;
			int xnum = (spriteQueue[(i << 1) + 1] >> 22) & 255;
			int xn = (spriteQueue[i << 1] >> 6) & 16383;
			int xm = spriteQueue[i << 1] & 63;
			int length = spriteQueue[(i << 1) + 1] & 4194303;
			boolean loop = (spriteQueue[(i << 1) + 1] & -2147483648) != 0;
			long frame = animDefs[(xnum << 1) + 1];
			int frame_num = animDefs[xnum << 1] & 63, frame_width = animDefs[xnum << 1] >> 6;
			// A length of 0x3FFFFF never runs out and is never decremented.
			if (length >= 4194303 || (length -= delta) >= 0) {
				xn += delta;
				while (xn >= frame_width) {
					xn -= frame_width;
					xm++;
				}
				while (xm >= frame_num) {
					xm -= frame_num;
				}
				// Bit (frame_num - 1 - xm) of the definition picks the tile state, so frame 0 uses
				// the highest bit; the state is 3 for a set bit and 2 for a clear one.
				spriteStates[idx] = (byte) (2 + (((frame & (1L << ((frame_num - 1) - xm))) > 0) ? 1
						: 0));
				spriteQueue[i << 1] = (idx << 20) | (xn << 6) | xm;
				spriteQueue[(i << 1) + 1] = (loop ? -2147483648 : 0) | (xnum << 22)
						| length;
			} else {
				if (loop) {
					showSprite(idx);
				} else {
					hideSprite(idx);
				}
				// The slot is examined again after the sprite is released or deactivated.
				i--;
			}
		}
	}

	public static final void setCameraTarget(int x, int y, boolean flag) {
		cameraTargetX = x;
		cameraTargetY = y;
		cameraTargetSet = true;
		clampCamera = flag;
	}

	public static final void aimCamera(int x, int y) {
		setCameraTarget(x, y, false);
	}

	public static final void clearCameraTarget() {
		cameraTargetSet = false;
	}

	public static final boolean cameraAtTarget() {
		int dx;
		// The range is a square of ±512 on each axis, inclusive, not a circle.
		if ((dx = cameraX - cameraTargetX) < -512 || dx > 512) {
			return false;
		}
		int dy;
		if ((dy = cameraY - cameraTargetY) < -512 || dy > 512) {
			return false;
		}
		return true;
	}
    public static final void updateCamera(int smoothing) {
        // Positions are fixed point with 8 fraction bits, so >> 8 turns them into pixels and << 8
        // turns pixels back.
        int goalY = 0;
        int goalX = 0;
        if (cameraTargetSet) {
            goalX = cameraTargetX;
            goalY = cameraTargetY;
        } else if (!cameraTargetSet || clampCamera) {
            // Without a follow target the camera tracks entity 0, so whichever entity sits first
            // in balls is the one followed.
            goalX = balls[0] * 256 >> 8;
            goalY = balls[1] * 256 >> 8;
        }

        // Keeps the screen centre (64 px across, 73 px down the 147 px play area) far enough
        // inside the scene that no space beyond its edges shows.
        if (!cameraTargetSet || clampCamera) {
            // For a scene narrower than the screen the goal is held between offset+width-64 and
            // offset+64 instead.
            if (128 > areaWidth) {
                if (-((goalX >> 8) - cameraOffsetX) + areaWidth > 64) {
                    goalX = cameraOffsetX + areaWidth - 64 << 8;
                } else if (64 - ((goalX >> 8) - cameraOffsetX) < 0) {
                    goalX = 64 + cameraOffsetX << 8;
                }
            } else if (128 < areaWidth) {
                if (-((goalX >> 8) - cameraOffsetX) + areaWidth < 64) {
                    goalX = cameraOffsetX + areaWidth - 64 << 8;
                } else if (64 - ((goalX >> 8) - cameraOffsetX) > 0) {
                    goalX = 64 + cameraOffsetX << 8;
                }
            }

            if (147 > areaHeight) {
                if (-((goalY >> 8) - cameraOffsetY) + areaHeight > 73) {
                    goalY = cameraOffsetY + areaHeight - 73 << 8;
                } else if (73 - ((goalY >> 8) - cameraOffsetY) < 0) {
                    goalY = 73 + cameraOffsetY << 8;
                }
            } else if (147 < areaHeight) {
                if (-((goalY >> 8) - cameraOffsetY) + areaHeight < 73) {
                    goalY = cameraOffsetY + areaHeight - 73 << 8;
                } else if (73 - ((goalY >> 8) - cameraOffsetY) > 0) {
                    goalY = 73 + cameraOffsetY << 8;
                }
            }

            // The clamped goal is stored back, so cameraTargetX/cameraTargetY hold clamped values after a
            // clamped update.
            cameraTargetX = goalX;
            cameraTargetY = goalY;
        }

        if (cameraSnap) {
            cameraX = goalX;
            cameraY = goalY;
            cameraSnap = false;
        } else {
            // Each call closes (gap * smoothing / 256) / 2 of the remaining distance; with
            // smoothing 256 and a gap of 1000 the camera moves 500.
            cameraX += ((goalX - cameraX) * smoothing >> 8) * 128 >> 8;
            cameraY += ((goalY - cameraY) * smoothing >> 8) * 128 >> 8;
        }

    }

    public static final void renderScene() {
        // States 5 and 6 show the scrolling text view instead of the scene; the arrows appear only
        // when textBoxScroll can still move down or up.
        if (screenState == 5 || screenState == 6) {
            if (drawBackground()) {
                paintGraphics.setColor(51151);
                drawLines(paintGraphics, textBoxFont, textLeft, textTop, textBoxScroll);
                drawLabels(56, -1);
                boolean hasPrev = false;
                if (textBoxScroll > 0) {
                    hasPrev = true;
                }

                boolean hasNext = false;
                if (textBoxScroll < maxTopLine) {
                    hasNext = true;
                }

                drawArrows(hasPrev, hasNext);
            }

        } else {
            if (dialogActive) {
                drawOverlay(268435456, 0, 0);
                if (!transitionShowsScene) {
                    return;
                }
            }

            // The screen is 128x160 with a 13 px band on top, so the scene area is 128x147
            // starting at y = 13.
            int offsetX = (128 >> 1) - (cameraX >> 8);
            int offsetY = 73 - (cameraY >> 8) + 13;
            // A scene no wider than the screen is centred: width 100 gives a 14 px margin on the
            // left.
            if (128 >= areaWidth) {
                offsetX = (128 - areaWidth >> 1) - cameraOffsetX;
            } else if (offsetX > -cameraOffsetX) {
                offsetX = -cameraOffsetX;
            } else if (offsetX < -(cameraOffsetX + areaWidth - 128)) {
                offsetX = -(cameraOffsetX + areaWidth - 128);
            }

            if (147 >= areaHeight) {
                offsetY = (147 - areaHeight >> 1) + 13 - cameraOffsetY;
            } else if (offsetY > -(cameraOffsetY - 13)) {
                offsetY = -(cameraOffsetY - 13);
            } else if (offsetY < -(cameraOffsetY + areaHeight - 160)) {
                offsetY = -(cameraOffsetY + areaHeight - 160);
            }

            // An area smaller than the screen gets a cleared background first.
            if (128 >= areaWidth || 147 >= areaHeight) {
                paintGraphics.setColor(0);
                paintGraphics.fillRect(0, 13, 128, 147);
            }

            // The clip is the scene's on-screen rectangle cut to the scene area, so nothing drawn
            // below spills into the top band.
            int clipLeft = cameraOffsetX + offsetX;
            int clipTop = cameraOffsetY + offsetY;
            int clipRight = clipLeft + areaWidth;
            int clipBottom = clipTop + areaHeight;
            if (clipLeft < 0) {
                clipLeft = 0;
            }

            if (clipTop < 13) {
                clipTop = 13;
            }

            if (clipRight > 128) {
                clipRight = 128;
            }

            if (clipBottom > 160) {
                clipBottom = 160;
            }

            setClipRect(paintGraphics, clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            if (shakeTimer > 0) {
                // Shake amplitude cycles through 0..3 px as shakeTimer counts down; shakeTimer 6 gives
                // 3 px.
                int shake = (shakeTimer & 7) >> 1;
                offsetX += nudgeDirection == 0 ? -shake : (nudgeDirection == 1 ? shake : 0);
                offsetY += nudgeDirection == 2 ? -shake : (nudgeDirection == 3 ? shake : 0);
            }

            drawOverlay(-1, offsetX, offsetY);

            // spriteData[s] is the first object of scene s and spriteData[s + 5] its count; object i
            // occupies 5 shorts from 10 + i * 5: frame, x, y, draw transform, layer << 1.
            int objectIndex = spriteData[currentArea];

            for(int layer = 0; layer <= 7; ++layer) {
                // Objects must be stored in ascending layer order: the index only advances while
                // the object's layer matches, so an out-of-order object stops every later one from
                // being drawn.
                while(objectIndex < spriteData[currentArea] + spriteData[currentArea + 5] && layer == spriteData[10 + objectIndex * 5 + 4] >> 1) {
                    if (spriteData[10 + objectIndex * 5] >= 0 && (spriteStates[objectIndex] & 1) == 1) {
                        // spriteOffsets values are in 1/256 px; 256 * v >> 16 is v >> 8.
                        int drawX = offsetX + spriteData[10 + objectIndex * 5 + 1] + (256 * spriteOffsets[objectIndex * 2] >> 16);
                        int drawY = offsetY + spriteData[10 + objectIndex * 5 + 2] + (256 * spriteOffsets[objectIndex * 2 + 1] >> 16);
                        if (drawX < 128 && drawY < 160 && drawX + getFrameWidth(spriteData[10 + objectIndex * 5]) > 0 && drawY + getFrameHeight(spriteData[10 + objectIndex * 5]) > 0) {
                            drawFrame(paintGraphics, spriteData[10 + objectIndex * 5], drawX, drawY, Graphics.TOP | Graphics.LEFT, spriteData[10 + objectIndex * 5 + 3]);
                        }
                    }

                    ++objectIndex;
                }

                drawOverlay(layer, offsetX, offsetY);
                if (screenState != 3) {
                    for(int entity = 0; entity < ballCount; ++entity) {
                        if (balls[entity * 6 + 4] == layer) {
                            int frame = ballFrame(entity);
                            // An entity is hidden when health is at least 600 and flag bit 0 is
                            // set, or when its frame is negative.
                            if ((ballTimers[entity] < 600 || (ballFlags[entity] & 1) == 0) && frame >= 0) {
                                // Entity coordinates mark the frame centre; w << 7 is half the
                                // width in fixed point.
                                drawFrame(paintGraphics, frame, offsetX + ((balls[entity * 6] * 256 >> 8) - (getFrameWidth(frame) << 7) >> 8), offsetY + ((balls[entity * 6 + 1] * 256 >> 8) - (getFrameHeight(frame) << 7) >> 8), Graphics.TOP | Graphics.LEFT, 0);
                            }
                        }
                    }
                }
            }

        }
    }

    public static final void setCameraOffset(int offsetX, int offsetY) {
        cameraOffsetX = offsetX * 256 >> 8;
        cameraOffsetY = offsetY * 256 >> 8;
        cameraSnap = true;
    }

    public static final void showArea(int sceneIndex) {
        // Re-entering the current scene returns before the camera is reset, so it keeps its
        // position.
        if (currentArea == sceneIndex) {
            return;
        }

        if (currentArea >= 0) {
            // areaSprites[s] is where scene s's sprite list starts (after 10 header bytes) and
            // areaSprites[5 + s] its length; a negative currentArea means nothing is loaded yet.
            for(int i = 0; i < areaSprites[5 + currentArea]; ++i) {
                unloadSprite(areaSprites[10 + areaSprites[currentArea] + i]);
            }
        }

        // The old scene's sprites are released before the new ones load, so both sets are never
        // held at once.
        for(int j = 0; j < areaSprites[5 + sceneIndex]; ++j) {
            loadSpriteFrames(areaSprites[10 + areaSprites[sceneIndex] + j]);
        }

        setCameraOffset(areaOrigins[sceneIndex * 2], areaOrigins[sceneIndex * 2 + 1]);
        cameraSnap = true;
        currentArea = sceneIndex;
    }

    public static final void removeBall(int index) {
        int i = index;

        // Later entities shift down one place, keeping their order; this keeps draw order and
        // makes the next entity the camera target when entity 0 is removed.
        while(i < ballCount - 1) {
            balls[i * 6] = balls[(i + 1) * 6];
            balls[i * 6 + 1] = balls[(i + 1) * 6 + 1];
            balls[i * 6 + 2] = balls[(i + 1) * 6 + 2];
            balls[i * 6 + 3] = balls[(i + 1) * 6 + 3];
            balls[i * 6 + 4] = balls[(i + 1) * 6 + 4];
            ballTimers[i] = ballTimers[i + 1];
            ballFlags[i] = ballFlags[i + 1];
            ++i;
        }

        // index must be below ballCount; a larger one still drops the last entity.
        --ballCount;
    }

    /** Returns false when 10 balls are already in play. */
    public static final boolean addBall(int x, int y, int value2, int value3, int layer) {
        // balls, ballTimers and ballFlags hold at most 10 entities.
        if (ballCount >= 10) {
            return false;
        } else {
            balls[ballCount * 6] = x;
            balls[ballCount * 6 + 1] = y;
            balls[ballCount * 6 + 2] = value2;
            balls[ballCount * 6 + 3] = value3;
            balls[ballCount * 6 + 4] = layer;
            ++ballCount;
            return true;
        }
    }

    public static final void endBall() {
        ballOver = true;
    }

    public static final void startTransition(boolean showScene, int duration) {
        dialogActive = true;
        transitionShowsScene = showScene;
        transitionTimer = duration;
    }

    public static final void startDefaultTransition(boolean showScene) {
        // Integer.MAX_VALUE is the longest duration an int allows; endTransition ends it at any
        // time.
        startTransition(showScene, Integer.MAX_VALUE);
    }

    public static final void endTransition() {
        dialogActive = false;
    }

    /** true starts the current player's slot afresh; false restores the table from it. */
    public static final void syncSaveData(boolean write) {
        try {
            if (write) {
                loadGame(true);
                writeSaveSlot();
            } else {
                byte[] slot = new byte[46];
                // saveData has a 4-byte header, then 46 bytes per slot; slot 2 starts at 4 + 92 =
                // 96.
                System.arraycopy(saveData, 4 + currentPlayer * 46, slot, 0, 46);
                byteIn = new ByteArrayInputStream(slot);
                dataIn = new DataInputStream(byteIn);
                loadGame(false);
                byteIn = null;
                dataIn = null;
            }
        } catch (Exception e) {}

        // These reset even when reading or writing threw, since the exception is dropped above.
        lastKick = -1;
        cameraSnap = true;
    }

    /** Writes the table into the current player's slot of saveData. */
    public static final void writeSaveSlot() {
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            saveGame();
            byte[] bytes = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            // Output longer than 46 bytes is cut off; shorter output leaves the slot's old
            // trailing bytes in place.
            System.arraycopy(bytes, 0, saveData, 4 + currentPlayer * 46, bytes.length < 46 ? bytes.length : 46);
        } catch (Exception e) {}

    }

    /** Writes the continue record "flicontinue". */
    public static final void saveProgress() {
        try {
            // Each header value is cast to a byte, so only -128..127 survives the round trip.
            saveData[0] = (byte)playerCount;
            saveData[1] = (byte)currentPlayer;
            saveData[2] = (byte)ballsLeft;
            saveData[3] = (byte)extraBalls;
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            // Record layout: int length, that many bytes, then 8 pairs of UTF string and int;
            // loadProgress reads back in the same order.
            dataOut.writeInt(saveData.length);

            int i;
            for(i = 0; i < saveData.length; ++i) {
                dataOut.writeByte(saveData[i]);
            }

            for(i = 0; i < 8; ++i) {
                // Every playerNames entry must be non-null; writeUTF throws on null and the record
                // is then not written.
                dataOut.writeUTF(playerNames[i]);
                dataOut.writeInt(playerScores[i]);
            }

            writeRecord("flicontinue", byteOut.toByteArray());
            byteOut = null;
            dataOut = null;
            indexTable[402] = 0;
        } catch (Exception e) {}

    }

    /** With writeSlot, the current player's slot is written first. */
    public static final void saveProgress(boolean writeSlot) {
        if (writeSlot) {
            writeSaveSlot();
        }
        saveProgress();
    }

    /** Reads "flicontinue"; the Continue item shows only when it exists. */
    public static final void loadProgress() {
        try {
            byte[] data;
            if ((data = readRecord("flicontinue")) != null) {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                // The stored length is used as is; one larger than saveData throws midway, leaving
                // saveData partly overwritten and the names unread.
                int length = dataIn.readInt();

                int i;
                for(i = 0; i < length; ++i) {
                    saveData[i] = dataIn.readByte();
                }

                // Bytes read back signed, so a value saved as 200 returns as -56.
                playerCount = saveData[0];
                currentPlayer = saveData[1];
                ballsLeft = saveData[2];
                extraBalls = saveData[3];
                if (playerNames == null) {
                    playerNames = new String[8];
                }

                for(i = 0; i < 8; ++i) {
                    playerNames[i] = dataIn.readUTF();
                    playerScores[i] = dataIn.readInt();
                }

                byteIn = null;
                dataIn = null;
                indexTable[402] = 0;
            } else {
                indexTable[402] = 2;
            }
        } catch (Exception e) {}

    }

    public static final void resetContinueRecord() {
        deleteRecord("flicontinue");
        indexTable[402] = 2;
    }

    public static final void resumeGame() {
        unloadSprite(1);
        menuStartTime = frameCounter;
        loadProgress();
    }

    public static final void onGameEvent(int event) {
        // Each event code matches only one branch here; selectGameMode runs for every code
        // afterwards.
        if (event == 12) {
            closeMenuRequested = true;
            setFinished();
        }

        if (event == 11) {
            // Event 11 only moves the screen from state 2, and to state 4 only when scene
            // is 0.
            if (screenState == 2) {
                savedState = screenState;
                hudDirty = true;
                if (scene == 0) {
                    screenState = 4;
                }
            }

            closeMenuRequested = true;
        }

        if (event == 0) {
            isContinued = true;
            score = playerScores[currentPlayer];
            closeMenuRequested = true;
        }

        if (event == 32) {
            isContinued = false;
            playerCount = nameCount;
            currentPlayer = 0;
            ballsLeft = 3;
            extraBalls = 0;

            for(int i = 0; i < 8; ++i) {
                playerScores[i] = 0;
            }

            closeMenuRequested = true;
        }

        selectGameMode(event);
    }

    public MainCanvas() {
        super(false);
    }

    public MainCanvas(GameMidlet app) {
        super(false);
        // app is static, so the last canvas built replaces it for every user of the class.
        this.app = app;
        instance = this;
        setFullScreenMode(true);

        // The thread is created here but not started.
        gameThread = new Thread(this);
    }
	/**
	 * Cubic interpolation through four values; mu is the position in 1/256 steps.
	 */
	public static final int interpolate(int y0, int y1, int y2, int y3, int mu) { 
		int a0, al; 
		int t1 = y1 - y0;
		int t2 = y2 - y1;
		int t3 = y3 - y2;
		int a1 = t2 - t1;
		int a2 = t3 - t2 - a1;
		
		a0 = mu * t1 >> 8;
		al = ( ( mu * ( mu - 256 ) >> 9 ) * a1 ) >> 8;
		// Newton forward-difference form. The result is y0 at mu 0 and y1 at mu 256, so the curve
		// runs between the first two values and y2, y3 only bend it. Example: y0 0, y1 256 gives
		// 256 at mu 256.
		a2 = ( ( ( ( ( mu * ( mu - 256 ) / 6 ) >> 8 ) * ( mu - 512 ) >> 8 ) * a2 ) >> 8 ) ;
		return y0 + ( a0 + al + a2 ); 
	}
	
public static final void onOrbiterHit(int actorType, int enemyIndex, int sprite) {
        if (actorType == 0) {
            // Taps within 2000 of comboClock after the previous tap on the same side extend the
            // combo. At 1 + difficulty hits it pays 600 per hit and restarts from 0. Example:
            // difficulty 1 and two quick taps give 1200.
            if (comboClock <= leftOrbiterHitTime + 2000) {
                leftOrbiterCombo++;
            }
            else {
                leftOrbiterCombo = 1;
            }
            leftOrbiterHitTime = comboClock;
            if (leftOrbiterCombo >= 1 + difficulty) {
                int enemiesDefeated = leftOrbiterCombo;
                int scoreBonus = 600 * leftOrbiterCombo;
                String[] bonusText = {
                    new StringBuffer().append(enemiesDefeated).toString(),
                    new StringBuffer().append(scoreBonus).toString()
                };
                showMessage(formatString(messages[109], bonusText), 2000, false);
                addPoints(scoreBonus);
                leftOrbiterCombo = 0;
            }
        }
        else {
            if (comboClock <= rightOrbiterHitTime + 2000) {
                rightOrbiterCombo++;
            }
            else {
                rightOrbiterCombo = 1;
            }
            rightOrbiterHitTime = comboClock;
            if (rightOrbiterCombo >= 1 + difficulty) {
                int enemiesDefeated = rightOrbiterCombo;
                int scoreBonus = 600 * rightOrbiterCombo;
                String[] bonusText = {
                    new StringBuffer().append(enemiesDefeated).toString(),
                    new StringBuffer().append(scoreBonus).toString()
                };
                showMessage(formatString(messages[109], bonusText), 2000, false);
                addPoints(scoreBonus);
                rightOrbiterCombo = 0;
            }
        }
        hideSprite(sprite);
        bodyActive[(actorType == 0 ? 22 : 46) + enemyIndex] = false;
        orbiterTimers[enemyIndex + (actorType == 0 ? 0 : 10)] = 10000;
        // The >> 8 applies to the whole sum, so orbitAngle is in 1/256 degrees. 92160 is 360 << 8,
        // which spreads the enemies evenly. With 4 enemies, index 1 adds 23040, which is 90
        // degrees. orbiterCount must be non-zero, and the sum must be non-negative for the %
        // 360 indexes below.
        int angleOffset = orbitAngle + enemyIndex * 92160 / orbiterCount >> 8;
        // The trailing >> 8 applies to the whole difference. Index + 90 reads the cosine.
        int xOffset = 3744 * (sinTable[angleOffset % 360] >> 7) - 4878 * ((sinTable[(angleOffset + 90) % 360] >> 7) * (32768 + (sinTable[angleOffset % 360] + 32768 >> 2)) >> 15) >> 8;
        int yOffset = 6485 * (sinTable[angleOffset % 360] >> 7) + 2816 * ((sinTable[(angleOffset + 90) % 360] >> 7) * (32768 + (sinTable[angleOffset % 360] + 32768 >> 2)) >> 15) >> 8;
        int bubbleX;
        int bubbleY;
        if (actorType == 0) {
            bubbleX = 8704 + xOffset;
            bubbleY = 24064 + yOffset;
        }
        else {
            // Right-side enemies mirror the x offset.
            bubbleX = 89344 - xOffset;
            bubbleY = 24064 + yOffset;
        }
        addExplosion(bubbleX, bubbleY);
        addScorePopup(400, bubbleX, bubbleY, false);
        addPoints(400);
        stage = 23;
        vibrate(100);
    }
	
public static final void onShipHit(int shipIndex) {
        addExplosion(ships[shipIndex * 9 + 1], ships[shipIndex * 9 + 2]);
        if (comboClock <= shipHitTime + 2000) {
            shipCombo++;
        }
        else {
            shipCombo = 1;
        }
        shipHitTime = comboClock;
        // With powerUpTimer above 0, field 5 is zeroed, so every hit destroys the ship.
        if (powerUpTimer > 0) {
            ships[shipIndex * 9 + 5] = 0;
        }
        else {
            ships[shipIndex * 9 + 5]--;
        }
        if (ships[shipIndex * 9 + 5] > 0) {
            stage = 22;
            int baseScore = 200;
            addPoints(baseScore);
            int bubbleX = ships[shipIndex * 9 + 1];
            int bubbleY = ships[shipIndex * 9 + 2];
            boolean large = false;
            // A third hit within the combo window gives the large spark.
            if (shipCombo >= 3) {
                large = true;
            }
            addScorePopup(baseScore, bubbleX, bubbleY, large);
        }
        else {
            stage = 23;
            vibrate(100);
            int baseScore = 800;
            addPoints(baseScore);
            int bubbleX = ships[shipIndex * 9 + 1];
            int bubbleY = ships[shipIndex * 9 + 2];
            boolean large = false;
            if (shipCombo >= 3) {
                large = true;
            }
            addScorePopup(baseScore, bubbleX, bubbleY, large);
            removeShip(shipIndex);
        }
    }
	
	public static final void initSnakeTables() {
		// Eight ints for each of at most 24 chain segments.
		snakeSegments = new int[ 8 * 24 ];
		
		snakePaths = loadShortBlock(0, 4972, 156, null);
	}
	
	/**
	 * Initializes the "snake" in level mode.
	 */
	public static final void initSnake( int d ) {
		int i;
		
		// 4 * d + 8 slots must fit the 24 allocated in initSnakeTables, so d is at most 4.
		// Example: d 2 gives 16 segments.
		snakeMaxLength  = 4 * d + 8;
		snakeLength = snakeMaxLength;		
		snakeGrowTimer = 0; 
		// A negative value keeps the regrowth in updateSnake off until the chain is emptied.
		snakeRegrowTimer = -2;

		for( i = 0 ; i < snakeLength ; ++i ) {
			snakeSegments[  i << 3 ] = 0; 
			computeSegmentPoint( i, 0 );
			snakeSegments[ (  i << 3 ) + 1 ] = snakeSegments[  ( i << 3 ) + 6 ] = snakeSegments[  ( i << 3 ) + 3 ];
			snakeSegments[ (  i << 3 ) + 2 ] = snakeSegments[  ( i << 3 ) + 7 ] = snakeSegments[  ( i << 3 ) + 4 ];
			// spread the segments out along the path, the head furthest ahead
			advanceSegment( i, ( ( snakeLength - i - 1 ) * 2560 >> 1 ) );
			spriteData[ 10 + (  116 + i ) * 5 ] =  (short) ( 9 + ( i == 0 ? 0 : 2 ) + (  snakeSegments[  ( i << 3 ) + 5 ] & 1 ) );
			// For direction >> 1 of 0..3 this gives that same value. The low direction bit picks
			// the frame in the line above.
			spriteData[ 10 + (  116 + i ) * 5 + 3 ] =  (short) (  snakeSegments[  ( i << 3 ) + 5 ] >> 1 < 2 ?  1 - ( (   snakeSegments[  ( i << 3 ) + 5 ] >> 1 == 0 ) ? 1 : 0 )   : 3 - ( ( snakeSegments[  ( i << 3 ) + 5 ] >> 1 == 2 ) ? 1 : 0 ) );
			placeSprite( 116 + i, snakeSegments[ ( i << 3 ) + 1 ] - 1792, snakeSegments[  ( i << 3 ) + 2 ] - 1792 );
			bodyOffsets[  ( 86 + i ) << 1 ] = spriteOffsets[  ( 116 + i ) << 1 ];
			bodyOffsets[  ( ( 86 + i ) << 1 ) + 1 ] = spriteOffsets[  ( ( 116 + i ) << 1 ) + 1 ];
		}

		
		if( snakeLength > 0 ) {
			showSprite( 140 );
			spriteData[  710 ] = (short) ( 13   + (  snakeSegments[  ( ( snakeLength - 1 ) << 3 ) + 5 ] & 1 ) );
			spriteData[  713 ] = (short) (  snakeSegments[  ( ( snakeLength - 1 ) << 3 ) + 5 ] >> 1 < 2 ?  1 - ( (   snakeSegments[  ( ( snakeLength - 1 ) << 3 ) + 5 ] >> 1 == 0 ) ? 1 : 0 )   : 3 - ( ( snakeSegments[  ( ( snakeLength - 1 ) << 3 ) + 5 ] >> 1 == 2 ) ? 1 : 0 ) );
			placeSprite( 140, snakeSegments[  ( ( snakeLength - 1 ) << 3 ) + 1 ] - 2304, snakeSegments[  ( ( snakeLength - 1 ) << 3 ) + 2 ] - 2304 );
		}
		
		for( i = 0 ; i < snakeLength ; ++i ) {
			bodyActive[ 86 + i ] = true;
			showSprite( 116 + i );
		}
		
		// Slots beyond the chain, up to 24, are hidden and locked.
		for( ; i < 24 ; ++i ) {
            bodyActive[ 86 + i ] = false;
			hideSprite( i + 116 );
		} 
	}
	
	
	
	
	public static final void updateSnake( int t ) {
		if( tilted ) {
			return;
		}
	
		// update chain elements:
		int run = 0;
		int speed = t * ( 6 + difficulty );
		// All snakeMaxLength slots move, including inactive ones past snakeLength, so a segment added
		// later is already at its place on the path.
		for( int i = 0 ; i < snakeMaxLength ; i++ ) {
			advanceSegment( i, speed );
			
			// at most one hit per update
			if( ( currentArea == 1 || ballCount > 1 ) && i < snakeLength && run == 0 ) {
				for( int a = 0 ; a < ballCount ; ++a ) {		
					if( balls[ ( a * 6 ) + 4 ] == 0 ) {
							// Swept test from the previous position (fields 6, 7) to the current
							// one (fields 1, 2) with radius 1024. It only applies to actors whose
							// field 4 is 0.
							if( circleHitsSegment( balls[ ( a * 6 ) ] , balls[ ( a * 6 ) + 1 ], snakeSegments[  ( i << 3 ) + 6 ], snakeSegments[  ( i << 3 ) + 7 ], snakeSegments[  ( i << 3 ) + 1 ], snakeSegments[  ( i << 3 ) + 2 ], 1024 ) ) {
								onSegmentHit( i );
								run = 1;
								reverseVelocity( a );
								break;
							}	
					}
				}
			}
			
			spriteData[ 10 + (  116 + i ) * 5 ] =  (short) ( 9 + ( i == 0 ? 0 : 2 ) + (  snakeSegments[  ( i << 3 ) + 5 ] & 1 ) );
			spriteData[ 10 + (  116 + i ) * 5 + 3 ] =  (short) (  snakeSegments[  ( i << 3 ) + 5 ] >> 1 < 2 ?  1 - ( (   snakeSegments[  ( i << 3 ) + 5 ] >> 1 == 0 ) ? 1 : 0 )   : 3 - ( ( snakeSegments[  ( i << 3 ) + 5 ] >> 1 == 2 ) ? 1 : 0 ) );
			placeSprite( 116 + i, snakeSegments[  ( i << 3 ) + 1 ] - 1792, snakeSegments[  ( i << 3 ) + 2 ] - 1792 );
			bodyOffsets[  ( 86 + i ) << 1 ] = spriteOffsets[  ( 116 + i ) << 1 ];
			bodyOffsets[  ( ( 86 + i ) << 1 ) + 1 ] = spriteOffsets[  ( ( 116 + i ) << 1 ) + 1 ];  
		}
		
		// enemy chain increase
		if( gauges[1] < 100 && snakeRegrowTimer >= 0  ) {
			snakeRegrowTimer += t;
			while( snakeRegrowTimer >= 60000 ) {
				showSprite( 116 + snakeLength );
				bodyActive[ 86 + snakeLength ] = true;
				showSprite( 140 );
								
				++snakeLength; 
				snakeCombo = 0;
				playSound( 26, 128, 1 );

				vibrate( 100 );

				// Only 100 comes off per added segment. Once the 60000 mark is reached, one more
				// segment is added for about every further 100 of t until the chain reaches
				// snakeMaxLength.
				snakeRegrowTimer -= 100;
				
				if( snakeLength >= snakeMaxLength ) {
					snakeRegrowTimer = -1;
				}
			}
		}
		
		if( snakeLength > 0 ) {
			spriteData[ 710 ] = (short) ( 13 + (  snakeSegments[  ( ( snakeLength - 1 ) << 3 ) + 5 ] & 1 ) );
			spriteData[ 713 ] = (short) (  snakeSegments[  ( ( snakeLength - 1 ) << 3 ) + 5 ] >> 1 < 2 ?  1 - ( (   snakeSegments[  ( ( snakeLength - 1 ) << 3 ) + 5 ] >> 1 == 0 ) ? 1 : 0 )   : 3 - ( ( snakeSegments[  ( ( snakeLength - 1 ) << 3 ) + 5 ] >> 1 == 2 ) ? 1 : 0 ) );
			placeSprite( 140, snakeSegments[  ( ( snakeLength - 1 ) << 3 ) + 1 ] - 2304, snakeSegments[  ( ( snakeLength - 1 ) << 3 ) + 2 ] - 2304 );
						
			// add new enemy to chain automatically
			if( snakeLength < snakeMaxLength && (  snakeGrowTimer += t ) > 5000 - difficulty * 750 ) {
				snakeGrowTimer = 0;
				showSprite( 116 + snakeLength );
				bodyActive[ 86 + snakeLength ] = true;
				
				++snakeLength; 
				
				if( snakeCombo >= 5 ) {
					int bonus = 300 * snakeCombo * snakeCombo;
					String[] ia = { new StringBuffer().append( snakeCombo ).toString(), new StringBuffer().append( bonus ).toString() };
					
					showMessage( formatString( messages[ 109 ], ia ), 2000, false ); //text combo
					
					addPoints( bonus );
				}

				snakeCombo = 0;
				updateArea1Gauge();
				if( currentArea == 1 ) {
					playSound( 26, 128, 1 );

					vibrate( 100 );
				}
			}	
		}
	}
	
	
	
	
	public static final void advanceSegment( int id, int offset ) {
		int r, tX, tY;
		
		// The previous position is saved before moving, because the swept hit test in updateSnake
		// reads it.
		snakeSegments[  ( id << 3 ) + 6 ] = snakeSegments[  ( id << 3 ) + 1 ];
		snakeSegments[  ( id << 3 ) + 7 ] = snakeSegments[  ( id << 3 ) + 2 ];

		// walk along the path, taking the next target point whenever one is reached
		while( offset > 0 ) {
			tX = snakeSegments[ (  id << 3 ) + 3 ] - snakeSegments[  ( id << 3 ) + 1 ];
			tY = snakeSegments[ (  id << 3 ) + 4 ] - snakeSegments[  ( id << 3 ) + 2 ];
			
			r = approxHypot( tX, tY );
			
			// Division by r only happens here, where r > offset > 0. A zero-length step falls
			// through and fetches the next target.
			if( offset < r ) {
				snakeSegments[ (  id << 3 ) + 1 ] += ( tX * offset ) / r;
				snakeSegments[  ( id << 3 ) + 2 ] += ( tY * offset ) / r;
				offset = 0;
				continue;
			}

			snakeSegments[  ( id << 3 ) + 1 ] = snakeSegments[ (  id << 3 ) + 3 ];
			snakeSegments[  ( id << 3 ) + 2 ] = snakeSegments[ (  id << 3 ) + 4 ];
			offset -= r;

			// Each reached target moves the path position on by 16/256 of a control point.
			computeSegmentPoint( id, 16 );
		}
	}
	
	
	
	
	/**
	 * Moves a segment's path position on by offset (1/256 steps) and computes its next target point and direction.
	 */
	public static final void computeSegmentPoint( int id, int offset ) {
 int a1, pathStart, pathPoints, mu;
		
		// The first ten shorts of snakePaths are five (start, count) pairs, one per difficulty, so
		// difficulty must be 0..4. Point coordinates follow from index 10 as x, y pairs.
		pathStart = snakePaths[  difficulty  << 1 ];
		pathPoints = snakePaths[  ( difficulty  << 1 ) + 1 ];
		
		// Field 0 packs the control point index in the low 8 bits and the fraction mu (0..255)
		// above them.
		a1 = snakeSegments[  id << 3 ] & ( ( 1 << 8 ) - 1 );
		mu  = snakeSegments[  id << 3 ] >> 8;
		
		mu += offset;
		
		while( mu >= 1 << 8 ) {
			mu -= 1 << 8;
			
			a1 ++;
			
			if( a1 >= pathPoints >> 1 ) {
				a1 = 0;
			}
		}
	
		snakeSegments[ (  id << 3 ) + 3 ] = interpolate( snakePaths[  10 + ( ( pathStart + a1 ) << 1 ) ] << 8,
				snakePaths[  10 + ( ( pathStart + ( ( a1 + 1  ) % pathPoints ) << 1 ) ) ] << 8,
				snakePaths[  10 + ( ( pathStart + ( ( a1 + 2  ) % pathPoints ) << 1 ) ) ] << 8,
				snakePaths[  10 + ( ( pathStart + ( ( a1 + 3  ) % pathPoints ) << 1 ) ) ] << 8,
				mu );
		snakeSegments[  ( id << 3 ) + 4 ] = interpolate( snakePaths[  10 + ( ( ( pathStart + a1 ) << 1 ) + 1 ) ] << 8,   			
						snakePaths[  10 + ( ( ( pathStart + ( ( a1 + 1 ) % pathPoints ) << 1 ) ) + 1 ) ] << 8,   			
						snakePaths[  10 + ( ( ( pathStart + ( ( a1 + 2  ) % pathPoints ) << 1 ) ) + 1 ) ] << 8, 
						snakePaths[  10 + ( ( ( pathStart +  ( ( a1 + 3  ) % pathPoints ) << 1 ) ) + 1 ) ] << 8,
				mu ); 
						
		snakeSegments[  ( id << 3 ) + 5 ] = angleSector(  snakeSegments[ ( id << 3 ) + 3 ] - snakeSegments[  ( id << 3 ) + 1 ], snakeSegments[ ( id << 3 ) + 4 ] - snakeSegments[  ( id << 3 ) + 2 ] );
		
		snakeSegments[  id << 3 ] = a1 | ( mu << 8 );
	}
	
	
	
	
	/**
	 * Always removes the tail slot. Emptying the chain sets snakeRegrowTimer to 0, which turns on
	 * regrowth.
	 */
	public static final void shortenSnake( int index ) {
		--snakeLength;
		snakeGrowTimer = 0;
		hideSprite( 116 + snakeLength );
		bodyActive[ 86 + snakeLength ] = false;
		
		if( snakeLength <= 0 ) {
			snakeRegrowTimer = 0;
			hideSprite( 140 );
		}
	}

	public static final void onSegmentHit( int id ) {
		++snakeCombo;
		addExplosion( snakeSegments[  ( id << 3 ) + 1 ], snakeSegments[  ( id << 3 ) + 2 ] );	
		addPoints( 300 );
		shortenSnake( snakeLength - 1 );
		addScorePopup( 300, snakeSegments[  ( id << 3 ) + 1 ], snakeSegments[  ( id << 3 ) + 2 ], snakeCombo >= 5 );
			// A second segment goes too when powerUpTimer is non-negative. Its spark uses the
			// neighbour id - 1, or id + 1 for the head.
			if( powerUpTimer >= 0 && snakeLength > 0 ) {
				shortenSnake( snakeLength - 1 );
					++snakeCombo;
					addPoints( 300 );
					
					addScorePopup( 300, snakeSegments[  ( ( id - ( id > 0 ? 1 : -1 ) ) << 3 ) + 1 ],  snakeSegments[  ( ( id - ( id > 0 ? 1 : -1 ) ) << 3 ) + 2 ], snakeCombo >= 5 );
			}

			if( snakeLength <= 0 ) {
					String gt = messages[ 102 ];
					int duration = 2000 ;
					
					if( snakeCombo >= 5 ) {
						// 300 times the hit count squared: 5 hits give 7500.
						int bonus = 300 * snakeCombo * snakeCombo;
						String[] ia = { new StringBuffer().append( snakeCombo ).toString(), new StringBuffer().append( bonus ).toString() };
						gt += '\n';
						gt += formatString( messages[ 109 ], ia );
						
						addPoints( bonus );
						duration += 1000;
					}
					
					snakeCombo = 0;

					addPoints( 5000 );
					showMessage(gt, duration, false);
			}	
			
			updateArea1Gauge();
			
			// 100 or more in gauges[1] ends the level and overrides the chain-cleared state below.
			if( gauges[ 1 ] >= 100 ) {
				updateUnlocks();
				stage = 8;                                                                                  
				vibrate( 2000 );
				counterBU = 145;
				finishArea( 1 );
			} else {
				if( snakeLength <= 0 ) {
					stage = 25;
					counterBU = 140;
					vibrate( 500 );
				}
				else {
					stage = 23;
					vibrate( 100 );
				}
		}
	}

	
	
	
	public static final void initBuffers() {	
		shots = new int[ 8 << 3 ];
		
		bombs = new int[ 8 << 3 ];
		
		messageTime = 0;
	}
	
	
	
	
	public static final void buildBattle( int levelID ) {
		hitEnemy = -1;
		battleWon = false;
		invulnerableTime = 0;
		craftLives = 2; 
		
		// configure level:
		configureBattle( levelID );

		enemiesLeft = enemyCount; 
		enemies = new int[ enemiesLeft * 7 ];
		chainCount = chainsPerEnemy * enemyCount;
		chains = new int[ chainCount * 26 ];
		
		
		int chain = 0;
		int g, b;
		for( g = 0; g < enemyCount ; ++g ) {
			enemies[  g * 7 ] = 0;
			enemies[  g * 7 + 1 ] = 0;
			
			if( enemyPath != 0 ) {
				// Spreads the enemies over 180 degrees in 1/256 steps. For 3 enemies: 0, 15360,
				// 30720.
				enemies[  g * 7 + 2  ] = g * ( 180 << 8 ) / enemyCount; 
			} else {
				placeNonOverlapping( g );
			}
			
			enemies[  g * 7 + 3 ] = enemyHitPoints;
			// Enemies first fire 2048 apart. fireInterval must be non-zero when bombPattern is set.
			enemies[  g * 7 + 5 ] = ( 1 << 11 ) * ( g + 1 ) + ( ( bombPattern != 0 ) ? ( fireInterval + ( nextRandomInt() % fireInterval ) ) : 0 );     
			enemies[  g * 7 + 6 ] = 0; 
			
			if( chainsPerEnemy > 0 ) {
				enemies[  g * 7 + 4 ] = chainsPerEnemy;
			} else {
				enemies[  g * 7 + 4 ] = enemies[  g * 7 + 4 ] & 0xFFFF | ( 1 << 24 );
				// Without chains, field 4 holds 1 from bit 24 up and g << 9 in the low 16 bits. g 3
				// gives 0x01000600.
				enemies[  g * 7 + 4 ] = 0xFFFF & ( g << 9 ) | ( enemies[  g * 7 + 4 ] & 0xFFFF0000 );
			}
			
			for( b = 0; b < chainsPerEnemy; ++b ) {
				chains[  chain * 26 ] = chainSegments;
				chains[  chain * 26 + 2 ] = b * ( 256 * 360 ) / chainsPerEnemy; 
				// 26 ints per chain hold 2 header ints plus three per entry, so chainSegments can be at
				// most 8.
				for( int j = 1; j < chainSegments ; ++j ) {
					chains[  chain * 26 + 2 + ( 3 * j ) ] = -( 20 * 256 );
				}
				
				++chain;
			}
		}
		
		shotCount = 0;
		shotTimer = 0;
		bombCount = 0;
	}

	
	
	public static final int enemyPathPoint( int compState, int axis, int angle ) {
		// angle is in 1/256 degrees and must be non-negative for the table index.
		switch( compState ) {
			case 1:
				if( axis == 0 ) {
					return ( -sinTable[  ( angle >> 8 ) % 360 ] >> 2 ) ;
				} else {
					return ( ( sinTable[  ( angle >> 8 ) % 360 ] >> 5 ) * ( sinTable[  ( ( angle >> 8 ) + 90 ) % 360 ] >> 5 ) ) >> ( 6 + 1 );
				}
			case 2:
				int a1 = ( -sinTable[  ( angle >> 8 ) % 360 ] >> 2 );
				int a2 = ( ( sinTable[  ( angle >> 8 ) % 360 ] >> 5 ) * ( sinTable[  ( ( angle >> 8 ) + 90 ) % 360 ] >> 5 ) ) >> ( 6 + 1 );
				// rotate the offset by the coarse angle
				angle >>= 12;
				angle %= 360;
				
				if( axis == 0 ) {
					// 12 + 3 is evaluated first, so this shifts by 15.
					return ( a1 * sinTable[  angle ] + a2 * sinTable[  ( angle + 90 ) % 360 ] ) >> 12 + 3;
				} else {
					return ( -a1 * sinTable[  ( angle + 90 ) % 360 ] + a2 * sinTable[  angle ] ) >> 12 + 3;
				}	
			default:
				return 0;
		}
	}
	
	
	
	
	/**
	 * Picks a random packed target for an enemy that keeps clear of the other enemies' targets.
	 */
	public static final void placeNonOverlapping( int index ) {
		boolean valid = true;
		
		int x0, y0, 
		    x1, y1;
		
		do {
			valid = true;
			// For a non-negative random value, x0 lies in -51..50 and y0 in -36..15. Targets must
			// be at least 11 apart on one axis.
			x0 = nextRandomInt() % 102 - 51;
			y0 = nextRandomInt() % 52 - 36;
			
			for( int j = 0 ; j < enemyCount && valid ; ++j ) {
				if( j == index ) {
					continue;
				}
				
				// Enemies placed later still hold 0 here, which decodes to (-128, -128) and never
				// collides with the random range.
				x1 = ( enemies[  j * 7 + 2  ] & 0x000000FF ) - 128;
				y1 = ( ( enemies[  j * 7 + 2  ] & 0x0000FF00 ) - 32768 ) >> 8;
				x1  = ( x1 << 8 ) >> 8;
				
				if( abs( x1 - x0 ) < 11  &&  abs( y1 - y0 ) < 11 ) {
					valid = false;
				}
			}
		} while( !valid ); 
		
		enemies[  index * 7 + 2  ] = ( x0 + 128 ) | ( y0 + 128 ) << 8;
	}
    public static final void selectGameMode(int option) {
        // Only options 17 and 18 take effect. Any other value leaves the mode and width unchanged.
        if (option == 17) {
            gameMode = 0;
            gameSpeed = 256;
            activateItem(32, 1);
        } else if (option == 18) {
            gameMode = 1;
            gameSpeed = 384;
            activateItem(32, 1);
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
        // messageTime keeps counting down until it goes negative. The HUD is drawn only while it
        // is above zero.
        if (messageTime >= 0) {
            messageTime -= delta;
        }
        // animClock advances four times as fast as the update delta.
        animClock += delta << 2;
        updateExplosions(delta);
        updateScorePopups(delta);
        updateSparks(delta);
        switch (scene) {
            case 0:
                if (dialogActive) {
                    return;
                }
                // This is a one-shot countdown. It fires only on the update that takes the value
                // below zero, and after that the > 0 guard stops it. A value of zero or below
                // means idle.
                if (ballSaveTimer > 0 && (ballSaveTimer -= delta) < 0) {
                    hideSprite(36);
                    bodyActive[0] = false;
                    addExplosion(49152, 87552);
                }
                if (burstTimer >= 0) {
                    burstTimer -= frameDelta;
                }
                if (!tilted && steerTimer > 0) {
                    if (isKeyDown(131099)) {
                        // Actor records are six ints long. Fields 2 and 3 are nudged by 4*delta
                        // while a key is held, and only during the boss timer.
                        for (int index = 0; index < ballCount; index++) {
                            balls[(index * 6) + 3] -= delta * 4;
                        }
                    }
                    if (isKeyDown(131101)) {
                        for (int index = 0; index < ballCount; index++) {
                            balls[(index * 6) + 3] += delta * 4;
                        }
                    }
                    if (isKeyDown(131103)) {
                        for (int index = 0; index < ballCount; index++) {
                            balls[(index * 6) + 2] -= delta * 4;
                        }
                    }
                    if (isKeyDown(131105)) {
                        for (int index = 0; index < ballCount; index++) {
                            balls[(index * 6) + 2] += delta * 4;
                        }
                    }
                }
                // The same one-shot pattern as ballSaveTimer. setDifficulty parks both timers at
                // -1.
                if (spriteTimer > 0 && (spriteTimer -= delta) < 0) {
                    hideSprite(13);
                    hideSprite(14);
                    hideSprite(15);
                    showSprite(31);
                    playSound(41, 128, 1);
                }
                if (bonusTimer > 0 && (bonusTimer -= delta) < 0) {
                    hideSprite(10);
                    hideSprite(11);
                    hideSprite(12);
                    showSprite(30);
                    playSound(41, 128, 1);
                }
                if (currentArea == 0) {
                    updateFleet(delta);
                }
                if (currentArea == 1) {
                    updateSnake(delta);
                }
                if (currentArea == 3 || currentArea == 4) {
                    updateOrbiters(delta);
                }
                drawSwing(delta);
                // A full gauge (25600, which is 100 << 8) stops draining, so once filled it stays
                // full. Otherwise it loses delta >> 2 per update and is clamped at zero.
                if (bonusCount < 25600 && (spriteStates[149] & 1) != 1) {
                    bonusCount -= delta >> 2;
                    if (bonusCount < 0) {
                        bonusCount = 0;
                    }
                }
                resetSpritePosition(151);
                // The offset scales with the gauge. At 25600 the x offset is -8*25600/100 = -2048
                // and the y offset is twice that, -4096.
                moveSprite(151, ((-8) * bonusCount) / 100, ((-8) * bonusCount) / 100 * 2);
                resetBodyPosition(32);
                moveBody(32, ((-8) * bonusCount) / 100, ((-8) * bonusCount) / 100 * 2);
                resetSpritePosition(176);
                moveSprite(176, ((-8) * bonusCount) / 100, ((-8) * bonusCount) / 100 * 2);
                // The gauge value passed on is in 0..100, because bonusCount never exceeds 25600.
                setGauge(3, bonusCount >> 8);
                if (secondBonusCount < 25600 && (spriteStates[200] & 1) != 1) {
                    secondBonusCount -= delta >> 2;
                    if (secondBonusCount < 0) {
                        secondBonusCount = 0;
                    }
                }
                resetSpritePosition(202);
                moveSprite(202, (8 * secondBonusCount) / 100, ((-8) * secondBonusCount) / 100 * 2);
                resetBodyPosition(56);
                moveBody(56, (8 * secondBonusCount) / 100, ((-8) * secondBonusCount) / 100 * 2);
                resetSpritePosition(229);
                moveSprite(229, (8 * secondBonusCount) / 100, ((-8) * secondBonusCount) / 100 * 2);
                setGauge(4, secondBonusCount >> 8);
                if (currentArea == 2) {
                    updateBattle(delta);
                    if (barsTimer >= 0) {
                        barsTimer -= delta << 6;
                    }
                    if (craftMorphTime >= 0) {
                        craftMorphTime += delta;
                    }
                }
                // At most one extra life per update, even if score jumped past several
                // 400000 steps at once.
                if (score >= nextExtraBall) {
                    extraBalls++;
                    nextExtraBall += 400000;
                    showMessage(messages[107], 2000, false);
                }
                // The chain pays out only after 2000 units without a new combo. A chain of 4 gives
                // 4*4*500 = 8000.
                if (shipCombo >= 3 && comboClock > shipHitTime + 2000) {
                    int bonus = shipCombo * shipCombo * 500;
                    showMessage(formatString(messages[109], new String[]{new StringBuffer().append(shipCombo).toString(), new StringBuffer().append(bonus).toString()}), 2000, false);
                    addPoints(bonus);
                    shipCombo = 0;
                }
                powerUpTimer -= delta;
                steerTimer -= delta;
                comboClock += delta;
                return;
            case 1:
                return;
            case 2:
                updateBallStart(frameDelta);
                return;
            case 3:
                updateCapture(frameDelta);
                return;
            case 4:
                updateAreaFinished(frameDelta);
                return;
            case 5:
                updateLevelEnd(frameDelta);
                return;
            case 6:
                updateEnding(frameDelta);
                return;
            case 7:
                updateBattleLost(frameDelta);
                return;
            case 8:
                // The test fires once, when sceneTimer crosses 600. That is in the middle of the
                // 500..700 all-black stretch drawn for scene 8, so the swap is hidden. At 1200 the
                // opening wipe has finished and play resumes.
                if (sceneTimer < 600 && sceneTimer + delta >= 600) {
                    endBall();
                }
                sceneTimer += delta;
                if (sceneTimer >= 1200) {
                    setScene(0, 0);
                    return;
                }
                return;
            case 9:
                if (freshStart) {
                    endBall();
                    return;
                } else {
                    setScene(0, 0);
                    return;
                }
            default:
                return;
        }
    }

    public static final void finishArea(int level) {
        startDefaultTransition(true);
        setScene(4, 0);
        aimAtArea(level);
        finishedArea = level;
    }

    public static final int ballFrame(int index) {
        if (currentArea == 2) {
            int i = -1;
            if (craftLives > 1) {
                if (craftMorphTime < 0) {
                    // The icon blinks by hiding during the upper half of each 256-unit invulnerableTime
                    // period.
                    if (!messageVisible && invulnerableTime >= 0 && (invulnerableTime & 255) >= 128) {
                        return i;
                    }
                    return 26;
                }
                // One icon step per 240 units of craftMorphTime. Step 0 gives 51, steps 1..5 give
                // 27..31, and from step 6 the countdown is stopped here by setting craftMorphTime to
                // -1, so this getter has a side effect.
                int step = craftMorphTime / 240;
                if (step == 0) {
                    return 51;
                }
                if (step >= 6) {
                    craftMorphTime = -1;
                    return 26;
                }
                return 27 + (step - 1);
            } else if (craftLives <= 0) {
                return i;
            } else {
                i = 32;
                // This blink flips at a different boundary from the one above: the icon hides when
                // the low byte is above 127, and only while invulnerableTime is positive.
                if (invulnerableTime > 0 && (invulnerableTime & 255) > 127) {
                    i = -1;
                }
                return i;
            }
        } else if (scene == 8 || scene == 9 || launchPending || burstTimer >= 0) {
            return -1;
        } else {
            if ((ballFlags[index] & 1) != 0 && ballTimers[index] > 0 && ballTimers[index] < 600) {
                // Health 1..599 maps to frame 0..8, and frames 7 and 8 fold back to 5 and 4. For
                // example, health 300 gives 9*300/600 = 4 and icon 51, and health 1 gives frame 8
                // and icon 51 as well.
                int frame = (9 * (600 - ballTimers[index])) / 600;
                return 47 + (frame > 6 ? 12 - frame : frame);
            } else if (ballCount > 1 && index == 0) {
                return 56;
            } else {
                if (steerTimer > 0) {
                    // While the boss timer runs, the icon alternates between 56 and 51 every 128
                    // units.
                    if ((steerTimer & 255) < 128) {
                        return 56;
                    }
                    return 51;
                } else if (powerUpTimer <= 0) {
                    return 51;
                } else {
                    // The continue countdown alternates between 54 and 55 every 128 units.
                    if ((powerUpTimer & 255) < 128) {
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
                drawAreaFinished();
            } else if (scene == 5) {
                drawLevelClear();
            } else if (scene != 2 || sceneTimer >= 14000) {
                if (scene == 6) {
                    drawLevelEnd();
                }
            } else {
                drawBallStart();
            }
        } else if (code == 0) {
            if (barsTimer > 0) {
                paintGraphics.setColor(990991);
                // barsTimer acts as a fraction of 65536. For example, 32768 gives a size of 8. Two
                // bars grow outward from x+192, and the value shrinks by delta << 6 per update, so
                // a full bar lasts 1024 units of delta.
                size = (17 * barsTimer) >> 16;
                paintGraphics.fillRect((x + 175) + (17 - size), y + 108, size, 3);
                paintGraphics.fillRect((x + 175) + 17, y + 108, size, 3);
            }
            // In scene 3 the top byte of sceneTimer is a flag and the low 24 bits are a time. The
            // bar is shown only while the flag is 1 and the time is under 2000. A time of 1000
            // gives size 6, which is a 12-pixel bar starting at x+186.
            if (scene == 3 && (-16777216 & sceneTimer) == 16777216 && (sceneTimer & 16777215) < 2000) {
                paintGraphics.setColor(990991);
                size = ((sceneTimer & 16777215) * 12) / 2000;
                paintGraphics.fillRect((x + 180) + (12 - size), y + 109, size << 1, 10);
            }
            if (scene == 7) {
                drawSpinner(x + (balls[0] >> 8), y + (balls[1] >> 8));
            }
            if (burstTimer >= 0 && !dialogActive) {
                drawBurst(x + 192, y + 285, 2000 - burstTimer);
            }
        }
        // This is a separate test, not an else branch, so code 7 is handled even after the checks
        // above.
        if (code == 7) {
            if (currentArea == 2) {
                drawBattle(x, y);
            }
            drawSparks(x, y);
            drawExplosions(x, y);
            drawScorePopups(x, y);
            // The clip covers the full 128x160 screen, so the overlays below are not clipped by
            // earlier drawing.
            setClipRect(paintGraphics, 0, 0, 128, 160);
            if (tilted) {
                drawMessageBox();
            } else if (messageTime > 0) {
                drawMessageBox();
                if (messageVisible && blinkOn) {
                    drawFrame(paintGraphics, 42, 1, 159, Graphics.BOTTOM | Graphics.LEFT, 0);
                }
            }
            if (hudDirty) {
                paintGraphics.setColor(990976);
                paintGraphics.fillRect(0, 0, 128, 13);
                paintGraphics.setColor(4153088);
                // The HUD strip is 13 rows tall, with stripes on odd rows 1..11 and a black rule
                // on row 12.
                for (size = 1; size < 12; size += 2) {
                    paintGraphics.drawLine(0, size, 127, size);
                }
                paintGraphics.setColor(0);
                paintGraphics.drawLine(0, 12, 127, 12);
                drawFrame(paintGraphics, 83, 3, 1, Graphics.TOP | Graphics.LEFT, 0);
                drawFrame(paintGraphics, ballsLeft + 84, 22, 2, Graphics.TOP | Graphics.LEFT, 0);
                // Right-aligned value, at least eight digits wide
                int digitX = 118;
                int value = score;
                // Leading zeros pad the number to eight digits, and larger values keep going
                // leftward. For example, 1234 draws 4, 3, 2, 1 and then four zeros, with the last
                // digit at x = 118 - 7*9 = 55.
                for (int digits = 8; value > 0 || digits > 0; value /= 10, digits--) {
                    drawFrame(paintGraphics, (value % 10) + 84, digitX, 2, Graphics.TOP | Graphics.LEFT, 0);
                    digitX -= 9;
                }
                hudDirty = false;
            }
            // Scene 4 timeline: a closing wipe from 1800 to 2300, solid fill until 2500, and then
            // the scene shows. The skip key jumps straight to 2500.
            if (scene == 4 && sceneTimer < 2500) {
                if (sceneTimer >= 2300) {
                    paintGraphics.setColor(51151);
                    paintGraphics.fillRect(0, 0, 128, 160);
                } else if (sceneTimer >= 1800) {
                    drawWipe(51151, true, ((sceneTimer - 1800) << 8) / 500);
                }
            } else if ((scene == 5 || scene == 6) && sceneTimer < 5500) {
                if (sceneTimer >= 5300) {
                    paintGraphics.setColor(51151);
                    paintGraphics.fillRect(0, 0, 128, 160);
                } else if (sceneTimer >= 4800) {
                    drawWipe(51151, true, ((sceneTimer - 4800) << 8) / 500);
                }
            }
            // Scene 2 goes the other way: a solid fill from 9900, then an opening wipe from 10100
            // to 10600.
            if (scene == 2 && sceneTimer >= 9900) {
                if (sceneTimer < 10100) {
                    paintGraphics.setColor(789);
                    paintGraphics.fillRect(0, 0, 128, 160);
                } else if (sceneTimer < 10600) {
                    drawWipe(0, false, ((sceneTimer - 10100) << 8) / 500);
                }
            }
            if (scene == 8) {
                if (sceneTimer < 500) {
                    drawWipe(0, true, (sceneTimer << 8) / 500);
                } else if (sceneTimer < 700) {
                    paintGraphics.setColor(0);
                    paintGraphics.fillRect(0, 0, 128, 160);
                } else {
                    drawWipe(0, false, ((sceneTimer - 700) << 8) / 500);
                }
            }
            if (scene == 9) {
                paintGraphics.setColor(0);
                paintGraphics.fillRect(0, 0, 128, 160);
            }
            if (screenState == 4 && blinkOn) {
                drawFrame(paintGraphics, 42, 1, 159, Graphics.BOTTOM | Graphics.LEFT, 0);
            }
        }
    }

    // Striped wipe: bands grow while closing, shrink while opening
    public static final void drawWipe(int color, boolean down, int progress) {
        // progress runs 0..256, so step is 0..15 within each 16-pixel band. At progress 128 the
        // step is 8: closing draws 8-pixel bars, and opening leaves 7 rows starting 9 pixels down.
        int step = progress >> 4;
        paintGraphics.setColor(color);
        int y;
        if (down) {
            for (y = 0; y < 160; y += 16) {
                paintGraphics.fillRect(0, y, 128, step);
            }
            return;
        }
        for (y = 0; y < 160; y += 16) {
            paintGraphics.fillRect(0, (y + step) + 1, 128, 15 - step);
        }
    }

    public static final void loadResources() {
        debugMode = false;
        if (options[4] > 0) {
            indexTable[474] = (short) 0;
        }
        loadSoundGroup(1);
        initFleetTables();
        initSnakeTables();
        initBuffers();
        loadStrings(2);
        gauges = new int[5];
        animClock = 0;
        explosions = new int[192];
        scorePopups = new int[24];
        sparks = new int[384];
    }

    public static final void setScene(int scene, int time) {
        MainCanvas.scene = scene;
        sceneTimer = time;
        // Every scene change forces the HUD strip to be redrawn on the next frame.
        hudDirty = true;
    }

    public static final void restartLevel() {
        // comboClock restarts at 1 rather than 0.
        comboClock = 1;
        releaseSoundGroup(0);
        if (!isContinued) {
            aimAtArea(0);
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

    public static final void handleRoundKey(int key) {
        if (screenState == 4) {
            // Any key press takes menu state 4 back to 2 before the key is handled.
            screenState = 2;
        }
        if (!dialogActive) {
            if (currentArea == 2) {
                if (hasKeyMapping(key, 131091)) {
                    craftSteps--;
                }
                if (hasKeyMapping(key, 131093)) {
                    craftSteps++;
                }
            } else if (steerTimer <= 0 && !tilted) {
                if (hasKeyMapping(key, 131095)) {
                    startTransition(3);
                    if (!tilted) {
                        playSound(18, 128, 1);
                    }
                }
                if (hasKeyMapping(key, 131091)) {
                    startTransition(0);
                    if (!tilted) {
                        playSound(18, 128, 1);
                    }
                }
                if (hasKeyMapping(key, 131093)) {
                    startTransition(1);
                    if (!tilted) {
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
                    stopPlayer(3);
                    showSummary();
                    setScene(0, 0);
                    break;
                case 3:
                    hideSprite(107);
                    bodyActive[77] = false;
                    clearCameraTarget();
                    endTransition();
                    setScene(0, 0);
                    showMessage(messages[93], 2000, false);
                    break;
                case 4:
                    // The first press skips the intro. Sprites are advanced by the time left until
                    // 1500 and the clock is set to 2500. A second press, once sceneTimer is at or
                    // past 2500, leaves the scene.
                    if (sceneTimer < 1500) {
                        updateSprites(1500 - sceneTimer);
                    }
                    if (sceneTimer < 2500) {
                        sceneTimer = 2500;
                        explosionCount = 0;
                        sparkCount = 0;
                        playSound(9, 146, 1);
                        switch (finishedArea) {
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
                        finishedArea = -1;
                        closeMessage();
                        clearCameraTarget();
                        stopPlayer(7);
                        stopPlayer(9);
                        // gauges[2] is not checked. The full reset needs the other four gauges at
                        // 100 or more plus bit 0 of spriteStates[107]. Otherwise play returns to scene
                        // 0.
                        if (gauges[0] < 100 || gauges[1] < 100 || gauges[3] < 100 || gauges[4] < 100 || (spriteStates[107] & 1) != 1) {
                            setScene(0, 0);
                            break;
                        }
                        closeCaptureHole();
                        break;
                    }
                    break;
                case 5:
                case 6:
                    // The first press jumps to the end of the 5500 wipe. A later press in scene 5
                    // saves and moves to the next difficulty, wrapping after 4. Scene 6 only
                    // accepts the press from 104080 onwards.
                    if (sceneTimer < 5500) {
                        sceneTimer = 5500;
                        explosionCount = 0;
                        sparkCount = 0;
                        startDefaultTransition(false);
                        playSound(5, 165, 1);
                    } else if (scene == 5) {
                        stopPlayer(7);
                        stopPlayer(5);
                        setScene(0, 0);
                        setDifficulty((difficulty + 1) % 5);
                        playerScores[currentPlayer] = score;
                        writeSaveSlot();
                        saveProgress();
                        enterArea(0);
                        extraBallTurn = false;
                        showSummary();
                    } else if (scene == 6 && sceneTimer >= 104080) {
                        freshStart = true;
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
                            hintsShown |= 1;
                            noticePending = false;
                            break;
                        } else if (launchPending) {
                            // Each press turns one page, and the message is closed once
                            // pageScroll(1) returns false.
                            if (!pageScroll(1)) {
                                launchBall();
                                messageVisible = false;
                                launchPending = false;
                                break;
                            }
                            break;
                        } else {
                            if (!pageScroll(1)) {
                                closeMessage();
                                clearCameraTarget();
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
                // The debug cycle over currentArea is 0→1→3→4→0. Pressing from state 2 also goes to
                // 3, so state 2 is never entered from here.
                showArea(currentArea == 1 ? 3 : (currentArea + 1) % 5);
                hudDirty = true;
                // Actor positions are 8.8 fixed point, consistent with the >> 8 used when drawing
                // the spinner. The actor is placed 64 and 30 pixels from the camera origin.
                balls[0] = (cameraOffsetX + 64) << 8;
                balls[1] = (cameraOffsetY + 30) << 8;
                balls[4] = 0;
            }
            if (hasKeyMapping(key, 85)) {
                setDifficulty((difficulty + 1) % 5);
                showMessage(new StringBuffer().append(difficulty + 1).toString(), 2000, false);
                if (currentArea == 2) {
                    startBattle();
                }
            }
            if (hasKeyMapping(key, 98)) {
                startBattle();
            }
            if (hasKeyMapping(key, 131089)) {
                for (int i = 0; i < ballCount; i++) {
                    balls[(i * 6) + 3] -= 1024;
                }
            }
        }
    }

    public static final void launchBall() {
        balls[4] = 0;
        closeMessage();
        clearCameraTarget();
        if (!inBattle) {
            // nextRandomInt() % 90 keeps the offset under 90 in magnitude. With a non-negative random
            // value the angle is 45..134.
            int angle = 45 + nextRandomInt() % 90;
            spawnBall(0, 49280, 73088, sinTable[angle] >> 3, -sinTable[(angle + 270) % 360] >> 3, 2300, false, -1, true);
            playSound(34, 190, 1);
            // burstTimer counts down by frameDelta. While it is zero or above, drawBurst gets a
            // progress of 0..2000 and ballFrame returns -1.
            burstTimer = 2000;
        }
    }

    public static final void setDifficulty(int level) {
        difficulty = level;
        resetFleet();
        for (int gauge = 0; gauge < 5; gauge++) {
            setGauge(gauge, 0);
        }
        sparkCount = 0;
        explosionCount = 0;
        scorePopupCount = 0;
        resetLevel();
        showSprite(36);
        ballSaveTimer = 15000;
        // Lower difficulties remove whole rows of sprites and the edges that belong to them
        for (int row = 0; row < 3 - level; row++) {
            for (int col = 0; col < 5; col++) {
                hideSprite(37 + row * 5 + col);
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
        moveSprite(108, -5632, -2304);
        moveBody(69, -5632, -2304);
        moveSprite(110, 5632, -2304);
        moveBody(73, 5632, -2304);
        // Each difficulty threshold hides or shows one pair of sprites. A shown pair gets state 3.
        if (difficulty < 4) {
            hideSprite(89);
            bodyActive[80] = false;
            hideSprite(95);
            bodyActive[83] = false;
        } else {
            enqueueNormal(92, 3, 4194303);
            enqueueNormal(98, 3, 4194303);
        }
        if (difficulty < 3) {
            hideSprite(88);
            bodyActive[79] = false;
            hideSprite(94);
            bodyActive[82] = false;
        } else {
            enqueueNormal(91, 3, 4194303);
            enqueueNormal(97, 3, 4194303);
        }
        if (difficulty < 2) {
            hideSprite(93);
            bodyActive[81] = false;
            bodyActive[85] = true;
            bodyActive[65] = false;
            showSprite(227);
            showSprite(228);
        } else {
            enqueueNormal(96, 3, 4194303);
            bodyActive[85] = false;
            clearFlag(65, 1);
        }
        if (difficulty < 1) {
            hideSprite(87);
            bodyActive[78] = false;
            bodyActive[84] = true;
            bodyActive[41] = false;
            showSprite(174);
            showSprite(175);
        } else {
            enqueueNormal(90, 3, 4194303);
            bodyActive[84] = false;
            clearFlag(41, 1);
        }
        initSnake(level);
        if (level > 0) {
            enqueueNormal(153, 5, 4194303);
            enqueueNormal(154, 4, 4194303);
            bonusCount = 0;
        } else {
            setGauge(3, 100);
            bonusCount = 25600;
        }
        if (level > 1) {
            enqueueNormal(206, 5, 4194303);
            enqueueNormal(207, 4, 4194303);
            secondBonusCount = 0;
        } else {
            setGauge(4, 100);
            secondBonusCount = 25600;
        }
        buildBattle(level);
        craftMorphTime = -1;
        barsTimer = -1;
        steerTimer = 0;
        powerUpTimer = 0;
        comboCount = 0;
        comboState = 0;
        snakeCombo = 0;
        shipCombo = 0;
        shipHitTime = 0;
        turnCount = 0;
        stepCount = 0;
        craftSteps = 0;
        // Timers set to -1 are idle, because their countdowns only run while above zero.
        snakeRegrowTimer = -2;
        bonusTimer = -1;
        spriteTimer = -1;
    }
}
