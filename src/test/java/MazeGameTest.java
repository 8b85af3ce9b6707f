/*
 * Runs game 7 under the emulator harness, which feeds each frame the key mask that a lambda
 * returns. The first test plays the same seeded game twice: once pressing RIGHT, which should win,
 * and once pressing DOWN, which should lose. The second test edits level 4's enemy bytes before
 * opening the game, then restores them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Game 7: a press starts the player moving, and he keeps his direction until a wall. */
public class MazeGameTest {
  /**
   * Key masks that the per-frame lambdas return as input.
   */
  static final int RIGHT = 0x10000, DOWN = 0x20000;

  @Test
  public void eatingEveryPillWinsAndWaitingForTheEnemiesLoses() throws Exception {
    // Both plays get a fresh Random(1), so they start from the same random sequence.
    Emu.set("RenderHost", "random", new Random(1));
    assertTrue("the pills lie along the top corridor", Emu.play(7, 0, 1,
        frame -> Emu.st(0) == 0 && frame % 2 == 0 ? 0 : RIGHT, 30000));
    Emu.set("RenderHost", "random", new Random(1));
    assertFalse("caught until no life is left", Emu.play(7, 0, 1,
        frame -> Emu.st(0) == 0 && frame % 2 == 1 ? DOWN : 0, 30000));
  }

  @Test
  public void aLevelWhoseFirstEnemyIsUnusedPlacesTheNextAtItsCell() throws Exception {
    Emu.boot();
    Emu.load(4, 0);
    Emu.set("RenderHost", "levelIndex", (byte) 0);
    byte[] level = ((byte[][]) Emu.get("RenderHost", "levelData"))[4];
    // Bytes 30 to 35 of level 4 hold two three-byte enemy records, and the copy keeps the
    // originals for the restore below.
    byte[] enemies = java.util.Arrays.copyOfRange(level, 30, 36);
    // The first record becomes -1, 0, 0, marking it unused, and the second takes the original
    // first enemy's bytes.
    System.arraycopy(new byte[] {-1, 0, 0, enemies[0], enemies[1], enemies[2]}, 0, level, 30, 6);
    try {
      Emu.open(7);
    } finally {
      // Runs even if open throws, so the shared level table is back as it was for every later
      // test.
      System.arraycopy(enemies, 0, level, 30, 6);
    }
    int unit = 0;
    // Scans the eight-wide records from 969 for the first one whose value is 3.
    while (Emu.st(969 + unit * 8) != 3)
      unit++;
    // Expects the centre of the copied cell: half of st(1) plus st(1) times the column byte. With
    // 16 and 5, that is 8 + 80 = 88.
    assertEquals((Emu.st(1) >> 1) + Emu.st(1) * enemies[1], Emu.st(969 + unit * 8 + 4));
    assertEquals((Emu.st(2) >> 1) + Emu.st(2) * enemies[2], Emu.st(969 + unit * 8 + 5));
  }
}
