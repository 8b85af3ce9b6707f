import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class RenderHost extends Canvas implements Runnable {

	public static Random random = new Random();
	public static long frameTime;
	public static int delay2 = 22000;

	public static Image bgImage;
	public static Graphics screenGraphics2;
	public static Image bufferImage;
	public static int count3;
	public static byte[][] levelData3;
	public static byte[] byteBuffer;
	public static int[] enemyData;
	public static int[] bulletData;
	public static short[][] enemies;
	public static int[] flagTable;
	public static byte[] soundData;
	public static int update16Counter;
	public static int[] cellValues;
	public static SpriteSheet[] sprites;
	public static String[] texts;
	public static boolean paused3;
	public static byte difficulty;
	public static int totalScore;
	public static int bonus;
	public static int[] bonusValues;
	public static int[] enemyCounts;
	public static boolean hasBonus;
	public static int avatar;
	public static int bonusFlag;
	public static int lastLevel;
	public static int gameMode2;

	public static int[] bestScores;
	public static byte[] flags;
	public static int[] levelCosts;
	public static int[] partScores;
	public static int[] bestTimes;
	public static byte playMode;
	public static byte stateE;
	public static byte[] bufferSix;
	public static byte[] bufferEight;
	public static byte[] bufferThree;
	public static byte stateC;
	public static byte initState;
	public static byte stateB;
	public static int[] rowBuffer;
	public static int lastColor;
	public static int snowCount;
	public static int[][] bitmapCache;
	public static int speedRange;
	public static int languageCode;

	/* --- RenderHost.writeState */
	public static final void writeState(byte[] data) {
		int pos = 0;
		data[pos++] = initState;
		data[pos++] = stateB;
		data[pos++] = difficulty;
		data[pos++] = (byte) lastLevel;
		data[pos++] = (byte) gameMode2;
		data[pos++] = (byte) (hasBonus ? 1 : 0);
		data[pos++] = (byte) ((bonus & 0xff000000) >> 24);
		data[pos++] = (byte) ((bonus & 0xff0000) >> 16);
		data[pos++] = (byte) ((bonus & 0xff00) >> 8);
		data[pos++] = (byte) (bonus & 0xff);

		int i;
		for (i = 0; i < 6; ++i) {
			data[pos++] = bufferSix[i];
		}

		for (i = 0; i < 8; ++i) {
			data[pos++] = bufferEight[i];
		}

		for (i = 0; i < 3; ++i) {
			data[pos++] = bufferThree[i];
		}

		for (i = 0; i < 4; ++i) {
			data[pos++] = (byte) ((bestScores[i] & 0xff000000) >> 24);
			data[pos++] = (byte) ((bestScores[i] & 0xff0000) >> 16);
			data[pos++] = (byte) ((bestScores[i] & 0xff00) >> 8);
			data[pos++] = (byte) (bestScores[i] & 0xff);
		}

		for (i = 0; i < 4; ++i) {
			data[pos++] = flags[i];
		}

		for (i = 0; i < 18; ++i) {
			data[pos++] = (byte) ((levelCosts[i] & 0xff000000) >> 24);
			data[pos++] = (byte) ((levelCosts[i] & 0xff0000) >> 16);
			data[pos++] = (byte) ((levelCosts[i] & 0xff00) >> 8);
			data[pos++] = (byte) (levelCosts[i] & 0xff);
		}

		for (i = 0; i < 6; ++i) {
			data[pos++] = (byte) ((partScores[i] & 0xff000000) >> 24);
			data[pos++] = (byte) ((partScores[i] & 0xff0000) >> 16);
			data[pos++] = (byte) ((partScores[i] & 0xff00) >> 8);
			data[pos++] = (byte) (partScores[i] & 0xff);
		}

		for (i = 0; i < 12; ++i) {
			data[pos++] = (byte) ((bestTimes[i] & 0xff000000) >> 24);
			data[pos++] = (byte) ((bestTimes[i] & 0xff0000) >> 16);
			data[pos++] = (byte) ((bestTimes[i] & 0xff00) >> 8);
			data[pos++] = (byte) (bestTimes[i] & 0xff);
		}

		data[pos++] = stateC;
		data[pos++] = playMode;
		data[pos++] = stateE;
		data[pos] = (byte) languageCode;
	}

	/* --- RenderHost.readState */
	public static final void readState(byte[] data) {
		int pos = 0;
		int next = pos + 1;
		initState = data[pos];
		pos = next + 1;
		stateB = data[next];
		next = pos + 1;
		difficulty = data[pos];
		pos = next + 1;
		lastLevel = data[next];
		next = pos + 1;
		gameMode2 = data[pos];
		pos = next + 1;
		hasBonus = data[next] == 1;
		bonus = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
		pos += 4;

		int i;
		for (i = 0; i < 6; ++i) {
			bufferSix[i] = data[pos++];
		}

		for (i = 0; i < 8; ++i) {
			bufferEight[i] = data[pos++];
		}

		for (i = 0; i < 3; ++i) {
			bufferThree[i] = data[pos++];
		}

		for (i = 0; i < 4; ++i) {
			bestScores[i] = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
			pos += 4;
		}

		for (i = 0; i < 4; ++i) {
			flags[i] = data[pos++];
		}

		for (i = 0; i < 18; ++i) {
			levelCosts[i] = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
			pos += 4;
		}

		for (i = 0; i < 6; ++i) {
			partScores[i] = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
			pos += 4;
		}

		for (i = 0; i < 12; ++i) {
			bestTimes[i] = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
			pos += 4;
		}

		stateC = data[pos++];
		playMode = data[pos++];
		stateE = data[pos++];
		languageCode = data[pos];
	}

	/* --- RenderHost.resetProgress */
	public static final void resetProgress() {
		stateB = 0;
		difficulty = 0;
		lastLevel = -1;
		gameMode2 = -1;
		hasBonus = false;
		totalScore = 0;
		bonus = 0;

		// Slot 0 of bufferSix starts at 0 and the rest at -2. anyUnlocked counts a bufferEight
		// entry as set once it is -1 or above.
		int i;
		for (i = 0; i < 6; ++i) {
			bufferSix[i] = -2;
		}

		bufferSix[0] = 0;

		for (i = 0; i < 8; ++i) {
			bufferEight[i] = -2;
		}

		for (i = 0; i < 3; ++i) {
			bufferThree[i] = 1;
		}

		bestScores[0] = 40;
		bestScores[1] = 1000;
		bestScores[2] = 70000;
		bestScores[3] = 10;

		for (i = 0; i < 4; ++i) {
			flags[i] = 0;
		}

		for (i = 0; i < 18; ++i) {
			levelCosts[i] = 0;
		}

		for (i = 0; i < 6; ++i) {
			partScores[i] = 0;
		}

		for (i = 0; i < 12; ++i) {
			bestTimes[i] = 0;
		}

		stateC = 0;
		playMode = 0;
		stateE = 0;
		saveRecords();
	}

	/* --- RenderHost.resetLevel */
	public static final void resetLevel() {
		stateB = 0;
		difficulty = 0;
		lastLevel = -1;
		gameMode2 = -1;
		totalScore = 0;
		bonus = 0;

		int i;
		for (i = 0; i < 6; ++i) {
			bufferSix[i] = -2;
		}

		bufferSix[0] = 0;

		for (i = 0; i < 6; ++i) {
			partScores[i] = 0;
		}

		saveRecords();
	}

	/* --- RenderHost.finishLevel */
	public static final void finishLevel() {
		recalcScore();
		if (gameMode2 == -1) {
			updateBestTime(avatar * 2 + 1, bonus);
		} else {
			updateBestTime(avatar * 2, bonus);
		}

		stateB = 0;
		if (gameMode2 == -1) {
			lastLevel = -1;
		}

		totalScore = 0;
		bonus = 0;

		int i;
		for (i = 0; i < 6; ++i) {
			bufferSix[i] = -2;
		}

		bufferSix[0] = 0;

		for (i = 0; i < 6; ++i) {
			partScores[i] = 0;
		}

		saveRecords();
	}

	/* --- RenderHost.markTarget */
	public static final void markTarget(int value, int index) {
		// Only a -2 entry moves to -3, so marking is one-way and repeat calls are harmless.
		if (bufferEight[index] == -2 && bonusValues[index] == value) {
			bufferEight[index] = -3;
		}

		if ((index == 1 || index == 3 || index == 4 || index == 6) && flags[codeToIndex(index)] == 0 && enemyCounts[codeToIndex(index)] == value) {
			flags[codeToIndex(index)] = 1;
		}

		saveRecords();
	}

	/* --- RenderHost.raiseLimit */
	public static final boolean raiseLimit(int index, int value) {
		if (value > bestScores[index]) {
			bestScores[index] = value;
			saveRecords();
			return true;
		} else {
			return false;
		}
	}

	/* --- RenderHost.anyFlagSet */
	public static final boolean anyFlagSet() {
		for (int i = 0; i < 4; ++i) {
			if (flags[i] >= 1) {
				return true;
			}
		}

		return false;
	}

	/* --- RenderHost.updateRecord */
	public static final boolean updateRecord(int column, int row, int value) {
		// 18 entries, so row is 0..2 and column 0..5.
		if (value > levelCosts[row * 6 + column]) {
			levelCosts[row * 6 + column] = value;
			saveRecords();
			return true;
		} else {
			return false;
		}
	}

	/* --- RenderHost.addPartScore */
	public static final void addPartScore(int index, int value) {
		if (value > partScores[index]) {
			// bonus grows by the improvement only, so it stays the sum of partScores that
			// recalcScore recomputes.
			bonus += value - partScores[index];
			partScores[index] = value;
			saveRecords();
		}

	}

	/* --- RenderHost.recalcScore */
	public static final void recalcScore() {
		bonus = 0;

		for (int i = 0; i < 6; ++i) {
			bonus += partScores[i];
		}

	}

	/* --- RenderHost.updateBestTime */
	public static final void updateBestTime(int index, int value) {
		if (value > bestTimes[index]) {
			bestTimes[index] = value;
		}

	}

	/* --- RenderHost.getBestTime */
	public static final int getBestTime(int index) {
		return bestTimes[index];
	}

	/* --- RenderHost.anyUnlocked */
	public static final boolean anyUnlocked() {
		for (int i = 0; i < 8; ++i) {
			if (bufferEight[i] >= -1) {
				return true;
			}
		}

		return false;
	}

	/* --- RenderHost.saveRecords */
	public static final void saveRecords() {
		// The record is a fixed 250 bytes, though writeState fills only the first 195; the zero
		// tail keeps the size that loadRecords checks for.
		byte[] data = new byte[250];
		writeState(data);

		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore("FT_GL", true)).getNumRecords() == 0) {
				store.addRecord(data, 0, 250);
			} else {
				// Record id 1 is the one added first by the branch above, so the store always
				// holds a single record.
				store.setRecord(1, data, 0, 250);
			}

			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/* --- RenderHost.loadRecords */
	public static final void loadRecords() {
		boolean needsReset = false;

		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore("FT_GL", true)).getNumRecords() == 0) {
				needsReset = true;
			} else {
				byte[] record;
				// A record of any other length is treated as absent and progress is reset.
				if ((record = store.getRecord(1)).length != 250) {
					needsReset = true;
				} else {
					readState(record);
				}
			}

			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (needsReset) {
			String locale = null;

			try {
				locale = System.getProperty("microedition.locale");
			} catch (Exception e) {
			}

			System.out.println(new StringBuffer().append("langCode: ").append(locale).toString());
			if (locale != null) {
				locale = locale.substring(0, 2);
			}

			if (locale == null) {
				languageCode = -1;
			} else if (!locale.equals("EN") && !locale.equals("en")) {
				if (!locale.equals("ES") && !locale.equals("es")) {
					if (!locale.equals("FR") && !locale.equals("fr")) {
						languageCode = -1;
					} else {
						languageCode = 1;
					}
				} else {
					languageCode = 2;
				}
			} else {
				languageCode = 0;
			}

			// languageCode is set before this call, and resetProgress leaves it untouched, so the
			// detected language is what gets saved.
			resetProgress();
		}

	}

	/* --- RenderHost.rectsOverlap */
	public static final boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
		// Edges are inclusive, so touching rectangles count as overlapping.
		return bottom1 >= top2 && top1 <= bottom2 && left1 <= right2 && right1 >= left2;
	}

	/* --- RenderHost.bitCount */
	public static final int bitCount(long bits) {
		// Each pass clears the lowest set bit, so the loop runs once per set bit.
		int count;
		for (count = 0; bits != 0L; ++count) {
			bits &= bits - 1L;
		}

		return count;
	}

	/* --- RenderHost.randomSetBit */
	public static final int randomSetBit(long bits) {
		int bitIndex = -1;
		int setCount;
		if ((setCount = bitCount(bits)) > 0) {
			int seen = -1;

			int target;
			// The loop stops on the iteration that counts the target bit, and bitIndex, starting
			// at -1, ends on that bit's position.
			for (target = (random.nextInt() & 2147483647) % (setCount - 1 - 0 + 1) + 0; seen < target; ++bitIndex) {
				if ((bits & 1L) == 1L) {
					++seen;
				}

				bits >>= 1;
			}
		}

		return bitIndex;
	}

	/* --- RenderHost.isqrt */
	// Integer square root: an initial guess from a nibble table, refined by Newton iterations.
	public static final int isqrt(long value) {
		if (value <= 0L) {
			return 0;
		} else {
			long top = value;
			byte shift = 0;

			while (top > 15L) {
				top >>= 4;
				shift += 4;
			}

			// shift is a multiple of 4 that brings the top nibble into 0..15; the packed constant
			// supplies the guess exponent per nibble.
			long guess = value >> ((byte) (int) (4919131752702878224L >> (byte) (int) (top * 4L) & 7L) + shift >> 1);

			while (true) {
				long nextGuess = guess + value / guess >> 1;
				// Stops when successive guesses differ by at most 1, so the result can be one off
				// the exact floor.
				if ((guess - nextGuess <= 1L) && (nextGuess - guess <= 1L)) {
					return (int) nextGuess;
				}

				guess = nextGuess;
			}
		}
	}

	/* --- RenderHost.drawGradientRect */
	public static final void drawGradientRect(Graphics graphics, int x, int y, int width, int height, int startColor, int endColor, int step, boolean horizontal) {
		// Assumes colors carry no alpha byte, because the shift keeps the top bits in red.
		int startRed = startColor >> 16;
		int startGreen = (startColor & '\uff00') >> 8;
		int startBlue = startColor & 255;
		int endRed = endColor >> 16;
		int endGreen = (endColor & '\uff00') >> 8;
		int endBlue = endColor & 255;
		int offset;
		int green;
		int red;
		if (horizontal) {
			for (offset = 0; offset < width; offset += step) {
				// Interpolates from startColor at offset 0 towards endColor. Example: red 255 to 0
				// over width 100 gives 127 at offset 50. step must be positive, and the last band
				// can overrun width by up to step - 1 pixels.
				red = ((startRed - endRed) * (width - offset) / width + endRed & 255) << 16;
				green = ((startGreen - endGreen) * (width - offset) / width + endGreen & 255) << 8;
				int blue = (startBlue - endBlue) * (width - offset) / width + endBlue & 255;
				graphics.setColor(red | green | blue);
				graphics.fillRect(x + offset, y, step, height);
			}
		} else {
			for (offset = 0; offset < height; offset += step) {
				red = ((startRed - endRed) * (height - offset) / height + endRed & 255) << 16;
				green = ((startGreen - endGreen) * (height - offset) / height + endGreen & 255) << 8;
				int blue = (startBlue - endBlue) * (height - offset) / height + endBlue & 255;
				graphics.setColor(red | green | blue);
				graphics.fillRect(x, y + offset, width, step);
			}
		}

	}

	/* --- RenderHost.clamp */
	public static final int clamp(int value, int min, int max) {
		if (value < min) {
			return min;
		} else {
			return value > max ? max : value;
		}
	}

	/* --- RenderHost.approxDistance */
	// Fast distance estimate: the larger axis delta plus a correction from the smaller one.
	public static final int approxDistance(int x1, int y1, int x2, int y2) {
		x1 -= x2;
		y1 -= y2;
		if (x1 < 0) {
			x1 = -x1;
		}

		if (y1 < 0) {
			y1 = -y1;
		}

		if (y1 >= x1) {
			// 110/256 is about 0.43. Example: deltas 100 and 100 give 100 + (11000 >> 8) = 142,
			// against a true 141.4. The squared product stays within int only while the smaller
			// delta is under about 4400.
			return y1 == 0 ? 0 : y1 + (x1 * x1 * 110 / y1 >> 8);
		} else {
			return x1 == 0 ? 0 : x1 + (y1 * y1 * 110 / x1 >> 8);
		}
	}

	/* --- RenderHost.drawPopup */
	public static final void drawPopup(Graphics graphics, String text, int fontIndex, boolean above, int anchorX, int anchorY, int gap, int maxWidth, int options) {
		int boxWidth;
		// A measuring call with no Graphics. A result of 1 shrinks the box to the measured line;
		// otherwise the full maxWidth is used, plus 8 of padding.
		if (sprites[fontIndex].drawWrappedText(null, text, 0, 0, maxWidth, -1, -1, 20, 3, true) == 1) {
			sprites[fontIndex].measureText(text);
			boxWidth = SpriteSheet.maxLineWidth + 8;
		} else {
			boxWidth = maxWidth + 8;
		}

		int boxHeight = sprites[fontIndex].drawWrappedText(null, text, 0, 0, maxWidth, -1, -1, 20, 1, true) + 7;
		boolean placeLeft;
		int boxY;
		int position;
		if (above) {
			position = anchorY - (boxHeight + 6);
			// Leaves 6 pixels for the pointer tile between the box and the anchor on a 320-high
			// screen.
			boxY = clamp(position, 0, 314 - boxHeight);
		} else {
			position = anchorY + 6;
			boxY = clamp(position, 6, 320 - boxHeight);
		}

		// Bit 8 forces left and 16 forces right. Bit 1 prefers left when it fits; otherwise the
		// box goes left only if it would pass x 236.
		if ((options & 8) != 0) {
			placeLeft = true;
		} else if ((options & 16) != 0) {
			placeLeft = false;
		} else if ((options & 1) != 0) {
			placeLeft = anchorX - gap - boxWidth > 0;
		} else if ((options & 2) != 0) {
			placeLeft = anchorX + gap + boxWidth > 236;
		} else {
			placeLeft = anchorX + gap + boxWidth > 236;
		}

		position = placeLeft ? anchorX - gap - boxWidth : anchorX + gap;
		graphics.setColor(16777215);
		graphics.fillRect(position, boxY, boxWidth, boxHeight);
		graphics.setColor(0);
		graphics.drawRect(position, boxY, boxWidth, boxHeight);
		// Bit 4 suppresses the pointer tile.
		if ((options & 4) == 0) {
			sprites[5].drawTileFrames(graphics, above ? 0 : 1, placeLeft ? position + boxWidth : position, above ? boxY + boxHeight : boxY, placeLeft ? 1 : 0, 0, 0);
		}

		if (fontIndex == 2) {
			sprites[fontIndex].setCurrentIndex(0);
		}

		sprites[fontIndex].drawWrappedText(graphics, text, position + (boxWidth + 1 >> 1) + 0, boxY + (boxHeight >> 1) + 1, boxWidth - 8, -1, -1, 3, 0, true);
	}

	/* --- RenderHost.padLeftZeros */
	public static final String padLeftZeros(int value, int digits) {
		String result;
		int length = (result = "" + value).length();
		for (; length++ < digits; result = "0" + result) {
		}

		return result;
	}

	/* --- RenderHost.formatNumber */
	public static final String formatNumber(int value, int groupDigits, String unused) {
		String separator = texts[525];
		int groupSize = 1;

		for (int i = 0; i < groupDigits; ++i) {
			groupSize *= 10;
		}

		String tail = "";

		// Example: 1234567 with groupDigits 3 gives "1", separator, "234", separator, "567". Only
		// the leading group keeps a minus sign. groupDigits must be at least 1, or a nonzero value
		// never shrinks.
		for (; value / groupSize != 0; value /= groupSize) {
			tail = separator + padLeftZeros(Math.abs(value) % groupSize, groupDigits) + tail;
		}

		return new StringBuffer().append("").append(value).append(tail).toString();
	}

	/* --- RenderHost.isSpecialLevel */
	public static final boolean isSpecialLevel(int level) {
		return level == 1 || level == 4 || level == 5 || level == 6;
	}

	/* --- RenderHost.updateMode */
	public static final void updateMode() {
		hasBonus = isSpecialLevel(avatar);

		if (gameMode2 == 0) {
			if (hasBonus) {
				if (avatar == 1) {
					bonusFlag = 5;
				} else {
					bonusFlag = 1;
				}
			} else if (avatar == 2) {
				bonusFlag = 0;
			} else {
				bonusFlag = 2;
			}

		} else if (hasBonus) {
			bonusFlag = 2;
		} else {
			bonusFlag = 1;
		}
	}

	/* --- RenderHost.drawRgbBlock */
	public static final void drawRgbBlock(Graphics graphics, int x, int y, int width, int height, int color) {
		// The buffer is refilled only when the color changes.
		if (color != lastColor) {
			if (rowBuffer == null) {
				rowBuffer = new int[1920];
			}

			for (int i = 0; i < 1920; ++i) {
				rowBuffer[i] = color;
			}

			lastColor = color;
		}

		int strips = (height + 8 - 1) / 8;

		for (int strip = 0; strip < strips; ++strip) {
			int stripHeight = 8;
			if ((strip + 1) * 8 > height) {
				stripHeight = height - 8 * strip;
			}

			// rowBuffer holds 240 by 8 pixels, so width must be at most 240. Height 20 draws
			// strips of 8, 8 and 4.
			graphics.drawRGB(rowBuffer, 0, 240, x, y + strip * 8, width, stripHeight, true);
		}

	}

	/* --- RenderHost.setSnow */
	public static final void setSnow(boolean enabled) {
		if (enabled) {
			if (bitmapCache == null) {
				bitmapCache = new int[snowCount][];

				for (int i = 0; i < snowCount; ++i) {
					bitmapCache[i] = new int[4];
					// Slot 0 is x in 0..239, 1 is y in 0..319, 2 is size 1..4, 3 is color; abs
					// undoes a negative remainder.
					bitmapCache[i][0] = Math.abs(random.nextInt() % 100 * 240 / 100);
					bitmapCache[i][1] = Math.abs(random.nextInt() % 100 * 320 / 100);
					bitmapCache[i][2] = Math.abs(random.nextInt() % 4) + 1;
					bitmapCache[i][3] = random.nextInt() % 16777215;
				}
			}
		} else {
			for (int i = 0; i < snowCount; ++i) {
				bitmapCache[i] = null;
			}

			bitmapCache = (int[][]) null;
		}

	}

	/* --- RenderHost.moveSnow */
	public static final void moveSnow() {
		for (int i = 0; i < snowCount; ++i) {
			// Flakes drift -3..+3 horizontally and fall 1..speedRange pixels, so speedRange must
			// be at least 1.
			bitmapCache[i][0] += (random.nextInt() & 2147483647) % 7 - 3;
			bitmapCache[i][1] += (random.nextInt() & 2147483647) % (speedRange - 1 + 1) + 1;
			// A flake past the bottom respawns at a random position.
			if (bitmapCache[i][1] > 320) {
				bitmapCache[i][0] = Math.abs(random.nextInt() % 100 * 240 / 100);
				bitmapCache[i][1] = Math.abs(random.nextInt() % 100 * 320 / 100);
			}
		}

	}

	/* --- RenderHost.drawSnow */
	public static final void drawSnow(Graphics graphics) {
		int flakeX = 0;
		int layerOffsetY = 0;

		// Each flake is drawn in four copies, shifted 60 across and 80 down per layer and wrapped
		// to 240 by 320.
		for (int layer = 0; layer < 4; ++layer) {
			layerOffsetY = layer * 80;

			for (int i = 0; i < snowCount; ++i) {
				graphics.setColor(bitmapCache[i][3]);
				if ((flakeX = bitmapCache[i][0] + layer * 60) < 0) {
					flakeX += 240;
				}

				graphics.fillRect(flakeX % 240, (bitmapCache[i][1] + layerOffsetY) % 320, bitmapCache[i][2], bitmapCache[i][2]);
			}
		}

	}

}
