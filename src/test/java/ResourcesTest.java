/*
 * Checks that each game state loads the resources its screens draw, through Emu.load and
 * reflection on RenderHost's arrays. It also checks the cosine lookup built from the packed table,
 * and that each of the three text languages holds all 526 entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

public class ResourcesTest {
  static void load(int state, int level) throws Exception {
    // Emu.load's boolean result is asserted, so a state that does not finish loading fails here
    // with its number.
    assertTrue("state " + state + " loads within the loader's 31 steps", Emu.load(state, level));
  }

  /**
   * Reads the array with java.lang.reflect.Array, so one helper serves sprite, byte and int arrays
   * alike.
   */
  static void assertLoaded(String field, int... slots) throws Exception {
    Object array = Emu.get("RenderHost", field);
    for (int slot : slots)
      assertNotNull(field + "[" + slot + "]", Array.get(array, slot));
  }

  @Test
  public void eachStateLoadsWhatItsScreensDraw() throws Exception {
    Emu.screen();
    load(0, 0);
    assertLoaded("sprites", 1, 2, 3, 4, 6, 15, 74);
    // Results are scaled by 4096: cos 0 is 4096, cos 90 is 0 and cos 180 is -4096.
    assertEquals(4096, Emu.call("RenderHost", "lookupCos", 0));
    assertEquals(0, Emu.call("RenderHost", "lookupCos", 90));
    assertEquals(-4096, Emu.call("RenderHost", "lookupCos", 180));
    load(1, 0);
    assertLoaded("sprites", 1, 2, 3, 4, 7, 8, 12, 13, 14, 15, 16);
    assertLoaded("byteTableB", 0, 3, 4);
    // Set before the game states load, so loads that read these fields see fixed values.
    Emu.set("RenderHost", "avatar", 2);
    Emu.set("RenderHost", "bonusFlag", 6);
    // States 2 to 9 at level 3 each need levelData entry 0 and the entry matching their own state
    // number.
    for (int state = 2; state <= 9; state++) {
      load(state, 3);
      assertLoaded("levelData", 0, state);
      assertLoaded("sprites", 5, 9, 17, 23, 27);
      assertLoaded("byteTableB", 4, 6, 7);
    }
    assertLoaded("sprites", 31, 71);
    // With no slots listed, this only checks that the field can be read.
    assertLoaded("levelIntRecords");
    load(2, 3);
    assertLoaded("levelIntRecords", 3);
    load(4, 3);
    assertLoaded("levelData2", 3);
    load(11, 0);
    assertLoaded("sprites", 18, 19, 20);
  }

  @Test
  public void textsHoldEveryIndexInEachLanguage() throws Exception {
    // languageCode selects which of the three text resources loadTexts reads.
    for (int language = 0; language < 3; language++) {
      Emu.set("RenderHost", "languageCode", language);
      Emu.call("RenderHost", "loadTexts");
      String[] texts = (String[]) Emu.get("RenderHost", "texts");
      assertEquals(526, texts.length);
      // Entry 525 is the last index and holds a comma.
      assertEquals(",", texts[525]);
    }
  }
}
