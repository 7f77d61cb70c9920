import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {

    public static int[] pixelBuffer;
    public static final byte[] plteChunkType = "PLTE".getBytes();
    public static final byte[] trnsTag = "tRNS".getBytes();
    public static final byte[] TAG_IEND = "IEND".getBytes();
    public static final byte[] idatChunkType = "IDAT".getBytes();
    public static short[][] shortTables;
    public static boolean[] boolFlags;
    public static boolean isRunning = false;
    public static Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
    public static int bgColor;
    public static int activeSlot = -1;
    public static int currentTime;
    public static boolean drawPending;
    public static int lastScrollTime;
    public static int offsetX;
    public static int[] extraValues = new int[4];
    public static byte[] settings;
    public static short[] indexTable;
    public static boolean busy;
    public static byte savedVolume;
    public static boolean drawingDisabled;
    public static String[] messages = new String[129];
    public static Graphics backBuffer2;
    public static boolean suspended;
    public static boolean inGameMenu;
    public static boolean resourcesLoaded;
    public static boolean needsRedraw;
    public static boolean closeRequested;
    public static boolean showingIntro;
    public static boolean messageOpen;
    public static boolean introStarted;
    public static boolean menuInitialized;
    public static int messageIndex;
    public static String messageText;
    public static int[] menuStack = new int[5];
    public static int[] selectionStack = new int[5];
    public static int[] tempBuffer = new int[8];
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
    public static String[] playerNames;
    public static int selectedName;
    public static int nameEditState;
    public static int lastKey;
    public static int lastKeyTime;
    public static byte charCycle;
    public static int nameScrollTop;
    public static int visibleNameRows;
    public static int nameCount;
    public static int maxNames;
    public static int messageScroll;
    public static int messageMaxScroll;
    public static int maxTextScroll;
    public static String[] stringPool = new String[100];
    public static int timerValue;
    public static int animationFrame;
    public static int eventCode;
    public static int screenState;
    public static int loadProgress;
    public static int[] valueBuffer;
    public static int waitCounter;
    public static int pendingScene;
    public static int soundState;
    public static int sceneId;
    public static int keyDelay;
    public static int holdTime;

    public static final void initMenu() {
        if (showingIntro) {
            selectScreen(1);
            setTheme(3);
            setSoundMode(0);
            // Sound starts off and the user is asked, through item 9, whether to turn it on.
            settings[0] = 0;
            checkConfirmation(9);
            return;
        }
        // Text lines that fit between the title and the bottom label row: screen bottom 159, minus
        // one small line for labels, a 10 px margin, and a title band of fontHeight(1) plus 5 px
        // above and below. With heights 12 and 14 this gives (159 - 12 - 10 - 24) / 12 = 9.
        visibleLines = (159 - fontHeight(0) - 10 - (5 + fontHeight(1) + 5)) / fontHeight(0);
        closeRequested = false;
        resetMenuStack();
        if (inGameMenu) {
            if (pendingInGameMenuId != -1) {
                openMenu(pendingInGameMenuId);
                pendingInGameMenuId = -1;
            } else {
                openMenu(2);
            }
            applySound();
            return;
        }
        selectScreen(0);
        setTheme(0);
        if (!menuInitialized) {
            loadMenuResources();
            menuInitialized = true;
        }
        openMenu(0);
        if (pendingMenuId != -1) {
            openMenu(pendingMenuId);
            pendingMenuId = -1;
        }
    }

    public static final void closeMenu() {
        setGameState(0);
        loadGraphics(0);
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
                updateIntro();
            }
            needsRedraw = true;
            return true;
        }
        if (closeRequested) {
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
            settings[itemArg] = (byte) (1 - settings[itemArg]);
            saveSettings();
            if (itemArg == 0) {
                applySound();
            }
            if (itemArg == 1 && settings[1] != 0) {
                // Turning vibration on gives a 300 ms pulse as feedback.
                vibrate(300);
            }
        }
        if (itemType == 5) {
            if (action == 1) {
                // The first action adjusts by 100, and the two side actions adjust by +1 and -1.
                adjustSetting(itemArg, 100);
            }
            if (action == 2) {
                adjustSetting(itemArg, 1);
            }
            if (action == 3) {
                adjustSetting(itemArg, -1);
            }
            if (itemArg == 0 && settings[itemArg] == 0) {
                applySound();
            }
            saveSettings();
        }
        if (itemType == 2 && action == 1 && checkConfirmation(itemId)) {
            performAction(itemId);
        }
        if (itemType == 3 && action == 1 && checkConfirmation(itemId)) {
            executeItem(itemId);
        }
    }

    public static final void performAction(int actionId) {
        if (actionId == 11) {
            closeRequested = true;
        }
        if (actionId == 5) {
            quitApp();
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
            startNewGame();
        }
        if (actionId == 9) {
            // The volume saved earlier is restored, and a saved 0 becomes 32 so that turning sound
            // on is always audible.
            settings[2] = savedVolume;
            if (settings[2] == 0) {
                settings[2] = 32;
            }
            settings[0] = 1;
            setVolume(settings[2]);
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
            if (isKey(key, 196612)) {
                activateItem(14, 1);
            }
            if (isKey(key, 43)) {
                activateItem(15, 1);
            }
            if (isKey(key, 131072) && --messageScroll < 0) {
                messageScroll = 0;
            }
            // messageScroll is kept within 0 to messageMaxScroll - 1.
            if (isKey(key, 131074) && ++messageScroll >= messageMaxScroll - 1) {
                messageScroll = messageMaxScroll - 1;
            }
            return;
        }
        if (showingIntro) {
            if (!isIgnoredKey(key)) {
                showingIntro = false;
                setGameState(1);
                loadGraphics(3);
                setSceneIndex(0);
                initMenu();
                resetTimer();
            }
            return;
        }
        switch (menuType) {
            case 0:
                {
                    int step = 0;
                    if (isKey(key, 131072)) {
                        step = -1;
                    }
                    if (isKey(key, 131074)) {
                        step = 1;
                    }
                    // skip items that cannot be selected
                    while (step != 0) {
                        drawPending = true;
                        lastScrollTime = currentTime;
                        selectedItem += step;
                        if (selectedItem < 0) {
                            selectedItem = menuEntryCount - 1;
                        }
                        if (selectedItem >= menuEntryCount) {
                            selectedItem = 0;
                        }
                        if (indexTable[400 + (tempBuffer[selectedItem] * 4 + 2)] == 0) {
                            step = 0;
                        }
                    }
                    int item = tempBuffer[selectedItem];
                    if (!isKey(key, 196612) && !isKey(key, 131085) && !isKey(key, 131087)) {
                        break;
                    }
                    int action = 1;
                    if (!isKey(key, 196612)) {
                        if (isKey(key, 131085)) {
                            action = 2;
                        } else if (isKey(key, 131087)) {
                            action = 3;
                        }
                    }
                    activateItem(item, action);
                    break;
                }
            case 1:
                if (isKey(key, 131074)) {
                    textScroll++;
                }
                if (isKey(key, 131072)) {
                    textScroll--;
                }
                if (textScroll > maxTextScroll) {
                    textScroll = maxTextScroll;
                }
                if (textScroll < 0) {
                    textScroll = 0;
                }
                break;
            case 3:
                {
                    if (nameEditState == 1) {
                        if (isKey(key, 43)) {
                            activateItem(13, 1);
                            return;
                        }
                        // The list is navigated with selectedName, where -2 is the confirm row, -1
                        // is the name-count row and 0 to nameCount - 1 are names. Moving down runs
                        // -2, -1, 0 … nameCount - 1 and then back to -2. Moving up from -2 wraps
                        // to nameCount - 1.
                        if (!isKey(key, 131072) && (selectedName == -1 || !isKey(key, 131087))) {
                            if (!isKey(key, 131074) && (selectedName == -1 || !isKey(key, 131085))) {
                                // On the count row, the two side keys and the select key change
                                // nameCount within 1 to maxNames, wrapping at both ends.
                                if (selectedName == -1) {
                                    if (isKey(key, 131087)) {
                                        if (--nameCount == 0) {
                                            nameCount = maxNames;
                                        }
                                        drawPending = true;
                                    } else if (isKey(key, 131085) || isKey(key, 196612)) {
                                        if (++nameCount > maxNames) {
                                            nameCount = 1;
                                        }
                                        drawPending = true;
                                    }
                                } else if (isKey(key, 196612)) {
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
                                        // In a name menu, tempBuffer[0] holds the item that
                                        // loadMenu read from the menu record, and it runs once the
                                        // names are saved.
                                        activateItem(tempBuffer[0], 1);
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
                                nameScrollTop = top;
                                drawPending = true;
                            }
                        } else {
                            if (--selectedName < -2) {
                                selectedName = nameCount - 1;
                            }
                            int top = 0;
                            if (selectedName - visibleNameRows + 1 >= 0) {
                                top = selectedName - visibleNameRows + 1;
                            }
                            nameScrollTop = top;
                            drawPending = true;
                        }
                        return;
                    }
                    int keyIndex;
                    if ((keyIndex = getKeypadIndex(key)) != -1) {
                        String name = playerNames[selectedName];
                        // repeated presses of the same key within a second cycle through its letters
                        if (lastKey == keyIndex && currentTime - lastKeyTime < 1000) {
                            if (++charCycle == groupStarts[keyIndex + 1] - groupStarts[keyIndex]) {
                                charCycle = 0;
                            }
                            if (name.length() > 0) {
                                name = name.substring(0, name.length() - 1);
                            }
                            playerNames[selectedName] = name + keyChars[groupStarts[keyIndex] + charCycle];
                        } else if (lastKey != keyIndex || currentTime - lastKeyTime >= 1000) {
                            charCycle = 0;
                            if (name.length() == 8) {
                                name = name.substring(0, name.length() - 1);
                            }
                            playerNames[selectedName] = name + keyChars[groupStarts[keyIndex] + charCycle];
                        }
                        lastKeyTime = currentTime;
                        lastKey = keyIndex;
                        return;
                    }
                    if (isKey(key, 196612)) {
                        // An empty name gets its default back when editing ends, so the list never
                        // shows a blank entry.
                        if (playerNames[selectedName].length() == 0) {
                            playerNames[selectedName] = messages[60] + (selectedName + 1);
                        }
                        nameEditState = 1;
                        drawPending = true;
                        return;
                    }
                    if (isKey(key, 43)) {
                        if (playerNames[selectedName].length() > 0) {
                            playerNames[selectedName] = playerNames[selectedName].substring(0, playerNames[selectedName].length() - 1);
                            charCycle = 0;
                            drawPending = true;
                        }
                        lastKeyTime = currentTime;
                        // Setting lastKey to -1 makes the next key press start a new character
                        // rather than cycle the deleted one.
                        lastKey = -1;
                    }
                    return;
                }
            default:
                break;
        }
        if (isKey(key, 43)) {
            // Back at the top level leaves the game menu in play (item 11) or quits (item 5).
            // Deeper levels pop one menu (item 13). All go through activateItem, so the table's
            // type and confirm flag apply.
            if (menuDepth == 0) {
                if (inGameMenu) {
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
                // Entries of -1 and items whose selectability slot is 2 are left out. tempBuffer
                // holds at most 8 entries.
                if ((item = indexTable[262 + (menuOffset + i)]) != -1 && indexTable[400 + (item * 4 + 2)] != 2) {
                    tempBuffer[menuEntryCount] = item;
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
                        pageText = getText(textId);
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
            // menuEntryCount is 0 here, so this sets tempBuffer[0].
            tempBuffer[menuEntryCount] = indexTable[262 + (menuOffset + 4)];
            // The array is made once and reused on later visits.
            if (playerNames == null) {
                playerNames = new String[8];
            }
            // nameCount always restarts at 1 here, whatever count was saved.
            nameCount = 1;
            selectedName = -2;
            nameEditState = 1;
            lastKey = -1;
            lastKeyTime = currentTime;
            nameScrollTop = 0;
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
        if (drawingDisabled) {
            return;
        }
        int yCor = 159 - fontHeight(0) + (fontHeight(0) >> 1);
        int distance = fontHeight(0) >> 1;
        int distance1 = 0;
        int halfWidth = distance;
        // dark shadow first, then the coloured arrows one pixel higher
        backBuffer2.setColor(0x000000);
        // Triangle colours are ARGB for DirectGraphics, so the alpha byte is forced to 0xff.
        // Without it the triangle would be fully transparent. The up arrow points up from yCor - 1
        // and the down arrow points down from yCor + 1, both centred on x 64.
        if (arg1) {
            DirectUtils.getDirectGraphics(backBuffer2)
                    .fillTriangle(64 - halfWidth, yCor - 1, 64, yCor - distance - 1, 64 + halfWidth, yCor - 1,
                    backBuffer2.getColor() & 0xffffff | 0xff000000);
        }
        if (arg2) {
            DirectUtils.getDirectGraphics(backBuffer2)
                    .fillTriangle(64 - halfWidth, yCor + 1, 64, yCor + distance + 1, 64 + halfWidth, yCor + 1,
                    backBuffer2.getColor() & 0xffffff | 0xff000000);
        }
        // The coloured arrows are drawn one pixel up and right of the black ones, leaving those as
        // a shadow.
        yCor--;
        backBuffer2.setColor(0xCCC6);
        if (arg1) {
            DirectUtils.getDirectGraphics(backBuffer2)
                    .fillTriangle(65 - halfWidth, yCor - 1, 65, yCor - distance - 1, 65 + halfWidth, yCor - 1,
                    backBuffer2.getColor() & 0xffffff | 0xff000000);
        }
        if (arg2) {
            DirectUtils.getDirectGraphics(backBuffer2)
                    .fillTriangle(65 - halfWidth, yCor + 1, 65, yCor + distance + 1, 65 + halfWidth, yCor + 1,
                    backBuffer2.getColor() & 0xffffff | 0xff000000);
        }
    }

    public static final void drawArrowsCentered(boolean left, boolean right) {
        if (drawingDisabled) {
            return;
        }
        int distance = 159 - fontHeight(0)
                + (fontHeight(0) >> 1);
        int horizontalOffset = (fontHeight(0) >> 1);
        int unused = 0;
        // The arrow width is forced odd. For example, fontHeight 12 gives a half height of 6 and a
        // width of 7.
        int cutHalf = (horizontalOffset & 1) != 0
                ? horizontalOffset : horizontalOffset + 1;
        backBuffer2.setColor(0x000000);
        if (left) {
            DirectUtils.getDirectGraphics(backBuffer2)
                    .fillTriangle(64 - 1, distance - horizontalOffset, 64 - cutHalf, distance,
                    64 - 1, distance + horizontalOffset,
                    (backBuffer2.getColor() & 0x00FFFFFF) | 0xff000000);
        }
        if (right) {
            DirectUtils.getDirectGraphics(backBuffer2)
                    .fillTriangle(64 + 1, distance - horizontalOffset, 64 + cutHalf, distance,
                    64 + 1, distance + horizontalOffset,
                    (backBuffer2.getColor() & 0x00FFFFFF) | 0xff000000);
        }
        distance--;
        backBuffer2.setColor(0xccc6);
        if (left) {
            DirectUtils.getDirectGraphics(backBuffer2)
                    .fillTriangle(64, distance - horizontalOffset, 64 - cutHalf + 1, distance,
                    64, distance + horizontalOffset,
                    (backBuffer2.getColor() & 0x00FFFFFF) | 0xff000000);
        }
        if (right) {
            DirectUtils.getDirectGraphics(backBuffer2)
                    .fillTriangle(64 + 2, distance - horizontalOffset, 64 + cutHalf + 1, distance,
                    64 + 2, distance + horizontalOffset,
                    (backBuffer2.getColor() & 0x00FFFFFF) | 0xff000000);
        }
    }

    public static final void drawLabels(final int direction, final int cancel) {
        if (drawingDisabled) {
            return;
        }
        bgColor = 0;
        backBuffer2.setColor(37774);
        if (direction != -1) {
            // Anchor 20 is TOP | LEFT at x 2 and anchor 24 is TOP | RIGHT at x 126. An index of -1
            // skips that label.
            drawText(backBuffer2, 0, messages[direction], 2,
                    159 - fontHeight(0), 20);
        }
        if (cancel != -1) {
            drawText(backBuffer2, 0, messages[cancel], 126,
                    159 - fontHeight(0), 24);
        }
    }

}
