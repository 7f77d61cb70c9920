import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MainCanvas extends GameCanvas implements Runnable
{
    /**
     * PNG chunk type tags, as bytes.
     */
    public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static short[][] shortTables;
    public static boolean[] soundFlags;

    // --- Sound ---
    public static Player[] players;
    public static boolean isRunning = false;
    public static VolumeControl volumeControl;
    public static int volume = 0;

    public static Font smallFont = Font.getFont(0, 0, 8);
    /**
     * 64 is proportional face, 1 bold and 16 large; the small font is system, plain and small.
     */
    public static Font largeFont = Font.getFont(64, 1, 16);
    public static int backgroundFont;
    public static int currentSound = -1;
    public static boolean paused;
    public static int counterX;
    public static byte[] lvPl;
    public static short[] indexTable;
    public static String[] mess = new String[129];
    public static boolean[] flagTable = new boolean[110];
    public static Graphics backBuffer2;
    public static boolean busy;
    public static boolean flagZ;
    public static boolean introActive;
    public static boolean counterAE;
    public static int[] tempBuffer = new int[8];

    // --- Generic menu state ---
    public static int counterBH;
    public static int counterF;
    public static int itemCount;
    public static int counterY;
    public static int counterCL;
    public static int counterG2;
    public static int counterJ3;
    public static String[] uiPlayerName;
    public static int counterH;
    public static int counterBf;
    public static int counterAu;
    public static int visibleRows;
    public static int counterCj;
    public static int counterCv;
    public static int counterBL;

    // --- High scores ---
    public static int counterAX;
    public static int[] scoreValues;
    public static String[] labels;

    // --- Text area ---
    public static int counterAV;
    public static int ammo;
    public static int counterAR;
    public static int counterQ3;
    /**
     * One entry per wrapped line across these four arrays, limited to 100 lines.
     */
    public static int[] lineFlags = new int[100];
    public static String[] lineTexts = new String[100];
    public static String[] labels2 = new String[100];
    public static int[] lineIcons = new int[100];
    public static boolean gameOver;
    public static int cX;
    public static int cY;
    public static int cW;
    public static int cH;
    public static int cX2;
    public static int cY2;
    public static int particleSize;
    public static int fontId;
    public static int barValue;
    public static int columnWidth;
    public static int counterAE3;
    public static int counterAN;
    public static int textAreaHeight;
    public static String nameLabel;

    public static int counterE;
    public static int counterAD;
    public static boolean flagG;
    public static short[] shortBuffer;
    public static boolean flagF3;
    public static boolean flagG3;

    /**
     * Draws one frame into backBuffer2 for a 128x160 screen. Font 1 height plus 10 is reserved at
     * the top, and font 0 height plus 10 at the bottom above row 159. Content shorter than the
     * remaining space is centred in it.
     */
    public static final void paintScreen()
    {
        setClipRect(backBuffer2, 0, 0, 128, 160);
        // Paged text view showing page counterBL of counterAV lines, with arrows while earlier or
        // later pages exist.
        if (counterAE == true)
        {
            int totalHeight = 0;
            drawShakingView();

            totalHeight = ammo * fontHeight(0);
            int clipHeight = 5 + fontHeight(1) + 5;
            int heights = 159 - fontHeight(0) - 10 - (5 + fontHeight(1) + 5);

            if (totalHeight < heights)
            {
                clipHeight = clipHeight + (heights >> 1) - (totalHeight >> 1);
            }

            backBuffer2.setColor(0x938E);
            drawLines(backBuffer2, 0,
                    8, clipHeight, counterBL * counterAV);

            boolean disArrowUp = false;
            if (counterBL > 0)
            {
                disArrowUp = true;
            }
            boolean disArrowDown = false;
            if (counterBL < counterAR - 1)
            {
                disArrowDown = true;
            }
            MainCanvas.drawScrollArrows(disArrowUp, disArrowDown);
            setSoftKeys(33, 34);
            return;
        }
        else
        {
            if (introActive)
            {
                drawIntroScene();
                setSoftKeys(128, -1);
                return;
            }
            else
            {
                drawShakingView();

                int springY = 5 + fontHeight(1) + 5;

                int skLeft = -1;
                int skRight = 0;

                int counterC = 0;
                boolean disArrowUp = false;
                boolean disArrowDown = false;

                if (counterBH > 0)
                {
                    skRight = 37;
                }
                else if (busy)
                {
                    skRight = 40;
                }
                else
                {
                    skRight = 39;
                }

                switch (counterY)
                {
                    case 0:
                        //################################################
                        int heights = (itemCount) * (fontHeight(0) + 1);
                        int clipHeight = 159 - fontHeight(0) - 10 - (5 + fontHeight(1) + 5);
                        if (heights < clipHeight)
                        {
                            springY = springY + (clipHeight >> 1) - (heights >> 1);
                        }

                        // Shows counterJ3 items from counterCL. tempBuffer maps each slot to an
                        // item id whose four shorts start at indexTable[400 + 4 * id]: type,
                        // variable, disabled flag and message index.
                        for (int i = counterCL; i < itemCount && i - counterCL < counterJ3; i++)
                        {
                            int index = (tempBuffer[i]) * 4;

                            // Obtener datos del item
                            int typeFont = indexTable[400 + index];
                            int refVar = indexTable[401 + index];
                            int flag = indexTable[402 + index];
                            int idxLabel = indexTable[403 + index];

                            String txti = mess[idxLabel];
                            int dl = 0xC7CF;
                            // Type 4 shows mess[41] when lvPl[refVar] is 1, otherwise mess[42].
                            if (typeFont == 4)
                            {
                                txti = txti + " : ";
                                if (lvPl[refVar] == 1)
                                {
                                    txti = txti + mess[41];
                                }
                                else
                                {
                                    txti = txti + mess[42];
                                }
                            }

                            int posX = 64;
                            // Type 5 centres label and bars together on x 64. A label 40 px wide
                            // with 32 px of bars gives barX 68, so the label spans 28..68 and the
                            // bars 68..100. Variable 0 shows the level in lvPl[2].
                            if (typeFont == 5)
                            {
                                txti = txti + " : ";
                                int w = stringWidthForFont(0, txti);
                                int barX = posX - ((w + getItemHeight(refVar)) >> 1) + w;
                                if (refVar == 0)
                                {
                                    drawVolumeBars(backBuffer2, barX, springY, getItemHeight(2), fontHeight(0), lvPl[2], 2);
                                }
                                else
                                {
                                    drawVolumeBars(backBuffer2, barX, springY, getItemHeight(refVar), fontHeight(0), lvPl[refVar], refVar);
                                }
                                posX = barX - (w >> 1);
                                if (i == counterF)
                                {
                                    MainCanvas.mueveVolumeBars(true, true);
                                }
                            }

                            // Disabled items are grey and never set the left soft key.
                            if (flag == 1)
                            {
                                dl = 0x666666;
                            }
                            else if (i == counterF)
                            {
                                // The selected item turns white only while paused is set. Types 4
                                // and 5 get left soft key 38; other items get 36.
                                if (paused)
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
                            backgroundFont = 0;
                            backBuffer2.setColor(dl);
                            drawText(backBuffer2, 0, txti, posX, springY, Graphics.TOP | Graphics.HCENTER);
                            springY = springY + fontHeight(0) + 1;
                        }
                        if (counterCL > 0)
                        {
                            disArrowUp = true;
                        }
                        // Down arrow while items remain below the window.
                        if (counterCL < itemCount - counterJ3)
                        {
                            disArrowDown = true;
                        }
                        MainCanvas.drawScrollArrows(disArrowUp, disArrowDown);
                        setSoftKeys(skLeft, skRight);
                        return;
                    //################################################
                    case 1:
                        backBuffer2.setColor(0xC7CF);
                        drawLines(backBuffer2, 0, 8, 5 + fontHeight(1) + 5, counterG2);

                        if (counterG2 > 0)
                        {
                            disArrowUp = true;
                        }
                        if (counterG2 < counterQ3)
                        {
                            disArrowDown = true;
                        }
                        MainCanvas.drawScrollArrows(disArrowUp, disArrowDown);

                        skLeft = -1;
                        setSoftKeys(skLeft, skRight);
                        break;
                    //################################################
                    case 3:
                        counterC = 5 + fontHeight(1) + 5;
                        // counterH -2 and -1 highlight the two header lines; 0 and up highlight
                        // list rows.
                        if (paused && counterH == -2)
                        {
                            backBuffer2.setColor(0xFFFFFF);
                        }
                        else
                        {
                            backBuffer2.setColor(0xC7CF);
                        }
                        drawText(backBuffer2, 0, mess[indexTable[400 + (tempBuffer[0] * 4 + 3)]], 64, counterC, Graphics.TOP | Graphics.HCENTER);
                        counterC = counterC + fontHeight(0);

                        if (paused && counterH == -1)
                        {
                            backBuffer2.setColor(0xFFFFFF);
                        }
                        else
                        {
                            backBuffer2.setColor(0xC7CF);
                        }
                        String mS = replacePlaceholder(mess[9], "" + counterCj, 1);
                        drawText(backBuffer2, 0, mS, 64, counterC, Graphics.TOP | Graphics.HCENTER);
                        counterC = counterC + fontHeight(0);

                        if (counterAu < 0)
                        {
                            counterAu = 0;
                        }
                        // Rows run from counterAu for at most visibleRows and stop before the
                        // bottom band. Rows at or past counterCj show dashes.
                        for (int j = counterAu; j < counterCv && j < visibleRows + counterAu && counterC < 159 - fontHeight(0) - 10; j++, counterC = counterC + fontHeight(0))
                        {
                            String n1 = null;
                            if (j < counterCj)
                            {
                                n1 = uiPlayerName[j];
                            }
                            // While counterBf is 2, the row at counterH gets a trailing '_'.
                            if (counterBf == 2 && j == counterH)
                            {
                                n1 = n1 + '_';
                            }
                            else if (n1 == null)
                            {
                                n1 = "--------";
                            }
                            if ((paused || counterBf == 2) && counterH == j)
                            {
                                backBuffer2.setColor(0xFFFFFF);
                            }
                            else
                            {
                                backBuffer2.setColor(0xC7CF);
                            }
                            drawText(backBuffer2, 0, n1, 64, counterC, Graphics.TOP | Graphics.HCENTER);
                        }
                        if (counterBf == 1)
                        {
                            skLeft = 36;
                            skRight = 37;
                        }
                        else
                        {
                            skLeft = 67;
                            skRight = 68;
                        }
                        // Up arrow when the list is longer than visibleRows and counterH is past
                        // the first screen. Down arrow when the list is longer than visibleRows
                        // and counterH is before the last entry.
                        boolean a = false;
                        if (counterCj > visibleRows)
                        {
                            a = true;
                        }
                        boolean b = false;
                        if (counterH > visibleRows - 1)
                        {
                            b = true;
                        }
                        a = a & b;
                        boolean c = false;
                        if (counterCj > visibleRows)
                        {
                            c = true;
                        }
                        boolean d = false;
                        if (counterH < counterCj - 1)
                        {
                            d = true;
                        }
                        c = c & d;
                        MainCanvas.drawScrollArrows(a, c);
                        setSoftKeys(skLeft, skRight);
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Only dir 0 changes anything. The level in lvPl[2] moves in steps of 8 over 0..64 and wraps:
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
                if (lvPl[2] > 0)
                {
                    lvPl[2] = 0;
                }
                else
                {
                    lvPl[2] = 8 * incr;
                }
            }
            else if (index > 0)
            {
                if ((lvPl[2] += incr) > 8 * incr)
                {
                    lvPl[2] = 0;
                }
            }
            else
            {
                if ((lvPl[2] -= incr) < 0)
                {
                    lvPl[2] = 8 * incr;
                }
            }

            // lvPl[0] follows the level: 0 when silent, otherwise 1.
            if (lvPl[2] == 0)
            {
                lvPl[0] = 0;
            }
            else
            {
                lvPl[0] = 1;
            }
            MainCanvas.setVolume(lvPl[2]);
        }
    }

    /**
     * Always 32 whatever the key: 8 bars of 4 px.
     */
    public static final int getItemHeight(int key)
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
        if (counterAX != tableIndex || scoreValues == null)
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
                        // Shift the labels one place down
                        labels[j + 1 + (k * HS_NUM)] = labels[j + (k * HS_NUM)];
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
                            // Shift the labels one place down
                            labels[j + 1 + (k * HS_NUM)] = labels[j + (k * HS_NUM)];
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
                            // Shift the labels one place down
                            labels[j + 1 + (k * HS_NUM)] = labels[j + (k * HS_NUM)];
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
            labels[i] = newDate;
            labels[i + HS_NAMESLEN] = name == null ? "" : name;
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
            labels = new String[HS_NUM * 2];
        }
        counterAX = tableIndex;
        byte[] data = readRecord("420" + counterAX);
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
                for (int i = 0; i < labels.length; i++)
                {
                    labels[i] = dis.readUTF();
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
     * Writes the loaded table back under the same record name. Returns false when counterAX is
     * negative or serialising fails, as writeUTF does on a null label.
     */
    public final static boolean saveScores()
    {
        if (counterAX < 0)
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
            for (int i = 0; i < labels.length; i++)
            {
                dos.writeUTF(labels[i]);
            }
        }
        catch (Exception e)
        {
            return false;
        }
        return writeRecord("420" + counterAX, uco.toByteArray());
    }

    /**
     * Resets tables 0 and 1, then restores counterAX.
     */
    public final static void resetAllScores()
    {
        int oldH = counterAX;
        for (int i = 0; i < 2; i++)
        {
            resetScores(i);
        }
        counterAX = oldH;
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
            labels = new String[HS_NUM * 2];
        }
        counterAX = tableIndex;
        for (int i = 0; i < HS_NUM; i++)
        {
            scoreValues[i + HS_NAMESLEN] = i + 1;
            scoreValues[i] = loadScoreValue(tableIndex, i);
            scoreValues[i + 20] = loadScoreExtra(tableIndex, i);
            labels[i] = loadScoreName(tableIndex, i);
            scoreValues[i + 40] = 0;
            scoreValues[i + 30] = (int) (System.currentTimeMillis() / 1000);
            labels[i + HS_NAMESLEN] = "";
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
        if (counterAX != tableIndex)
        {
            loadScores(tableIndex);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < HS_NUM; i++)
        {
            sb.append((char) 0x14);
            sb.append(scoreValues[i + HS_NAMESLEN]);// Pos
            sb.append(' ');
            sb.append(labels[i]);
            sb.append((char) 0x15);
            sb.append(scoreValues[i]);
        }
        return sb.toString();
    }

    /**
     * Wraps longstring into lineTexts at the given pixel width and sets the paging counters:
     * counterAV lines per page, ammo lines, counterAR pages and counterQ3 as the last top line.
     * Codes: '\n' ends a line, 0x14 anchors left, 0x16 centres, 0x15 splits columns or anchors
     * right, and 0x18 marks icon lines.
     */
    public static final void setText(int fontId, String longstring, int width, int maxHeight, boolean newText)
    {
        if (newText)
        {
            counterAE3 = fontId;
            nameLabel = longstring;
            counterAN = width;
            textAreaHeight = maxHeight;
        }
        int last1 = -1;
        int last2 = -1;
        int plantilla = Graphics.TOP | Graphics.HCENTER;
        int prov = 0;


        for (int i = 0; i < lineTexts.length; i++)
        {
            lineTexts[i] = null;
            labels2[i] = null;
        }
        System.gc();

        columnWidth = width;
        // A 100 px height with a 12 px font gives 8 lines per page. The minimum of 1 keeps the
        // page-count loop at the end finite.
        counterAV = maxHeight / fontHeight(fontId);
        if (counterAV < 1)
        {
            counterAV = 1;
        }
        String roles2 = null;// two columns
        int cc = -1; //two columns
        ammo = 0;

        for (int i = 0; i < lineIcons.length; i++)
        {
            lineIcons[i] = -1;
        }
        int iline = 0;
        int numl = 0;
        int firstRhomb = -1;
        int initTime = (int) System.currentTimeMillis();
        int justifySpace = 0;

        gameOver = false;
        for (int i = 0; i < longstring.length(); i++)
        {
            // While busy is clear, the loading screen is refreshed at most every 250 ms during
            // long wraps.
            if (busy == false)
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
            else if (aLine == false && stringWidthForFont(fontId, longstring.substring(last1 + 1, i + 1)) >= columnWidth)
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
            if (aLine == false && i == longstring.length() - 1)
            {
                aLine = true;
                ilast = longstring.length();
            }

            if (aLine)
            {
                if (cc >= 0)
                {
                    lineTexts[ammo] = roles2;
                    labels2[ammo] = longstring.substring(cc + 1, ilast);
                    // -65535 marks a two-column row for drawLines.
                    lineFlags[ammo] = -65535;
                    cc = -1;
                }
                else
                {
                    lineTexts[ammo] = longstring.substring(last1 + 1, ilast);
                    lineFlags[ammo] = plantilla;
                }
                last1 = ilast;
                i = ilast;
                if (removeSpace) last1 = last1 - 1;
                // The 0x18 code is removed, and ammo is stepped back so the next line reuses this
                // slot.
                int rh = lineTexts[ammo].indexOf((char) 0x0018);
                if (rh != -1)
                {
                    iline++;
                    lineTexts[ammo] = lineTexts[ammo].substring(0, rh) + lineTexts[ammo].substring(rh + 1);
                    firstRhomb = ammo;
                    ammo--;
                }
                numl++;
                ammo++;

                last2 = -1;
                prov = 0;

                // After a column split, the next line takes a right anchor.
                if (mlastplantilla != -1)
                {
                    plantilla = mlastplantilla;
                }

                int tw = stringWidthForFont(fontId, lineTexts[ammo - 1]);
                if (tw > particleSize)
                {
                    particleSize = tw;
                }
            }
        }
        // Pages are rounded up: 23 lines at 10 per page give 3. counterQ3 is negative when all
        // text fits on one page.
        counterAR = 0;
        while (counterAR * counterAV < ammo)
        {
            counterAR++;
        }
        counterQ3 = ammo - counterAV;

        // drawLines draws nothing until this is set, so a half-built line table is never shown.
        gameOver = true;
        System.gc();
    }

    /**
     * Draws counterAV lines starting at line. Two-column rows draw lineTexts left-aligned at x and
     * labels2 right-aligned at x + columnWidth.
     */
    public static final void drawLines(Graphics g, int fontId, int x, int y, int line)
    {
        if (gameOver == false)
        {
            return;
        }
        int anchor;
        for (int i = line; i < line + counterAV && i < ammo; i++)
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
                // 20 is Graphics.TOP | Graphics.LEFT.
                anchor = 20;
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
                drawText(g, fontId, labels2[i], columnX + columnWidth, y, Graphics.TOP | Graphics.RIGHT);
            }
            y += fontHeight(fontId);
        }
    }

    /**
     * Wraps text inside the box minus borders, then sets cX, cY, cW and cH to the outer box, with
     * cY2 as the first text row. Flag bits 1 and 2 shrink the box horizontally; bits 4 and 8
     * shrink it vertically, but only for single-page text. Setting both bits of a pair centres.
     */
    public static final void setTextArea(int fontId, String longstring, int x, int y, int w, int h, int borderx, int bordery, int flags, boolean newText)
    {
        setText(fontId, longstring, w - (borderx << 1), h - (bordery << 1), newText);
        cX = x + borderx;
        cY = y + bordery;
        cW = w - (borderx << 1);
        cH = h - (bordery << 1);
        cX2 = cX;
        cY2 = cY;

        int totalHeight = ammo * fontHeight(fontId);
        // Short text is centred: a 100 px area holding 60 px of text starts 20 px down.
        if (totalHeight < cH)
        {
            cY2 = cY2 + (cH >> 1) - (totalHeight >> 1);
        }

        if (flags != 0)
        {
            // Vertical
            if (counterAR == 1)
            {
                int dif = h - (bordery << 1) - totalHeight;
                if ((flags & 4) != 0 && (flags & 8) != 0)
                {
                    // Center
                    cY = cY + (dif >> 1);
                    cH = cH - (dif);
                }
                else if ((flags & 4) != 0)
                {
                    // Bit 4 alone keeps the box at the bottom of the area; bit 8 alone keeps it at
                    // the top.
                    cY2 = cY + cH - totalHeight;
                    cY = cY2;
                    cH = totalHeight;
                }
                else if ((flags & 8) != 0)
                {
                    cY2 = cY;
                    cH = totalHeight;
                }
            }
            // Horizontal
            int dif = w - (borderx << 1) - particleSize;
            if ((flags & 1) != 0 && (flags & 2) != 0)
            {
                // Center
                cX = cX + (dif >> 1);
                cW = cW - dif;
            }
            else if ((flags & 1) != 0)
            {
                cX = cX + (dif >> 1);
                cW = cW - (dif >> 1);
            }
            else if ((flags & 2) != 0)
            {
                cW = cW - (dif >> 1);
            }
        }
        // Borders are added back so the c fields describe the outer box.
        cX = cX - borderx;
        cY = cY - bordery;
        cW = cW + (borderx << 1);
        cH = cH + (bordery << 1);
        MainCanvas.fontId = fontId;
        barValue = 0;
    }

    /**
     * Action 2 moves one line down and 4 one line up. barValue stays within 0..counterQ3, and
     * false means it was already at the limit.
     */
    public static final boolean scrollDown(int accionMenu)
    {
        if (accionMenu == 2)
        {
            if (++barValue > counterQ3)
            {
                barValue = counterQ3;
                return false;
            }
        }
        else if (accionMenu == 4)
        {
            if (--barValue < 0)
            {
                barValue = 0;
                return false;
            }
        }
        return true;
    }

    /**
     * Action 1 pages down and 3 pages up; a step past the end is undone and returns false. The
     * limit counterQ3 + counterAV - 1 allows a partly filled last page.
     */
    public static final boolean pageScroll(int accionMenu)
    {
        if (accionMenu == 1)
        {
            if ((barValue += counterAV) > counterQ3 + counterAV - 1)
            {
                barValue -= counterAV;
                return false;
            }
        }
        else if (accionMenu == 3)
        {
            if ((barValue -= counterAV) < 0)
            {
                barValue += counterAV;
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
}
