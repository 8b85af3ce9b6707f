import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.function.IntUnaryOperator;

import org.junit.Test;

/** Game 9: pick an angle, then a power, and fly past the target. */
public class LaunchGameTest {
  static final int FIRE = 0x40000;

  /** Fires at an angle of 40..50 and a power of 95 or more, then throws in the air whenever it can, every fourth frame. */
  static final IntUnaryOperator GOOD = frame -> {
    if (Emu.st(0) == 1 && Emu.st(14) >= 40 && Emu.st(14) <= 50) return FIRE;
    if (Emu.st(0) == 0 && Emu.st(12) >= 95) return FIRE;
    return Emu.st(0) == 3 && frame % 4 == 0 ? FIRE : 0;
  };

  /** Fires as soon as each gauge moves. */
  static final IntUnaryOperator HASTY = frame -> (Emu.st(0) == 1 && Emu.st(14) > 5) || (Emu.st(0) == 0 && Emu.st(12) > 5) ? FIRE : 0;

  @Test
  public void aStrongLaunchPassesTheTargetAndAWeakOneFallsShort() throws Exception {
    final int[] label = {-2}; // the text over the player as the flight starts, -1 for none
    Emu.set("RenderHost", "random", new Random(1));
    assertTrue(Emu.play(9, 0, 1, frame -> {
      if (Emu.st(0) == 3 && label[0] == -2) label[0] = Emu.st(41);
      return GOOD.applyAsInt(frame);
    }, 5000));
    assertEquals("the top grade", 5, Emu.i("levelSlot"));
    assertEquals("no label until an action is used", -1, label[0]);
    Emu.set("RenderHost", "random", new Random(1));
    assertFalse(Emu.play(9, 0, 1, HASTY, 5000));
    assertEquals("the lowest grade", 0, Emu.i("levelSlot"));
  }

  @Test
  public void arcadeRecordsTheDistanceOnlyWhenItIsBetter() throws Exception {
    Emu.set("RenderHost", "random", new Random(2));
    Emu.boot();
    ((int[]) Emu.get("RenderHost", "bestScores"))[2] = 1;
    Emu.call("RenderHost", "saveRecords");
    assertTrue("a new record", Emu.play(9, 9, 2, GOOD, 8000));
    int best = ((int[]) Emu.get("RenderHost", "bestScores"))[2];
    assertTrue(best > 1000);
    assertEquals("no to the retry question: the loader, then", 0, Emu.next());
    assertEquals("the arcade list", 72, ((int[]) Emu.get("RenderHost", "commandQueue"))[Emu.i("levelKind") + 1 & 7]);
    Emu.set("RenderHost", "random", new Random(2));
    assertFalse("no record", Emu.play(9, 9, 2, HASTY, 8000));
    assertEquals(best, ((int[]) Emu.get("RenderHost", "bestScores"))[2]);
  }
}
