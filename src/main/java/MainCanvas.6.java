import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.ToneControl;

public final class MainCanvas extends GameCanvas implements Runnable {
   public static int[] sharedValues;
   public static final byte[] ihdrChunk = "IHDR".getBytes();
   public static final byte[] trnsChunk = "tRNS".getBytes();
   public static short[][] shortTables;
   public static byte[] ioBuffer = new byte[4096];
   public static ToneControl[] toneControls;
   public static int frameCounter3 = 0;
   public static Font boldFont = Font.getFont(64, 1, 0);
   public static Graphics currentGraphics = null;
   public static int modeValue;
   public static byte[] musicVolumes;
   public static short[] indexTable;
   public static String[] texts = new String[129];
   public static Graphics backBuffer2;
   public static boolean activeFlag;
   public static boolean gameOver3;
   public static int slotCount;
   public static String statusText;
   public static int currentItem;
   public static int[] scoreValues;
   public static int bubbleCount;
   // 7 ints per enemy: x, y, movement state, hit points, chain count / animation, fire timer, blink timer
   public static int[] blockData;
   public static int blockCount;
   public static int blockColor;
   public static int pathMode;
   public static int powerLevel;
   public static int maxSegments;
   public static int actionTimer;
   public static int fireInterval;
   public static int bombSpeed;
   public static int enemyCount;
   public static int hitEnemy;
   public static boolean blinkEnabled;
   public static int enemySprite;
   public static int enemyFlashSprite;
   public static int chainCount;
   // 26 ints per chain: segment count, growth timer, then angle, x, y for each segment
   public static int[] extraData;
   public static int[] shots;
   public static int shotCount;
   public static int shotTimer;
   public static int[] bombs;
   public static int bombCount;
   public static boolean dragging;
   public static int invulnerableTime;
   public static int comboLimit;
   public static int cursorIndex;
   public static int menuPosition;
   public static int comboTarget;
   public static short[] sinTable;
   public static int difficulty;
   public static boolean levelActive;
   public static int powerUpTime;
   public static int fireBlockTimer;
   public static int pointerDelta;
   public static int gameState;
   public static int scrollLimit;
   public static boolean gameOver2;
   public static int[] actorStates;
   public static int levelCount;
   public static int currentLevel;
   public static int alertLevel;
   public static int pendingUnlocks;
   public static int tickCounter;
   public static int cameraOffsetY;

   // Positions are fixed point with 8 fractional bits.
   public static final void updateBattle(int elapsed) {
      if (gameOver2) {
         return;
      }
      if (comboLimit <= 0) {
         stopSound(2);
         setState(7, 0);
         if (alertLevel <= 1 && pendingUnlocks <= 0 && currentLevel >= levelCount - 1) {
            playMusic(11, 128, 1);
            vibrate(500);
            return;
         }
         playMusic(24, 128, 1);
         vibrate(500);
         return;
      }
      int moveX = 0;
      if (isKeyDown(99)) {
         // 16 units per ms: elapsed 32 moves 512, which is 2 px. Each pointerDelta unit is 4 px.
         moveX = 0 - (4096 * elapsed >> 8);
      }
      if (isKeyDown(101)) {
         moveX += 4096 * elapsed >> 8;
      }
      int deltaX = moveX + (pointerDelta * 4 << 8);
      pointerDelta = 0;
      // The clamp acts on deltaX, keeping x within 39552..58752, so the bomb test can use the same
      // value before the move is applied.
      if (actorStates[0] + deltaX < 39552) {
         deltaX = 39552 - actorStates[0];
      }
      if (actorStates[0] + deltaX > 58752) {
         deltaX = 58752 - actorStates[0];
      }
      if (dragging) {
         if (bubbleCount <= 0) {
            stopSound(2);
            if (difficulty < 4) {
               addScore(20000);
               levelActive = false;
               saveProgress(true);
               setMode(2);
               setState(5, 0);
               menuPosition = 0;
               comboTarget = -1;
               cursorIndex = -1;
               playMusic(7, 155, 1);
               vibrate(3000);
               return;
            }
            indexTable[474] = 0;
            musicVolumes[4] = 1;
            saveRecords();
            addScore(100000);
            levelActive = false;
            saveProgress(true);
            setMode(2);
            setState(6, 0);
            menuPosition = 0;
            comboTarget = -1;
            cursorIndex = -1;
            playMusic(7, 155, 1);
            vibrate(3000);
         }
         return;
      }
      if (invulnerableTime > 0) {
         invulnerableTime -= elapsed;
      }
      int step = elapsed;
      // the last remaining enemy moves twice as fast
      if (blockCount > 1 && enemyCount == 1) {
         // Doubling step also speeds up that enemy's fire, blink and chain timers.
         step += step;
      }
      int chain = 0;
      for (int enemy = 0; enemy < blockCount; enemy++) {
         if (blockData[enemy * 7 + 3] > 0) {
            if (pathMode != 1 && pathMode != 2) {
               if (blockData[enemy * 7 + 2] >> 16 > 0) {
                  // When not on a path, the high 16 bits of field 2 are a wait in ms. When the
                  // wait runs out, pickTarget sets a target packed as two bytes, each (byte - 128)
                  // px.
                  blockData[enemy * 7 + 2] = (blockData[enemy * 7 + 2] >> 16) - step << 16;
                  if (blockData[enemy * 7 + 2] >> 16 <= 0) {
                     pickTarget(enemy);
                  }
               } else {
                  int targetX = (blockData[enemy * 7 + 2] & 0xff) - 128 << 8;
                  int targetY = (blockData[enemy * 7 + 2] & 0xff00) - 32768;
                  int dx = targetX - blockData[enemy * 7];
                  int dy = targetY - blockData[enemy * 7 + 1];
                  int dist = distance(dx, dy);
                  int speed;
                  // Speed is step × 8 units. When the target is within one step, the enemy stops
                  // short of it and waits 1000 ms plus a random amount below 3000.
                  if ((speed = step << 3) > dist) {
                     blockData[enemy * 7 + 2] = 1000 + nextRandom() % 3000 << 16;
                  } else {
                     blockData[enemy * 7] = blockData[enemy * 7] + dx * speed / dist;
                     blockData[enemy * 7 + 1] = blockData[enemy * 7 + 1] + dy * speed / dist;
                  }
               }
            } else {
               // On paths 1 and 2, field 2 is a path parameter growing by 16 per ms.
               blockData[enemy * 7 + 2] += step << 4;
               blockData[enemy * 7] = pathPosition(pathMode, 0, blockData[enemy * 7 + 2]);
               blockData[enemy * 7 + 1] = pathPosition(pathMode, 1, blockData[enemy * 7 + 2]);
            }
            if ((blockData[enemy * 7 + 6] -= step) < 0) {
               // More hit points mean a longer blink period: 680 ms plus up to 340 per point.
               // paintSprites shows the flash sprite during the last 340 ms.
               blockData[enemy * 7 + 6] = 680 + nextRandom() % (blockData[enemy * 7 + 3] * 340);
            }
            if (actionTimer != 0) {
               blockData[enemy * 7 + 5] -= step;
               if (blockData[enemy * 7 + 5] < 0) {
                  // Only enemies above y 4096 (16 px) drop bombs. 48896 and 12032 are the same
                  // offsets paintSprites adds to enemy positions.
                  if (blockData[enemy * 7 + 1] < 4096) {
                     if (actionTimer == 2) {
                        for (int n = 0; n < 3 && bombCount < 16; n++) {
                           bombs[bombCount * 4] = blockData[enemy * 7] + 48896;
                           bombs[bombCount * 4 + 1] = blockData[enemy * 7 + 1] + 12032;
                           // Spread of horizontal speeds: -bombSpeed/2, 0 and +bombSpeed/2. At
                           // most 16 bombs exist.
                           bombs[bombCount * 4 + 2] = (n - 1) * (bombSpeed >> 1);
                           bombs[bombCount * 4 + 3] = bombSpeed;
                           bombCount++;
                        }
                     } else if (actionTimer == 1) {
                        for (int n = 0; n < 2 && bombCount < 16; n++) {
                           bombs[bombCount * 4] = blockData[enemy * 7] + 48896 + ((n == 0 ? -12 : 12) << 8);
                           bombs[bombCount * 4 + 1] = blockData[enemy * 7 + 1] + 12032;
                           bombs[bombCount * 4 + 2] = 0;
                           bombs[bombCount * 4 + 3] = bombSpeed;
                           bombCount++;
                        }
                     }
                  }
                  int nextFire = 0;
                  if (actionTimer != 0) {
                     nextFire = fireInterval + nextRandom() % fireInterval;
                  }
                  // The next shot comes after fireInterval up to just under twice that.
                  blockData[enemy * 7 + 5] = nextFire;
               }
            }
            // The chain index advances only through living enemies, in enemy order. The shot test
            // and paintSprites walk the chains the same way, so these loops must stay in step.
            if (chainCount > 0) {
               for (int c = 0; c < blockData[enemy * 7 + 4]; c++) {
                  // A chain grows one segment per 2048 ms up to maxSegments, and its timer only
                  // runs while below that. Eight segments fill the 26 ints, so maxSegments must
                  // not exceed 8.
                  if (extraData[chain * 26] < maxSegments && (extraData[chain * 26 + 1] += step) >= 2048) {
                     extraData[chain * 26 + 1] = 0;
                     extraData[chain * 26]++;
                  }
                  // Angles are degrees with 8 fractional bits, so 92160 is one full turn. At step
                  // 32 the head turns 360 units, about 1.4 degrees. Segment 0 stores this absolute
                  // angle; later segments store a bend relative to the one before.
                  int angle = (extraData[chain * 26 + 2] + (step * 360 >> 5)) % 92160;
                  extraData[chain * 26 + 2] = angle;
                  int x = blockData[enemy * 7] + (sinTable[angle >> 8] * 14 >> 7) + 48896;
                  extraData[chain * 26 + 2 + 1] = x;
                  int y = blockData[enemy * 7 + 1] + (sinTable[((angle >> 8) + 90) % 360] * 14 >> 7) + 12032;
                  extraData[chain * 26 + 2 + 2] = y;
                  for (int seg = 1; seg < extraData[chain * 26]; seg++) {
                     // Bends can be negative, so the remainder can be too. It is brought back into
                     // 0..92159 before sinTable is indexed by whole degrees.
                     if ((angle = (angle + extraData[chain * 26 + 2 + seg * 3]) % 92160) < 0) {
                        angle += 92160;
                     }
                     int nextX = x + (sinTable[angle >> 8] * 5 >> 7);
                     int nextY = y + (sinTable[((angle >> 8) + 90) % 360] * 5 >> 7);
                     // bend the segment towards the player, or away while invulnerable
                     int side = lineSide(x, y, nextX, nextY, actorStates[0], actorStates[1]);
                     if (invulnerableTime > 0) {
                        side = -side;
                     }
                     if (side < 0) {
                        // The bend only changes while all four points 4 px around the player lie
                        // on the same side of the segment. It changes by step × 8 and is clamped
                        // to ±10240, which is 40 degrees.
                        if (lineSide(x, y, nextX, nextY, actorStates[0] - 1024, actorStates[1]) < 0
                              && lineSide(x, y, nextX, nextY, actorStates[0] + 1024, actorStates[1]) < 0
                              && lineSide(x, y, nextX, nextY, actorStates[0], actorStates[1] - 1024) < 0
                              && lineSide(x, y, nextX, nextY, actorStates[0], actorStates[1] + 1024) < 0
                              && (extraData[chain * 26 + 2 + seg * 3] -= step << 3) < -10240) {
                           extraData[chain * 26 + 2 + seg * 3] = -10240;
                        }
                     } else if (side > 0 && lineSide(x, y, nextX, nextY, actorStates[0] - 1024, actorStates[1]) > 0
                           && lineSide(x, y, nextX, nextY, actorStates[0] + 1024, actorStates[1]) > 0
                           && lineSide(x, y, nextX, nextY, actorStates[0], actorStates[1] - 1024) > 0
                           && lineSide(x, y, nextX, nextY, actorStates[0], actorStates[1] + 1024) > 0
                           && (extraData[chain * 26 + 2 + seg * 3] += step << 3) > 10240) {
                        extraData[chain * 26 + 2 + seg * 3] = 10240;
                     }
                     extraData[chain * 26 + 2 + seg * 3 + 1] = nextX;
                     x = nextX;
                     extraData[chain * 26 + 2 + seg * 3 + 2] = nextY;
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
            blockData[enemy * 7 + 4] = ((blockData[enemy * 7 + 4] & 0xffff) + ((blockData[enemy * 7 + 4] >> 16) * step >> 8)) % 0xffff
                  | blockData[enemy * 7 + 4] & ~0xffff;
         }
      }
      int shot = 0;
      while (shot < shotCount) {
         // Shots rise 26 units per ms; elapsed 40 gives -1040, about 4 px.
         int shotMove = -(elapsed * 6656) >> 8;
         int hit = 0;
         int chainIndex = 0;
         for (int enemy = 0; enemy < blockCount && hit == 0; enemy++) {
            if (blockData[enemy * 7 + 3] > 0) {
               if (chainCount > 0) {
                  for (int c = 0; c < blockData[enemy * 7 + 4] && hit == 0; c++) {
                     for (int seg = 0; seg < extraData[chainIndex * 26] && hit == 0; seg++) {
                        int segX = extraData[chainIndex * 26 + 2 + seg * 3 + 1];
                        int segY;
                        // Swept test: the segment's ±1536 box is checked against the whole path
                        // the shot covers this step, so a fast shot cannot pass through it.
                        if ((segY = extraData[chainIndex * 26 + 2 + seg * 3 + 2]) + 1536 > shots[shot * 2 + 1] + shotMove
                              && segY - 1536 < shots[shot * 2 + 1] && abs(segX - shots[shot * 2]) < 1536) {
                           hit = 1;
                           vibrate(500);
                           extraData[chainIndex * 26 + 1] = 0;
                           addScore(200);
                           showPoints(200, segX, segY, false);
                           spawnExplosion(segX, segY);
                           // A hit shortens the chain from its end by one, or by two under
                           // power-up when a segment precedes the one hit. The growth timer
                           // restarts.
                           if (powerUpTime >= 0 && seg > 0) {
                              int prevX = extraData[chainIndex * 26 + 2 + (seg - 1) * 3 + 1];
                              int prevY = extraData[chainIndex * 26 + 2 + (seg - 1) * 3 + 2];
                              addScore(200);
                              showPoints(200, prevX, prevY, false);
                              spawnExplosion(prevX, prevY);
                              extraData[chainIndex * 26]--;
                           }
                           extraData[chainIndex * 26]--;
                        }
                     }
                     chainIndex++;
                  }
               }
               if (hit == 0 && blockData[enemy * 7 + 1] + 12032 + 3072 > shots[shot * 2 + 1] + shotMove
                     && blockData[enemy * 7 + 1] + 12032 - 3072 < shots[shot * 2 + 1]
                     && abs(blockData[enemy * 7] + 48896 - shots[shot * 2]) < 3072) {
                  hit = 1;
                  if (((blockData[enemy * 7 + 4] & 0xffff) >> 11) % 3 >= 2) {
                     vibrate(500);
                  }
                  // Damage lands only in the open phase, or in any phase when powerLevel is above
                  // 0. With powerUpTime at 0 or more each hit costs two points, so hit points can
                  // drop below zero.
                  if (powerLevel > 0 || ((blockData[enemy * 7 + 4] & 0xffff) >> 11) % 3 >= 2) {
                     blockData[enemy * 7 + 3]--;
                     hitEnemy = enemy;
                     spawnExplosion(shots[shot * 2], shots[shot * 2 + 1] + shotMove);
                     if (powerUpTime >= 0) {
                        blockData[enemy * 7 + 3]--;
                        addScore(1000);
                        showPoints(1000, shots[shot * 2], shots[shot * 2 + 1] + shotMove - 896, false);
                     }
                     addScore(1000);
                     showPoints(1000, shots[shot * 2], shots[shot * 2 + 1] + shotMove, false);
                     if (blockData[enemy * 7 + 3] <= 0) {
                        enemyCount--;
                        // Once every enemy is down, later calls take the dragging branch above.
                        // That branch waits for bubbleCount to reach zero before finishing the
                        // level.
                        dragging = enemyCount < 1;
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
         if (fireBlockTimer < 0) {
            // With comboLimit above 1, two shots fire 4 px either side. The array holds at most 32
            // shots.
            if (comboLimit > 1) {
               if (shotCount < 32) {
                  shots[shotCount * 2] = actorStates[0] - 1024;
                  shots[shotCount * 2 + 1] = actorStates[1] - (spawnAge * 6656 >> 8) - 1536;
                  shotCount++;
               }
               if (shotCount < 32) {
                  shots[shotCount * 2] = actorStates[0] + 1024;
                  shots[shotCount * 2 + 1] = actorStates[1] - (spawnAge * 6656 >> 8) - 1536;
                  shotCount++;
               }
            } else if (shotCount < 32) {
               shots[shotCount * 2] = actorStates[0];
               shots[shotCount * 2 + 1] = actorStates[1] - (spawnAge * 6656 >> 8) - 1536;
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
            // The player's x is interpolated with deltaX because actorStates[0] only moves at the
            // end of the method.
            int fraction = (25728 - bombs[bomb * 4 + 1] << 8) / moveBombY;
            int impactX = bombs[bomb * 4] + (fraction * moveBombX >> 8);
            if (abs(impactX - (actorStates[0] + (fraction * deltaX >> 8))) < 1536) {
               hit = 1;
               spawnExplosion(impactX, 25728);
               // When comboLimit reaches 0 no message shows; the next call ends the battle at the
               // top.
               if (invulnerableTime <= 0 && --comboLimit > 0) {
                  showMessage(texts[92], 2000, false);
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
         for (int c = 0; c < chainCount && touched == 0; c++) {
            for (int seg = 0; seg < extraData[c * 26] && touched == 0; seg++) {
               int segX = extraData[c * 26 + 2 + seg * 3 + 1];
               int segY = extraData[c * 26 + 2 + seg * 3 + 2];
               if (abs(actorStates[0] - segX) < 1536 && abs(actorStates[1] - segY) < 1536) {
                  touched = 1;
                  spawnExplosion(actorStates[0] + segX >> 1, actorStates[1] + segY >> 1);
                  if (invulnerableTime <= 0 && --comboLimit > 0) {
                     showMessage(texts[92], 2000, false);
                     invulnerableTime = 2500;
                  }
               }
            }
         }
      }
      // Applied last so the bomb test could interpolate the player's motion across the step.
      actorStates[0] += deltaX;
      int cameraY;
      // The camera holds at scrollLimit << 7 unless the player is more than 18816 (73.5 px) below
      // it.
      if ((cameraY = scrollLimit << 7) + 18816 < actorStates[1]) {
         cameraY = actorStates[1] - 18816;
      }
      scrollTo(actorStates[0], cameraY, true);
   }

   public static final void paintSprites(int offsetX, int offsetY) {
      if (gameState != 2) {
         return;
      }
      int chain = 0;
      for (int enemy = 0; enemy < blockCount; enemy++) {
         if (blockData[enemy * 7 + 3] > 0) {
            // Sprite 37 marks the shielded phases, matching the damage rule in updateBattle.
            if (chainCount == 0 && ((blockData[enemy * 7 + 4] & 0xffff) >> 11) % 3 < 2) {
               Graphics g = backBuffer2;
               int x = offsetX + (48896 + blockData[enemy * 7] >> 8);
               int y = offsetY + (12032 + blockData[enemy * 7 + 1] >> 8);
               int frame = (blockData[enemy * 7 + 4] & 0xffff) >> 8 & 3;
               drawSprite(g, 37, x, y, 3, frame);
            }
            if (chainCount > 0) {
               for (int c = 0; c < blockData[enemy * 7 + 4]; c++) {
                  int angle = 0;
                  for (int seg = 0; seg < extraData[chain * 26]; seg++) {
                     // one of eight directions from the accumulated angle
                     int direction = ((angle += extraData[chain * 26 + 2 + seg * 3]) >> 8) / 45 + 2 & 7;
                     int segX = extraData[chain * 26 + 2 + seg * 3 + 1];
                     int segY = extraData[chain * 26 + 2 + seg * 3 + 2];
                     Graphics g = backBuffer2;
                     int sprite = 12 - (direction & 1);
                     int x = offsetX + (segX >> 8);
                     int y = offsetY + (segY >> 8);
                     int frame = direction >> 1;
                     drawSprite(g, sprite, x, y, 3, frame);
                  }
                  chain++;
               }
            }
            if (hitEnemy == enemy) {
               backBuffer2.setColor(16777215);
               backBuffer2.fillArc(offsetX + (48896 + blockData[enemy * 7] >> 8) - 11, offsetY + (12032 + blockData[enemy * 7 + 1] >> 8) - 11, 22, 22,
                     0, 360);
               // Cleared here, so the white flash lasts one painted frame.
               hitEnemy = -1;
            } else if (blinkEnabled && blockData[enemy * 7 + 6] < 340) {
               drawSprite(backBuffer2, enemyFlashSprite, offsetX + (48896 + blockData[enemy * 7] >> 8), offsetY + (12032 + blockData[enemy * 7 + 1] >> 8), 3, 0);
            } else {
               drawSprite(backBuffer2, enemySprite, offsetX + (48896 + blockData[enemy * 7] >> 8), offsetY + (12032 + blockData[enemy * 7 + 1] >> 8), 3, 0);
            }
         }
      }
      int shotSprite;
      if (powerUpTime >= 0) {
         // Under power-up, shots alternate sprites every 256 ticks.
         shotSprite = (tickCounter & 0x1ff) < 256 ? 39 : 40;
      } else {
         shotSprite = 38;
      }
      for (int shot = 0; shot < shotCount; shot++) {
         drawSprite(backBuffer2, shotSprite, offsetX + (shots[shot * 2] >> 8), offsetY + (shots[shot * 2 + 1] >> 8), 3, 0);
      }
      for (int bomb = 0; bomb < bombCount; bomb++) {
         drawSprite(backBuffer2, 41, offsetX + (bombs[bomb * 4] >> 8), offsetY + (bombs[bomb * 4 + 1] >> 8), 3, 0);
      }
      backBuffer2.setColor(16777215);
      // health bars
      for (int enemy = 0; enemy < blockCount; enemy++) {
         int barX;
         // Slots exist for three enemies; any further enemies share the third.
         if (blockCount == 1) {
            barX = 47;
         } else if (blockCount == 2) {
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
         // blockColor is the full-health value and must not be 0; full health gives 32 px. Zero or
         // negative hit points, as on dead enemies, give a width for which fillRect draws nothing.
         int barWidth = 32 * blockData[enemy * 7 + 3] / blockColor;
         backBuffer2.setColor(16777215);
         backBuffer2.fillRect(barX, barY, 34, 6);
         backBuffer2.setColor(0);
         backBuffer2.fillRect(barX + 1, barY + 1, 32, 4);
         backBuffer2.setColor(16711680);
         backBuffer2.fillRect(barX + 1, barY + 1, barWidth, 4);
      }
   }
}
