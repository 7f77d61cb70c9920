import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.ToneControl;

public final class MainCanvas extends GameCanvas implements Runnable {
	public static int[] pixelBuffer;
	public static int frameTick;
	public static final byte[] IHDR = "IHDR".getBytes();
	public static final byte[] PLTE = "PLTE".getBytes();
	public static final byte[] tRNS = "tRNS".getBytes();
	public static final byte[] IEND = "IEND".getBytes();
	public static final byte[] IDAT = "IDAT".getBytes();
	public static short[][] spriteFrames;
	public static byte[] imageBuffer = new byte[13024];
	public static ToneControl[] toneControls;
	public static int frameCounter = 0;
	public static Font font = Font.getFont(0, 0, 8);
	public static Font largeFont = Font.getFont(64, 1, 16);
	public static Graphics bufferGraphics = null;
	public static int screenWidth;
	public static boolean keyDown;
	public static Graphics g;
	public static boolean effectsEnabled;
	public static int[] keyStates = new int[8];
	public static int[] scoreValues;
	public static String[] strings;
	public static int activeCount;
	public static boolean gameOver;
	public static int scrollY;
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
	public static short[] orbiterTimers;
	public static int orbitAngle;
	public static int shipCount;
	public static int shipSpawnTimer;
	public static int shipSpawnSide;
	// Ships, 9 ints each: path segment | progress << 8, x, y, target x, target y,
	// type, direction, previous x, previous y
	public static int[] ships;
	public static int levelIndex;
	public static int selectedItem;
	public static short[] sinTable;
	public static boolean finished;
	public static int difficulty;
	public static int leftBonusTimer;
	public static int bonusTimer;
	public static int gameState;
	public static boolean[] targetActive;
	public static short[] targetPositions;
	public static short[] drawPosTable;
	public static byte[] flags2;
	public static byte[] levelBytes;
	public static short[] actorData;
	public static boolean gamePaused;
	public static int projectileCount;
	// Projectiles, 6 ints each: x, y, ..., state at 4
	public static int[] projectiles;
	public static int stateTimer;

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
			drawSprite(g, 66 + (explosions[index * 3] >> 16), explosions[index * 3 + 1] + offsetX,
					explosions[index * 3 + 2] + offsetY, 20, 0);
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
				drawSprite(g, sprite, x + offsetX, y + offsetY, 20, 0);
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
			drawInputAck(offsetX + sparks[index * 3 + 1], offsetY + sparks[index * 3 + 2]);
		}
		for (int index = 1; index < sparkCount; index++) {
			// A bolt joins two neighbours only when the earlier one links forward and the later
			// one links back.
			if ((sparks[(index - 1) * 3] & 2) != 0 && (sparks[index * 3] & 1) != 0) {
				drawInputAck0(offsetX + sparks[(index - 1) * 3 + 1], offsetY + sparks[(index - 1) * 3 + 2],
						offsetX + sparks[index * 3 + 1], offsetY + sparks[index * 3 + 2]);
			}
		}
	}

	public static final void drawInputAck(int x, int y) {
		for (int a = 0; a < 2; a++) {
			// There are two strokes, one in each half-circle. sinTable is indexed by whole degree
			// and scaled to 32768, and the cosine is read 90 degrees on. Lengths are 2..7 px, with
			// up to 3 branches turned by -25..24 degrees.
			int angle = a * 360 / 2 + nextRandomInt() % 180;
			int size = 2 + nextRandomInt() % 6;

			int x2 = x + (sinTable[angle] * size >> 15);
			int y2 = y + (sinTable[(angle + 90) % 360] * size >> 15);

			g.setColor(colorToRGB(nextRandomInt() & 0xFF));
			g.drawLine(x, y, x2, y2);

			int branches = nextRandomInt() & 3;
			for (int b = 0; b < branches; b++) {
				int branchSize = 2 + nextRandomInt() % 6;
				int branchAngle = (360 + angle + nextRandomInt() % 50 - 25) % 360;

				g.setColor(colorToRGB(nextRandomInt() & 0xFF));
				g.drawLine(x2, y2, x2 + (sinTable[branchAngle] * branchSize >> 15),
						y2 + (sinTable[(branchAngle + 90) % 360] * branchSize >> 15));
			}
		}
	}

	public static final void drawInputAck0(int startX, int startY, int endX, int endY) {
		for (int a = 0; a < 3; a++) {
			int jitterX1 = (nextRandomInt() & 7) - 3;
			int jitterY1 = (nextRandomInt() & 7) - 3;
			int jitterX2 = (nextRandomInt() & 7) - 3;
			int jitterY2 = (nextRandomInt() & 7) - 3;
			g.setColor(colorToRGB(nextRandomInt() & 0xFF));
			// Each of three layers bends at (endX, middle y). Jitter is -3..4 px, and both ends
			// reuse the same two offsets.
			g.drawLine(startX + jitterX1, startY + jitterY1, endX + jitterX2, (startY + endY) / 2 + jitterY2);
			g.drawLine(endX + jitterX2, (startY + endY) / 2 + jitterY2, endX + jitterX1, endY + jitterY1);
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
		shipPaths = loadShortBlock(0, 5128, 156, (short[]) null);
		orbiterTimers = new short[20];
		blinkTimer = 400;
	}

	public static final void resetFleet() {
		shipCount = 0;
		shipSpawnTimer = 4000;
		shipSpawnSide = 0;
		for (int index = 0; index < 10; index++) {
			targetActive[3 + index] = false;
			deactivateSprite(61 + index);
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
				activateSprite(178 + index);
				activateSprite(231 + index);
			} else {
				deactivateSprite(178 + index);
				deactivateSprite(231 + index);
			}
			targetActive[22 + index] = index < orbiterCount;
			targetActive[46 + index] = index < orbiterCount;
		}
	}

	public static final void updateActorsX2(int delta) {
		if (gamePaused) {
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
				targetActive[22 + index] = true;
				activateSprite(178 + index);
				if (gameState == 3) {
					playSound(26, 128, 1);
					vibrate(100);
				}
			}
			if (orbiterTimers[index] < 0) {
				// Hits are tested only in state 3 or when more than one projectile is out. Only
				// projectiles in state 0 count, and the first hit ends the search.
				if (gameState == 3 || projectileCount > 1) {
					for (int p = 0; p < projectileCount; p++) {
						if (projectiles[p * 6 + 4] == 0 && pointNearSegment(projectiles[p * 6], projectiles[p * 6 + 1],
								8704 + lastOffsetX, 24064 + lastOffsetY, 8704 + offsetX, 24064 + offsetY, 1024)) {
							removeActorComponents(0, index, 178 + index);
							updateStatics(p);
							break;
						}
					}
				}
				// The orbit centre is (34, 94) px on the left and is mirrored around x = 349 px on
				// the right. Subtracting 1280 moves 5 px to the sprite corner.
				setSpritePosition(178 + index, 8704 + offsetX - 1280, 24064 + offsetY - 1280);
				targetPositions[(22 + index) * 2] = drawPosTable[(178 + index) * 2];
				targetPositions[(22 + index) * 2 + 1] = drawPosTable[(178 + index) * 2 + 1];
				setHealth(178 + index, animation);
			}
			// Right
			if (orbiterTimers[index + 10] >= 0 && (orbiterTimers[index + 10] -= delta) < 0) {
				targetActive[46 + index] = true;
				activateSprite(231 + index);
				if (gameState == 4) {
					playSound(26, 128, 1);
					vibrate(100);
				}
			}
			if (orbiterTimers[index + 10] < 0) {
				if (gameState == 4 || projectileCount > 1) {
					for (int p = 0; p < projectileCount; p++) {
						if (projectiles[p * 6 + 4] == 0 && pointNearSegment(projectiles[p * 6], projectiles[p * 6 + 1],
								89344 - lastOffsetX, 24064 + lastOffsetY, 89344 - offsetX, 24064 + offsetY, 1024)) {
							removeActorComponents(1, index, 231 + index);
							updateStatics(p);
							break;
						}
					}
				}
				setSpritePosition(231 + index, 89344 - offsetX - 1280, 24064 + offsetY - 1280);
				targetPositions[(46 + index) * 2] = drawPosTable[(231 + index) * 2];
				targetPositions[(46 + index) * 2 + 1] = drawPosTable[(231 + index) * 2 + 1];
				setHealth(231 + index, animation);
			}
		}
	}

	public static final void updateFleetX(int delta) {
		if (gamePaused) {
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

			if (gameState == 0 || projectileCount > 1) {
				for (int b = 0; b < projectileCount; b++) {
					if (projectiles[b * 6 + 4] == 0 && pointNearSegment(projectiles[b * 6], projectiles[b * 6 + 1],
							ships[a * 9 + 7], ships[a * 9 + 8], ships[a * 9 + 1], ships[a * 9 + 2], 1024)) {
						destroyShip(a);
						updateStatics(b);
						// Stepping back makes this index run again after the ship is destroyed.
						a--;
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
				if (shipSpawnSide == 0 && (flags2[31] & 2) != 2 && leftBonusTimer < 0) {
					showBestDialog(31, 1, 1000, true);
				}
				if (shipSpawnSide == 1 && (flags2[30] & 2) != 2 && bonusTimer < 0) {
					showBestDialog(30, 1, 1000, true);
				}
				return;
			}
			if (shipSpawnTimer <= 0) {
				if (shipSpawnSide == 0 && ((flags2[31] & 2) == 2 || leftBonusTimer < 0)
						|| shipSpawnSide == 1 && ((flags2[30] & 2) == 2 || bonusTimer < 0)) {
					spawnShip(shipSpawnSide);
					if (gameState == 0) {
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
			activateSprite(61 + shipCount - 1);
			targetActive[3 + shipCount - 1] = true;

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
		actorData[10 + (61 + e) * 5] = (short) b;
		actorData[10 + (61 + e) * 5 + 3] = (short) quadrant;
		setSpritePosition(61 + e, ships[e * 9 + 1] + i11, ships[e * 9 + 2] + i12);
		// This must follow setSpritePosition so the target copies the new draw position.
		targetPositions[(3 + e) * 2] = drawPosTable[(61 + e) * 2];
		targetPositions[(3 + e) * 2 + 1] = drawPosTable[(61 + e) * 2 + 1];
	}

	public static final void removeShip(int i) {
		for (int a = i; a < shipCount - 1; a++) {
			System.arraycopy(ships, (a + 1) * 9, ships, a * 9, 9);
		}

		// Ships shift down, so the last slot's sprite and target are the ones switched off.
		deactivateSprite(61 + shipCount - 1);
		targetActive[3 + shipCount - 1] = false;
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

}
