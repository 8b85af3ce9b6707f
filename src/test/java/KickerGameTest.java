import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.function.IntUnaryOperator;

import org.junit.Test;

/** Game 10: kick the ball off the kicker and keep it in play until every target is down. */
public class KickerGameTest {
  static final int FIRE = 0x40000, LEFT = 0x8000, RIGHT = 0x10000;

  /** Kicks a resting ball, then keeps the kicker's middle under the ball. */
  static final IntUnaryOperator KEEPER = frame -> {
    if (Emu.st(1) == 0) return frame % 2 == 0 ? FIRE : 0;
    int middle = Emu.st(26) + 35, ball = Emu.st(15);
    return middle > ball + 6 ? LEFT : middle < ball - 6 ? RIGHT : 0;
  };

  @Test
  public void keepingTheBallInPlayClearsTheTargetsAndLettingItGoLosesTheLives() throws Exception {
    final int[] left = new int[2], height = new int[1];
    Emu.set("RenderHost", "random", new Random(1));
    assertTrue(Emu.play(10, 0, 1, frame -> {
      left[0] = Emu.st(40);
      height[0] = Math.max(height[0], Emu.st(17));
      return KEEPER.applyAsInt(frame);
    }, 60000));
    assertEquals("no target standing", 0, left[0]);
    assertTrue("a kick lifts the ball", height[0] > 0);
    Emu.set("RenderHost", "random", new Random(1));
    assertFalse(Emu.play(10, 0, 1, frame -> {
      left[1] = Emu.st(20);
      return Emu.st(1) == 0 ? KEEPER.applyAsInt(frame) : LEFT;
    }, 60000));
    assertEquals("no life left", 0, left[1]);
  }
}
