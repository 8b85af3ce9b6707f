import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Game 11: pick a train and throw at it as it passes in front of the player. */
public class TracksGameTest {
  static boolean inFront(int track) {
    try {
      short[] t = ((short[][]) Emu.get("RenderHost", "enemies"))[track];
      return Math.abs(t[5] - t[4] * t[7] / 2 - 120) <= 40;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @Test
  public void hittingEachTrainInFrontFillsTheMeterAndLettingThemPassLosesTheLives() throws Exception {
    final int[] seen = new int[3];
    Emu.set("RenderHost", "random", new Random(1));
    assertTrue(Emu.play(11, 0, 1, frame -> {
      seen[0] = Emu.st(24);
      int target = Emu.st(1);
      return target >= 0 && frame % 2 == 1 && inFront(target) ? 0x40000 : 0;
    }, 60000));
    assertEquals("the meter is full", 100, seen[0]);
    Emu.set("RenderHost", "random", new Random(1));
    assertFalse(Emu.play(11, 0, 1, frame -> {
      seen[1] = Emu.st(12);
      return 0;
    }, 60000));
    assertEquals("a life for each train that passed", 0, seen[1]);
  }

  @Test
  public void aThrowWithNoTrainInFrontCostsALife() throws Exception {
    final int[] lives = {-1, -1};
    Emu.set("RenderHost", "random", new Random(1));
    assertFalse(Emu.play(11, 0, 1, frame -> {
      if (Emu.st(0) == 1 && lives[0] < 0) lives[0] = Emu.st(12);
      if (lives[0] >= 0 && lives[1] < 0 && Emu.st(20) == 1) {
        lives[1] = 0;
        return 0x40000; // before any train has come in front
      }
      if (lives[1] == 0 && Emu.st(20) == 0) lives[1] = Emu.st(12);
      return 0;
    }, 60000));
    assertEquals(lives[0] - 1, lives[1]);
  }
}
