import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas implements Runnable
{
  public static int[] pixelBuffer;
  public static final byte[] trnsTag = "tRNS".getBytes();
  public static final byte[] TAG_IEND = "IEND".getBytes();
  public static final byte[] idatChunkType = "IDAT".getBytes();

  public static short[][] spriteFrames;
  public static byte[] scratchBuffer = new byte[4096];
  public static Image[] frameImages = new Image[239];
  public static byte[] dataBuffer = new byte[13024];
  public static int frameCounter2 = 0;
  public static int pendingSprite = 0;
  public static int loadStep = 0;
  public static boolean[] groupActive;

  public static Player[] players;
  public static boolean isRunning = false;
  public static int frameCounter3 = 0;
  public static int clipY = 0;
  public static int clipWidth2 = 128;
  public static int displayWidth = 160;
  public static Graphics3D graphics3D;

  public static Font smallFont = Font.getFont(0, 0, 8);
  public static Font bodyFont = Font.getFont(64, 1, 0);
  public static Font largeFont = Font.getFont(64, 1, 16);
  public static Font fontSmall = Font.getFont(0, 0, 8);
  public static int bgColor;
  public static int lastFontId = -1;

  public static int currentSound = -1;
  public static Graphics currentGraphics = null;
  public static int frame;
  public static int frameCounter;
  public static int activeTime;
  public static int frameDelta;
  public static boolean paused;
  public static int lastBlinkTime;
  public static boolean isRunning2;
  public static int focusX;
  public static int focusY;
  public static int sampleCount;
  public static int avgFrameTime;
  public static int selectedIndex;
  public static int[] frameSamples = new int[4];

  public static byte[] musicVolumes;
  public static byte[] recordTypes;
  public static short[] indexTable;
  public static int[] lengthTable;
  public static boolean initialized;
  public static byte currentMode;

  public static boolean loadingPending;
  public static int loadingDots;

  public static DataInputStream dataStream;
  public static String[] messages = new String[129];

  public static int[] keyQueue = new int[20];
  public static boolean[] enabledItems = new boolean[50 + 60];
  public static boolean[] flags = new boolean[20];
  public static int keyQueueCount = 0;

  public static boolean keyEventSeen;
  public static Image backBuffer;
  public static Graphics backGraphics;
  public static Graphics backBuffer2;
  public static boolean inputEnabled = false;

  public static boolean needsRedraw2;
  public static boolean busy;
  public static boolean gameActive;
  public static boolean loadingPaint;
  public static boolean needsRedraw;
  public static GameMidlet app;
  public static Thread gameThread;
  public static MainCanvas instance;
  public static boolean firstEntry;
  public static boolean gameOver3;
  public static boolean confirmPending;
  public static boolean flagC;
  public static int[] stateSlots = new int[8];
  public static int stateValue;
  public static int stateCounter;
  public static int pendingChoice;
  public static int lastChoice;
  public static String[] textLines;
  public static int stateIndex;
  public static int activeKey;
  public static int[] valueTable;
  public static String[] stringPool = new String[100];
  public static boolean stateFlag;
  public static int stepCount;
  public static int textY;
  public static int labelLeft;
  public static int labelTop;
  public static String nameLabel;
  public static int modeValue;
  public static int[] auxTable;
  public static int cursorPos;
  public static int cursorLimit;
  public static int cursorOffset;
  public static int targetValue;
  public static int[] workTable;
  public static int phase;
  public static int phaseTimer;
  public static int phaseStart;
  public static int phaseLength;
  public static int phaseStep;
  public static short[] shortTable;
  public static int tickCount;
  public static int tickLimit;
  public static int tickStep;
  public static int tickOffset;
  public static int entryCount;

  public static final void releaseSoundGroup(int group)
  {
    if (!isRunning)
      return;
    stopSoundGroup(group);
    if (groupActive[group])
    {
      // Group g's sounds are the count indexTable[211 + g] starting at indexTable[213 + g]; only
      // groups 0 and 1 are used by stopAllSounds.
      int start = indexTable[213 + group];
      int count = indexTable[211 + group];
      for (int j = start; j < start + count; j++)
      {
        updateAndPlay(3, j);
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
      groupActive[group] = false;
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
    // loadStep) is still running.
    if ((priority < pendingSprite) && (frameCounter < frameCounter2 + loadStep))
      return;
    stopAllSounds();
    // The window is recorded even with sound off, so priorities still hold when nothing is heard.
    frameCounter2 = frameCounter;
    pendingSprite = priority;
    loadStep = lengthTable[202 + index];
    if (musicVolumes[0] == 0)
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
      frameCounter2 = 0;
      pendingSprite = 0;
      loadStep = 0;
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
      frameCounter2 = 0;
      pendingSprite = 0;
      loadStep = 0;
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
    if (groupActive[group])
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

  public static final int scaleForFlagsLow(int flags, int value)
  {
    if ((flags & 0x1) != 0)
    {
      // Bit 0x1 wins over 0x8; the arithmetic shift rounds negatives down, so -3 gives -2.
      return value >> 1;
    }
    if ((flags & 0x8) != 0)
    {
      return value;
    }
    return 0;
  }

  public static final int scaleForFlagsHigh(int flags, int value)
  {
    if ((flags & 0x2) != 0)
    {
      return value >> 1;
    }
    if ((flags & 0x20) != 0)
    {
      return value;
    }
    return 0;
  }

  public static final void setClipRect(Graphics g, int x, int y, int w, int h)
  {
    frameCounter3 = x;
    clipY = y;
    clipWidth2 = w;
    displayWidth = h;
    applyClip(g);
  }

  public static final void applyClip(Graphics g)
  {
    g.setClip(frameCounter3, clipY, clipWidth2, displayWidth);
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
    // The cache is keyed on graphics, frame and font id; currentSound holds the frame of the last
    // change.
    if ((currentGraphics == g) && (currentSound == frame) && (lastFontId == fontId))
      return;
    currentGraphics = g;
    currentSound = frame;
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
    focusX = 0;
    focusY = 0;
    sampleCount = 0;
    // Only differences of this truncated clock are used, which stay right across int wraparound.
    selectedIndex = (int)System.currentTimeMillis();
    frameDelta = 0;
    activeTime = 0;
    frameCounter = 0;
    isRunning2 = false;
    for (int i = 0; i < 4; i++)
    {
      frameSamples[i] = 0;
    }
    paused = true;
    lastBlinkTime = 0;
  }

  public static final void updateTimer()
  {
    frame++;
    focusY = frameCounter;
    focusX = (int)System.currentTimeMillis() - selectedIndex;
    int delta;
    // A wall-clock jump of more than a second either way moves the base instead, so game time
    // carries on from the last frame rather than leaping.
    if (((delta = focusX - focusY) < -1000) || (delta > 1000))
    {
      selectedIndex += delta;
      focusX = (int)System.currentTimeMillis() - selectedIndex;
    }

    for (int i = 0; i < 3; i++)
    {
      frameSamples[i] = frameSamples[(i + 1)];
    }
    frameSamples[3] = focusX;
    if (sampleCount < 4)
    {
      sampleCount += 1;
    }
    // With sampleCount at 1 this reads frameSamples[3], the sample just stored, so the first frame
    // adds 0; with four samples at 0, 33, 66 and 100 it adds (100 - 0) / 4 = 25.
    avgFrameTime = ((focusX - frameSamples[(4 - sampleCount)]) / sampleCount);
    frameCounter += avgFrameTime;

    // Subtraction binds tighter than the shift, so this adds a quarter of the gap to real time:
    // focusX 1000 and frameCounter 960 add 10.
    frameCounter += focusX - frameCounter >> 2;

    frameDelta = (frameCounter - focusY);
    if ((gameActive) && (!isRunning2))
    {
      activeTime += frameDelta;
    }
    if (frameCounter - lastBlinkTime > 300)
    {
      paused = !paused;
      lastBlinkTime = frameCounter;
    }
  }

  public static final void loadOptions()
  {
    musicVolumes = readRecord("ropt");
    // Defaults when the record is missing or not 5 bytes: byte 0 (sound) on, byte 1 (vibration)
    // on.
    if ((musicVolumes == null) || (musicVolumes.length != 5))
    {
      musicVolumes = new byte[5];
      for (int i = 0; i < 5; i++)
      {
        musicVolumes[i] = 0;
      }

      musicVolumes[0] = 1;
      musicVolumes[1] = 1;
      musicVolumes[2] = 0;
    }
    // Byte 2 is consumed once per load and cleared, so it is saved as 0 unless set again before
    // saveOptions.
    currentMode = musicVolumes[2];
    musicVolumes[2] = 0;
  }

  public static final void saveOptions()
  {
    writeRecord("ropt", musicVolumes);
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

  public static final void tick()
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
        backBuffer2.setColor(0);
        // Box is centred on x 64 of the 128-wide buffer, its dark copy offset 1 left and 2 down.
        backBuffer2.fillRect(64 - (boxWidth >> 1) - 1, boxTop + 2, boxWidth, height << 1);
        backBuffer2.setColor(789);
        backBuffer2.fillRect(64 - (boxWidth >> 1), boxTop, boxWidth, height << 1);
        backBuffer2.setColor(51151);
        backBuffer2.drawRect(64 - (boxWidth >> 1), boxTop, boxWidth, height << 1);

        backBuffer2.setColor(51151);
        // Anchor 0x24 is BOTTOM|LEFT.
        drawText(backBuffer2, 0, text, 64 - (stringWidthForFont(0, new StringBuffer().append(messages[50]).append("...").toString()) >> 1), 80, 0x24);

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

  public static final void updateAndPlay(int index, int value)
  {
    if (!initialized)
      return;
    // The clock advances on every call, before the flag is applied.
    updateTimer();
    applyFlag(index, value);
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
      updateAndPlay(4, (int)offset);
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
    if (musicVolumes[1] == 0)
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
    String result;
    // Two characters are cut, so only single-digit placeholders %1..%9 are replaced, and only
    // their first occurrence.
    return result = new StringBuffer().append(text.substring(0, indexOf)).append(replacement).append(text.substring(indexOf + 2, text.length())).toString();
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
      enabledItems[i] = false;
    }
  }

  // Key codes from -50 to 59 are queued, shifted to the range 0..109.
  public final void keyPressed(int keyCode)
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
    // and flags is never written.
    if (keyQueueCount >= 19)
      resetKeys();
    // Key codes -50..59 become 0..109, the indices of enabledItems; keyToDigit's 98..107 are raw
    // codes 48..57.
    keyQueue[keyQueueCount] = (keyCode += 50);
    flags[keyQueueCount] = true;
    keyQueueCount += 1;
  }

  public final void keyReleased(int keyCode)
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
    flags[keyQueueCount] = false;
    keyQueueCount += 1;
  }

  public final void processKeys()
  {
    for (int i = 0; i < keyQueueCount; i++)
    {
      int key = keyQueue[i];
      if (flags[i])
      {
        enabledItems[key] = true;
        if (!gameActive)
          pressKey(key);
        else
          handleKeyInput2(key);
      }
      else if (enabledItems[key])
      {
        enabledItems[key] = false;
        if (gameActive)
          releaseKey(key);
      }
    }
    keyQueueCount = 0;
  }

  // Codes of 65536 and above hold a key count in the high half and an index table offset in the low half.
  public static final boolean isKeyDown(int code)
  {
    if (code < 65536)
    {
      return enabledItems[code];
    }
    // The high half is the number of alternative keys to test.
    for (int i = 0; i < code >> 16; i++)
    {
      // The (char) cast keeps only the low 16 bits, so code 0x3000A checks the three keys listed
      // at indexTable[10..12].
      if (enabledItems[indexTable[((code & (char)0xFFFFFFFF) + i)]])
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
    needsRedraw2 = false;
    inputEnabled = true;
    repaint();
    serviceRepaints();
  }

  public final void paint(Graphics g)
  {
    // The font cache is reset so the first text drawn in each paint sets its font.
    lastFontId = -1;
    // inputEnabled is a one-shot token set by requestFrame, so repaints the system asks for on its
    // own draw nothing.
    if (!inputEnabled)
    {
      return;
    }
    inputEnabled = false;
    DirectUtils.getDirectGraphics(backGraphics);
    backBuffer2 = backGraphics;
    tick();
    g.drawImage(backBuffer, 0, 0, 20);
    // Set only after the back buffer is shown; waitForFrame and run spin on it.
    needsRedraw2 = true;
  }

  public static final void waitForFrame()
  {
    // Returns at once if a frame is already pending, so frames never nest.
    if (!needsRedraw2)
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
    while (!needsRedraw2);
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
    activeKey = -1;
    needsRedraw2 = true;
    loadGameData();
    initGraphics3D();
    startGame();
    busy = false;
    gameActive = false;
    loadingPaint = false;
    needsRedraw = false;
    loadingPending = false;
    initState();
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
          busy = false;
          gameActive = false;
          needsRedraw = false;
          initState();
          resetKeys();
        }
      }
      else if (!isReady())
      {
        if (gameThread == null)
        {
          return;
        }
        needsRedraw = false;
        gameActive = true;
        if (!busy)
        {
          prepareRound();
          resetTimer();
          busy = true;
          startRound();
        }
        else if (nameLabel != null)
        {
          setText(textY, nameLabel, labelLeft, labelTop, false);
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
        // the yield.
        do
        {
          keyEventSeen = false;
          try
          {
            Thread.yield();
          }
          catch (Exception _ex)
          {
          }
        }
        while ((!needsRedraw2) || (keyEventSeen));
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

  public static final void updateScene()
  {
    app.exit();
  }

  public static final void pauseGame()
  {
    gameActive = false;
    initState();
  }

  public static final void resetState()
  {
    firstEntry = true;
    confirmPending = false;
    flagC = false;
    pendingChoice = -1;
    lastChoice = -1;
    gameOver3 = false;
  }
}
