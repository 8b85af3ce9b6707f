import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-unit fields sit in blocks 47 apart from index 76: +0 flag, +47 type, +94 counter, +188/+235
 * first point, +282/+329 second point. Three drop slots start at 76 + 517.
 */
public final class RenderHost extends Canvas implements Runnable {
	public static Random random = new Random();
	public static long timestamp;
	public static int timeLimit = 22000;
	public static Graphics screenGraphics2;
	public static Image bufferImage;
	public static Graphics backGraphics;
	public static Sprite[] sprites;
	public static byte[][][] levelData2;
	public static int level;
	public static int hitCount;
	public static int[] valueTable;
	public static boolean hasSave;
	public static byte difficulty;
	public static int barA;
	public static int gaugeValue;
	public static int gaugeMax;
	public static int gaugeStep;
	public static int gaugeTimer;
	public static final int[] itemSlots;
	public static int bonusCounter;
	public static byte levelIndex;
	public static int avatar;
	public static int[] state;

	public static final void updatePlayer3() {
		// state[75] freezes movement for that many frames after a kick.
		if (state[75] > 0) {
			state[75]--;
			return;
		}
		switch (state[1]) {
		case 1:
			if (state[71] > 0)
				state[71]--; // ★ 取消弹跳
			updateHistory(true);
			if (state[74] > 0) {
				state[4] -= state[73];
				state[74]--;
			}
			if (state[4] < 2048)
				state[4] = 2048;
			state[6] = state[4];
			// state[6] is the travel budget for this frame. Each pass moves once, takes the
			// nearest wall crossed, spends the distance up to it, reflects and goes again until
			// nothing is hit.
			for (; state[6] > 0; ) {
				state[37] = 0;
				state[10] = 0;
				state[9] = 0;
				state[36] = -1;
				state[7] = state[12];
				state[8] = state[13];
				// clampStep keeps any nonzero displacement at least 1048576, so after >>12 the
				// step is at least 256, one pixel once >>8 is applied; without it slow speeds
				// could stall the loop.
				state[12] += clampStep(state[6] * lookupSin(state[3])) >> 12;
				// Minus sin(90 - a) is minus cos a, so y decreases as the angle nears 0.
				state[13] += clampStep(-state[6] * lookupSin(90 - state[3])) >> 12;
				if (state[68] == 1) {
					// Homing. Once the budget in pixels reaches the distance to the target's
					// midpoint, snap onto it and clear the flag.
					if (state[6] >> 8 >= approxDistance(state[15], state[16],
							(state[76 + state[69] + 188] + state[76 + state[69] + 282]) / 2,
							state[76 + state[69] + 235])) {
						state[12] = (state[76 + state[69] + 188] + state[76 + state[69] + 282]) / 2 << 8;
						state[13] = state[76 + state[69] + 235] << 8;
						state[68] = 0;
					}
				}
				for (state[33] = 0; state[33] < state[32]; state[33]++) {
					// Units whose bit is in state[38] were touched at the start of this pass and
					// are skipped, so the piece does not hit the wall it has just left again.
					if (state[76 + state[33] + 0] == 1 && (state[38] & 1 << state[33]) == 0
							&& boxOverlaps(state[33])) {
						int x2 = state[76 + state[33] + 188];
						int y2 = state[76 + state[33] + 235];
						int x3 = state[76 + state[33] + 282];
						int y3 = state[76 + state[33] + 329];
						int x0 = state[7] >> 8;
						int y0 = state[8] >> 8;
						int x1 = state[12] >> 8;
						int y1 = state[13] >> 8;
						// The lines are intersected as infinite lines, so the point in
						// state[34]/state[35] only counts if it lies inside both segments'
						// bounding boxes, that is between the larger of the minima and the smaller
						// of the maxima on each axis.
						if (segmentsIntersect(x2, y2, x3, y3, x0, y0, x1, y1)
								&& state[34] >= (((x2 < x3) ? x2 : x3) > ((x0 < x1) ? x0 : x1) ? ((x2 < x3) ? x2
								: x3) : ((x0 < x1) ? x0 : x1))
								&& state[34] <= (((x2 > x3) ? x2 : x3) < ((x0 > x1) ? x0 : x1) ? ((x2 > x3) ? x2
								: x3) : ((x0 > x1) ? x0 : x1))
								&& state[35] >= (((y2 < y3) ? y2 : y3) > ((y0 < y1) ? y0 : y1) ? ((y2 < y3) ? y2
								: y3) : ((y0 < y1) ? y0 : y1))
								&& state[35] <= (((y2 > y3) ? y2 : y3) < ((y0 > y1) ? y0 : y1) ? ((y2 > y3) ? y2
								: y3) : ((y0 > y1) ? y0 : y1))) {
							int dist = approxDistance(x0, y0, state[34], state[35]);
							// Keeps the crossing closest to the start of the step. state[11] is in
							// pixels, hence << 8 when it is spent below.
							if (state[36] == -1 || state[36] != -1 && dist < state[11]) {
								state[36] = state[33];
								state[9] = state[34];
								state[10] = state[35];
								state[11] = dist;
							}
						}
					}
				}
				if (state[36] < 0) {
					state[6] = 0;
				} else {
					markCollisions();
					state[6] -= state[11] << 8;
					steerUnit(state[36]);
					state[12] = state[9] << 8;
					state[13] = state[10] << 8;
					if (!updateUnit(state[36])) {
						// updateUnit returns false after it has switched state[1], so the rest of
						// the budget is dropped.
						break;
					}
				}
			}
			state[14] += state[5];
			// Height uses 512 of gravity per frame. On landing it restarts with state[56], which
			// case 1 of updateUnit lowers.
			state[5] -= 512;
			if (state[14] <= 0) {
				state[14] = 0;
				state[5] = state[56];
			}
			setPosition(state[12], state[13], state[14]);
			// Keeps x inside 1..238.
			if (state[15] <= 0) {
				state[15] = 1;
			} else if (state[15] >= 239) {
				state[15] = 238;
			}
			setTilePosition(state[15], state[16], state[17]);
			if (state[68] == 1) {
				state[3] = angleBetween(state[15], -state[16],
						(state[76 + state[69] + 188] + state[76 + state[69] + 282]) / 2,
						-state[76 + state[69] + 235]);
			}

			if (state[19] != 5) {
				// Triggers once, when the piece is 40 pixels below unit 0's y1.
				if (state[16] > state[311] + 40) { // 掉下去了
					state[19] = 5;
					sprites[62].initSprite(0, 6, true);
				}
			}
			break;
		default:
			updateHistory(false);
		}
	}

	public static final void updateProjectiles() {
		for (int i = 0; i < 3; i++) {
			if (state[76 + i + 517 + 0] == 1) {
				// state[264], state[311] and state[358] are unit 0's x1, y1 and x2. A drop is
				// caught when this step carries it across unit 0's line within its x span.
				if (state[76 + i + 517 + 9] < state[311] &&
					state[76 + i + 517 + 9] + state[76 + i + 517 + 12] >= state[311] &&
					state[76 + i + 517 + 6] >= state[264] && state[76 + i + 517 + 6] <= state[358]) {
					state[76 + i + 517 + 0] = 0;
					state[62] = 268 + state[76 + i + 517 + 3] - 1;
					state[63] = 30;
					if (state[76 + i + 517 + 3] == 1) {
						state[20]++;
					} else {
						state[28] = state[76 + i + 517 + 3];
					}
				} else {
					state[76 + i + 517 + 9] += state[76 + i + 517 + 12];
					if (state[76 + i + 517 + 9] > state[311] + 40) {
						state[76 + i + 517 + 0] = 0;
					}
				}
			}
		}
	}

	public static final void launchShot(int unit) {
		// Called once per spent unit. state[31] advances on every call, so bit N of state[66]
		// decides whether the Nth shot releases a drop.
		state[40]--;
		state[76 + unit + 0] = 2;
		if ((state[66] & 1 << state[31]) != 0) {
			for (int i = 0; i < 3; i++) {
				if (state[76 + i + 517 + 0] == 0) {
					state[76 + i + 517 + 0] = 1;
					state[76 + i + 517 + 3] = randomSetBit(state[67]);
					// The chosen kind is cleared from state[67] so it is not picked again.
					state[67] &= ~(1 << state[76 + i + 517 + 3]);
					state[76 + i + 517 + 6] = (state[76 + unit + 188] + state[76 + unit + 282]) / 2;
					state[76 + i + 517 + 9] = state[76 + unit + 235];
					state[76 + i + 517 + 12] = 5;
					sprites[64].initSprite(6 + i, 21 + state[76 + i + 517 + 3] - 1, true);
					break;
				}
			}
		}
		state[31]++;
	}

	public static final void resetGame() {
		setTilePosition(state[26] + 35 - 13, 260, 0);
		sprites[64].initSprite(3, 18, true);
		// Bit 0 marks unit 0 as already touched, so the first pass cannot bounce off it.
		state[38] = 1;
		state[37] = 0;
		state[28] = 0;
		state[18] = 0;
		sprites[62].setCurrentIndex(avatar);
		initCounters();
	}

	public static final void aimAtTarget(int kind, int speed, boolean randomAim) {
		if (randomAim) {
			if (kind == 0 || kind == 1) {
				state[3] = (180 - state[30]) / 2
						+ ((random.nextInt() & 0x7FFFFFFF) % (state[30] - 0 + 1) + 0);
				if (kind == 1) {
					state[3] += 180;
				}
				state[4] = speed;
				state[5] = state[56] = state[50];
				setTilePosition(state[15], state[16], 0);
				sprites[64].initSprite(3, 19, true);
			}
		} else if (kind == 0 || kind == 1) {
			// Maps the x position across unit 0 onto an arc of state[29] degrees. With state[29] =
			// 120, the x2 end gives 30 and the x1 end 150. state[358] must differ from state[264].
			state[3] = (180 - state[29]) / 2
					+ (state[358] - state[15]) * state[29] / (state[358] - state[264]);
			// Adds plus or minus 5 degrees at random.
			state[3] += ((random.nextInt() & 0x7FFFFFFF) % ((1) - (0) + 1) + (0)) == 0 ? 5 : -5;
			if (kind == 1) {
				state[3] += 180;
			}
			state[4] = speed;
			state[5] = state[56] = state[50];
			setTilePosition(state[15], state[16], 0);
			sprites[64].initSprite(3, 19, true);
		}
	}

	public static final boolean updateUnit(int unit) {
		boolean keepGoing = true;
		int animId = unit + 13;
		switch (state[76 + unit + 47]) {
		case 0:
			// With one shot left, aim at the first active unit from index 4 on, if it is of a
			// shootable type.
			if (state[40] == 1) {
				int firstActive = 0;
				for (int j = 4; j < state[32]; j++) {
					if (state[76 + j + 0] == 1) {
						firstActive = j;
						break;
					}
				}
				if (firstActive > 0 && (state[76 + firstActive + 47] == 2 ||
					state[76 + firstActive + 47] == 3 || state[76 + firstActive + 47] == 4 ||
					state[76 + firstActive + 47] == 5 || state[76 + firstActive + 47] == 7)) {
					state[68] = 1;
					state[69] = firstActive;
					state[3] = angleBetween(state[9], -state[10],
						(state[76 + firstActive + 188] + state[76 + firstActive + 282]) / 2,
						-state[76 + firstActive + 235]);
				}
			}
			state[19] = 2;
			int kickSeq = sprites[62].getSpriteSequence(0) == 14 ? 4 : 3;

			System.out.println("kickAnim: " + kickSeq);

			sprites[62].initSprite(0, kickSeq, false);
			state[75] = 2;
			state[5] = state[56] = state[50];
			if (state[18] == 3 && state[61] == 1) {
				state[18] = 0;
			}
			// Example: with state[49] = 1000, the speed starts at 3000 and drops by 400 for 5
			// frames in updatePlayer3, then the 2048 floor applies.
			state[4] = state[49] * 30 / 10;
			state[73] = state[49] * 20 / 50;
			state[74] = 5;
			if (state[28] == 2 || state[28] == 3) {
				state[4] = state[48] * 30 / 10;
				state[73] = state[48] * 20 / 50;
				state[74] = 5;
				state[18] = state[28];
				state[28] = 0;
				state[61] = 0;
				sprites[62].setCurrentIndex(avatar);
				for (int k = 0; k < 4; k++) {
					sprites[64].initSprite(9 + k, (state[18] == 2 ? 39 : 43) + k, true);
				}
				state[64] = state[18];
				state[65] = 30;
			}
			break;
		case 1:
			state[56] -= state[54];
			if (state[56] < 0) {
				state[56] = 0;
			}
			if (state[5] > 0) {
				state[5] = 0;
			}
			break;
		case 2:
			if (state[18] == 2 || state[18] == 3) {
				if (state[18] == 2) {
					state[18] = 0;
					state[4] = state[49];
				} else {
					state[61] = 1;
				}
				state[76 + unit + 94] = 0;
				sprites[64].initSprite(animId, 0, false);
			} else {
				state[76 + unit + 94] -= state[2];
				sprites[64].initSprite(animId, 5 + state[76 + unit + 423], false);
			}
			break;
		case 3:
			if (state[18] == 2 || state[18] == 3) {
				if (state[18] == 2) {
					state[18] = 0;
					state[4] = state[49];
				} else {
					state[61] = 1;
				}
				state[76 + unit + 94] = 0;
				sprites[64].initSprite(animId, 0, false);
			} else {
				state[76 + unit + 376] = state[76 + unit + 141];
				state[76 + unit + 141] = 0;
				state[76 + unit + 94] -= state[2];
				sprites[64].initSprite(animId, 53 + state[76 + unit + 423], false);
			}
			break;
		case 4:
			if (state[18] == 2 || state[18] == 3) {
				if (state[18] == 2) {
					state[18] = 0;
					state[4] = state[49];
				} else {
					state[61] = 1;
				}
				state[76 + unit + 94] = 0;
				sprites[64].initSprite(animId, 0, false);
			} else if (state[8] >= state[13] && state[76 + unit + 470] == 0 && state[76 + unit + 423] != 2) {
				state[76 + unit + 470] = 1;
				keepGoing = false;
				state[1] = 2;
				setTilePosition(state[15], state[16] - 33, 0);
				aimAtTarget(1, state[51], true);
				sprites[64].initSprite(animId, 13 + state[76 + unit + 423], false);
			} else {
				state[76 + unit + 94] -= state[2];
				sprites[64].initSprite(animId, 15 + state[76 + unit + 423], false);
			}
			break;
		case 5:
			if (state[18] == 2 || state[18] == 3) {
				if (state[18] == 2) {
					state[18] = 0;
					state[4] = state[49];
				} else {
					state[61] = 1;
				}
				state[76 + unit + 94] = 0;
				sprites[64].initSprite(animId, 0, false);
			} else if (state[8] >= state[13] && state[76 + unit + 470] == 0 && state[76 + unit + 423] != 2) {
				state[76 + unit + 470] = 1;
				keepGoing = false;
				state[1] = 2;
				state[76 + unit + 376] = state[76 + unit + 141];
				state[76 + unit + 141] = 0;
				setTilePosition(state[15], state[16] - 33, 0);
				aimAtTarget(1, state[51], true);
				sprites[64].initSprite(animId, 63 + state[76 + unit + 423], false);
			} else {
				if (sprites[64].getSpriteSequence(animId) != 61 + state[76 + unit + 423]) {
					state[76 + unit + 376] = state[76 + unit + 141];
				}
				state[76 + unit + 141] = 0;
				state[76 + unit + 94] -= state[2];
				sprites[64].initSprite(animId, 65 + state[76 + unit + 423], false);
			}
			break;
		case 6:
			if (state[18] == 2) {
				state[18] = 0;
			}
			state[76 + unit + 376] = 4;
			break;
		case 7:
			if (state[18] == 2 || state[18] == 3) {
				if (state[18] == 2) {
					state[18] = 0;
					state[4] = state[49];
				} else {
					state[61] = 1;
				}
				state[76 + unit + 94] = 0;
				sprites[64].initSprite(animId, 0, false);
			} else {
				state[76 + unit + 94] -= state[2];
				sprites[64].initSprite(animId, 72 + state[76 + unit + 423], false);
			}
			break;
		}
		if (keepGoing) {
			if (state[76 + unit + 47] == 2 || state[76 + unit + 47] == 3
					|| state[76 + unit + 47] == 4 || state[76 + unit + 47] == 5
					|| state[76 + unit + 47] == 7) {
				// Stage at +423 goes from 0 to 1, and to 2 once the counter is within one hit
				// (state[2]) of the end.
				if (state[76 + unit + 94] <= state[2]) {
					state[76 + unit + 423] = 2;
				} else if (state[76 + unit + 423] == 0) {
					state[76 + unit + 423] = 1;
				}
				if (state[76 + unit + 94] <= 0) {
					launchShot(unit);
				}
			}
			if (state[76 + unit + 47] == 1) {
				state[4] -= state[53];
			} else {
				state[4] -= state[52];
			}
			if (state[4] < 2048) {
				state[4] = 2048;
			}
		}
		return keepGoing;
	}

	// 改变方向
	public static final void steerUnit(int unit) {
		int savedAngle = state[3];
		// Touching more than one new wall at once, as in a corner, reverses the heading.
		if (bitCount(state[37]) > 1) {
			state[3] = (state[3] + 180) % 360;
		} else if (unit == 0 && bitCount(state[38]) == 1) {
			state[3] = (180 - state[29]) / 2
					+ (state[76 + unit + 282] - state[9]) * state[29] / (state[76 + unit + 282] - state[76 + unit + 188]);
		} else {
			int pivotX;
			int pivotY;
			if (state[76 + unit + 188] != state[76 + unit + 282]) {
				pivotY = ((pivotX = state[9] > state[7] >> 8
						? ((state[76 + unit + 188] > state[76 + unit + 282]) ? state[76 + unit + 188] : state[76 + unit + 282])
						: ((state[76 + unit + 188] < state[76 + unit + 282]) ? state[76 + unit + 188] : state[76 + unit + 282])) == state[76 + unit + 188]) ? state[76 + unit + 235] : state[76 + unit + 329];
			} else {
				pivotX = ((pivotY = state[10] > state[8] >> 8
						? ((state[76 + unit + 235] > state[76 + unit + 329]) ? state[76 + unit + 235] : state[76 + unit + 329])
						: ((state[76 + unit + 235] < state[76 + unit + 329]) ? state[76 + unit + 235] : state[76 + unit + 329])) == state[76 + unit + 235]) ? state[76 + unit + 188]
						: state[76 + unit + 282];
			}
			int otherX;
			int otherY;
			if (pivotX == state[76 + unit + 188] && pivotY == state[76 + unit + 235]) {
				otherX = state[76 + unit + 282];
				otherY = state[76 + unit + 329];
			} else {
				otherX = state[76 + unit + 188];
				otherY = state[76 + unit + 235];
			}
			int bisector = angleBetween(otherX, otherY, pivotX, pivotY);
			// Mirrors the heading about the wall's angle: the new heading is 2 * wall - old.
			state[3] = (bisector + (bisector - state[3])) % 360;
		}
		state[3] = state[3] % 360;
		if (state[3] < 0) {
			state[3] += 360;
		}
		// Pushes headings near 90 and 270 five degrees off the vertical. 90 becomes 95 and 85
		// becomes 80.
		if ((state[3] >= 90 && state[3] < 100) || (state[3] >= 270 && state[3] < 280)) {
			state[3] += 5;
		}
		if (((state[3] > 80 && state[3] < 90) || (state[3] > 260 && state[3] < 270))) {
			state[3] -= 5;
		}
		// With state[18] == 3, a single hit on a unit of type 2, 3, 4, 5 or 7 keeps the old
		// heading, so the piece passes through.
		if (state[18] == 3 && bitCount(state[38]) == 1) {
			if (state[76 + state[36] + 47] == 2 || state[76 + state[36] + 47] == 3
					|| state[76 + state[36] + 47] == 4 || state[76 + state[36] + 47] == 5
					|| state[76 + state[36] + 47] == 7) {
				state[3] = savedAngle;
			}
		}
	}

	public static final int angleBetween(int x1, int y1, int x2, int y2) {
		int dist = approxDistance(x1, y1, x2, y2);
		int angle;
		if (x2 >= x1) {
			int dx;
			int ratio = ((dx = x2 - x1) << 12) / dist;
			if (y2 >= y1) {
				angle = findAngleIndex(ratio);
			} else {
				angle = 360 - findAngleIndex(ratio);
			}
		} else {
			int dx;
			int ratio = ((dx = x1 - x2) << 12) / dist;
			if (y1 >= y2) {
				angle = 180 + findAngleIndex(ratio);
			} else {
				angle = 180 - findAngleIndex(ratio);
			}
		}
		return angle;
	}

	public static final int findAngleIndex(int value) {
		int result = 0;
		for (int deg = 0; deg < 90; deg++) {
			// Returns 0 when no bracket is found.
			if (value <= lookupSin(deg) && value >= lookupSin(deg + 1)) {
				result = deg;
				break;
			}
		}
		return result;
	}

	public static final boolean pointOnSegment(int px, int py, int x1, int y1, int x2, int y2) {
		boolean onSegment = false;
		// The cross product must be exactly 0, so only integer points exactly on the line count.
		if ((px - x1) * (y2 - y1) - (x2 - x1) * (py - y1) == 0
				&& (x1 < x2 ? x1 : x2) <= px && px <= (x1 > x2 ? x1 : x2)
				&& (y1 < y2 ? y1 : y2) <= py && py <= (y1 > y2 ? y1 : y2)) {
			onSegment = true;
		}
		return onSegment;
	}

	public static final boolean boxOverlaps(int unit) {
		return rectsOverlap(
			state[76 + unit + 188] < state[76 + unit + 282] ? state[76 + unit + 188] : state[76 + unit + 282],
			state[76 + unit + 235] < state[76 + unit + 329] ? state[76 + unit + 235] : state[76 + unit + 329],
			state[76 + unit + 188] > state[76 + unit + 282] ? state[76 + unit + 188] : state[76 + unit + 282],
			state[76 + unit + 235] > state[76 + unit + 329] ? state[76 + unit + 235] : state[76 + unit + 329],
			(state[7] >> 8) < (state[12] >> 8) ? (state[7] >> 8) : (state[12] >> 8),
			(state[8] >> 8) < (state[13] >> 8) ? (state[8] >> 8) : (state[13] >> 8),
			(state[7] >> 8) > (state[12] >> 8) ? (state[7] >> 8) : (state[12] >> 8),
		 	(state[8] >> 8) > (state[13] >> 8) ? (state[8] >> 8) : (state[13] >> 8));
	}

	public static final int clampStep(int value) {
		// Zero passes through unchanged.
		if (value > 0 && value < 1048576) { return 1048576; }
		if (value < 0 && value > -1048576) { return -1048576; }
		return value;
	}

	public static final boolean segmentsIntersect(int x1, int y1, int x2, int y2,
			int x3, int y3, int x4, int y4) {
		// While state[71] counts down, no wall is hit.
		if (state[71] > 0) return false;
		boolean hit = false;
		int ix = 0;
		int iy = 0;
		if (x1 == x2) {
			if (x3 != x4) {
				hit = true;
				ix = x1;
				iy = ((y4 - y3) * ix + (x4 * y3 - x3 * y4)) / (x4 - x3);
			}
		} else if (x3 != x4) {
			hit = true;
			ix = ((x4 * y3 - x3 * y4) * (x2 - x1) - (x2 * y1 - x1 * y2) * (x4 - x3))
					/ ((y2 - y1) * (x4 - x3) - (y4 - y3) * (x2 - x1));
			iy = ((y2 - y1) * ix + (x2 * y1 - x1 * y2)) / (x2 - x1);
		} else {
			hit = true;
			ix = x3;
			iy = ((y2 - y1) * ix + (x2 * y1 - x1 * y2)) / (x2 - x1);
		}
		state[34] = ix;
		state[35] = iy;
		return hit;
	}

	public static final void markCollisions() {
		int mask = 0;
		for (state[33] = 0; state[33] < state[32]; state[33]++) {
			if (state[76 + state[33] + 0] == 1) {
				if (pointOnSegment(state[9], state[10], state[76 + state[33] + 188],
						state[76 + state[33] + 235], state[76 + state[33] + 282],
						state[76 + state[33] + 329])) {
					if ((state[38] & 1 << state[33]) == 0) {
						// state[37] collects only walls that were not touched in the previous
						// pass. state[38] becomes every wall touched now.
						state[37] |= 1 << state[33];
					}
					mask |= 1 << state[33];
				}
			}
		}
		state[38] = mask;
	}

	public static final void drawHealthBars() {
		int[] coords = { -20, 235, -20, 250, -20, 270 };
		int barW = levelData2[19 + levelIndex][0][0] / 2;

		for (int i = 0; i < 3; i++) {
			if (i == 0)
				state[43] = state[32];
			// Each pair is a centre x and y. The segment spans barW to each side.
			addEntity(6, coords[i * 2] - barW, coords[i * 2 + 1], coords[i * 2] + barW, coords[i * 2 + 1]);
		}

	}
}
