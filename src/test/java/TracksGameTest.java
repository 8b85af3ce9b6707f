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

  static Thread music;

  /**
   * From the first frame of play, the sound is on and the game's music loop runs on a thread of
   * its own, as in the MIDlet; in phase 10, once the loop has taken the queued track, tune[k] keeps
   * the track that is playing.
   */
  static void ending(int[] tune, int k) {
    try {
      if (music == null) {
        Emu.set("RenderHost", "musicOn", true);
        music = new Thread(() -> {
          try {
            Emu.call("RenderHost", "musicLoop");
          } catch (Exception e) {
            throw new IllegalStateException(e);
          }
        });
        music.setDaemon(true);
        music.start();
      }
      if (Emu.phase() == 10) {
        for (int wait = 0; wait < 500 && Emu.i("pendingTrack") >= 0; wait++)
          Thread.sleep(10); // until the loop has taken the queued track
        tune[k] = Emu.i("commandBase");
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static void stopMusic() throws Exception {
    Emu.set("RenderHost", "flags2", 0);
    music.join();
    music = null;
    Emu.set("RenderHost", "musicOn", false);
  }

  @Test
  public void hittingEachTrainInFrontFillsTheMeterAndLettingThemPassLosesTheLives() throws Exception {
    final int[] seen = new int[3];
    final int[] tune = {-1, -1};
    Emu.set("RenderHost", "random", new Random(1));
    assertTrue(Emu.play(11, 0, 1, frame -> {
      seen[0] = Emu.st(24);
      ending(tune, 0);
      int target = Emu.st(1);
      return target >= 0 && frame % 2 == 1 && inFront(target) ? 0x40000 : 0;
    }, 60000));
    stopMusic();
    assertEquals("the meter is full", 100, seen[0]);
    assertEquals("the win tune plays through phase 10", 6, tune[0]);
    Emu.set("RenderHost", "random", new Random(1));
    assertFalse(Emu.play(11, 0, 1, frame -> {
      seen[1] = Emu.st(12);
      ending(tune, 1);
      return 0;
    }, 60000));
    stopMusic();
    assertEquals("a life for each train that passed", 0, seen[1]);
    assertEquals("the lose tune plays through phase 10", 7, tune[1]);
  }

  @Test
  public void theArcadeStepsUpItsTiersAsTheTrainsCome() throws Exception {
    final int[] top = new int[2]; // the tier and the train speed reached
    Emu.set("RenderHost", "random", new Random(1));
    Emu.play(11, 9, 2, frame -> {
      top[0] = Math.max(top[0], Emu.st(32));
      top[1] = Math.max(top[1], Emu.st(4));
      int target = Emu.st(1);
      return top[0] < 6 && frame < 20000 && target >= 0 && frame % 2 == 1 && inFront(target) ? 0x40000 : 0;
    }, 60000);
    assertEquals("tiers 0, 3 and 6", 6, top[0]);
    assertTrue("the trains run faster", top[1] > 2);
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
