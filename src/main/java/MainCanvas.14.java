import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;

/**
 * MainCanvas - 主画布类，负责场景渲染、摄像机、实体管理与存档
 */
public final class MainCanvas extends GameCanvas implements Runnable {

    /** PNG 块类型标识 */
    public static final byte[] MODE_0 = "IHDR".getBytes();
    public static final byte[] MODE_1 = "tRNS".getBytes();

    public static short[][] spriteFrames;
    public static int[] frameOrder = new int[239];
    /** 数据缓冲区 */
    public static byte[] dataBuffer = new byte[13024];
    public static boolean isRunning = false;
    /** 3D 图形对象 */
    public static Graphics3D graphics3D;
    /** 小号字体 */
    public static Font smallFont = Font.getFont(0, 0, 8);
    /** 大号字体 */
    public static Font largeFont = Font.getFont(64, 1, 16);
    public static int currentSound = -1;
    public static int frameCounter;
    public static short[] indexTable;
    public static boolean needsRedraw;
    /** 场景绘制所用的图形对象 */
    public static Graphics backBuffer2;
    public static boolean needsRedraw2;
    /** 字节输出流 (用于存档) */
    public static ByteArrayOutputStream byteOut;
    /** 数据输出流 (用于存档) */
    public static DataOutputStream dataOut;
    /** 字节输入流 (用于读档) */
    public static ByteArrayInputStream byteIn;
    /** 数据输入流 (用于读档) */
    public static DataInputStream dataIn;
    /** 所属的 MIDlet 实例 */
    public static GameMidlet app;
    /** 运行本画布的线程 */
    public static Thread gameThread;
    /** MainCanvas 单例实例 */
    public static MainCanvas instance;
    /** 事件标志 */
    public static boolean eventPending;
    public static boolean gameOver3;
    public static int[] counters = new int[5];
    public static int[] tempBuffer = new int[8];
    public static int scrollPhase;
    /** 与存档一起保存的 8 个字符串 */
    public static String[] playerNames;
    /** 新游戏时的初始进度值 */
    public static int initialProgress;
    public static int[] scoreValues;
    /** barValue 的上限 */
    public static int maxBarValue;
    public static int textX;
    public static int textY;
    public static int cursorX;
    public static int barValue;
    public static int counter;
    public static int blockColor;
    public static int actionTimer;
    public static boolean dragging;
    public static int[] barColors;
    public static int auxCounter;
    public static boolean statusFlag;
    public static int remainingCount;
    public static int tickCounter;
    public static boolean interrupted;
    public static int accumulatedTime;
    /** 当前场景索引 */
    public static int gameState;
    /** 场景宽度 */
    public static int baseWidth;
    /** 场景高度 */
    public static int baseHeight;
    /** 场景物件绘制偏移 */
    public static short[] drawPosTable;
    /** 场景物件标志 */
    public static byte[] flags2;
    /** 各场景需加载的精灵表 */
    public static byte[] sceneSprites;
    /** 各场景的摄像机偏移 */
    public static short[] cursorOffsets;
    /** 场景物件数据 */
    public static short[] actorData;
    public static int buyCount;
    /** 震动方向 */
    public static int shakeDirection;
    /** 震动时间 */
    public static int cooldown;
    /** 实体数量 */
    public static int activeCount;
    /** 实体状态数组，每个实体 6 个值 */
    public static int[] actorStates;
    public static int[] entityHealth;
    /** 实体标志数组 */
    public static byte[] entityFlags;
    public static int progress;
    /** 当前存档槽索引 */
    public static int slotIndex;
    public static int screenState;
    public static int previousState;
    public static int alertLevel;
    /** 摄像机X坐标 */
    public static int cameraX;
    /** 摄像机Y坐标 */
    public static int cameraY;
    /** 摄像机 snap 标志 */
    public static boolean cameraSnap;
    /** 摄像机目标X坐标 */
    public static int targetX;
    /** 摄像机目标Y坐标 */
    public static int targetY;
    /** 摄像机跟随目标坐标而非首个实体 */
    public static boolean followTarget;
    /** 跟随目标时是否仍钳制摄像机 */
    public static boolean clampCamera;
    public static boolean dirty;
    public static int saveMarker;
    /** 存档数据 */
    public static byte[] saveData;
    /** 每个存档槽对应的数值 */
    public static int[] slotValues;
    /** 过渡是否进行中 */
    public static boolean transitionActive;
    /** 过渡中是否仍绘制场景 */
    public static boolean transitionShowsScene;
    /** 过渡时长 */
    public static int transitionDuration;
    /** 摄像机偏移量X */
    public static int cameraOffsetX;
    /** 摄像机偏移量Y */
    public static int cameraOffsetY;
    public static int savedFrameCounter;
    public static boolean isContinued;

    /** 摄像机更新 */
    public static final void updateCamera(int smoothing) {
        int spare = 0;

        // Positions are fixed point with 8 fraction bits, so >> 8 turns them into pixels and << 8
        // turns pixels back.
        int goalY = 0;
        int goalX = 0;
        if (followTarget) {
            goalX = targetX;
            goalY = targetY;
        } else if (!followTarget || clampCamera) {
            // Without a follow target the camera tracks entity 0, so whichever entity sits first
            // in actorStates is the one followed.
            goalX = actorStates[0] * 256 >> 8;
            goalY = actorStates[1] * 256 >> 8;
        }

        // Keeps the screen centre (64 px across, 73 px down the 147 px play area) far enough
        // inside the scene that no space beyond its edges shows.
        if (!followTarget || clampCamera) {
            // For a scene narrower than the screen the goal is held between offset+width-64 and
            // offset+64 instead.
            if (128 > baseWidth) {
                if (-((goalX >> 8) - cameraOffsetX) + baseWidth > 64) {
                    goalX = cameraOffsetX + baseWidth - 64 << 8;
                } else if (64 - ((goalX >> 8) - cameraOffsetX) < 0) {
                    goalX = 64 + cameraOffsetX << 8;
                }
            } else if (128 < baseWidth) {
                if (-((goalX >> 8) - cameraOffsetX) + baseWidth < 64) {
                    goalX = cameraOffsetX + baseWidth - 64 << 8;
                } else if (64 - ((goalX >> 8) - cameraOffsetX) > 0) {
                    goalX = 64 + cameraOffsetX << 8;
                }
            }

            if (147 > baseHeight) {
                if (-((goalY >> 8) - cameraOffsetY) + baseHeight > 73) {
                    goalY = cameraOffsetY + baseHeight - 73 << 8;
                } else if (73 - ((goalY >> 8) - cameraOffsetY) < 0) {
                    goalY = 73 + cameraOffsetY << 8;
                }
            } else if (147 < baseHeight) {
                if (-((goalY >> 8) - cameraOffsetY) + baseHeight < 73) {
                    goalY = cameraOffsetY + baseHeight - 73 << 8;
                } else if (73 - ((goalY >> 8) - cameraOffsetY) > 0) {
                    goalY = 73 + cameraOffsetY << 8;
                }
            }

            // The clamped goal is stored back, so targetX/targetY hold clamped values after a
            // clamped update.
            targetX = goalX;
            targetY = goalY;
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

    /**
     * 渲染游戏场景
     * 处理图层绘制、实体渲染和滚动界面
     */
    public static final void renderScene() {
        // States 5 and 6 show the scrolling text view instead of the scene; the arrows appear only
        // when barValue can still move down or up.
        if (screenState == 5 || screenState == 6) {
            if (drawBackground()) {
                backBuffer2.setColor(51151);
                drawLines(backBuffer2, cursorX, textX, textY, barValue);
                drawCounter(56, -1);
                boolean hasPrev = false;
                if (barValue > 0) {
                    hasPrev = true;
                }

                boolean hasNext = false;
                if (barValue < maxBarValue) {
                    hasNext = true;
                }

                drawScrollArrows(hasPrev, hasNext);
            }

        } else {
            if (transitionActive) {
                drawLayer(268435456, 0, 0);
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
            if (128 >= baseWidth) {
                offsetX = (128 - baseWidth >> 1) - cameraOffsetX;
            } else if (offsetX > -cameraOffsetX) {
                offsetX = -cameraOffsetX;
            } else if (offsetX < -(cameraOffsetX + baseWidth - 128)) {
                offsetX = -(cameraOffsetX + baseWidth - 128);
            }

            if (147 >= baseHeight) {
                offsetY = (147 - baseHeight >> 1) + 13 - cameraOffsetY;
            } else if (offsetY > -(cameraOffsetY - 13)) {
                offsetY = -(cameraOffsetY - 13);
            } else if (offsetY < -(cameraOffsetY + baseHeight - 160)) {
                offsetY = -(cameraOffsetY + baseHeight - 160);
            }

            // 场景小于屏幕时先清空背景
            if (128 >= baseWidth || 147 >= baseHeight) {
                backBuffer2.setColor(0);
                backBuffer2.fillRect(0, 13, 128, 147);
            }

            // The clip is the scene's on-screen rectangle cut to the scene area, so nothing drawn
            // below spills into the top band.
            int clipLeft = cameraOffsetX + offsetX;
            int clipTop = cameraOffsetY + offsetY;
            int clipRight = clipLeft + baseWidth;
            int clipBottom = clipTop + baseHeight;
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

            setClipRect(backBuffer2, clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            if (cooldown > 0) {
                // Shake amplitude cycles through 0..3 px as cooldown counts down; cooldown 6 gives
                // 3 px.
                int shake = (cooldown & 7) >> 1;
                offsetX += shakeDirection == 0 ? -shake : (shakeDirection == 1 ? shake : 0);
                offsetY += shakeDirection == 2 ? -shake : (shakeDirection == 3 ? shake : 0);
            }

            drawLayer(-1, offsetX, offsetY);

            // actorData[s] is the first object of scene s and actorData[s + 5] its count; object i
            // occupies 5 shorts from 10 + i * 5: frame, x, y, draw transform, layer << 1.
            int objectIndex = actorData[gameState];

            for(int layer = 0; layer <= 7; ++layer) {
                // Objects must be stored in ascending layer order: the index only advances while
                // the object's layer matches, so an out-of-order object stops every later one from
                // being drawn.
                while(objectIndex < actorData[gameState] + actorData[gameState + 5] && layer == actorData[10 + objectIndex * 5 + 4] >> 1) {
                    if (actorData[10 + objectIndex * 5] >= 0 && (flags2[objectIndex] & 1) == 1) {
                        // drawPosTable values are in 1/256 px; 256 * v >> 16 is v >> 8.
                        int drawX = offsetX + actorData[10 + objectIndex * 5 + 1] + (256 * drawPosTable[objectIndex * 2] >> 16);
                        int drawY = offsetY + actorData[10 + objectIndex * 5 + 2] + (256 * drawPosTable[objectIndex * 2 + 1] >> 16);
                        if (drawX < 128 && drawY < 160 && drawX + getFrameWidth(actorData[10 + objectIndex * 5]) > 0 && drawY + getFrameHeight(actorData[10 + objectIndex * 5]) > 0) {
                            drawFrame(backBuffer2, actorData[10 + objectIndex * 5], drawX, drawY, 20, actorData[10 + objectIndex * 5 + 3]);
                        }
                    }

                    ++objectIndex;
                }

                drawLayer(layer, offsetX, offsetY);
                if (screenState != 3) {
                    for(int entity = 0; entity < activeCount; ++entity) {
                        if (actorStates[entity * 6 + 4] == layer) {
                            int frame = getFrameOrder(entity);
                            // An entity is hidden when health is at least 600 and flag bit 0 is
                            // set, or when its frame is negative.
                            if ((entityHealth[entity] < 600 || (entityFlags[entity] & 1) == 0) && frame >= 0) {
                                // Entity coordinates mark the frame centre; w << 7 is half the
                                // width in fixed point.
                                drawFrame(backBuffer2, frame, offsetX + ((actorStates[entity * 6] * 256 >> 8) - (getFrameWidth(frame) << 7) >> 8), offsetY + ((actorStates[entity * 6 + 1] * 256 >> 8) - (getFrameHeight(frame) << 7) >> 8), 20, 0);
                            }
                        }
                    }
                }
            }

        }
    }



    /** 设置摄像机偏移 */
    public static final void setCameraOffset(int offsetX, int offsetY) {
        cameraOffsetX = offsetX * 256 >> 8;
        cameraOffsetY = offsetY * 256 >> 8;
        cameraSnap = true;
    }

    /** 切换场景 */
    public static final void switchScene(int sceneIndex) {
        // Re-entering the current scene returns before the camera is reset, so it keeps its
        // position.
        if (gameState == sceneIndex) {
            return;
        }

        if (gameState >= 0) {
            // sceneSprites[s] is where scene s's sprite list starts (after 10 header bytes) and
            // sceneSprites[5 + s] its length; a negative gameState means nothing is loaded yet.
            for(int i = 0; i < sceneSprites[5 + gameState]; ++i) {
                unloadSprite(sceneSprites[10 + sceneSprites[gameState] + i]);
            }
        }

        // The old scene's sprites are released before the new ones load, so both sets are never
        // held at once.
        for(int j = 0; j < sceneSprites[5 + sceneIndex]; ++j) {
            loadSpriteFrames(sceneSprites[10 + sceneSprites[sceneIndex] + j]);
        }

        setCameraOffset(cursorOffsets[sceneIndex * 2], cursorOffsets[sceneIndex * 2 + 1]);
        cameraSnap = true;
        gameState = sceneIndex;
    }

    /** 移除实体 */
    public static final void removeEntity(int index) {
        int i = index;

        // Later entities shift down one place, keeping their order; this keeps draw order and
        // makes the next entity the camera target when entity 0 is removed.
        while(i < activeCount - 1) {
            actorStates[i * 6] = actorStates[(i + 1) * 6];
            actorStates[i * 6 + 1] = actorStates[(i + 1) * 6 + 1];
            actorStates[i * 6 + 2] = actorStates[(i + 1) * 6 + 2];
            actorStates[i * 6 + 3] = actorStates[(i + 1) * 6 + 3];
            actorStates[i * 6 + 4] = actorStates[(i + 1) * 6 + 4];
            entityHealth[i] = entityHealth[i + 1];
            entityFlags[i] = entityFlags[i + 1];
            ++i;
        }

        // index must be below activeCount; a larger one still drops the last entity.
        --activeCount;
    }

    /** 添加实体，已满 10 个时返回 false */
    public static final boolean addEntity(int x, int y, int value2, int value3, int layer) {
        // actorStates, entityHealth and entityFlags hold at most 10 entities.
        if (activeCount >= 10) {
            return false;
        } else {
            actorStates[activeCount * 6] = x;
            actorStates[activeCount * 6 + 1] = y;
            actorStates[activeCount * 6 + 2] = value2;
            actorStates[activeCount * 6 + 3] = value3;
            actorStates[activeCount * 6 + 4] = layer;
            ++activeCount;
            return true;
        }
    }

    /** 标记脏 */
    public static final void markDirty() {
        dirty = true;
    }

    /** 开始过渡 */
    public static final void startTransition(boolean showScene, int duration) {
        transitionActive = true;
        transitionShowsScene = showScene;
        transitionDuration = duration;
    }

    /** 开始默认过渡 */
    public static final void startDefaultTransition(boolean showScene) {
        // Integer.MAX_VALUE is the longest duration an int allows; endTransition ends it at any
        // time.
        startTransition(showScene, Integer.MAX_VALUE);
    }

    /** 结束过渡 */
    public static final void endTransition() {
        transitionActive = false;
    }

    /** 同步存档数据 */
    public static final void syncSaveData(boolean write) {
        try {
            if (write) {
                loadGame(true);
                writeSaveSlot();
            } else {
                byte[] slot = new byte[46];
                // saveData has a 4-byte header, then 46 bytes per slot; slot 2 starts at 4 + 92 =
                // 96.
                System.arraycopy(saveData, 4 + slotIndex * 46, slot, 0, 46);
                byteIn = new ByteArrayInputStream(slot);
                dataIn = new DataInputStream(byteIn);
                loadGame(false);
                byteIn = null;
                dataIn = null;
            }
        } catch (Exception e) {}

        // These reset even when reading or writing threw, since the exception is dropped above.
        buyCount = -1;
        cameraSnap = true;
    }

    /** 写入存档槽 */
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
            System.arraycopy(bytes, 0, saveData, 4 + slotIndex * 46, bytes.length < 46 ? bytes.length : 46);
        } catch (Exception e) {}

    }

    /** 保存进度 */
    public static final void saveProgress() {
        try {
            // Each header value is cast to a byte, so only -128..127 survives the round trip.
            saveData[0] = (byte)progress;
            saveData[1] = (byte)slotIndex;
            saveData[2] = (byte)alertLevel;
            saveData[3] = (byte)saveMarker;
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
                dataOut.writeInt(slotValues[i]);
            }

            writeRecord("flicontinue", byteOut.toByteArray());
            byteOut = null;
            dataOut = null;
            indexTable[402] = 0;
        } catch (Exception e) {}

    }

    /** 加载进度 */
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
                progress = saveData[0];
                slotIndex = saveData[1];
                alertLevel = saveData[2];
                saveMarker = saveData[3];
                if (playerNames == null) {
                    playerNames = new String[8];
                }

                for(i = 0; i < 8; ++i) {
                    playerNames[i] = dataIn.readUTF();
                    slotValues[i] = dataIn.readInt();
                }

                byteIn = null;
                dataIn = null;
                indexTable[402] = 0;
            } else {
                indexTable[402] = 2;
            }
        } catch (Exception e) {}

    }

    /** 重置继续记录 */
    public static final void resetContinueRecord() {
        deleteRecord("flicontinue");
        indexTable[402] = 2;
    }

    /** 恢复游戏 */
    public static final void resumeGame() {
        unloadSprite(1);
        savedFrameCounter = frameCounter;
        loadProgress();
    }

    /** 游戏事件回调 */
    public static final void onGameEvent(int event) {
        // Each event code matches only one branch here; handleActorEvent runs for every code
        // afterwards.
        if (event == 12) {
            eventPending = true;
            setFinished();
        }

        if (event == 11) {
            // Event 11 only moves the screen from state 2, and to state 4 only when remainingCount
            // is 0.
            if (screenState == 2) {
                previousState = screenState;
                interrupted = true;
                if (remainingCount == 0) {
                    screenState = 4;
                }
            }

            eventPending = true;
        }

        if (event == 0) {
            isContinued = true;
            accumulatedTime = slotValues[slotIndex];
            eventPending = true;
        }

        if (event == 32) {
            isContinued = false;
            progress = initialProgress;
            slotIndex = 0;
            alertLevel = 3;
            saveMarker = 0;

            for(int i = 0; i < 8; ++i) {
                slotValues[i] = 0;
            }

            eventPending = true;
        }

        handleActorEvent(event);
    }

    /**
     * 无参构造函数
     */
    public MainCanvas() {
        super(false); // 不屏蔽按键事件
    }

    /**
     * 公共构造函数
     * 初始化画布、全屏模式和游戏线程
     */
    public MainCanvas(GameMidlet app) {
        super(false);
        // app is static, so the last canvas built replaces it for every user of the class.
        this.app = app;
        instance = this;
        setFullScreenMode(true); // 全屏模式

        // The thread is created here but not started.
        gameThread = new Thread(this); // 初始化主循环线程
    }

}
