/*
 * Drives the menu screens by number through the harness: it presses keys, then checks RenderHost
 * fields or the record store. Four tests cover saving: the language choice, a progress reset that
 * keeps the language, a full save and load round trip, and the defaults written when the record
 * store is gone. Two more check the exit confirmation and a hidden key sequence on screen 2. Each
 * test starts with Emu.boot.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenusTest {
  static final int UP = 0x4004, DOWN = 0x20100, SELECT = 0x41020;

  @Test
  public void theLanguageChoiceIsSavedAndReadBack() throws Exception {
    Emu.boot();
    // The screen returned to after the language menu, checked below through Emu.next.
    Emu.set("RenderHost", "menuChoice", 57);
    Emu.open(86);
    // DOWN moves to the second entry, and SELECT picks it, setting language code 1.
    Emu.press(DOWN);
    Emu.press(SELECT);
    assertEquals(1, Emu.i("languageCode"));
    assertEquals("back to the options", 57, Emu.next());
    // Clearing the field and reloading shows that the choice was written to the store, not only
    // set in memory.
    Emu.set("RenderHost", "languageCode", 0);
    Emu.call("RenderHost", "loadRecords");
    assertEquals(1, Emu.i("languageCode"));
  }

  @Test
  public void resetProgressKeepsTheLanguage() throws Exception {
    Emu.boot();
    // Language 2, a bufferEight byte of -1 and a best score of 5000 are values the reset must
    // visibly overwrite or keep.
    Emu.set("RenderHost", "languageCode", 2);
    ((byte[]) Emu.get("RenderHost", "bufferEight"))[3] = -1;
    ((int[]) Emu.get("RenderHost", "bestScores"))[1] = 5000;
    Emu.open(63);
    Emu.press(UP);
    Emu.press(SELECT);
    // Reloading from the store proves the reset was saved, not only applied in memory.
    Emu.call("RenderHost", "loadRecords");
    assertEquals(2, Emu.i("languageCode"));
    // Expected post-reset values: -2 in bufferEight[3] and 1000 in bestScores[1].
    assertEquals(-2, ((byte[]) Emu.get("RenderHost", "bufferEight"))[3]);
    assertEquals(1000, ((int[]) Emu.get("RenderHost", "bestScores"))[1]);
  }

  @Test
  public void theRecordRoundTripsThroughTheRecordStore() throws Exception {
    Emu.boot();
    // Every kind of saved field gets a distinct nonzero value: byte, int, int array entries and a
    // byte array entry.
    Emu.set("RenderHost", "difficulty", (byte) 2);
    Emu.set("RenderHost", "bonus", 123456);
    int[] levelCosts = (int[]) Emu.get("RenderHost", "levelCosts");
    int[] bestTimes = (int[]) Emu.get("RenderHost", "bestTimes");
    byte[] slots = (byte[]) Emu.get("RenderHost", "bufferSix");
    levelCosts[17] = 987654;
    bestTimes[11] = 4321;
    slots[5] = 3;
    Emu.call("RenderHost", "saveRecords");
    // Zeroing everything after the save means only loadRecords can bring the values back.
    levelCosts[17] = bestTimes[11] = slots[5] = 0;
    Emu.set("RenderHost", "bonus", 0);
    Emu.set("RenderHost", "difficulty", (byte) 0);
    Emu.call("RenderHost", "loadRecords");
    assertEquals(987654, levelCosts[17]);
    assertEquals(4321, bestTimes[11]);
    assertEquals(3, slots[5]);
    assertEquals(123456, Emu.i("bonus"));
    assertEquals(2, Emu.i("difficulty"));
  }

  @Test
  public void aMissingRecordResetsProgress() throws Exception {
    Emu.boot();
    ((int[]) Emu.get("RenderHost", "bestScores"))[2] = 5;
    Emu.call("RenderHost", "saveRecords");
    // Deleting the store after a save leaves loadRecords with no record to read.
    RecordStore.deleteRecordStore("FT_GL");
    Emu.call("RenderHost", "loadRecords");
    assertEquals(70000, ((int[]) Emu.get("RenderHost", "bestScores"))[2]);
    // Slot 0 is 0 and the other five are -2 after the reset.
    assertArrayEquals(new byte[] {0, -2, -2, -2, -2, -2}, (byte[]) Emu.get("RenderHost", "bufferSix"));
    RecordStore store = RecordStore.openRecordStore("FT_GL", false);
    // The reset record is written back at once, as a 250-byte record 1.
    assertEquals("the reset is saved", 250, store.getRecord(1).length);
    store.closeRecordStore();
  }

  @Test
  public void exitConfirmClearsTheRunLoopBitAndNoReturnsToTheTitle() throws Exception {
    Emu.boot();
    // Sets bit 0 of flags2, which the confirmed exit must clear.
    Emu.set("RenderHost", "flags2", 1);
    Emu.open(56);
    Emu.press(SELECT);
    // SELECT straight away answers no, so the next screen is 2.
    assertEquals("the cursor starts on no", 2, Emu.next());
    Emu.open(56);
    // UP moves the cursor to yes before the key below confirms it.
    Emu.press(UP);
    javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
    Emu.set("RenderHost", "needsInit", false);
    // Key code -5 is sent through the canvas's own keyPressed, not through Emu.press.
    Emu.on(Emu.canvas, "keyPressed", -5);
    Emu.on(Emu.canvas, "paintFrame", g);
    Emu.on(Emu.canvas, "paintFrame", g); // a repaint before the run loop stops
    assertEquals(0, Emu.i("flags2") & 1);
  }

  @Test
  public void theHiddenTitleSequenceTogglesCheatMode() throws Exception {
    Emu.boot();
    Emu.set("RenderHost", "cheatEnabled", false);
    Emu.set("RenderHost", "showIntro", false);
    Emu.open(2);
    // The first five keys of the sequence must not toggle the mode yet.
    for (int key : new int[] {8, 0x80, 4, 8, 0x80})
      Emu.press(key);
    assertFalse((Boolean) Emu.get("RenderHost", "cheatEnabled"));
    // The sixth key completes the sequence and turns cheat mode on.
    Emu.press(4);
    assertTrue((Boolean) Emu.get("RenderHost", "cheatEnabled"));
  }
}
