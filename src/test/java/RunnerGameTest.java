import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.function.IntUnaryOperator;

import org.junit.Test;

/** Game 8: the runner runs by itself; fire jumps or kicks the object ahead and shakes off grabbers. */
public class RunnerGameTest {
  static final int FIRE = 0x40000;

  /** Fires when the nearest object is within 40 px, and mashes fire while grabbed. */
  static final IntUnaryOperator JUMPER = frame ->
      (Emu.st(6) == 5 || Emu.st(20) >= 0 && Emu.st(21) < 40) && frame % 2 == 0 ? FIRE : 0;

  @Test
  public void clearingEveryObjectWinsAndRunningIntoThemLosesTheLives() throws Exception {
    final int[] lives = new int[2];
    Emu.set("RenderHost", "random", new Random(1));
    assertTrue("all the objects that can retire have", Emu.play(8, 0, 1, frame -> {
      lives[0] = Emu.st(7);
      return JUMPER.applyAsInt(frame);
    }, 60000));
    assertTrue(lives[0] > 0);
    Emu.set("RenderHost", "random", new Random(1));
    assertFalse(Emu.play(8, 8, 1, frame -> {
      lives[1] = Emu.st(7);
      return 0;
    }, 60000));
    assertEquals(0, lives[1]);
  }
}
