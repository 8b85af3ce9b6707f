import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Game 7: a press starts the player moving, and he keeps his direction until a wall. */
public class MazeGameTest {
  static final int RIGHT = 0x10000, DOWN = 0x20000;

  @Test
  public void eatingEveryPillWinsAndWaitingForTheEnemiesLoses() throws Exception {
    Emu.set("RenderHost", "random", new Random(1));
    assertTrue("the pills lie along the top corridor", Emu.play(7, 0, 1,
        frame -> Emu.st(0) == 0 && frame % 2 == 0 ? 0 : RIGHT, 30000));
    Emu.set("RenderHost", "random", new Random(1));
    assertFalse("caught until no life is left", Emu.play(7, 0, 1,
        frame -> Emu.st(0) == 0 && frame % 2 == 1 ? DOWN : 0, 30000));
  }
}
