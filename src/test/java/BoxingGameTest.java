import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;

/** Game 12: the rounds run by the clock, so the game is paced at 10 ms a frame. */
public class BoxingGameTest {
  @Test
  public void aFighterWhoNeverPunchesLosesTheMatch() throws Exception {
    Emu.frameMillis = 10;
    try {
      Emu.set("RenderHost", "random", new Random(1));
      Emu.set("RenderHost", "bonusFlag", 2); // the opponent is fighter 2, from animation 74 of sheet 71
      final int[] rounds = new int[1];
      final int[] anims = {0, 0}; // the highest animation the fighters started on sheet 71, and its count
      assertFalse(Emu.play(12, 0, 1, frame -> {
        rounds[0] = Math.max(rounds[0], Emu.st(1));
        try {
          int[] started = (int[]) Emu.get("SpriteSheet", "slotAnim");
          anims[0] = Math.max(anims[0], Math.max(started[0], started[1]));
          if (anims[1] == 0) {
            Object sheet = ((Object[]) Emu.get("RenderHost", "sprites"))[71];
            Field f = sheet.getClass().getDeclaredField("animFrames");
            f.setAccessible(true);
            anims[1] = ((int[][]) f.get(sheet)).length;
          }
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
        return 0;
      }, 100000));
      assertTrue("the match went to at least its first round", rounds[0] >= 1);
      assertTrue("sheet 71 holds animation " + anims[0], anims[0] < anims[1]);
    } finally {
      Emu.frameMillis = 0;
    }
  }

  @Test
  public void threeLightPunchesInARowEndInTheComboStrike() throws Exception {
    Emu.frameMillis = 10;
    try {
      Emu.set("RenderHost", "random", new Random(1));
      Emu.set("RenderHost", "cheatEnabled", true); // '*' ends the match once the strike is seen
      final boolean[] strike = new boolean[1];
      Emu.play(12, 0, 1, frame -> {
        strike[0] |= Emu.st(2) == 32;
        return strike[0] ? 0x800 : Emu.st(2) == 1 && frame % 2 == 0 ? 0x40000 : 0;
      }, 100000);
      assertTrue(strike[0]);
    } finally {
      Emu.frameMillis = 0;
      Emu.set("RenderHost", "cheatEnabled", false);
    }
  }
}
