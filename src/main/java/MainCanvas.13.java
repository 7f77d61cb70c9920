import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.ToneControl;

/*
 * 主游戏画布，继承自MIDP GameCanvas
 * 负责游戏初始化、输入处理等逻辑
 */
public final class MainCanvas extends GameCanvas implements Runnable {
	public static int globalCounter;

	public static final byte[] CHUNK_IHDR = "IHDR".getBytes();
	public static final byte[] CHUNK_TRNS = "tRNS".getBytes();
	public static final byte[] CHUNK_IEND = "IEND".getBytes();
	public static short[][] shortTables;
	public static byte[] localByteArray = new byte[4096];
	public static ToneControl[] toneControls;
	public static int display_width = 160;
	public static Font font_s = Font.getFont(0, 0, 8);
	public static int bgcolor;
	public static int last_font_id = -1;
	public static int currentTime;
	public static int mFrameDelta;
	public static boolean settingFlag;
	public static boolean menuFlag;
	public static short[] indexTable;
	public static String[] texts = new String[129];
	public static Image mBackBuf;
	public static boolean imageReady;
	public static ByteArrayOutputStream byteOut;
	public static DataOutputStream dataOut;
	public static boolean needsRepaint;
	public static boolean paintFlag;
	public static int[] keyStates = new int[5];
	public static String[] playerNames;
	public static int menuIndex;
	public static int[] highScores;
	public static String[] highScoreNames;
	public static int textScroll;
	public static String[] messageTexts = new String[100];
	public static int pageIndex;
	public static int itemCount;
	public static int[] layoutValues;
	public static int loadedCount;
	public static int frameCounter;
	public static int[] colorTable;
	public static int[] offsetTable;
	public static int lineCount;
	public static int selection;
	public static short[] shortBuffer;
	public static int animFrame;
	public static int textOffset;
	public static boolean redrawAll;
	public static boolean showFps;
	public static int dragMode;
	public static int touchCount;
	public static int scrollPos;
	public static int score;
	public static int activeMenu;
	public static int img_height;
	public static int layoutWidth;
	public static short[][] modelData;
	public static short[] vertexCoords;
	public static short[] edgeData;
	public static int[] edgeOffsets;
	public static int objectCount;
	public static short[] objectTypes;
	public static boolean[] objectActive;
	public static short[] objectPositions;
	public static short[] drawPosTable;
	public static int activeSprites;
	public static int[] spriteAnims;
	public static byte[] tileStates;
	public static byte[] unitFlags;
	public static byte[] unitStates;
	public static int[] animDefs;
	public static byte[] keyGroups;
	public static short[] tileData;
	public static int bonusCount;
	public static int slowTimer;
	public static int fastTimer;
	public static boolean demoMode;
	public static int ballCount;
	public static int[] actorData;
	public static int hitResult;
	public static int hitEdge;
	public static int hitObject;
	public static int[] hitPoint;
	public static int[] trailBuffer;
	public static int trailLength;
	public static int[] ballTimers;
	public static byte[] ballFlags;
	public static int[] ballSounds;
	public static int playerCount;
	public static int currentPlayer;
	public static int gameState;
	public static int savedState;
	public static int roundsLeft;
	public static int cursorX;
	public static int cursorY;
	public static int touchTargetX;
	public static int touchTargetY;
	public static boolean touchPending;
	public static boolean touchFlag;
	public static boolean roundOver;
	public static boolean finished;
	public static boolean sameTurn;
	public static int extraTurns;
	public static int lastMusicCue;
	public static int elapsedTime;
	public static int scoreTable;
	public static int timeScale;
	public static byte[] saveBuffer;
	public static int[] playerScores;
	public static boolean inTransition;
	public static int transitionTimer;
	public static int[] inputBuffer;
	public static int input_write_pos;
	public static int selectedSlot;
	public static boolean skipBonus;

	public static final boolean stepBall(int ball, int delta) {
		int counter = 0;
		int moveDist;
		int pushSteps;
		// 分多段移动，直到本帧的位移用完
		for (int remaining = 256; remaining > 0; remaining -= (pushSteps << 8) / moveDist + 1) {
			int velX = delta * actorData[ball * 6 + 2] * remaining >> 14;
			int velY = delta * actorData[ball * 6 + 3] * remaining >> 14;

			int accY = delta * (dragMode > 0 ? 0 : 130) * remaining >> 14;
			// moveDist is the step length divided by 16, since the squared length is shifted right
			// 8 before the root.
			if ((moveDist = isqrt(velX * velX + velY * velY >> 8)) == 0) {
				// 不移动，只施加下落速度
				actorData[ball * 6 + 3] += accY;
				return true;
			}

			traceCollision(ball, actorData[ball * 6], actorData[ball * 6 + 1],
					actorData[ball * 6] + velX, actorData[ball * 6 + 1] + velY);

			// 未碰到边
			if (hitResult < 0) {
				if (hitResult == -1) {
					int drag;
					if ((drag = dragMode > 0 ? 32 : 0) > 0) {
						int dragX = drag * velX * delta / moveDist >> 4;
						int dragY = drag * velY * delta / moveDist >> 4;
						if (actorData[ball * 6 + 2] > 0) {
							if ((actorData[ball * 6 + 2] -= dragX) < 0)
								actorData[ball * 6 + 2] = 0;
						} else if ((actorData[ball * 6 + 2] -= dragX) > 0)
							actorData[ball * 6 + 2] = 0;
						if (actorData[ball * 6 + 3] > 0) {
							if ((actorData[ball * 6 + 3] -= dragY) < 0)
								actorData[ball * 6 + 3] = 0;
						} else if ((actorData[ball * 6 + 3] -= dragY) > 0)
							actorData[ball * 6 + 3] = 0;
					}
					actorData[ball * 6] += velX;
					actorData[ball * 6 + 1] += velY;
					actorData[ball * 6 + 3] += accY;
					return true;
				}

				return false;
			}

			// 边的法向量
			short normalX = edgeData[edgeOffsets[hitObject] + hitEdge * 5 + 2];
			short normalY = edgeData[edgeOffsets[hitObject] + hitEdge * 5 + 3];

			int dot;
			// 远离边时不反弹
			if ((dot = normalX * actorData[ball * 6 + 2] + normalY * actorData[ball * 6 + 3] >> 6) > 0) {
				actorData[ball * 6 + 3] += accY;
				return true;
			}

			// 沿法向反弹
			int reflectX = (dot >> 6) * (normalX >> 6) >> 10;
			int reflectY = (dot >> 6) * (normalY >> 6) >> 10;
			// 320/256 removes 1.25 times the computed normal component of the velocity.
			actorData[ball * 6 + 2] -= 320 * reflectX >> 8;
			actorData[ball * 6 + 3] -= 320 * reflectY >> 8;

			// 带弹力标志的边额外推开
			if (!demoMode && (edgeData[edgeOffsets[hitObject] + hitEdge * 5 + 4] & 0x80) != 0) {
				// Strength is the 0x7e bits times 64; for example, a flag of 0x8A gives 10 * 64 =
				// 640 before the random term.
				int base = 256 * (edgeData[edgeOffsets[hitObject] + hitEdge * 5 + 4] & 0x7e) >> 2;
				int kick = base + (nextRandomInt() >> 23);
				actorData[ball * 6 + 2] += kick * normalX >> 14;
				actorData[ball * 6 + 3] += kick * normalY >> 14;
			}

			int vx = (velX << 8) / moveDist;
			int vy = (velY << 8) / moveDist;

			int startX = actorData[ball * 6], startY = actorData[ball * 6 + 1];

			// Vertex coordinates are shifted left by 4, then offset by the object's position to
			// reach ball coordinates.
			int corner1_x = (vertexCoords[edgeData[edgeOffsets[hitObject] + hitEdge * 5] << 1] << 4)
					+ objectPositions[hitObject * 2];
			int corner1_y = (vertexCoords[(edgeData[edgeOffsets[hitObject] + hitEdge * 5] << 1) + 1] << 4)
					+ objectPositions[hitObject * 2 + 1];
			int corner2_x = (vertexCoords[edgeData[edgeOffsets[hitObject] + hitEdge * 5 + 1] << 1] << 4)
					+ objectPositions[hitObject * 2];
			int corner2_y = (vertexCoords[(edgeData[edgeOffsets[hitObject] + hitEdge * 5 + 1] << 1) + 1] << 4)
					+ objectPositions[hitObject * 2 + 1];

			if (findIntersection(hitPoint,
					corner1_x, corner1_y,
					corner2_x, corner2_y,
					actorData[ball * 6], actorData[ball * 6 + 1],
					actorData[ball * 6] + velX,
					actorData[ball * 6 + 1] + velY))
				handleTouch(hitPoint[0], hitPoint[1]);

			pushSteps = 0;
			// Push-out runs only when the move heads into or along the edge; otherwise the
			// position stays at the start of the step.
			if (normalX * vx + normalY * vy <= 0) {
				// 沿运动方向推出到边外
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

			actorData[ball * 6] = startX;
			actorData[ball * 6 + 1] = startY;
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
		actorData[ball * 6] = x;
		actorData[ball * 6 + 1] = y;
		actorData[ball * 6 + 2] = vx;
		actorData[ball * 6 + 3] = vy;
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
		int pos = input_write_pos;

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

		img_height = 128;
		layoutWidth = 115;
		scoreTable = 0;
		input_write_pos = 0;
		inputBuffer = new int[5];
		selectedSlot = -1;
		activeMenu = -1;
		timeScale = 256;
		bonusCount = 0;
		fastTimer = -1;
		slowTimer = -1;
		demoMode = false;
		initTables();
		loadSpriteFrames(1);
		loadSpriteFrames(5);
		loadModel(loadShortBlock(0, 5284, 18272, (short[]) null));
		loadTables();
		playerScores = new int[8];
		saveBuffer = new byte[372];
		ballTimers = new int[10];
		ballFlags = new byte[10];
		ballSounds = new int[10];
		trailBuffer = new int[96];
		// Six ints for each of ten balls: x, y, vx, vy, and two more.
		actorData = new int[60];
		hitPoint = new int[2];
		spriteAnims = new int[64];
		// The length comes from objectCount as it stands after the loading calls above.
		objectActive = new boolean[objectCount];
		unitStates = new byte[12];
		tileStates = new byte[251];
		unitFlags = new byte[12];
		initLayout();
		loadResources();
	}

	public static final void resetLevel() {
		// These fixed counts assume 110 objects, 251 tiles and 220 position shorts.
		for (int i = 0; i < 110; i++) {
			objectActive[i] = true;
		}

		for (int i = 0; i < 251; i++) {
			tileStates[i] = (byte) ((tileData[10 + i * 5
					+ 4] & 1) == 1 ? 1
					: 0);
		}

		for (int i = 0; i < 12; i++) {
			refreshUnitState(i);
		}

		for (int i = 0; i < objectCount; i++) {

			// edgeOffsets holds edge start offsets for each object, followed by each object's edge
			// count.
			for (int j = 0; j < edgeOffsets[objectCount + i]; j++) {
				edgeData[edgeOffsets[i] + j * 5
						+ 4] |= 1;
			}
		}

		for (int idx = 0; idx < 220; idx++) {
			objectPositions[idx] = 0;
		}

		for (int idx = 0; idx < 502; idx++) {
			drawPosTable[idx] = 0;
		}

		activeSprites = 0;

		// A timer of -1 leaves the first ball moving at once, with no delay.
		ballTimers[0] = -1;

		ballCount = 1;

		for (int i = 0; i < 12; i++) {
			refreshUnitState(i);
		}

		demoMode = false;
	}

	public static final void startRound() {
		elapsedTime = 0;
		lastMusicCue = 0;
		endTransition();
		resetLevel();
		touchPending = false;
		roundOver = false;
		sameTurn = false;
		syncSaveData(!skipBonus);
		saveProgress();
		gameState = 2;
		clearScene();
		finished = false;
	}

	public static final void setFinished() {

		finished = true;
	}

	public static final void handleKeyPress(int keyCode) {
		inputBuffer[input_write_pos++] = keyCode;
		if (input_write_pos >= 5) {
			input_write_pos = 0;
		}
		handleCheatCode();
		if (gameState == 4) {
			gameState = savedState;
		}
		if (hasKeyMapping(keyCode, 43)) {
			onMenuKey();
			return;
		}
		if (gameState == 5 || gameState == 6) {
			if (hasKeyMapping(keyCode, 131099)) {
				scrollText(4);
			}
			if (hasKeyMapping(keyCode, 131101)) {
				scrollText(2);
			}
			// Confirming goes from the player results (5) to the high-score table (6), then ends
			// the game.
			if (hasKeyMapping(keyCode, 262153)) {
				resetKeys();
				if (gameState == 5) {
					gameState = 6;
					showResults();
				} else {
					setFinished();
				}
			}
			return;
		}
		if (gameState == 2) {
			if (hasKeyMapping(keyCode, 99) && !inTransition && !demoMode) {
				int moved = 0;
				for (int i = 2; i < 2 + keyGroups[0]; i++) {
					if (updateUnitMovement(keyGroups[i])) {
						moved = 1;
					}
				}
				// lastMusicCue holds the time shifted left 1 with the moved bit at bit 0. A cue
				// fires after more than 500 time units, or sooner on the first press that moves
				// something after one that did not.
				if (currentTime - (lastMusicCue >> 1) > 500 || (moved != 0 && (lastMusicCue & 1) == 0)) {
					lastMusicCue = moved | currentTime << 1;
					chooseMusic(moved != 0);
				}
			}
			if (hasKeyMapping(keyCode, 101) && !inTransition && !demoMode) {
				int moved = 0;
				for (int i = 2 + keyGroups[0]; i < 2 + keyGroups[0] + keyGroups[1]; i++) {
					if (updateUnitMovement(keyGroups[i])) {
						moved = 1;
					}
				}
				if (currentTime - (lastMusicCue >> 1) > 500 || (moved != 0 && (lastMusicCue & 1) == 0)) {
					lastMusicCue = moved | currentTime << 1;
					chooseMusic(moved != 0);
				}
			}
			handleRoundKey(keyCode);
		}
	}

	public static final void releaseKey(int keyCode) {
		if (hasKeyMapping(keyCode, 99)) {
			for (int i = 2; i < 2 + keyGroups[0]; i++) {
				refreshUnitState(keyGroups[i]);
			}
		}
		if (hasKeyMapping(keyCode, 101)) {
			for (int i = 2 + keyGroups[0]; i < 2 + keyGroups[0] + keyGroups[1]; i++) {
				refreshUnitState(keyGroups[i]);
			}
		}
	}

	public static final boolean updateGame() {
		int delta;
		// Delta is clamped to 1..100 and then scaled by timeScale/256, so 128 halves it: 40
		// becomes 20.
		if ((delta = mFrameDelta) < 1) {
			delta = 1;
		}
		if (delta > 100) {
			delta = 100;
		}
		delta = (delta * timeScale) >> 8;
		elapsedTime += delta;

		if (gameState == 2) {
			advanceClock(delta);
			if (!inTransition) {
				for (int i = 0; i < ballCount; i++) {
					if (ballTimers[i] > 400) {
						// Balls with flag 2 count down in raw frame time, ignoring timeScale and
						// the clamp.
						if ((ballFlags[i] & 2) != 0) {
							ballTimers[i] -= mFrameDelta;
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
								ballTimers[i] -= mFrameDelta;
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
					if (unitStates[i] == 2) {
						refreshUnitState(i);
					}
				}
			} else {
				transitionTimer -= delta;
				if (transitionTimer <= 0) {
					endTransition();
				}
			}
			if (roundOver) {
				advanceRound();
			}
			updateCamera(delta);
			if (slowTimer >= 0) {
				// Each timer drops by at least 1 per frame and stops once it goes below zero; -1
				// means inactive.
				slowTimer -= (delta >> 5) + 1;
			}
			if (fastTimer >= 0) {
				fastTimer -= (delta >> 4) + 1;
			}
		}
		needsRepaint = true;
		return !finished;
	}

	public static final void advanceRound() {
		roundOver = false;
		if (!demoMode) {
			writeSaveSlot();
		}
		playerScores[currentPlayer] = score;
		boolean bonus;
		// An extra turn is used up here; with none left, play passes on, and a wrap back to player
		// 0 uses up a round.
		if (extraTurns-- <= 0) {
			if (++currentPlayer >= playerCount) {
				currentPlayer = 0;
				roundsLeft--;
			}
			extraTurns = 0;
			// The bonus applies only when the rounds left reach exactly 3.
			bonus = roundsLeft == 3;
			sameTurn = false;
		} else {
			bonus = false;
			sameTurn = true;
		}
		if (roundsLeft <= 0) {
			for (int i = 0; i < playerCount; i++) {
				submitHighScore(scoreTable, playerNames[i], playerScores[i], 0, 0, null);
			}
			resetContinueRecord();

			indexTable[402] = 2;
			gameState = 5;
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
		if (gameState == 5) {
			sb.append(texts[58]);
			sb.append("\n\n");
			for (int i = 0; i < playerCount; i++) {
				int idx = order[i];
				{
					String rank = new StringBuffer().append(i + 1).toString(),
							name = playerNames[idx],
							points = new StringBuffer().append(playerScores[idx]).toString();
					sb.append(formatString(texts[57], new String[] { rank, name, points }));
				}
				if (i + 1 < playerCount) {
					sb.append("\n");
				}
			}
		} else {
			sb.append(texts[59]);
			sb.append("\n\n");

			for (int i = 0; i < 10; i++) {
				{
					// highScores holds ten scores, followed by their ten rank values.
					String rank = new StringBuffer().append(highScores[i + 10]).toString(),
							name = highScoreNames[i],
							points = new StringBuffer().append(highScores[i]).toString();

					// 标出本局玩家新进榜的记录
					for (int k = 0; k < playerCount; k++) {
						if (highScoreNames[i].equals(playerNames[k]) && highScores[i] == playerScores[k]) {
							// The marker goes before entries that match a current player's name
							// and score.
							sb.append('\u0018');
							break;
						}
					}

					sb.append(formatString(texts[57], new String[] { rank, name, points }));
				}
				if (i + 1 < 10) {
					sb.append("\n");
				}
			}
		}
		setTextArea(0, sb.toString(), 8, 8, 112, 159 - fontHeight(0) - 8 - 8, 8, 8, 8, true);
	}


	public static final void updateSprites(int delta) {
		// 每个动画占两个int：格子索引、帧计时、帧号，以及循环标志、动画定义和剩余时长
		for (int i = 0; i < activeSprites; i++) {
			// Word 0 packs the tile index (bits 20 and up), frame time (bits 6-19) and frame (bits
			// 0-5); word 1 packs the flag (bit 31), definition (bits 22-29) and remaining time
			// (bits 0-21).
			int idx = spriteAnims[i << 1] >> 20;
			int xnum = (spriteAnims[(i << 1) + 1] >> 22) & 255;
			int xn = (spriteAnims[i << 1] >> 6) & 16383;
			int xm = spriteAnims[i << 1] & 63;
			int length = spriteAnims[(i << 1) + 1] & 4194303;
			boolean loop = (spriteAnims[(i << 1) + 1] & -2147483648) != 0;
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
				tileStates[idx] = (byte) (2 + (((frame & (1L << ((frame_num - 1) - xm))) > 0) ? 1
						: 0));
				spriteAnims[i << 1] = (idx << 20) | (xn << 6) | xm;
				spriteAnims[(i << 1) + 1] = (loop ? -2147483648 : 0) | (xnum << 22)
						| length;
			} else {
				if (loop) {
					releaseSprite(idx);
				} else {
					deactivateSprite(idx);
				}
				// The slot is examined again after the sprite is released or deactivated.
				i--;
			}
		}
	}

	public static final void setTouchTarget(int x, int y, boolean flag) {
		touchTargetX = x;
		touchTargetY = y;
		touchPending = true;
		touchFlag = flag;
	}

	public static final void queueTouch(int x, int y) {
		setTouchTarget(x, y, false);
	}

	public static final void clearTouchPending() {
		touchPending = false;
	}

	public static final boolean isTouchInRange() {
		int dx;
		// The range is a square of ±512 on each axis, inclusive, not a circle.
		if ((dx = cursorX - touchTargetX) < -512 || dx > 512) {
			return false;
		}
		int dy;
		if ((dy = cursorY - touchTargetY) < -512 || dy > 512) {
			return false;
		}
		return true;
	}
}
