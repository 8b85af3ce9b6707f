import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.function.IntUnaryOperator;

import org.junit.Test;

/** Game 5: press the key of each note's lane as it crosses the hit point; holds are held. Song time is the clock's, so frames take 30 ms. */
public class RhythmGameTest {
  static final int[] LANE_KEYS = {0x4000, 0x20000, 0x8000, 0x10000, 0x40000};
  static int last;

  /** Presses the lane key of a note in the hit window, and keeps holding a hold being played. */
  static final IntUnaryOperator PLAYER = frame -> {
    int keys = 0;
    for (int i = 0; i < 12; i++) {
      int slot = 67 + i * 8, lane = Emu.st(slot + 7);
      if (Emu.st(slot) == 3 && lane >= 0) keys |= LANE_KEYS[lane];
      if (Emu.st(slot) == 1 && Math.abs(Emu.st(slot + 3)) <= 20 && lane >= 0 && (last & LANE_KEYS[lane]) == 0) keys |= LANE_KEYS[lane];
    }
    return last = keys;
  };

  @Test
  public void hittingTheNotesClearsTheSongAndMissingThemRunsOutOfHealth() throws Exception {
    Emu.frameMillis = 30;
    try {
      final int[] health = new int[2];
      Emu.set("RenderHost", "random", new Random(1));
      assertTrue(Emu.play(5, 0, 1, frame -> {
        health[0] = Emu.st(36);
        return PLAYER.applyAsInt(frame);
      }, 100000));
      assertTrue(health[0] > 0);
      Emu.set("RenderHost", "random", new Random(1));
      assertFalse(Emu.play(5, 0, 1, frame -> {
        health[1] = Emu.st(36);
        return 0;
      }, 100000));
      assertEquals(0, health[1]);
    } finally {
      Emu.frameMillis = 0;
    }
  }

  @Test
  public void theLastNoteWithEverySlotBusyStillStartsTheEndCountdown() throws Exception {
    Emu.boot();
    Emu.load(2, 0);
    Emu.set("RenderHost", "levelIndex", (byte) 0);
    Emu.open(5);
    int[] state = (int[]) Emu.get("RenderHost", "state");
    for (int i = 0; i < 12; i++)
      state[67 + i * 8] = 1;
    state[29] = state[32] - 2;
    state[43] = state[34];
    Emu.call("RenderHost", "spawnNote");
    assertTrue(state[40] > 0);
  }
}
