import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.ToneControl;

public final class MainCanvas extends GameCanvas implements Runnable {
	public static final byte[] ihdrTag = "IHDR".getBytes();
	public static final byte[] trnsTag = "tRNS".getBytes();
	public static short[][] spriteFrames;
	public static byte[] dataBuffer = new byte[13024];
	public static ToneControl[] toneControls;
	public static int frameCounter3 = 0;
	public static int displayWidth = 160;
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int bgColor;
	public static int frame;
	public static int frameCounter;
	public static int frameDelta;
	public static int stepCounter;
	public static int[] frameSamples = new int[4];
	public static short[] indexTable;
	public static DataInputStream dataStream;
	public static String[] messages = new String[129];
	public static Graphics backBuffer2;
	public static boolean busy;
	public static MainCanvas instance;
	public static int[] keyStates = new int[5];
	public static int[] tempBuffer = new int[8];
	public static int keyIndex;
	public static int roomId;
	public static int busyMessageIndex;
	public static int stageId;
	public static int timer;
	public static int[] values;
	public static int level;
	public static String[] labels = new String[100];
	public static int textX;
	public static int textY;
	public static int cursorX;
	public static int barValue;
	public static int count;
	public static int extraValue;
	public static int mode;
	public static boolean dragging;
	public static int[] barColors;
	public static int waitTime;
	public static short[] sinTable;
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
	public static boolean dirty2;
	public static boolean effectsEnabled;
	public static boolean firstHintShown;
	public static boolean secondHintShown;
	public static boolean flashDone;
	public static int pendingMusic;
	public static int difficulty;
	public static int gameState;
	public static byte[] actorFlags;
	public static short[] actorData;
	public static int lastIndex;
	public static int sceneMode;

	public static final void selectTile(int tileId) {
		int actorIdx = 37 + tileId;
		// Only acts when bit 0 of the actor's flags is set.
		if ((actorFlags[actorIdx] & 1) != 1) {
			return;
		}
		addTime(300);
		deactivateSprite(actorIdx);
		clearFlag(2, tileId + 1);
		if (gameState == 0) {
			// The actor record is five shorts from offset 10: frame, x, y and more. The bubble
			// goes at the sprite center, shifted left 8 bits.
			addBubble((actorData[10 + actorIdx * 5 + 1]
					+ (getFrameWidth(actorData[10 + actorIdx * 5]) >> 1)) << 8,
					(actorData[10 + actorIdx * 5 + 2]
							+ (getFrameHeight(actorData[10 + actorIdx * 5]) >> 1)) << 8);
		}
		if (gameState == 0) {
			// The spark's y is the top plus twice the frame height, not half.
			addSpark(300,
					(actorData[10 + actorIdx * 5 + 1]
							+ (getFrameWidth(actorData[10 + actorIdx * 5]) >> 1)) << 8,
					(actorData[10 + actorIdx * 5 + 2]
							+ (getFrameHeight(actorData[10 + actorIdx * 5]) << 1)) << 8,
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
		adjustLevel(0, timePenalty);
	}

	public static final void drawShakingView() {
		backBuffer2.setColor(0);
		backBuffer2.fillRect(0, 0, 128, 160);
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
		if (sceneMode != -1) {
			// A change of stage, key state or room picks a new scroll direction and restarts the
			// shake.
			int stageKey = stageId << 16 | (keyStates[keyIndex] << 8) + roomId;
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
				setClipRect(backBuffer2, left, top, right - left, bottom - top);
				baseColor = 18760;
				fadeColor = 9767;
			}
			fillGradientBar(backBuffer2, baseColor, fadeColor, gradientY, 10);
			if (!busy && sceneMode != -1) {
				for (int y = tileY; y < 160; y += 64) {
					for (int x = tileX; x < 128; x += 80) {
						drawFrame(backBuffer2, pass, x, y, 20, 0);
					}
				}
			}
			// The clip is reset so the message and the frame outline are not cut off.
			setClipRect(backBuffer2, 0, 0, 128, 160);
			if (busy) {
				backBuffer2.setColor(37774);
				drawText(backBuffer2, 1, messages[busyMessageIndex], 64, 5, 17);
			}
		}
		backBuffer2.setColor(32894);
		backBuffer2.drawRect(left, top, right - left, bottom - top);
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

	public static final void resetGame2() {
		scrollDirX = 1;
		scrollDirY = 1;
		shakeStartTime = 0;
		dirty2 = true;
		effectsEnabled = false;
		pendingMusic = -1;
		flashDone = false;
		secondHintShown = false;
		firstHintShown = false;
		loadSpriteFrames(1);
		introTime = -1;
		boltStates = new int[10];
		Object object = null;
		for (int i = 0; i < 5; i++) {
			boltStates[i * 2] = nextRandomInt();
			// + binds before <<, so the whole sum lands in bits 16 and up. Bit 16, the active
			// flag, takes the parity of the random part, and the timer starts at 256 to 511.
			boltStates[i * 2 + 1] = 512 + (nextRandomInt() & 0x1ff) << 16;
		}
		playSound(0, 128, 1);
	}

	public static final boolean handleKeyInput(int key) {
		if (hasKeyMapping(key, 196612)) {
			if (dirty2) {
				stopAllSounds();
				playSound(1, 128, 1);
				pendingMusic = 1;
				introTime = 0;
				dirty2 = false;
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

	public static final void restoreSceneState() {
		if (pendingMusic >= 0) {
			stopAllSounds();
			playSound(pendingMusic, 128, 1);
			pendingMusic = -1;
		}
	}

	public static final void drawIntroScene() {
		// A value of -1, set in resetGame2, makes the first frame start at 0 without adding that
		// frame's delta.
		if (introTime < 0) {
			introTime = 0;
		} else {
			introTime += frameDelta;
		}
		if (dirty2) {
			int spare = 0;
			int backOffset = 0;
			int frontOffset = 0;
			backBuffer2.setColor(789);
			backBuffer2.fillRect(0, 0, 128, 160);
			if (!effectsEnabled) {
				effectsEnabled = true;
			}
			if (introTime < 2500) {
				// The clip height grows to 200, so the reveal covers all 160 rows by time 2000.
				// For example, 1250 gives 100.
				int reveal = 200 * introTime / 2500;
				fillGradientBar(backBuffer2, 37776, 19790, reveal, 10);
				setClipRect(backBuffer2, 0, 0, 128, reveal);
				drawFrame(backBuffer2, 2, 64, 29, 17, 0);
				drawFrame(backBuffer2, 3, 64, 119, 3, 0);
				setClipRect(backBuffer2, 0, 0, 128, 160);
			} else if (introTime < 2400) {
				drawFrame(backBuffer2, 2, 64, 29, 17, 0);
				drawFrame(backBuffer2, 3, 64, 119, 3, 0);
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
				drawFrame(backBuffer2, 2, 64, 29 + logoOffset, 17, 0);
				drawFrame(backBuffer2, 3, 64 + backOffset, 119, 3, 0);
				drawFrame(backBuffer2, 4, 64 + frontOffset, 119, 3, 0);
			} else {
				// After 4500 the logo ends: the main intro restarts its clock and music 1 is
				// queued.
				pendingMusic = 1;
				introTime = 0;
				dirty2 = false;
			}
		} else if (introTime < 600) {
			backBuffer2.setColor(789);
			backBuffer2.fillRect(0, 0, 128, 160);
			backBuffer2.setColor(10553);
			for (int x = 0; x < 128; x += 8) {
				backBuffer2.drawLine(x, 0, x,
						160 * introTime / 600);
			}
		} else if (introTime < 1200) {
			backBuffer2.setColor(789);
			backBuffer2.fillRect(0, 0, 128, 160);
			backBuffer2.setColor(10553);
			for (int x = 0; x < 128; x += 8) {
				backBuffer2.drawLine(x, 0, x, 159);
			}
			int gridWidth = 128 * (introTime - 600) / 600;
			for (int y = 0; y < 160; y += 8) {
				backBuffer2.drawLine(0, y, gridWidth, y);
			}
			backBuffer2.setColor(21082);
			for (int x = 0; x < gridWidth; x += 8) {
				for (int y = 0; y < 160; y += 8) {
					backBuffer2.drawLine(x, y, x, y);
				}
			}
		} else if (introTime < 1400) {
			drawFramedPanel(backBuffer2, 51151, 3, 3,
					122, 159 - fontHeight(0) - 6,
					false, true);
		} else if (introTime < 4200) {
			drawFramedPanel(backBuffer2, 51151, 3, 3,
					122, 159 - fontHeight(0) - 6,
					true, true);
			// The hint blinks 300 on and 300 off. showMessageStyled runs once per intro, and
			// drawLines runs on every visible half.
			if ((introTime - 1400) % 600 < 300) {
				backBuffer2.setColor(51151);
				if (!firstHintShown) {
					bgColor = 789;
					showMessageStyled(512, messages[73], 8, 8,
							112,
							159 - fontHeight(0) - 16, 3, 3, 12, true);
					firstHintShown = true;
				}
				drawLines(backBuffer2, cursorX, textX, textY,
						barValue);
			}
		} else if (introTime < 4300) {
			drawFramedPanel(backBuffer2, 51151, 3, 3,
					122, 159 - fontHeight(0) - 6,
					false, true);
		} else if (introTime < 13900) {
			// From 4300 to 13900 there are four stages of 2400 each. Within a stage, the panel
			// shrinks over 0–500, the highlight fades in at 500, blinks until 1900, then fades out
			// while the panel grows back.
			int stage = (introTime - 4300) / 2400;
			int stageTime = (introTime - 4300) % 2400;
			// The bars are reset every frame, so only the current and earlier stages keep a color.
			barColors[0] = barColors[1] = barColors[2] = barColors[3] = barColors[4] = -1;
			int highlight;
			if (stageTime < 500) {
				highlight = -1;
			} else if (stageTime < 600) {
				highlight = blendColor(19543, 51151, (stageTime - 500) * 256 / 200);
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
					barColors[0] = highlight;
					// The target panel is given in 192ths of the full height, measured from its
					// middle.
					panelY = 3 + (panelHeight >> 1)
							- 8 * panelHeight / 192;
					panelHeight = 94 * panelHeight / 192;
					break;
				case 1:
					barColors[0] = 19543;
					barColors[1] = highlight;
					panelY = 3 + (panelHeight >> 1)
							- 84 * panelHeight / 192;
					panelHeight = 106 * panelHeight / 192;
					break;
				case 2:
					barColors[0] = barColors[1] = 19543;
					barColors[4] = barColors[3] = highlight;
					panelY = 3 + (panelHeight >> 1)
							- 70 * panelHeight / 192;
					panelHeight = 110 * panelHeight / 192;
					break;
				case 3:
					barColors[0] = barColors[1] = barColors[3] = barColors[4] = 19543;
					barColors[2] = highlight;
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
			drawFramedPanel(backBuffer2, 51151, panelX, panelY, panelWidth,
					panelHeight, stageTime >= 500 && stageTime < 1900, true);
			drawMeshDefault(0, 0, 128, 159 - fontHeight(0), introTime >> 4);
		} else if (introTime < 34200) {
			drawFramedPanel(backBuffer2, 51151, 3, 3,
					122, 159 - fontHeight(0) - 6,
					false, true);
			if (introTime < 22400) {
				barColors[0] = barColors[1] =
						barColors[2] =
								barColors[3] =
										barColors[4] = 19543;
				drawMeshDefault(0, 0, 128,
						159 - fontHeight(0), introTime <= 46080 ? introTime >> 4 : 0);
				if (introTime >= 14400 && introTime < 19200) {
					if (!secondHintShown) {
						bgColor = 789;
						showMessageStyled(512, messages[74], 8, 8,
								112,
								159 - fontHeight(0) - 16, 3, 3, 12, true);
						secondHintShown = true;
					}
					backBuffer2.setColor(51151);
					drawLines(backBuffer2, cursorX, textX, textY,
							barValue);
				}
			} else if (introTime < 22700) {
				barColors[0] = barColors[1] = barColors[2] = barColors[3] = barColors[4] = blendColor(
						19543, 51151,
						(introTime - 22400) * 256 / 300);
				drawMeshDefault(0, 0, 128,
						159 - fontHeight(0), introTime <= 46080 ? introTime >> 4 : 0);
			} else if (introTime < 23000) {
				barColors[0] = barColors[1] = barColors[2] = barColors[3] = barColors[4] = blendColor(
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
						if ((timeLeft = (storedTime = boltStates[bolt * 2 + 1] >> 17) - frameDelta) < 0) {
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
							backBuffer2.setColor(16777215);
							drawLightning(angle);
							backBuffer2.setColor(51151);
							drawLightning(angle);
						}
					}
				}
				// The screen is white from 23950 through 24050. flashDone lets later frames draw
				// the halves again.
				if (introTime < 23950
						|| (introTime > 24050 && flashDone)) {
					drawFrame(backBuffer2, 5, 64,
							80 - halfGap, 33, 0);
					drawFrame(backBuffer2, 6, 64,
							80 + halfGap, 17, 0);
					if (halfGap == 0) {
						drawFrame(backBuffer2,
								7 + (frameCounter >> 7 & 1),
								61, 77, 3, 0);
					}
				} else {
					backBuffer2.setColor(16777215);
					backBuffer2.fillRect(0, 0, 128,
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
			backBuffer2.drawLine(lastX, lastY, nextX, nextY);
			lastX = nextX;
			lastY = nextY;
		}
		backBuffer2.drawLine(lastX, lastY, toX, toY);
	}

	public static final void drawFramedPanel(Graphics graphics, int color, int x, int y,
			int width, int height, boolean showIcon, boolean tiledBackground) {
		if (tiledBackground) {
			for (int tileY = 0; tileY < 160; tileY += 64) {
				for (int tileX = 0; tileX < 128; tileX += 64) {
					drawFrame(graphics, 43, tileX, tileY, 20, 0);
				}
			}
		}
		if (showIcon) {
			// The icon cycles through three frames, changing every 128 frameCounter units.
			drawFrame(graphics, 44 + (frameCounter >> 7) % 3, x + 4,
					y + 4, 20, 0);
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
}
