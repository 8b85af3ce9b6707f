import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RenderHost extends Canvas implements Runnable {

	public static Random random = new Random();
	public static long timerStart;
	public static int timeLimit = 22000;
	public static Image offscreenImage;
	public static Graphics offscreenGraphics;
	public static Image layerImage;
	public static Graphics layerGraphics;
	public static int[] intTable;
	public static int[] indexTable2;
	public static int[] columnHeights;
	public static int count2;
	public static int count3;
	public static byte[] byteTable;
	public static int[] rowTable;
	public static int[] sizeTable;
	public static short[][] shortTable;
	public static int[] valueTable;
	public static byte[] byteFlags;
	public static int tableCount;
	public static int[] coordTable;
	public static final int[] colorTable2;
	public static final int[] colorTable3;
	public static Sprite[] sprites;
	public static byte[][] levelData;
	public static String[] texts;
	public static byte[][][] frameData;
	public static int[][] levelIntRecords;
	public static int cursor;
	public static int subState;
	public static int gameMode;
	public static boolean paused;
	public static boolean soundEnabled;
	public static int tickCount;
	public static int totalScore;
	public static int totalBonus;
	public static byte levelIndex;
	public static int phase;
	public static int avatar;
	public static boolean animateFlag;
	public static int[] lanePositions;
	public static long lastTime;
	public static long elapsedTime;
	public static long durationTime;
	public static boolean hitFlag;
	public static boolean prevHitFlag;
	public static long startTime;
	public static long lastUpdate;
	public static Graphics screenGraphics;
	public static int frameCounter2;
	public static int keyState;
	public static int heldKeys;
	public static boolean needsRedraw;
	public static int[] state;
	public static int shakeX;
	public static int shakeY;

	private static final int LANE_PTS = 640;

	public static final void drawLanes(Graphics g) {

		for (int i = 0; i < LANE_PTS; i += 4) {

			if (lanePositions[i] == -1)
				continue;

			if (lanePositions[i] > state[2] - 20) {
				if (lanePositions[i] <= state[15] - 10) {
					final int topx = lanePositions[i] - state[2];
					final int topy = lanePositions[i + 1] - state[1];
					final int bottomx = lanePositions[i + 2] - state[2];
					int bottomy = lanePositions[i + 3] - state[1];

					if ((topx - bottomx) > 0) {
						// The loop steps x by 2 toward topx. The divisor topx minus the current x
						// stays positive, so it is never zero. Example: from (0,0) to (10,10), the
						// first step raises y by 2.
						for (int k = 0; (bottomx + k * 2) < topx; ++k) {
							sprites[34].drawTileFrames(g, 61, bottomy, bottomx + k * 2,
									0, 0, 0);
							bottomy += ((topy - bottomy) * 2)
									/ (topx - (bottomx + k * 2));
						}
					}
				}
			} else {
				// Segments scrolled more than 20 px left of state[2] are freed by marking all four
				// ints -1.
				lanePositions[i] = -1;
				lanePositions[i + 1] = -1;
				lanePositions[i + 2] = -1;
				lanePositions[i + 3] = -1;
			}
		}
	}
	
	public static final void onEvent(int id) {
		if (id == 0) {
			// Twelve note slots of 8 ints start at state[67], so the last slot field is state[162]
			// and 163 is the smallest size that holds it.
			state = new int[163];

			// Each level owns a 15-byte record in levelData[2]. Masking with 0xff reads the bytes
			// as 0..255, and fields 2..4 are scaled by 100.
			state[8] = levelData[2][0 + 15 * levelIndex] & 0xff;
			state[10] = levelData[2][1 + 15 * levelIndex] & 0xff;
			state[14] = 100 * (levelData[2][2 + 15 * levelIndex] & 0xff);
			state[15] = 100 * (levelData[2][3 + 15 * levelIndex] & 0xff);
			state[16] = 100 * (levelData[2][4 + 15 * levelIndex] & 0xff);
			state[28] = levelData[2][5 + 15 * levelIndex] & 0xff;

			state[17] = levelData[2][6 + 15 * levelIndex] & 0xff;

			state[45] = levelData[2][7 + 15 * levelIndex] & 0xff;
			state[18] = levelData[2][8 + 15 * levelIndex] & 0xff;

			state[66] = -1;
			state[49] = 5;

			// 12 note slots, 8 ints each, starting at state[67]
			for (int i = 0; i < 12; ++i)
				state[67 + i * 8 + 0] = 0;

			clearFlag(1);
			setFlag(16);
			state[31] = levelData[2][0 + 15 * levelIndex] & 0xff;
			state[29] = -1;
			// levelIntRecords holds 3 ints per note: spawn time, index and size, so this is the
			// note count.
			state[32] = levelIntRecords[levelIndex].length / 3;
			state[35] = 0;
			state[40] = -1;
			state[47] = 1;
			state[54] = 0;
			state[55] = 2;
			state[56] = -1;
			count3 = 0;
			state[58] = 0;

			lastTime = 0;
			elapsedTime = 0;
			// The run lasts until the last note's spawn time plus 3500 ms, so durationTime is
			// never below 3500 and the progress division cannot hit zero.
			durationTime = levelIntRecords[levelIndex][(state[32] - 1) * 3]
					+ 3500;

			sprites[23].setCurrentIndex(0 + avatar);
			sprites[32].initSprite(5, 0, true);
			state[62] = 25 + avatar;

			playEffect(0);

			sprites[22].initSprite(13, 0, true);
			sprites[22].initSprite(11, 2, true);

			if (state[8] > 1) {
				setFaceFrame(0);
				state[38] = 313;
				state[39] = 138;
				state[41] = 90;
			} else {
				setFaceFrame(1);
				state[38] = 313;
				state[39] = 261;
				state[41] = 90;
			}

			state[6] = 0;
			state[22] = 0;
			state[1] = 0;
			state[4] = 0;
			state[36] = 50;
			state[25] = 5;
			sprites[21].initSprite(14, 15, true);

			phase = 7;
		}

		if (id == 1) {
			long currentTime = System.currentTimeMillis();
			long deltaTime = currentTime - lastTime;

			// lastTime is 0 on the first tick, so that huge gap, any gap over 2 s, and paused or
			// failed states add nothing to elapsedTime.
			if (deltaTime > 2000 || phase == 17 || state[0] == 2)
				deltaTime = 0;

			elapsedTime += deltaTime;

			// Clamping keeps the progress bar at or below its 217 px width.
			if (elapsedTime >= durationTime) {
				elapsedTime = durationTime;
			}

			lastTime = System.currentTimeMillis();

			if (phase == 9) {
				if (testFlag(16)) {
					// state[10] is the per-tick scroll step and must be non-zero here, in
					// spawnNote and in the end countdown.
					state[42] = 11700 / state[10];
					state[34] = levelIntRecords[levelIndex][0];
					startTime = System.currentTimeMillis();
					lastUpdate = System.currentTimeMillis();
					state[43] = 0;
					state[43] = state[34];
					state[59] = state[43] + state[42] - state[34];
					clearFlag(16);
				} else {

					
					int dt = (int) (System.currentTimeMillis() - lastUpdate);
					lastUpdate = System.currentTimeMillis();

					// A long stall advances song time by a fixed 90 ms instead of jumping over
					// notes.
					if (dt > 200)
						dt = 90;

					state[43] += dt;

					if (!testFlag(1)) {
						long cur = System.currentTimeMillis();
						state[56] = 100;
						queueMusic(state[49], -1);
						setFlag(1);
					}

					if (state[0] == 0) {
						// state[40] stays negative until spawnNote arms it after the last note, so
						// only that armed countdown can reach 0 and end the run. The run counts as
						// cleared only with health state[36] above 0.
						--state[40];
						if (state[40] == 0) {
							if (state[36] > 0)
								state[0] = 1;
							else
								state[0] = 2;
							startGame(state[36] > 0);
							return;
						}

						spawnNote();
						boolean isAttacking = false;
						boolean check = false;
						prevHitFlag = hitFlag;

						// Slot states: 0 free, 1 scrolling, 2 hit and waiting for its sprite, 3
						// hold being pressed, 4 missed and drifting off.
						for (int i = 0; i < 12; ++i) {
							if (state[67 + i * 8 + 0] != 0) {
								if (state[67 + i * 8 + 0] == 1) {
									state[67 + i * 8 + 5] -= state[10];
									if (state[67 + i * 8 + 0] != 3)
										state[67 + i * 8 + 3] -= state[10];
									if (isInHitZone(i)) {
										if ((keyState & columnHeights[state[67 + i * 8 + 7]]) != 0) {
											if (state[67 + i * 8 + 6] == -1) {
												state[67 + i * 8 + 0] = 2;
												sprites[21]
														.initSprite(
																15 + i,
																10 + state[67 + i
																		* 8 + 7],
																false);
												hitFlag = true;
												onHitOrMiss(hitFlag);
												updateFace();
											} else {
												state[67 + i * 8 + 0] = 3;
												// Entering a hold rebases the tail against the head,
												// which is set to 0, so the hold ends when the tail
												// offset scrolls down to 0.
												state[67 + i * 8 + 5] -= state[67 + i * 8 + 3];
												state[67 + i * 8 + 3] = 0;
												sprites[21]
														.initSprite(
																14,
																16,
																true);
												sprites[21]
														.initSprite(
																15 + i,
																10 + state[67 + i
																		* 8 + 7],
																true);
											}
										} else if ((keyState & 0x7c174) != 0) {
											if (state[67 + i * 8 + 6] == -1) {
												check = true;
												state[67 + i * 8 + 0] = 4;
											}
										}
									} else if (isMissed(i, false)) {
										check = true;
										state[67 + i * 8 + 0] = 0;
									}
								} else if (state[67 + i * 8 + 0] == 4) {
									if (state[67 + i * 8 + 3] < -20) {
										state[67 + i * 8 + 0] = 0;
									} else {
										state[67 + i * 8 + 3] -= state[10];
									}
								} else if (state[67 + i * 8 + 0] == 2) {
									if (sprites[21].isSpriteFinished(15 + i))
										state[67 + i * 8 + 0] = 0;
								} else if (state[67 + i * 8 + 0] == 3) {
									state[67 + i * 8 + 5] -= state[10];
									if ((heldKeys & columnHeights[state[67 + i * 8 + 7]]) != 0) {
										// Releasing the key before the tail arrives counts as a
										// miss.
										if (state[67 + i * 8 + 5] == state[67 + i * 8 + 3]) {
											state[67 + i * 8 + 0] = 0;
											hitFlag = true;
											onHitOrMiss(hitFlag);
											updateFace();
										} else {
											updateScrollText(getComboValue(state[3]) * 10);
										}
									} else {
										check = true;
										state[67 + i * 8 + 0] = 0;
									}
								}
								if (isInHitZone(i))
									isAttacking = true;
							}
						}
						// A press while no note is inside the hit zone is also a miss.
						if (isAttacking == false && ((keyState & 0x7c174) != 0)) {
							check = true;
						}
						if (check) {
							++state[65];
							hitFlag = false;
							onHitOrMiss(hitFlag);
							updateFace();
						}

						if (state[3] >= 4) {
							if (state[54] == 0)
								state[54] = 1;
							if (state[22] == 1)
								trySpawnEvent(169);
							else
								trySpawnEvent(159);
						} else {
							state[54] = 0;
						}
						
						updateBoost();
						updateFace();
						checkProgress();
					}
				}
			}
			state[7]--;
			state[47]++;
			updateState();
		}

		if (id == 2) {
			if (phase != 17 || needsRedraw) {

				Graphics g = screenGraphics;

				g.setColor(0);
				g.fillRect(0, 0, 240, 320);

				g.setColor(285060);
				g.fillArc(-120, 185, 480, 135, 0, 360);

				g.setColor(16777215);
				g.drawArc(-120, 185, 480, 135, 0, 360);
				
				sprites[22].drawTileFrames(g, 0, 120 + shakeX, 160 + shakeY, 0, 0,
						0);
				sprites[51].drawTileFrames(g, 1, 120 + shakeX, 160 + shakeY, 0, 0, 0);
				sprites[22].drawSprite(g, 11, 120 + shakeX, 160 + shakeY, 0, 0, 0);
				sprites[22].advanceSprite(11, animateFlag);
				sprites[24].advanceSprite(1, animateFlag);
				sprites[24].drawSprite(g, 1, 65 + shakeX,
						221 + shakeY, 0, 0, 0);
				sprites[24].drawSprite(g, 1, 175 + shakeX,
						221 + shakeY, 0, 0, 0);

				sprites[state[62]].drawSprite(g, 7, 120 + shakeX, 240 + shakeY, 0,
						0, 0);
				sprites[state[62]].advanceSprite(7, animateFlag);
				sprites[23].drawSprite(g, 6, 120 + shakeX, 240 + shakeY, 0, 0, 0);
				sprites[23].advanceSprite(6, animateFlag);

				g.setColor(1986444);
				
				g.setColor(0x00);
                g.fillRect(0, state[38], 240, 320 - state[38]);
                
				sprites[22].drawSprite(g, 13, 120 + shakeX, state[38] + shakeY, 0, 0, 0);
				sprites[22].advanceSprite(13, animateFlag);
				
				drawIcon(g, 120, state[39]);
				

				g.setClip(0, 0, 240, 320);
				sprites[1].drawText(g, texts[140], 26, 4, 20);
				sprites[32].drawTileFrames(screenGraphics, 10, 120, 20, 0, 0, 0);

				g.setColor(16711680);

				// Long arithmetic avoids overflow. Example: 10000 ms of 20000 gives 108 px.
				final int progress = (int) ((elapsedTime * 217) / durationTime);

				g.fillRect(13, 23, progress, 10);

				g.setClip(13, 23, 217, 10);
				sprites[32].drawTileFrames(screenGraphics, 7, progress + 10, 20, 0, 0, 0);

				g.setClip(0, 0, 240, 320);
				sprites[32].drawTileFrames(screenGraphics, 8, progress + 14, 22, 0, 0,
						0);

				sprites[21].drawSprite(g, 14, 120, state[39], 0, 0, 0);
				sprites[21].advanceSprite(14, animateFlag);
				
				if ((sprites[21].getSpriteSequence(14) != 15 && sprites[21]
						.isSpriteFinished(14))) {
					sprites[21].initSprite(14, 15, true);
				}

				if (state[22] == 1 || state[4] == 100) {
					sprites[32].drawSprite(g, 5, 127 + shakeX,
								295 + shakeY, 0, 0, 0);
						sprites[32].advanceSprite(5, animateFlag);
				}
				
				state[63] = ((state[4] * 86) / 100);
				sprites[32].drawTileFrames(g, 3, 127 + shakeX,
						295 + shakeY, 0, 0, 0);
				
				// The boost meter shows 0..6 icons. For example, state[4] of 50 gives 3.
				int numNotes = (6 * state[4]) / 100;
				
				for (int k = 0; k < numNotes; ++k)
					sprites[32].drawTileFrames(g, 6, 136 + shakeX + k * 16,
							297 + shakeY, 0, 0, 0);
				
				sprites[1].drawText(g, texts[144], 150 + shakeX,
							279 + shakeY, 20);
	

				String s1 = padLeftZeros(state[1], 5);
				String s = padLeftZeros(state[16], 5);

				// count3 counts down the 5 frames a hit or miss caption stays up. count2 selects
				// hit (1) or miss (2) styling.
				if (count3 > 0 && count2 != -1) {

					if (count2 == 1) {
						sprites[1].setCurrentIndex(0);
						if (state[57] == 134) {
							sprites[1].drawText(g, texts[state[57]]
									+ state[3], 135, state[23] - 20, 20);
						} else {
							sprites[1].drawText(g, texts[state[57]], 135,
									state[23] - 20, 20);
						}
					} else if (count2 == 2) {
						sprites[1].setCurrentIndex(2);
						sprites[1].drawText(g, texts[state[57]], 135,
								state[23] - 20, 20);
					}

					sprites[1].setCurrentIndex(0);
					count3--;

					if (count3 == 0)
						count2 = -1;

				}

				state[23] -= 2;

				state[63] = ((state[36] * 86) / 100);

				sprites[1].setCurrentIndex(0);
				sprites[1].drawText(g, texts[139], 24 + shakeX,
							279 + shakeY, 20);
				sprites[32].drawTileFrames(g, 4, 1 + shakeX,
						295 + shakeY, 0, 0, 0);
				
				g.setColor(0x00ff0000);
						
				// Full health (100) fills 105 px.
				g.fillRect(4 + shakeX, 298 + shakeY, (105 * state[36]) / 100, 10);
				
				g.setClip(4, 0, 125, 320);
				
				sprites[32].drawTileFrames(g, 7, (4 + shakeX) + (105 * state[36]) / 100,
						295 + shakeY, 0, 0, 0);
				g.setClip(0, 0, 240, 320);
				sprites[32].drawTileFrames(g, 8, 4 + shakeX + (105 * state[36]) / 100,
						295 + shakeY, 0, 0, 0);
				
				if (state[22] != 1 && state[4] == 100 && state[0] == 0) {
					if ((frameCounter2 & 0x04) == 0) {
						drawPopup(screenGraphics, texts[361], 1, true, 100
								+ shakeX, 147 + state[41] + shakeY, 0, 240, 1);
					}
				}

				state[66]--;

				if (state[53] > 0) {
					state[53]--;

					if (progress > 120) {
						drawPopup(screenGraphics, texts[state[52]], 2, true, 100
								+ shakeX, 120 + shakeY, 0, 0x55, 8);
					} else {
						drawPopup(screenGraphics, texts[state[52]], 2, true, 140
								+ shakeX, 120 + shakeY, 0, 0x55, 16);
					}
				} else if (state[53] == 0) {
					state[53] = -1;
					state[52] = -1;
					// Masking the sign bit keeps the remainder non-negative, so the next delay is
					// 30..70.
					state[66] = (random.nextInt() & 0x7fffffff) % 41 + 30;
				}
				
				drawObjects(g);
			}
			
			drawScene(screenGraphics);
		}
		if (id == 8) {
			if (state[0] == 2) {
				setLevelIndex(5);
			} else if (state[65] <= (levelData[2][9 + 15 * levelIndex] & 0xff)) {
				setLevelIndex(10);
			} else if (state[65] <= (levelData[2][10 + 15 * levelIndex] & 0xff)) {
				setLevelIndex(9);
			} else if (state[65] <= (levelData[2][11 + 15 * levelIndex] & 0xff)) {
				setLevelIndex(8);
			} else if (state[65] <= (levelData[2][12 + 15 * levelIndex] & 0xff)) {
				setLevelIndex(7);
			} else {
				setLevelIndex(6);
			}
			if (gameMode == 0) {
				totalScore += getTargetTime();
				totalBonus += getTargetScore();
			}
		}
		if (id == 3) {
			stopPlayer();
			state = null;
		}
	}

	/**
	 * state[4] is the boost meter, 0..100. With the meter full, key bit 1 starts boost. While
	 * boosting it drains one point every third tick.
	 */
	public static final void updateBoost() {
		if (state[22] == 1) {

			// This test uses the value from the previous tick, so the boost ends one tick after
			// the meter reaches 0.
			if (state[4] <= 0) {
				state[22] = 0;
				state[4] = 0;
				sprites[22].initSprite(13, 0, true);
				setHitSprites(false);
			}

			if (state[7] % 3 == 0) {
				state[4]--;
			}
		}

		if (state[4] == 100) {
			if ((keyState & 0x00000001) != 0) {
				setShake(5, 0);
				state[22] = 1;
				playEffect(10);
				sprites[22].initSprite(13, 1, true);
				setHitSprites(true);
			}
		}

	}

	/**
	 * Boost sprites are the normal lane sequence plus 5. Only scrolling notes are switched.
	 */
	public static final void setHitSprites(boolean mode) {
		for (int i = 0; i < 12; ++i)
			if (state[67 + i * 8 + 0] == 1) {
				sprites[21].initSprite(15 + i,
						(mode ? 5 : 0) + state[67 + i * 8 + 7], true);
			}
	}

	public static final void updateFace() {
		// The face effect is replayed only when its animation has ended or the hit or miss result
		// has flipped.
		if (sprites[23].isSpriteFinished(6) || hitFlag != prevHitFlag) {

			if (state[22] == 1) {
				if (hitFlag)
					playEffect(11);
				else
					playEffect(4);
			} else if (state[3] > 4) {
				playEffect(0);
			} else if (testFlag(2)) {
				playEffect(3);
			} else {
				playEffect(0);
			}
		}
	}

	public static final void checkProgress() {
		// Only the score raises the medal level here. It is never lowered.
		if (state[1] >= state[15]) {
			state[6] = 2;
		} else if (state[1] >= state[14])
			state[6] = 1;

		if (state[36] <= 0) {
			state[0] = 2;
			startGame(false);
		}
	}

	/**
	 * state[25] becomes the index of the first of the 5 padded digits that changed, or 5 if none
	 * changed. For example, 00190 to 00210 gives 2.
	 */
	public static final void updateScrollText(final int targetPoint) {
		final String oldValue = padLeftZeros(state[1], 5);
		state[1] += targetPoint;
		final String newValue = padLeftZeros(state[1], 5);

		int k = 0;

		for (; k < 5; ++k) {
			if (oldValue.charAt(k) != newValue.charAt(k))
				break;
		}
		state[25] = k;

	}

	public static final void onHitOrMiss(final boolean isHit) {

		if (isHit) {
			state[58] = 0;
			clearFlag(2);
			// state[2] is the current streak. A miss resets it to 0.
			++state[2];
			updateScrollText(getComboValue(state[3]) * 10);
			state[36] += state[45];
			if (state[36] >= 100)
				state[36] = 100;

			if (state[22] != 1)
				state[4] += state[17];

			if (state[4] >= 100)
				state[4] = 100;
			sprites[21].initSprite(14, 16, false);

			// Checkpoints fall at streaks 4 and 8, since the streak is already at least 1 here.
			if (isCheckpoint(state[2]))
				state[7] = 8;
			
			count2 = 1;
			count3 = 5;
			state[3] = getTargetCount(state[2]);

			// The combo caption (text 134, with the multiplier appended) shows only when the
			// multiplier changes. Otherwise one of texts 135..137 is picked at random.
			if (state[3] != 0 && state[5] != state[3]) {
				state[5] = state[3];
				state[57] = 134;
			} else {
				state[57] = 135 + ((random.nextInt() & 0x7fffffff) % 3);
			}

			state[23] = (state[39] - 20);

			int vol = 0;
			state[56] = 100;
		} else {
			++state[58];
			// Cycles 0, 1, 2.
			state[55] = (state[55] + 1) % 3;
			trySpawnEvent(165);
			setFlag(2);

			state[2] = 0;

			// While boosting, misses cost no health.
			if (state[22] != 1) {
				state[36] -= state[18];
				if (state[36] < 0)
					state[36] = 0;

			}

			sprites[21].initSprite(14, 17, false);

			count2 = 2;
			count3 = 5;
			state[57] = 138;
			state[23] = (state[39] - 20);

			int vol = 0;
			state[56] = 0;
			state[3] = getTargetCount(state[2]);
		}
	}

	/**
	 * At most one note spawns per tick, once song time state[43] reaches the next record's time
	 * state[34]. state[29] indexes the last consumed record and starts at -1.
	 */
	public static final void spawnNote() {
		if (state[43] >= state[34]) {
			if (state[29] <= state[32] - 2) {
				++state[29];

				int i;
				for (i = 0; i < 12; ++i) {
					if (state[67 + i * 8 + 0] == 0) {
						state[67 + i * 8 + 0] = 1;
						state[67 + i * 8 + 1] = levelIntRecords[levelIndex][state[29] * 3 + 1];
						// New notes start 130 units from the hit line.
						state[67 + i * 8 + 3] = 130;
						state[67 + i * 8 + 2] = levelIntRecords[levelIndex][state[29] * 3 + 1];
						// The lane is random, 0..4.
						state[67 + i * 8 + 7] = (random.nextInt() & 0x7fffffff) % 5;
						int size = levelIntRecords[levelIndex][state[29] * 3 + 2];

						// Sizes over 63 make hold notes. The tail lies state[10] * (size / 90)
						// behind the head. For example, size 180 at step 4 gives a tail at 138.
						if (size > 63) {
							state[67 + i * 8 + 5] = state[67 + i * 8 + 3] + state[10]
									* (size / 90);
							state[67 + i * 8 + 6] = indexTable2[state[67 + i * 8 + 1]];
						} else {
							state[67 + i * 8 + 6] = -1;
						}

						sprites[21].initSprite(15 + i,
								((state[22] == 1) ? 5 : 0)
										+ state[67 + i * 8 + 7], true);

						break;
					}
				}

				// The record is consumed even if all 12 slots are busy.
				if (state[29] < state[32] - 1)
					state[34] = levelIntRecords[levelIndex][(state[29] + 1) * 3];
				else {
					if (state[67 + i * 8 + 6] == -1) {
						// End countdown: the ticks for the last note to reach offset 0, or its
						// tail to, plus 12 ticks. For example, 130 at step 5 gives 38.
						state[40] = 12 + 130 / state[10];
					} else {
						state[40] = 12 + state[67 + i * 8 + 5] / state[10];
					}
				}
			}
		}
	}

	public static final boolean isInHitZone(final int id) {
		// The hit window is offset -20..20 inclusive. Below -20 the note is missed.
		int off = state[67 + id * 8 + 3];
		if (off <= 20 && off >= -20)
			return true;
		return false;
	}

	public static final boolean isMissed(final int id, final boolean b) {
		if (state[67 + id * 8 + 3] < -20)
			return true;
		return false;
	}

	public static final int getComboValue(final int comboCount) {

		if (comboCount == 0)
			return 1;

		return 1 * comboCount;
	}

	/**
	 * The streak is capped at 8. Streaks 0-3 give 0, 4-7 give 2 and 8 or more gives 4, doubled
	 * while boosting.
	 */
	public static final int getTargetCount(final int score) {
		final int target_score = (score > 8) ? 8 : score;
		return target_score / 4 * 2 * (state[22] == 1 ? 2 : 1);
	}

	public static final boolean isCheckpoint(final int score) {
		if (score > 8)
			return false;

		if (score % 4 == 0)
			return true;
		return false;
	}
}
