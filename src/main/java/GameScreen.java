import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.ToneControl;

/**
 * Main game canvas class containing game logic and state
 */
public final class GameScreen extends GameCanvas implements Runnable 
{
	public static int[] crcTable;
	public static final byte[] CHUNK_IHDR = "IHDR".getBytes();
	public static final byte[] CHUNK_TRNS = "tRNS".getBytes();
	public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
	public static short[][] shortTables;
	public static byte[] dataBuffer2 = new byte[ 13024 ];
	public static ToneControl[] toneControls;
	public static int counterB = 0;
	public static Font bodyFont = Font.getFont(64, 1, 0);
	public static Font largeFont = Font.getFont(64, 1, 16);
	public static Graphics currentGraphics = null;
	public static boolean paused;
	public static String[] messages = new String[ 129 ];
	public static boolean gameOver;
	public static int[] tempBuffer = new int[ 8 ];
	public static int counterF;
	public static int coins;
	public static int[] barColors;
	public static int ammo;
	public static int textY;
	public static int waveOffset;
	public static int cameraX;
	public static int[] scoreValues;
	public static int activeEnemyCount;
	public static short[] enemyCooldowns; // 0 - 9 left side, 10 - 19 right side
	public static int counterBD; // base angle of the enemy ring
	public static int[] eventQueue; // nine ints per ship
	public static short[] curveTable;
	public static int chainLength; // size of chain
	public static int[] cellTimers; // eight ints per chain segment: path position, x, y, target x, target y, direction, previous x, previous y
	public static int counterAD; // counter since last segment addition
	public static int counterJ2; // maximum number of segments
	public static int counterCs;
	public static int[] blockData; // seven ints per block group
	public static int blockCount;
	public static int blockColor;
	public static int counterBc;
	public static int bombCount;
	public static int counterCS;
	public static int actionTimer;
	public static int counterE2;
	public static int activeGroups;
	public static int counterCe;
	public static int counterCn;
	public static int[] extraData; // 26 ints per bomb
	public static int[] endpointX;
	public static int counterCx;
	public static int actionCounter;
	public static int[] bombs;
	public static int counterBn;
	public static boolean dragging;
	public static int counterZ;
	public static int comboLimit;
	public static int bubbleCount;
	public static int[] stateTable;
	public static int[] timerTable;
	public static int counterS2;
	public static short[] sinTable; // lookup table for sine values
	public static int stage;
	public static int counterBU;
	public static int activeSlot;
	public static int counterBV;
	public static int[] counts;
	public static int difficulty;
	public static int continuesLeft;
	public static int counterF4; // hits in the current combo
	public static int counterCQ; // timer for combo hits
	public static int counterT;  // combo counter
	public static int counterBF;
	public static int counterCz;
	public static int counterCq;
	public static int animStep;
	public static int gameState;
	public static boolean[] unlocked;
	public static short[] angleTable;
	public static short[] drawPosTable;
	public static short[] actorData;
	public static boolean gameOver2;
	public static int activeCount;
	public static int[] actorStates; // six ints per actor
	public static int blockCountEx;
	public static int animStep2;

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
	
public static final void handleTap(int actorType, int enemyIndex, int sprite) {
        if (actorType == 0) {
            // Taps within 2000 of counterBV after the previous tap on the same side extend the
            // combo. At 1 + difficulty hits it pays 600 per hit and restarts from 0. Example:
            // difficulty 1 and two quick taps give 1200.
            if (counterBV <= counterBF + 2000) {
                counterCz++;
            }
            else {
                counterCz = 1;
            }
            counterBF = counterBV;
            if (counterCz >= 1 + difficulty) {
                int enemiesDefeated = counterCz;
                int scoreBonus = 600 * counterCz;
                String[] bonusText = {
                    new StringBuffer().append(enemiesDefeated).toString(),
                    new StringBuffer().append(scoreBonus).toString()
                };
                showMessage(formatString(messages[109], bonusText), 2000, false);
                addTime(scoreBonus);
                counterCz = 0;
            }
        }
        else {
            if (counterBV <= counterCq + 2000) {
                animStep++;
            }
            else {
                animStep = 1;
            }
            counterCq = counterBV;
            if (animStep >= 1 + difficulty) {
                int enemiesDefeated = animStep;
                int scoreBonus = 600 * animStep;
                String[] bonusText = {
                    new StringBuffer().append(enemiesDefeated).toString(),
                    new StringBuffer().append(scoreBonus).toString()
                };
                showMessage(formatString(messages[109], bonusText), 2000, false);
                addTime(scoreBonus);
                animStep = 0;
            }
        }
        deactivateSprite(sprite);
        unlocked[(actorType == 0 ? 22 : 46) + enemyIndex] = false;
        enemyCooldowns[enemyIndex + (actorType == 0 ? 0 : 10)] = 10000;
        // The >> 8 applies to the whole sum, so counterBD is in 1/256 degrees. 92160 is 360 << 8,
        // which spreads the enemies evenly. With 4 enemies, index 1 adds 23040, which is 90
        // degrees. activeEnemyCount must be non-zero, and the sum must be non-negative for the %
        // 360 indexes below.
        int angleOffset = counterBD + enemyIndex * 92160 / activeEnemyCount >> 8;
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
        addBubble(bubbleX, bubbleY);
        addSpark(400, bubbleX, bubbleY, false);
        addTime(400);
        stage = 23;
        vibrate(100);
    }
	
public static final void updateUnit(int shipIndex) {
        int shipCount = shipIndex;
        addBubble(eventQueue[shipCount * 9 + 1], eventQueue[shipCount * 9 + 2]);
        if (counterBV <= counterCQ + 2000) {
            counterT++;
        }
        else {
            counterT = 1;
        }
        counterCQ = counterBV;
        // With continuesLeft above 0, field 5 is zeroed, so every hit destroys the ship.
        if (continuesLeft > 0) {
            eventQueue[shipCount * 9 + 5] = 0;
        }
        else {
            eventQueue[shipCount * 9 + 5]--;
        }
        if (eventQueue[shipCount * 9 + 5] > 0) {
            stage = 22;
            int baseScore = 200;
            int duration = 200;
            addTime(baseScore);
            int bubbleX = eventQueue[shipCount * 9 + 1];
            int bubbleY = eventQueue[shipCount * 9 + 2];
            boolean large = false;
            // A third hit within the combo window gives the large spark.
            if (counterT >= 3) {
                large = true;
            }
            addSpark(duration, bubbleX, bubbleY, large);
        }
        else {
            stage = 23;
            vibrate(100);
            int baseScore = 800;
            int duration = 800;
            addTime(baseScore);
            int bubbleX = eventQueue[shipCount * 9 + 1];
            int bubbleY = eventQueue[shipCount * 9 + 2];
            boolean large = false;
            if (counterT >= 3) {
                large = true;
            }
            addSpark(duration, bubbleX, bubbleY, large);
            removeShip(shipCount);
        }
    }
	
	public static final void initCurveTables() {
		// Eight ints for each of at most 24 chain segments.
		cellTimers = new int[ 8 * 24 ];
		
		curveTable = circleHitsSegmentTable(0, 4972, 156, (short[])null);
	}
	
	/**
	 * Initializes the "snake" in level mode.
	 */
	public static final void initChain( int d ) {
		int i;
		
		// 4 * d + 8 slots must fit the 24 allocated in initCurveTables, so d is at most 4.
		// Example: d 2 gives 16 segments.
		counterJ2  = 4 * d + 8;
		chainLength = counterJ2;		
		counterAD = 0; 
		// A negative value keeps the regrowth in updateChain off until the chain is emptied.
		counterCs = -2;

		for( i = 0 ; i < chainLength ; ++i ) {
			cellTimers[  i << 3 ] = 0; 
			computeSegmentPoint( i, 0 );
			cellTimers[ (  i << 3 ) + 1 ] = cellTimers[  ( i << 3 ) + 6 ] = cellTimers[  ( i << 3 ) + 3 ];
			cellTimers[ (  i << 3 ) + 2 ] = cellTimers[  ( i << 3 ) + 7 ] = cellTimers[  ( i << 3 ) + 4 ];
			// spread the segments out along the path, the head furthest ahead
			advanceUnit( i, ( ( chainLength - i - 1 ) * 2560 >> 1 ) );
			actorData[ 10 + (  116 + i ) * 5 ] =  (short) ( 9 + ( i == 0 ? 0 : 2 ) + (  cellTimers[  ( i << 3 ) + 5 ] & 1 ) );
			// For direction >> 1 of 0..3 this gives that same value. The low direction bit picks
			// the frame in the line above.
			actorData[ 10 + (  116 + i ) * 5 + 3 ] =  (short) (  cellTimers[  ( i << 3 ) + 5 ] >> 1 < 2 ?  1 - ( (   cellTimers[  ( i << 3 ) + 5 ] >> 1 == 0 ) ? 1 : 0 )   : 3 - ( ( cellTimers[  ( i << 3 ) + 5 ] >> 1 == 2 ) ? 1 : 0 ) );
			setOffsetTo( 116 + i, cellTimers[ ( i << 3 ) + 1 ] - 1792, cellTimers[  ( i << 3 ) + 2 ] - 1792 );
			angleTable[  ( 86 + i ) << 1 ] = drawPosTable[  ( 116 + i ) << 1 ];
			angleTable[  ( ( 86 + i ) << 1 ) + 1 ] = drawPosTable[  ( ( 116 + i ) << 1 ) + 1 ];
		}

		
		if( chainLength > 0 ) {
			releaseSprite( 140 );
			actorData[  710 ] = (short) ( 13   + (  cellTimers[  ( ( chainLength - 1 ) << 3 ) + 5 ] & 1 ) );
			actorData[  713 ] = (short) (  cellTimers[  ( ( chainLength - 1 ) << 3 ) + 5 ] >> 1 < 2 ?  1 - ( (   cellTimers[  ( ( chainLength - 1 ) << 3 ) + 5 ] >> 1 == 0 ) ? 1 : 0 )   : 3 - ( ( cellTimers[  ( ( chainLength - 1 ) << 3 ) + 5 ] >> 1 == 2 ) ? 1 : 0 ) );
			setOffsetTo( 140, cellTimers[  ( ( chainLength - 1 ) << 3 ) + 1 ] - 2304, cellTimers[  ( ( chainLength - 1 ) << 3 ) + 2 ] - 4608 );
		}
		
		for( i = 0 ; i < chainLength ; ++i ) {
			unlocked[ 86 + i ] = true;
			releaseSprite( 116 + i );
		}
		
		// Slots beyond the chain, up to 24, are hidden and locked.
		for( ; i < 24 ; ++i ) {
            unlocked[ 86 + i ] = false;
			deactivateSprite( i + 116 );
		} 
	}
	
	
	
	
	public static final void updateChain( int t ) {
		if( gameOver2 ) {
			return;
		}
	
		// update chain elements:
		int run = 0;
		int speed = t * ( 6 + difficulty );
		// All counterJ2 slots move, including inactive ones past chainLength, so a segment added
		// later is already at its place on the path.
		for( int i = 0 ; i < counterJ2 ; i++ ) {
			advanceUnit( i, speed );
			
			// at most one hit per update
			if( ( gameState == 1 || activeCount > 1 ) && i < chainLength && run == 0 ) {
				for( int a = 0 ; a < activeCount ; ++a ) {		
					if( actorStates[ ( a * 6 ) + 4 ] == 0 ) {
							// Swept test from the previous position (fields 6, 7) to the current
							// one (fields 1, 2) with radius 1024. It only applies to actors whose
							// field 4 is 0.
							if( circleHitsSegment( actorStates[ ( a * 6 ) ] , actorStates[ ( a * 6 ) + 1 ], cellTimers[  ( i << 3 ) + 6 ], cellTimers[  ( i << 3 ) + 7 ], cellTimers[  ( i << 3 ) + 1 ], cellTimers[  ( i << 3 ) + 2 ], 1024 ) ) {
								onSegmentHit( i );
								run = 1;
								pruneTrails( a );
								break;
							}	
					}
				}
			}
			
			actorData[ 10 + (  116 + i ) * 5 ] =  (short) ( 9 + ( i == 0 ? 0 : 2 ) + (  cellTimers[  ( i << 3 ) + 5 ] & 1 ) );
			actorData[ 10 + (  116 + i ) * 5 + 3 ] =  (short) (  cellTimers[  ( i << 3 ) + 5 ] >> 1 < 2 ?  1 - ( (   cellTimers[  ( i << 3 ) + 5 ] >> 1 == 0 ) ? 1 : 0 )   : 3 - ( ( cellTimers[  ( i << 3 ) + 5 ] >> 1 == 2 ) ? 1 : 0 ) );
			setOffsetTo( 116 + i, cellTimers[  ( i << 3 ) + 1 ] - 1792, cellTimers[  ( i << 3 ) + 2 ] - 1792 );
			angleTable[  ( 86 + i ) << 1 ] = drawPosTable[  ( 116 + i ) << 1 ];
			angleTable[  ( ( 86 + i ) << 1 ) + 1 ] = drawPosTable[  ( ( 116 + i ) << 1 ) + 1 ];  
		}
		
		// enemy chain increase
		if( counts[1] < 100 && counterCs >= 0  ) {
			counterCs += t;
			while( counterCs >= 60000 ) {
				releaseSprite( 116 + chainLength );
				unlocked[ 86 + chainLength ] = true;
				releaseSprite( 140 );
								
				++chainLength; 
				counterF4 = 0;
				playSound( 26, 128, 1 );

				vibrate( 100 );

				// Only 100 comes off per added segment. Once the 60000 mark is reached, one more
				// segment is added for about every further 100 of t until the chain reaches
				// counterJ2.
				counterCs -= 100;
				
				if( chainLength >= counterJ2 ) {
					counterCs = -1;
				}
			}
		}
		
		if( chainLength > 0 ) {
			actorData[ 710 ] = (short) ( 13 + (  cellTimers[  ( ( chainLength - 1 ) << 3 ) + 5 ] & 1 ) );
			actorData[ 713 ] = (short) (  cellTimers[  ( ( chainLength - 1 ) << 3 ) + 5 ] >> 1 < 2 ?  1 - ( (   cellTimers[  ( ( chainLength - 1 ) << 3 ) + 5 ] >> 1 == 0 ) ? 1 : 0 )   : 3 - ( ( cellTimers[  ( ( chainLength - 1 ) << 3 ) + 5 ] >> 1 == 2 ) ? 1 : 0 ) );
			setOffsetTo( 140, cellTimers[  ( ( chainLength - 1 ) << 3 ) + 1 ] - 2304, cellTimers[  ( ( chainLength - 1 ) << 3 ) + 2 ] - 2304 );
						
			// add new enemy to chain automatically
			if( chainLength < counterJ2 && (  counterAD += t ) > 5000 - difficulty * 750 ) {
				counterAD = 0;
				releaseSprite( 116 + chainLength );
				unlocked[ 86 + chainLength ] = true;
				
				++chainLength; 
				
				if( counterF4 >= 5 ) {
					int bonus = 300 * counterF4 * counterF4;
					String[] ia = { new StringBuffer().append( counterF4 ).toString(), new StringBuffer().append( bonus ).toString() };
					
					showMessage( formatString( messages[ 109 ], ia ), 2000, false ); //text combo
					
					addTime( bonus );
				}

				counterF4 = 0;
				updateEnergyBar();
				if( gameState == 1 ) {
					playSound( 26, 128, 1 );

					vibrate( 100 );
				}
			}	
		}
	}
	
	
	
	
	public static final void advanceUnit( int id, int offset ) {
		int r, tX, tY;
		
		// The previous position is saved before moving, because the swept hit test in updateChain
		// reads it.
		cellTimers[  ( id << 3 ) + 6 ] = cellTimers[  ( id << 3 ) + 1 ];
		cellTimers[  ( id << 3 ) + 7 ] = cellTimers[  ( id << 3 ) + 2 ];

		// walk along the path, taking the next target point whenever one is reached
		while( offset > 0 ) {
			tX = cellTimers[ (  id << 3 ) + 3 ] - cellTimers[  ( id << 3 ) + 1 ];
			tY = cellTimers[ (  id << 3 ) + 4 ] - cellTimers[  ( id << 3 ) + 2 ];
			
			r = approxHypot( tX, tY );
			
			// Division by r only happens here, where r > offset > 0. A zero-length step falls
			// through and fetches the next target.
			if( offset < r ) {
				cellTimers[ (  id << 3 ) + 1 ] += ( tX * offset ) / r;
				cellTimers[  ( id << 3 ) + 2 ] += ( tY * offset ) / r;
				offset = 0;
				continue;
			}

			cellTimers[  ( id << 3 ) + 1 ] = cellTimers[ (  id << 3 ) + 3 ];
			cellTimers[  ( id << 3 ) + 2 ] = cellTimers[ (  id << 3 ) + 4 ];
			offset -= r;

			// Each reached target moves the path position on by 16/256 of a control point.
			computeSegmentPoint( id, 16 );
		}
	}
	
	
	
	
	/**
	 * Moves a segment's path position on by offset (1/256 steps) and computes its next target point and direction.
	 */
	public static final void computeSegmentPoint( int id, int offset ) {
 int a1, cX, cY, mu;
		
		// The first ten shorts of curveTable are five (start, count) pairs, one per difficulty, so
		// difficulty must be 0..4. Point coordinates follow from index 10 as x, y pairs.
		cX = curveTable[  difficulty  << 1 ];
		cY = curveTable[  ( difficulty  << 1 ) + 1 ];
		
		// Field 0 packs the control point index in the low 8 bits and the fraction mu (0..255)
		// above them.
		a1 = cellTimers[  id << 3 ] & ( ( 1 << 8 ) - 1 );
		mu  = cellTimers[  id << 3 ] >> 8;
		
		mu += offset;
		
		while( mu >= 1 << 8 ) {
			mu -= 1 << 8;
			
			a1 ++;
			
			if( a1 >= cY >> 1 ) {
				a1 = 0;
			}
		}
	
		cellTimers[ (  id << 3 ) + 3 ] = interpolate( curveTable[  10 + ( ( cX + a1 ) << 1 ) ] << 8,
				curveTable[  10 + ( ( cX + ( ( a1 + 1  ) % cY ) << 1 ) ) ] << 8,
				curveTable[  10 + ( ( cX + ( ( a1 + 2  ) % cY ) << 1 ) ) ] << 8,
				curveTable[  10 + ( ( cX + ( ( a1 + 3  ) % cY ) << 1 ) ) ] << 8,
				mu );
		cellTimers[  ( id << 3 ) + 4 ] = interpolate( curveTable[  10 + ( ( ( cX + a1 ) << 1 ) + 1 ) ] << 8,   			
						curveTable[  10 + ( ( ( cX + ( ( a1 + 1 ) % cY ) << 1 ) ) + 1 ) ] << 8,   			
						curveTable[  10 + ( ( ( cX + ( ( a1 + 2  ) % cY ) << 1 ) ) + 1 ) ] << 8, 
						curveTable[  10 + ( ( ( cX +  ( ( a1 + 3  ) % cY ) << 1 ) ) + 1 ) ] << 8,
				mu ); 
						
		cellTimers[  ( id << 3 ) + 5 ] = angleSector(  cellTimers[ ( id << 3 ) + 3 ] - cellTimers[  ( id << 3 ) + 1 ], cellTimers[ ( id << 3 ) + 4 ] - cellTimers[  ( id << 3 ) + 2 ] );
		
		cellTimers[  id << 3 ] = a1 | ( mu << 8 );
	}
	
	
	
	
	/**
	 * Always removes the tail slot. Emptying the chain sets counterCs to 0, which turns on
	 * regrowth.
	 */
	public static final void clearSlot( int index ) {
		--chainLength;
		counterAD = 0;
		deactivateSprite( 116 + chainLength );
		unlocked[ 86 + chainLength ] = false;
		
		if( chainLength <= 0 ) {
			counterCs = 0;
			deactivateSprite( 140 );
		}
	}

	public static final void onSegmentHit( int id ) {
		++counterF4;
		addBubble( cellTimers[  ( id << 3 ) + 1 ], cellTimers[  ( id << 3 ) + 2 ] );	
		addTime( 300 );
		clearSlot( chainLength - 1 );
		addSpark( 300, cellTimers[  ( id << 3 ) + 1 ], cellTimers[  ( id << 3 ) + 2 ], counterF4 >= 5 );
			// A second segment goes too when continuesLeft is non-negative. Its spark uses the
			// neighbour id - 1, or id + 1 for the head.
			if( continuesLeft >= 0 && chainLength > 0 ) {
				clearSlot( chainLength - 1 );
					++counterF4;
					addTime( 300 );
					
					addSpark( 300, cellTimers[  ( ( id - ( id > 0 ? 1 : -1 ) ) << 3 ) + 1 ],  cellTimers[  ( ( id - ( id > 0 ? 1 : -1 ) ) << 3 ) + 2 ], counterF4 >= 5 );
			}

			if( chainLength <= 0 ) {
					String gt = messages[ 102 ];
					int duration = 2000 ;
					
					if( counterF4 >= 5 ) {
						// 300 times the hit count squared: 5 hits give 7500.
						int bonus = 300 * counterF4 * counterF4;
						String[] ia = { new StringBuffer().append( counterF4 ).toString(), new StringBuffer().append( bonus ).toString() };
						gt += '\n';
						gt += formatString( messages[ 109 ], ia );
						
						addTime( bonus );
						duration += 1000;
					}
					
					counterF4 = 0;

					addTime( 5000 );
					showMessage(gt, duration, false);
			}	
			
			updateEnergyBar();
			
			// 100 or more in counts[1] ends the level and overrides the chain-cleared state below.
			if( counts[ 1 ] >= 100 ) {
				updateUnlocks();
				stage = 8;                                                                                  
				vibrate( 2000 );
				counterBU = 145;
				setMode( 1 );
			} else {
				if( chainLength <= 0 ) {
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
		endpointX = new int[ 8 << 3 ];
		
		bombs = new int[ 8 << 3 ];
		
		counterS2 = 0;
	}
	
	
	
	
	public static final void buildLevel( int levelID ) {
		counterCe = -1;
		dragging = false;
		counterZ = 0;
		comboLimit = 2; 
		
		// configure level:
		configureLevel( levelID );

		activeGroups = blockCount; 
		blockData = new int[ activeGroups * 7 ];
		counterCn = bombCount * blockCount;
		extraData = new int[ counterCn * 26 ];
		
		
		int addedBombs = 0;
		int g, b;
		for( g = 0; g < blockCount ; ++g ) {
			blockData[  g * 7 ] = 0;
			blockData[  g * 7 + 1 ] = 0;
			
			if( counterBc != 0 ) {
				// Spreads the groups over 180 degrees in 1/256 steps. For 3 groups: 0, 15360,
				// 30720.
				blockData[  g * 7 + 2  ] = g * ( 180 << 8 ) / blockCount; 
			} else {
				placeNonOverlapping( g );
			}
			
			blockData[  g * 7 + 3 ] = blockColor;
			// Groups start 2048 apart. counterE2 must be non-zero when actionTimer is set.
			blockData[  g * 7 + 5 ] = ( 1 << 11 ) * ( g + 1 ) + ( ( actionTimer != 0 ) ? ( counterE2 + ( nextRandomInt() % counterE2 ) ) : 0 );     
			blockData[  g * 7 + 6 ] = 0; 
			
			if( bombCount > 0 ) {
				blockData[  g * 7 + 4 ] = bombCount;
			} else {
				blockData[  g * 7 + 4 ] = blockData[  g * 7 + 4 ] & 0xFFFF | ( 1 << 24 );
				// Without bombs, field 4 holds 1 from bit 24 up and g << 9 in the low 16 bits. g 3
				// gives 0x01000600.
				blockData[  g * 7 + 4 ] = 0xFFFF & ( g << 9 ) | ( blockData[  g * 7 + 4 ] & 0xFFFF0000 );
			}
			
			for( b = 0; b < bombCount; ++b ) {
				extraData[  addedBombs * 26 ] = counterCS;
				extraData[  addedBombs * 26 + 2 ] = b * ( 256 * 360 ) / bombCount; 
				// 26 ints per bomb hold 2 header ints plus three per entry, so counterCS can be at
				// most 8.
				for( int j = 1; j < counterCS ; ++j ) {
					extraData[  addedBombs * 26 + 2 + ( 3 * j ) ] = -( 20 * 256 );
				}
				
				++addedBombs;
			}
		}
		
		counterCx = 0;
		actionCounter = 0;
		counterBn = 0;
	}

	
	
	public static final int computeTrig( int compState, int axis, int angle ) {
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
	 * Picks a random packed position for a block group that keeps clear of the other groups.
	 */
	public static final void placeNonOverlapping( int index ) {
		boolean valid = true;
		
		int x0, y0, 
		    x1, y1;
		
		do {
			valid = true;
			// For a non-negative random value, x0 lies in -51..50 and y0 in -36..15. Groups must
			// be at least 11 apart on one axis.
			x0 = nextRandomInt() % 102 - 51;
			y0 = nextRandomInt() % 52 - 36;
			
			for( int j = 0 ; j < blockCount && valid ; ++j ) {
				if( j == index ) {
					continue;
				}
				
				// Groups placed later still hold 0 here, which decodes to (-128, -128) and never
				// collides with the random range.
				x1 = ( blockData[  j * 7 + 2  ] & 0x000000FF ) - 128;
				y1 = ( ( blockData[  j * 7 + 2  ] & 0x0000FF00 ) - 32768 ) >> 8;
				x1  = ( x1 << 8 ) >> 8;
				
				if( absInt( x1 - x0 ) < 11  &&  absInt( y1 - y0 ) < 11 ) {
					valid = false;
				}
			}
		} while( !valid ); 
		
		blockData[  index * 7 + 2  ] = ( x0 + 128 ) | ( y0 + 128 ) << 8;
	}
	

}
