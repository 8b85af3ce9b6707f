/*
 * Checks campaign progress and pause handling. finishSlot boots, clears progress and runs
 * advanceLevelStep once for a slot whose frameCounter starts at that slot's price, and the results
 * at totals either side of 200000 are compared. The pause test plays game 9, opens the pause menu,
 * resumes, hides and shows the canvas, resumes again, then finishes with GOOD.
 */
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class FlowTest {
  static void finishSlot(int slot, int total) throws Exception {
    Emu.boot();
    Emu.call("RenderHost", "resetProgress");
    Emu.set("RenderHost", "gameMode", 0);
    Emu.set("RenderHost", "difficulty", (byte) 1);
    Emu.set("RenderHost", "bonusCounter", slot);
    // frameCounter starts at the slot's price; -1 after one step means its sequence ended.
    Emu.set("RenderHost", "frameCounter", ((int[]) Emu.get("RenderHost", "itemPrices"))[slot]);
    Emu.set("RenderHost", "totalBonus", total);
    Emu.call("RenderHost", "advanceLevelStep");
    assertEquals("the slot's sequence is over", -1, Emu.i("frameCounter"));
  }

  @Test
  public void aCampaignSlotClearedAtItsThresholdUnlocksTheNextAndKeepsItsRecord() throws Exception {
    finishSlot(0, 250000);
    byte[] slots = (byte[]) Emu.get("RenderHost", "bufferSix");
    assertEquals(1, slots[0]);
    assertEquals("the next slot plays its unlock", -3, slots[1]);
    // The record of slot 0 sits at levelCosts[1 * 6 + 0], index 6.
    assertEquals(250000, ((int[]) Emu.get("RenderHost", "levelCosts"))[1 * 6 + 0]);
    finishSlot(0, 199999);
    slots = (byte[]) Emu.get("RenderHost", "bufferSix");
    assertEquals("below 200000 the slot stays open", 0, slots[0]);
    assertEquals(-2, slots[1]);
  }

  /** A call comes in: the platform hides the canvas, then shows it again. The phase that follows. */
  static int interrupt() {
    try {
      Emu.on(Emu.canvas, "hideNotify");
      Emu.on(Emu.canvas, "showNotify");
      return Emu.phase();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @Test
  public void resumeFromThePauseMenuRestoresThePhaseAndAnInterruptionOpensIt() throws Exception {
    Emu.set("RenderHost", "random", new Random(1));
    // seen holds the frame of the pause press, the phase after it, resume pressed, the phase after
    // resume, the phase after the interruption and second resume pressed; each branch returns, so
    // one stage passes per frame.
    final int[] seen = new int[6];
    Emu.play(9, 0, 1, frame -> {
      int phase = Emu.phase();
      if (seen[0] == 0 && phase == 9 && Emu.st(0) == 1) {
        seen[0] = frame;
        return 0x1000; // left soft key: the pause menu
      }
      if (seen[0] > 0 && seen[1] == 0) {
        seen[1] = phase;
        return 0;
      }
      if (seen[1] == 17 && seen[2] == 0) {
        seen[2] = 1;
        return 0x40000; // resume, the first item
      }
      if (seen[2] == 1 && seen[3] == 0) {
        seen[3] = phase;
        seen[4] = interrupt();
        return 0;
      }
      if (seen[4] == 17 && seen[5] == 0) {
        seen[5] = 1;
        return 0x40000;
      }
      return seen[5] == 0 ? 0 : LaunchGameTest.GOOD.applyAsInt(frame);
    }, 8000);
    assertEquals(17, seen[1]);
    assertEquals(9, seen[3]);
    assertEquals("the pause menu, over phase 9", 17, seen[4]);
  }
}
