import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.function.IntUnaryOperator;

import org.junit.Test;

/** Game 8: the runner runs by itself; fire jumps or kicks the object ahead and shakes off grabbers. */
public class RunnerGameTest {
  static final int FIRE = 0x40000;

  /**
   * Fires when the nearest object is within 40 px, but not at a ball it has kicked (sequence 20),
   * which would hold the kick until another object hits; mashes fire while grabbed.
   */
  static final IntUnaryOperator JUMPER = frame ->
      (Emu.st(6) == 5 || Emu.st(20) >= 0 && Emu.st(21) < 40 && !kicked(Emu.st(20))) && frame % 2 == 0 ? FIRE : 0;

  static boolean kicked(int obj) {
    try {
      return ((int[]) Emu.get("SpriteSheet", "slotAnim"))[obj + 5] == 20 && Emu.st(50 + obj + 50) == 3;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** Level objects (from object 3 on) that have not retired. */
  static int ahead() {
    int left = 0;
    for (int obj = 3; obj < Emu.st(25); obj++)
      if (Emu.st(50 + obj) != 3) left++;
    return left;
  }

  @Test
  public void clearingEveryObjectWinsAndRunningIntoThemLosesTheLives() throws Exception {
    final int[] lives = new int[2];
    final int[] seen = {-1, -1}; // level objects ahead at the hand-over and at the win
    Emu.set("RenderHost", "random", new Random(1));
    assertTrue("all the objects that can retire have", Emu.play(8, 0, 1, frame -> {
      lives[0] = Emu.st(7);
      if (Emu.phase() == 9 && seen[0] < 0) seen[0] = Emu.st(50 + 3) != 3 && Emu.st(50 + 3 + 200) > Emu.st(12) ? ahead() : 0;
      if (Emu.phase() == 10 && seen[1] < 0) seen[1] = ahead();
      return JUMPER.applyAsInt(frame);
    }, 60000));
    assertTrue(lives[0] > 0);
    assertTrue("the player has control before the first object", seen[0] > 0);
    assertEquals("no level object is left ahead at the win", 0, seen[1]);
    Emu.set("RenderHost", "random", new Random(1));
    assertFalse(Emu.play(8, 8, 1, frame -> {
      lives[1] = Emu.st(7);
      return 0;
    }, 60000));
    assertEquals(0, lives[1]);
  }
}
