import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

public final class MainCanvas extends GameCanvas implements Runnable
{
	public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
	public static short[][] shortTables;
	public static byte[] dataBuffer = new byte[13024];
	public static int dataOffset = 0;
	public static ToneControl[] toneControls;
	public static PlayerListener playerListener;
	public static Font smallFont = Font.getFont(0, 0, 8);
	public static boolean activeFlag;
	public static int[] valueBuffer;
	public static byte currentMode;
	public static String[] messages = new String[129];
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	public static Graphics screenGraphics;
	public static int[] slotValues = new int[8];
	public static String currentText;
	public static int selectedIndex;
	public static byte currentState;
	public static String[] textLines;
	public static int stageIndex;
	public static String[] strings = new String[100];
	public static int[] valueTable;
	public static int modeValue;
	public static boolean pendingFlag;
	// Segment ids per grid cell, each packed as (body << 8 | segment)
	public static short[][] animFrames;
	public static int gridColumns;
	public static int gridRows;
	public static short[] paletteData;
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
	public static short[] entityData;
	public static boolean[] unlocked;
	public static int[] bodyBounds;
	/**
	 * Per-body x, y offset added to every vertex; bodies with a nonzero offset are skipped in the
	 * grid and tested by their bounds instead.
	 */
	public static short[] angleTable;
	public static short[] drawPosTable;
	public static int activeSprites;
	/**
	 * Two ints per entry: sprite << 20, then the loop flag in bit 31, animation << 22 and the
	 * duration in the low bits.
	 */
	public static int[] spriteQueue;
	public static byte[] flags2;
	public static int[] hitboxes;
	public static byte[] unitSides;
	public static byte[] unitStates;
	public static int[] animInfo;
	public static short[] actorData;
	public static int[] unitData;
	public static byte[] curveTable;
	public static int buyCount;
	public static int lastDirection;
	public static int cooldown;
	public static int transitionLevel;
	public static boolean gameOver2;
	public static int activeCount;
	/**
	 * Six ints per ball: x, y, velocity x, velocity y, and at offset 4 the group compared with a
	 * body's entityData.
	 */
	public static int[] actorStates;
	/**
	 * Distance of the stopping hit, -1 when nothing stopped the query, -2 when handleEvent
	 * refused.
	 */
	public static int collisionMode;
	public static int hitSegment;
	public static int hitBody;
	public static int[] bounds;
	// Sorted hits: distance, body, segment
	public static int[] hitList;
	public static int hitCount;
	public static int[] entityHealth;
	public static int extraValue;
	public static int totalValue;

		/**
		 * Acts only when the unit is idle (state 0) and its actor sits at zero offset. Each ball
		 * of the same group inside the quad gets a new velocity. The unit is then set to state 1
		 * and its bodies swapped whether or not a ball was hit. Returns whether any ball was hit.
		 */
		public static final boolean updateUnitMovement(int unit)
	{
		if (unitStates[unit] > 0)
		{
			return false;
		}
		else if (drawPosTable[unitData[10 + (unit * 9 + 4)] * 2] != 0 || drawPosTable[unitData[10 + (unit * 9 + 4)] * 2 + 1] != 0)
		{
			return false;
		}
		else
		{
			boolean hit = false;
			int unitIndex = unit;

			for (int ball = 0; ball < activeCount; ball++)
			{
				if (entityData[unitData[10 + unitIndex * 9 + 2]] == actorStates[ball * 6 + 4] && insideQuad(actorStates[ball * 6], actorStates[ball * 6 + 1], unit) == true)
				{
					int dx = actorStates[ball * 6] - unitData[10 + unitIndex * 9];
					int dy = actorStates[ball * 6 + 1] - unitData[10 + unitIndex * 9 + 1];
					int distance = isqrt(dx * dx + dy * dy >> 8);
					int dirX = dx * 256 / distance;
					int dirY = dy * 256 / distance;
					int normalX = -dirX;
					// scaled is 8.8: the integer part picks a curveTable pair and the low byte
					// blends; 600 gives step 2 and fraction 88 of 256.
					int scaled = distance * 2048 / hitboxes[unit * 15 + 14];
					int step = scaled >> 8;
					int fraction = scaled - (step << 8);

					// With the guards below, indexes stay within 16 bytes, so curveTable must hold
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
					int curveA = curveTable[evenIndex] * (step + 7) >> 3;
					int curveB = 0;

					if (step <= 6)
					{
						curveB = curveTable[evenIndex + 2] * (step + 8) >> 3;
					}

					int curveC = 0;

					if (step < 6)
					{
						curveC = curveTable[evenIndex + 4] * (step + 9) >> 3;
					}

					int forceX = quadInterp(curveA, curveB, curveC, fraction);
					int curveD = curveTable[oddIndex] * (step + 7) >> 3;
					int curveE = 0;

					if (step <= 6)
					{
						curveE = curveTable[oddIndex + 2] * (step + 8) >> 3;
					}

					int curveF = 0;

					if (step < 6)
					{
						curveF = curveTable[oddIndex + 4] * (step + 9) >> 3;
					}

					int forceY = quadInterp(curveD, curveE, curveF, fraction);

					if (unitSides[unit] == 0)
					{
						normalX = -normalX;
					}

					// Rotates the curve value into the frame given by the normal and the direction
					// to the ball; unitSides picks the mirror.
					int velocityX = normalX * forceX - dirY * forceY >> 8;
					int velocityY = dirY * forceX + normalX * forceY >> 8;

					if (unitSides[unit] == 1)
					{
						velocityX = -velocityX;
					}

					// unitData offset 8 scales the kick in eighths, so 8 leaves it unchanged.
					actorStates[ball * 6 + 2] = velocityX * unitData[10 + unitIndex * 9 + 8] >> 3;
					actorStates[ball * 6 + 3] = velocityY * unitData[10 + unitIndex * 9 + 8] >> 3;
					int box = unit * 15;

					// If this step crosses the edge between points 8 and 10, the ball is moved to
					// the crossing. When that point lies outside an adjacent edge, the crossing
					// with that side's edge is used instead.
					if (MainCanvas.intersectLines(bounds, actorStates[ball * 6], actorStates[ball * 6 + 1], actorStates[ball * 6] + actorStates[ball * 6 + 2], actorStates[ball * 6 + 1] + actorStates[ball * 6 + 3], hitboxes[box + 8], hitboxes[box + 8 + 1], hitboxes[box + 10], hitboxes[box + 10 + 1]) == true)
					{
						int hitX = bounds[0];
						int hitY = bounds[1];

						if (MainCanvas.edgeSign(hitboxes[box + 6], hitboxes[box + 6 + 1], hitboxes[box + 8], hitboxes[box + 8 + 1], hitX, hitY) < 0 || MainCanvas.edgeSign(hitboxes[box + 10], hitboxes[box + 10 + 1], hitboxes[box + 12], hitboxes[box + 12 + 1], hitX, hitY) < 0)
						{
							if (unitSides[unit] == 0)
							{
								MainCanvas.intersectLines(bounds, actorStates[ball * 6], actorStates[ball * 6 + 1], actorStates[ball * 6] + actorStates[ball * 6 + 2], actorStates[ball * 6 + 1] + actorStates[ball * 6 + 3], hitboxes[box + 6], hitboxes[box + 6 + 1], hitboxes[box + 8], hitboxes[box + 8 + 1]);
							}
							else
							{
								MainCanvas.intersectLines(bounds, actorStates[ball * 6], actorStates[ball * 6 + 1], actorStates[ball * 6] + actorStates[ball * 6 + 2], actorStates[ball * 6 + 1] + actorStates[ball * 6 + 3], hitboxes[box + 10], hitboxes[box + 10 + 1], hitboxes[box + 12], hitboxes[box + 12 + 1]);
							}

							hitX = bounds[0];
							hitY = bounds[1];
						}

						actorStates[ball * 6] = hitX;
						actorStates[ball * 6 + 1] = hitY;
					}

					hit = true;
					// Holds the last unit that struck a ball.
					buyCount = unit;
				}
			}

			// The unit stays spent until refreshUnitState sets it back to 0.
			unitStates[unit] = 1;
			MainCanvas.deactivateSprite(unitData[10 + unitIndex * 9 + 4]);
			MainCanvas.releaseSprite(unitData[10 + unitIndex * 9 + 5]);
			unlocked[unitData[10 + unitIndex * 9 + 2]] = false;
			unlocked[unitData[10 + unitIndex * 9 + 3]] = true;
			return hit;
		}
	}

		/**
		 * Returns the unit to idle unless a ball is still inside its quad, which leaves it at
		 * state 2. Units 4 and 5 are left alone once gameOver2 is set.
		 */
		public static final void refreshUnitState(int unit)
	{
		if (gameOver2 && (unit == 4 || unit == 5))
		{
			return;
		}

		int unitIndex = unit;
		unitStates[unit] = 0;

		for (int ball = 0; ball < activeCount; ball++)
		{
			if (insideQuad(actorStates[ball * 6], actorStates[ball * 6 + 1], unit) == true)
			{
				unitStates[unit] = 2;
			}
		}

		// Reverses the sprite flags and body unlocks set by updateUnitMovement.
		if (unitStates[unit] == 0)
		{
			MainCanvas.releaseSprite(unitData[10 + unitIndex * 9 + 4]);
			MainCanvas.deactivateSprite(unitData[10 + unitIndex * 9 + 5]);
			unlocked[unitData[10 + unitIndex * 9 + 2]] = true;
			unlocked[unitData[10 + unitIndex * 9 + 3]] = false;
		}
	}

		/**
		 * Drops the sprite's queue entry if flags2 bit 1 says it is queued, keeping the rest in
		 * order, then leaves flags2 at 1.
		 */
		public static final void releaseSprite(int sprite)
	{
		if ((flags2[sprite] & 2) == 2)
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

		flags2[sprite] = 1;
	}

		/**
		 * Same removal as releaseSprite, but leaves flags2 at 0.
		 */
		public static final void deactivateSprite(int sprite)
	{
		if ((flags2[sprite] & 2) == 2)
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

		flags2[sprite] = 0;
	}

		/**
		 * A negative duration does nothing. The sprite is always dequeued first, so it has at most
		 * one entry. With 32 entries queued, the new one is dropped and the sprite is left at
		 * flags2 0.
		 */
		public static final void enqueue(int sprite, int animation, int duration, boolean looping)
	{
		if (duration < 0)
		{
			return;
		}

		MainCanvas.deactivateSprite(sprite);

		if (activeSprites < 32)
		{
			if (duration == 0)
			{
				// Zero means the full length, low six bits times the rest: 0x143 gives 3 * 5 = 15.
				duration = (animInfo[animation << 1] & 63) * (animInfo[animation << 1] >> 6);
			}

			spriteQueue[activeSprites << 1] = sprite << 20;
			// The animation must fit in 9 bits and the duration in 22 bits, or the fields overlap.
			spriteQueue[(activeSprites << 1) + 1] = (looping ? 0x80000000 : 0) | (animation << 22) | duration;
			++activeSprites;
			flags2[sprite] = 2;
		}
	}

		public static final void enqueueNormal(int sprite, int animation, int duration)
	{
		MainCanvas.enqueue(sprite, animation, duration, false);
	}

		public static final void shiftOffset(int actor, int dx, int dy)
	{
		drawPosTable[actor * 2] += dx;
		drawPosTable[actor * 2 + 1] += dy;
	}

		public static final void setOffsetTo(int actor, int x, int y)
	{
		// Sets the offset so that base << 8 plus offset equals the target; base 10 and target 3000
		// give offset 440.
		MainCanvas.shiftOffset(actor, x - ((actorData[10 + actor * 5 + 1] << 8) + drawPosTable[actor * 2]), y - ((actorData[10 + actor * 5 + 2] << 8) + drawPosTable[actor * 2 + 1]));
	}

		public static final void moveMarker(int body, int dx, int dy)
	{
		angleTable[body * 2] += dx;
		angleTable[body * 2 + 1] += dy;
	}

		public static final void resetOffset(int actor)
	{
		MainCanvas.shiftOffset(actor, -drawPosTable[actor * 2], -drawPosTable[actor * 2 + 1]);
	}

		public static final void resetMarker(int body)
	{
		MainCanvas.moveMarker(body, -angleTable[body * 2], -angleTable[body * 2 + 1]);
	}

		public static final void setHealth(int actor, int value)
	{
		actorData[10 + actor * 5] = (short) value;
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
		animFrames = new short[gridRows * gridColumns][];
		Vector[] cells = new Vector[gridRows * gridColumns];

		for (int body = 0; body < bodyCount; body++)
		{
			for (int segment = 0; segment < groupOffsets[bodyCount + body]; segment++)
			{
				int startX = (paletteData[edgeData[groupOffsets[body] + segment * 5] << 1] << 4) + angleTable[body * 2];
				int startY = (paletteData[(edgeData[groupOffsets[body] + segment * 5] << 1) + 1] << 4) + angleTable[body * 2 + 1];
				int endX = (paletteData[edgeData[groupOffsets[body] + segment * 5 + 1] << 1] << 4) + angleTable[body * 2];
				int endY = (paletteData[(edgeData[groupOffsets[body] + segment * 5 + 1] << 1) + 1] << 4) + angleTable[body * 2 + 1];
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
						if (MainCanvas.segmentIntersectsRect((paletteData[edgeData[groupOffsets[body] + segment * 5] << 1] << 4) + angleTable[body * 2], (paletteData[(edgeData[groupOffsets[body] + segment * 5] << 1) + 1] << 4) + angleTable[body * 2 + 1], (paletteData[edgeData[groupOffsets[body] + segment * 5 + 1] << 1] << 4) + angleTable[body * 2], (paletteData[(edgeData[groupOffsets[body] + segment * 5 + 1] << 1) + 1] << 4) + angleTable[body * 2 + 1], column * 8192, row * 8192, (column + 1) * 8192, (row + 1) * 8192) == true)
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
					animFrames[cell] = new short[cells[cell].size()];

					for (int index = 0; index < animFrames[cell].length; index++)
					{
						animFrames[cell][index] = (Short) cells[cell].elementAt(index);
					}
				}
				else
				{
					animFrames[cell] = null;
				}

				++cell;
			}
		}
	}

		public static final void startTransition(int direction)
	{
		if (gameOver2)
		{
			return;
		}

		// push is half of strength, so 768 gives 384.
		int strength = 768 + (nextRandomInt() >> 22);
		int push = strength * 128 >> 8;

		for (int ball = 0; ball < activeCount; ball++)
		{
			// Only balls with negative entityHealth are pushed.
			if (entityHealth[ball] < 0)
			{
				// Direction 0 is -x, 1 is +x, 2 is +y and 3 is -y.
				if (direction == 0)
				{
					actorStates[ball * 6 + 2] -= push;
				}
				else if (direction == 1)
				{
					actorStates[ball * 6 + 2] += push;
				}
				else if (direction == 2)
				{
					actorStates[ball * 6 + 3] += push;
				}
				else if (direction == 3)
				{
					actorStates[ball * 6 + 3] -= push;
				}
			}
		}

		lastDirection = direction;
		cooldown = 16;

		// A negative level means none. Each call adds 40, so calls from zero give 40, then 80 with
		// the warning, then 120, which saves, resets and sets gameOver2.
		if (transitionLevel < 0)
		{
			transitionLevel = 40;
		}
		else
		{
			transitionLevel += 40;
		}

		if (gameOver2)
		{
			if (transitionLevel > 90)
			{
				transitionLevel = 90;
			}
		}
		else if (transitionLevel > 90)
		{
			MainCanvas.writeSaveSlot();
			MainCanvas.resetState2();
			transitionLevel = -1;
			gameOver2 = true;
		}
		else if (transitionLevel > 60)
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

			if ((cross = MainCanvas.intersectXAt(right, x1, y1, x2, y2)) != -16000000 && cross >= top && cross <= bottom)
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

				if (animFrames[cell] != null)
				{
					for (int index = 0; index < animFrames[cell].length; index++)
					{
						int body = animFrames[cell][index] >> 8;
						int segment = animFrames[cell][index] & 255;

						if (angleTable[body * 2] == 0 && angleTable[body * 2 + 1] == 0 && unlocked[body] == true && (edgeData[groupOffsets[body] + segment * 5 + 4] & 1) == 1)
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
			if ((angleTable[offsetIndex] != 0 || angleTable[offsetIndex + 1] != 0) && unlocked[body] == true && (startX >= bodyBounds[boundsIndex] + angleTable[offsetIndex] || endX >= bodyBounds[boundsIndex] + angleTable[offsetIndex]) && (startX <= bodyBounds[boundsIndex + 2] + angleTable[offsetIndex] || endX <= bodyBounds[boundsIndex + 2] + angleTable[offsetIndex]) && (startY >= bodyBounds[boundsIndex + 1] + angleTable[offsetIndex + 1] || endY >= bodyBounds[boundsIndex + 1] + angleTable[offsetIndex + 1]) && (startY <= bodyBounds[boundsIndex + 3] + angleTable[offsetIndex + 1] || endY <= bodyBounds[boundsIndex + 3] + angleTable[offsetIndex + 1]))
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
			if (entityData[hitList[hit * 3 + 1]] == actorStates[ball * 6 + 4])
			{
				if (!MainCanvas.handleEvent(ball, hitList[hit * 3 + 1], edgeData[groupOffsets[hitList[hit * 3 + 1]] + hitList[hit * 3 + 2] * 5 + 4] >> 8))
				{
					collisionMode = -2;
					return;
				}

				if ((edgeData[groupOffsets[hitList[hit * 3 + 1]] + hitList[hit * 3 + 2] * 5 + 4] & 192) != 0)
				{
					// Takes the squared distance >> 8, which is never negative, so it cannot clash
					// with -1 or -2.
					collisionMode = hitList[hit * 3];
					hitBody = hitList[hit * 3 + 1];
					hitSegment = hitList[hit * 3 + 2];
					return;
				}
			}
		}

		collisionMode = -1;
	}

	public static final void checkSegmentHit(int startX, int startY, int endX, int endY, int body, int segment)
	{
		int edgeX1 = (paletteData[edgeData[groupOffsets[body] + segment * 5] << 1] << 4) + angleTable[body * 2];
		int edgeY1 = (paletteData[(edgeData[groupOffsets[body] + segment * 5] << 1) + 1] << 4) + angleTable[body * 2 + 1];
		int edgeX2 = (paletteData[edgeData[groupOffsets[body] + segment * 5 + 1] << 1] << 4) + angleTable[body * 2];
		int edgeY2 = (paletteData[(edgeData[groupOffsets[body] + segment * 5 + 1] << 1) + 1] << 4) + angleTable[body * 2 + 1];

		// On success bounds holds the crossing point.
		if (MainCanvas.segmentsIntersect(startX, startY, endX, endY, edgeX1, edgeY1, edgeX2, edgeY2) == true && MainCanvas.intersectLines(bounds, startX, startY, endX, endY, edgeX1, edgeY1, edgeX2, edgeY2) == true)
		{
			// A hit 32 units away stores 1024 >> 8 = 4.
			int distance = (bounds[0] - startX) * (bounds[0] - startX) + (bounds[1] - startY) * (bounds[1] - startY) >> 8;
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

			if (inserted == false)
			{
				hitList[hitCount * 3] = distance;
				hitList[hitCount * 3 + 1] = body;
				hitList[hitCount * 3 + 2] = segment;
			}

			++hitCount;
		}
	}
}
