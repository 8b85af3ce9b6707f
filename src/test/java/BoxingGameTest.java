import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Game 12: the rounds run by the clock, so the game is paced at 10 ms a frame. */
public class BoxingGameTest {
  @Test
  public void aFighterWhoNeverPunchesLosesTheMatch() throws Exception {
    Emu.frameMillis = 10;
    try {
      Emu.set("RenderHost", "random", new Random(1));
      final int[] rounds = new int[1];
      assertFalse(Emu.play(12, 0, 1, frame -> {
        rounds[0] = Math.max(rounds[0], Emu.st(1));
        return 0;
      }, 100000));
      assertTrue("the match went to at least its first round", rounds[0] >= 1);
    } finally {
      Emu.frameMillis = 0;
    }
  }
}
