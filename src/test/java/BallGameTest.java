/*
 * Plays game 6 twice from the same seed: steered by COLLECT it must win with st(15) past st(7),
 * and holding left every frame it must lose with st(40) at zero on the last frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.function.IntUnaryOperator;

import org.junit.Test;

/** Game 6: steer the ball down the corridor. */
public class BallGameTest {
  static final int LEFT = 0x8000, RIGHT = 0x10000;

  /**
   * Corridor middle: the left edge at st(15) plus ahead, plus half of st(6); reflection errors are
   * rethrown unchecked so the lambda can call it.
   */
  static int centreAhead(int ahead) {
    try {
      return (Integer) Emu.call("RenderHost", "terrainLeftAt", Emu.st(15) + ahead) + Emu.st(6) / 2;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** Keeps to the middle of the corridor ahead, turning toward the nearest item close below. */
  static final IntUnaryOperator COLLECT = frame -> {
    if (Emu.st(0) != 1) return 0;
    int target = centreAhead(48);
    for (int e = 0; e < 40; e++) {
      // Items are 40 records of 12 ints from 116, so record 2 starts at 140; one is chased if
      // st(b) is 1..3, st(b + 1) is zero, it lies 1..119 below and it is within 70 of the target.
      int b = 116 + e * 12, dy = Emu.st(b + 7) - Emu.st(15);
      if (Emu.st(b) > 0 && Emu.st(b) < 4 && Emu.st(b + 1) == 0 && dy > 0 && dy < 120 && Math.abs(Emu.st(b + 6) - target) < 70)
        target = Emu.st(b + 6);
    }
    // st(12) adds a fraction in 256ths of 8 pixels, e.g. 64 adds 2; the 6-pixel dead zone either
    // side of the target holds the keys off near it.
    int x = Emu.st(14) + Emu.st(12) * 8 / 256;
    return x < target - 6 ? RIGHT : x > target + 6 ? LEFT : 0;
  };

  @Test
  public void keepingToTheCorridorAndCollectingWinsAndHuggingAWallLoses() throws Exception {
    final int[] last = new int[3];
    Emu.set("RenderHost", "random", new Random(1));
    assertTrue(Emu.play(6, 0, 1, frame -> {
      last[0] = Emu.st(15) - Emu.st(7);
      return COLLECT.applyAsInt(frame);
    }, 40000));
    assertTrue("past the finish line", last[0] > 0);
    Emu.set("RenderHost", "random", new Random(1));
    assertFalse(Emu.play(6, 0, 1, frame -> {
      last[1] = Emu.st(40);
      return LEFT;
    }, 40000));
    assertEquals("every life lost on the wall", 0, last[1]);
  }
}
