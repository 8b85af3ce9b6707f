import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RenderHost extends Canvas implements Runnable {

	public static long timer;
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	public static final int[] fixedTable;

	// stream
	static DataInputStream dataStream;

	// loaded resources (unused entries replaced with null)
	public static SpriteSheet[] sprites;
	public static byte[][] levelData;
	public static byte[][] byteTableB;
	public static int[][] levelIntRecords;
	public static byte[][][] levelData2;
	public static String[] texts;

	public static int cameraX;
	public static int cameraY;
	public static boolean paused2;
	public static boolean isPaused;
	public static int[] intTable;
	public static int tableIndex;
	public static int[] auxTable;
	public static int auxX;
	public static int auxY;
	public static int auxZ;
	public static long lastTick;
	public static byte stateByte;
	public static int stateValue;
	public static int stateLimit;
	public static int avatar;
	public static int bonusFlag;
	public static int menuChoice;

	// internal state
	static String[] configNames;
	static int[] configValues;
	static int[] entryTable;
	static int entryCount;
	static int bitCount;
	static int bytePos;
	static int bitPos;
	static int cacheA;
	static int cacheB;
	static int cacheC;
	static int cacheD;
	static int cacheE;

	static final void skipBytes(int remaining) throws Exception {
		int n;
		for (; remaining > 0; remaining -= n) {
			// Skipping in chunks of at most 5120 bytes keeps each temporary buffer small.
			n = remaining > 5120 ? 5120 : remaining;
			byte[] buffer = new byte[n];
			dataStream.read(buffer);
		}
	}

	static final byte readByte() throws Exception {
		return dataStream.readByte();
	}

	static final void readFully(byte[] buffer) throws Exception {
		dataStream.read(buffer);
	}

	static final String readUtf() throws Exception {
		return dataStream.readUTF();
	}

	static final short readShort() throws Exception {
		return dataStream.readShort();
	}

	static final int readInt() throws Exception {
		return dataStream.readInt();
	}

	/**
	 * Reads CONFIG and fills configNames/configValues/entryTable.
	 */
	static final void loadConfig() {
		try {
			openResource("/CONFIG");
			// The count is a signed byte, so at most 127 names can be read.
			byte count = readByte();
			configNames = new String[count];
			configValues = new int[count];
			for (int i = 0; i < count; i++) {
				configNames[i] = readUtf();
			}
			for (int i = 0; i < count; i++) {
				configValues[i] = readInt();
			}
			entryCount = readShort();
			// Each entry uses four ints: type and flags, state mask, file index and sub-state
			// mask, and offset.
			entryTable = new int[entryCount * 4];
			for (int i = 0; i < entryTable.length; i++) {
				entryTable[i] = readInt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static final void loadTexts2() {
		try {
			openResource("/TEXTS");
			if (texts != null) {
				texts = null;
			}
			// The text file must hold at least 526 strings. Otherwise readUtf throws and later
			// slots stay null.
			texts = new String[526];
			for (int i = 0; i < texts.length; i++) {
				texts[i] = readUtf();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** True when the entry at index is loaded but not needed for the given state. */
	static final boolean isCellBlocked(int index, int targetX, boolean deep) {
		// Sprite slots 25..30 map to the values 0..5 compared with avatar and bonusFlag. The check
		// uses the current cacheA whatever the entry's type.
		if (cacheA >= 25 && cacheA <= 30) {
			if (9 == cameraX) {
				if (cacheA - 25 != avatar && cacheA - 25 != bonusFlag) {
					return true;
				}
			} else if (cameraX >= 2 && cameraX < 9 && cacheA - 25 != avatar) {
				return true;
			}
		}
		// Bit 0x100 of word 0 marks an entry as loaded. Word 1 is a mask of states indexed by
		// cameraX. Word 2 holds a cameraY mask starting at bit 16.
		if ((entryTable[(index + 0)] & 0x100) != 0) {
			if ((entryTable[(index + 1)] & 1 << targetX) == 0 ||
			    (deep && (entryTable[(index + 2)] & 1 << cameraY + 16) == 0)) {
				return true;
			}
		}
		return false;
	}

	/** True when the entry at index is not loaded yet but is needed for the given state. */
	static final boolean isCellOpen(int index, int targetX, boolean deep) {
		if ((entryTable[(index + 0)] & 0x100) == 0) {
			if ((entryTable[(index + 1)] & 1 << targetX) == 0 ||
			    (deep && (entryTable[(index + 2)] & 1 << cameraY + 16) == 0)) {
				return false;
			}
		} else {
			return false;
		}
		if (cacheA >= 25 && cacheA <= 30) {
			if (cameraX >= 2 && cameraX < 9 && cacheA - 25 != avatar) {
				return false;
			}
			if (9 == cameraX && cacheA - 25 != avatar && cacheA - 25 != bonusFlag) {
				return false;
			}
		}
		return true;
	}

	static final boolean releaseUnused() {
		int entry = 0;
		int groupMask = 0;
		int spare = 0;
		cacheA = 0;
		cacheB = 0;
		cacheC = 0;
		cacheD = 0;
		cacheE = 0;
		entry = 0;
		while (entry < entryCount) {
			int base = entry * 4;
			// Type 0 starts a sprite group, and the type 1 entries that follow are its extra
			// frames.
			if ((entryTable[(base + 0)] & 0xff) == 0) {
				int next = entry;
				groupMask = 0;
				do {
					if (sprites[cacheA] != null && sprites[cacheA].frameImages != null) {
						sprites[cacheA].frameImages[next - entry] = null;
					}
					int current = next;
					// Masking with 255 keeps the type in the low byte and clears the loaded flag.
					entryTable[(current * 4 + 0)] &= 255;
					next++;
				} while (next < entryCount && (entryTable[(next * 4 + 0)] & 0xff) == 1);
				entry = next;
				if (sprites[cacheA] != null) {
					sprites[cacheA] = null;
				}
				cacheA++;
			} else if ((entryTable[(base + 0)] & 0xff) == 2) {
				byteTableB[cacheB] = null;
				entryTable[(base + 0)] &= 255;
				entry++;
				cacheB++;
			} else if ((entryTable[(base + 0)] & 0xff) == 3) {
				levelData[cacheC] = null;
				entryTable[(base + 0)] &= 255;
				entry++;
				cacheC++;
			} else if ((entryTable[(base + 0)] & 0xff) == 4) {
				levelData2[cacheD] = null;
				entryTable[(base + 0)] &= 255;
				entry++;
				cacheD++;
			} else if ((entryTable[(base + 0)] & 0xff) == 5) {
				levelIntRecords[cacheE] = null;
				entryTable[(base + 0)] &= 255;
				entry++;
				cacheE++;
			}
		}
		return true;
	}

	/**
	 * One incremental step over the entry table. The first call (bytePos == 0) releases
	 * the entries not needed for the current state; each later call loads the next needed
	 * entry. Returns true, and clears isPaused, once the whole table has been processed.
	 */
	static final boolean unloadStep() {
		int state = cameraX;
		boolean filtered = paused2;
		int subState = cameraY;
		int entry;
		int slot;
		int base;
		int frameMask;
		int next;
		if (bytePos == 0) {
			cacheA = 0;
			cacheB = 0;
			cacheC = 0;
			cacheD = 0;
			cacheE = 0;
			entry = 0;
			while (entry < entryCount) {
				base = entry * 4;
				if ((entryTable[(base + 0)] & 0xff) == 0) {
					next = entry;
					frameMask = 0;
					do {
						int entryBase = next * 4;
						if (isCellBlocked(entryBase, state, filtered)) {
							// When menuChoice is 1, sprite slot 74 keeps its frames, and below it
							// is never dropped as a whole.
							if (cacheA == 74 && menuChoice == 1) {
								next++;
								continue;
							}
							if (sprites[cacheA] != null && sprites[cacheA].frameImages != null) {
								sprites[cacheA].frameImages[next - entry] = null;
							}
							entryTable[(entryBase + 0)] &= 255;
						} else if ((entryTable[(entryBase + 1)] & 1 << state) != 0) {
							if (!filtered || (entryTable[(base + 2)] & 1 << subState + 16) != 0) {
								frameMask |= 1 << next - entry;
							}
						}
						next++;
					} while (next < entryCount && (entryTable[(next * 4 + 0)] & 0xff) == 1);
					entry = next;
					// A sprite sheet is dropped only when none of its frames is needed for the
					// current state.
					if (sprites[cacheA] != null && frameMask == 0 && cacheA != 74) {
						sprites[cacheA] = null;
					}
					cacheA++;
				} else if ((entryTable[(base + 0)] & 0xff) == 2) {
					if (isCellBlocked(base, state, filtered)) {
						byteTableB[cacheB] = null;
						entryTable[(base + 0)] &= 255;
					}
					cacheB++;
					entry++;
				} else if ((entryTable[(base + 0)] & 0xff) == 3) {
					if (isCellBlocked(base, state, filtered)) {
						levelData[cacheC] = null;
						entryTable[(base + 0)] &= 255;
					}
					cacheC++;
					entry++;
				} else if ((entryTable[(base + 0)] & 0xff) == 4) {
					if (isCellBlocked(base, state, filtered)) {
						levelData2[cacheD] = null;
						entryTable[(base + 0)] &= 255;
					}
					cacheD++;
					entry++;
				} else if ((entryTable[(base + 0)] & 0xff) == 5) {
					if (isCellBlocked(base, state, filtered)) {
						levelIntRecords[cacheE] = null;
						entryTable[(base + 0)] &= 255;
					}
					cacheE++;
					entry++;
				}
			}
			// The counters are reset here so that the load passes start their slot indexes from
			// the first entry again.
			System.gc();
			cacheA = 0;
			cacheB = 0;
			cacheC = 0;
			cacheD = 0;
			cacheE = 0;
			bytePos++;
			return false;
		}
		// bytePos holds the entry to resume from, plus one, so that 0 can mark the release pass.
		// The cacheA..cacheE counters also carry over between calls, so each one must advance once
		// for every entry of its type, whether or not that entry loads.
		entry = bytePos - 1;
		boolean searching = entry < entryCount;
		while (searching) {
			base = entry * 4;
			if ((entryTable[(base + 0)] & 0xff) == 0) {
				next = entry;
				frameMask = 0;
				do {
					slot = next * 4;
					if (isCellOpen(slot, state, filtered)) {
						// Each frame of a sprite group maps to one mask bit, so a group can have
						// at most 32 frames.
						frameMask |= 1 << next - entry;
						int flagIndex = next * 4;
						entryTable[(flagIndex + 0)] |= 256;
					}
					next++;
				} while (next < entryCount && (entryTable[(next * 4 + 0)] & 0xff) == 1);
				if (frameMask != 0) {
					loadEntry(entry, frameMask, next);
					// Only one entry is loaded per call. entry already points past it, and the
					// next call resumes from there.
					searching = false;
				}
				entry = next;
				cacheA++;
			} else {
				slot = base;
				if (isCellOpen(slot, state, filtered)) {
					loadEntry(entry, 0, entry + 1);
					int flagIndex = slot;
					entryTable[(flagIndex + 0)] |= 256;
					searching = false;
				}
				entry++;
				if ((entryTable[(slot + 0)] & 0xff) == 2) {
					cacheB++;
				} else if ((entryTable[(slot + 0)] & 0xff) == 3) {
					cacheC++;
				} else if ((entryTable[(slot + 0)] & 0xff) == 4) {
					cacheD++;
				} else if ((entryTable[(slot + 0)] & 0xff) == 5) {
					cacheE++;
				}
			}
			if (entry >= entryCount) {
				searching = false;
			}
		}
		if (entry < entryCount) {
			bytePos = entry + 1;
			return false;
		}
		closeDataFile();
		isPaused = false;
		return true;
	}

	/** Loads one resource chunk at index (or [index, next) in sprites[] frame mode). */
	static final void loadEntry(int index, int mask, int next) {
		boolean lastInFile = false;
		if (next == entryCount) {
			lastInFile = true;
		} else if (entryTable[(next * 4 + 3)] == 0) {
			lastInFile = true;
		}
		int size;
		int base = index * 4;
		if (lastInFile) {
			// When this is the last entry of its file (no next entry, or the next one starts a new
			// file at offset 0), the size runs to the file's length in configValues. For example,
			// a length of 1000 and an offset of 600 give 400 bytes.
			size = configValues[(entryTable[(base + 2)] & 0xffff)] - entryTable[(base + 3)];
		} else {
			size = entryTable[(next * 4 + 3)] - entryTable[(base + 3)];
		}
		try {
			// bitCount holds the index of the file that is currently open. Moving to another file
			// reopens it and restarts the position at 0.
			if ((entryTable[(base + 2)] & 0xffff) != bitCount) {
				bitCount = (entryTable[(base + 2)] & 0xffff);
				openResource(new StringBuffer().append("/").append(configNames[bitCount]).toString());
				bitPos = 0;
			}
			if ((entryTable[(base + 0)] & 0xff) == 0) {
				if (sprites[cacheA] == null) {
					sprites[cacheA] = new SpriteSheet();
					sprites[cacheA].loadData(readBytes(entryTable[(base + 3)], size), 0);
				}
				for (int frame = 0; frame < sprites[cacheA].imageCount; frame++) {
					if (cameraX >= 2 && cameraX <= 9 && cacheA == 23 && avatar != frame) {
						continue;
					}
					if (9 == cameraX && cacheA == 71 && avatar != frame && bonusFlag != frame) {
						continue;
					}
					if ((mask & 1 << frame) != 0) {
						boolean build = false;
						boolean spare = false;
						switch (cacheA) {
						case 13:
						case 15:
						case 17:
						case 23:
						case 49:
						case 55:
							break;
						default:
							if (cacheA >= 25 && cacheA <= 30) {
								break;
							}
							build = true;
							break;
						case 34:
						case 38:
						case 41:
						case 56:
						case 62:
						case 66:
							build = avatar == frame || frame == 6;
							break;
						}
						if (build) {
							sprites[cacheA].buildImages(frame, 0, -1, -1);
						}
					}
				}
			} else if ((entryTable[(base + 0)] & 0xff) == 2) {
				byteTableB[cacheB] = readBytes(entryTable[(base + 3)], size);
			} else if ((entryTable[(base + 0)] & 0xff) == 3) {
				levelData[cacheC] = readBytes(entryTable[(base + 3)], size);
			} else if ((entryTable[(base + 0)] & 0xff) == 4) {
				int pos = 0;
				byte[] data = readBytes(entryTable[(base + 3)], size);
				// Layout: a part count byte, then for each part a 16-bit big-endian length and its
				// bytes. For example, 01 00 02 AA BB gives one part holding AA BB.
				levelData2[cacheD] = new byte[data[(pos++)]][];
				for (int part = 0; part < levelData2[cacheD].length; part++) {
					levelData2[cacheD][part] = new byte[((data[(pos++)]&0xff) << 8) + (data[(pos++)]&0xff)];
					System.arraycopy(data, pos, levelData2[cacheD][part], 0, levelData2[cacheD][part].length);
					pos += levelData2[cacheD][part].length;
				}
			} else if ((entryTable[(base + 0)] & 0xff) == 5) {
				int count = 0;
				int pos = 0;
				byte[] data = readBytes(entryTable[(base + 3)], size);
				// 16-bit little-endian record count, then little-endian ints
				count = (data[(pos++)]&0xff) | (data[(pos++)]&0xff)<<8;
				levelIntRecords[cacheE] = new int[count];
				for (int i = 0; i < count; i++) {
					// For example, the bytes 78 56 34 12 give 0x12345678.
					levelIntRecords[cacheE][i] = (data[(pos++)] & 0xff) | ((data[(pos++)] & 0xff) << 8) | ((data[(pos++)] & 0xff) << 16) | (data[(pos++)] & 0xff) << 24;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Seeks the data stream to offset (skipping forward), reads count bytes, and updates bitPos. */
	static final byte[] readBytes(int offset, int count) throws Exception {
		// The stream only moves forward, so entries in one file must be read in ascending offset
		// order. bitPos tracks the current position and is reset only when loadEntry opens another
		// file.
		int skip = offset - bitPos;
		if (skip > 0) {
			skipBytes(skip);
			bitPos += skip;
		}
		byte[] data = new byte[count];
		readFully(data);
		bitPos += count;
		return data;
	}

}
