/*
 * Builds a small sprite sheet in memory, in the byte layout that SpriteSheet.loadData reads, and
 * calls the methods reflectively. One test plays a held, a one-shot and a looping animation slot.
 * Another draws frames into a 12x12 image and reads back the pixels. The last measures and wraps
 * text with the sheet's two-glyph font.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteSheetTest {
  /**
   * The two palette colours, read back from drawn pixels.
   */
  static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00;

  /** Two modules (4x2, 3x5), two frames, a two-frame animation, two palettes, a font of A and B. */
  static Object sheet() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(bytes);
    // Module count, then each module's width and height: module 0 is 4x2, module 1 is 3x5.
    d.writeShort(2);
    d.writeShort(4); d.writeShort(2);
    d.writeShort(3); d.writeShort(5);
    // Two frames, each with a rectangle at (-2,-1) sized 4x2 and one part showing module f at the
    // same offset with flag 0.
    d.writeShort(2);
    for (int f = 0; f < 2; f++) {
      d.writeShort(-2); d.writeShort(-1); d.writeShort(4); d.writeShort(2);
      d.writeByte(1);
      d.writeShort(f); d.writeShort(-2); d.writeShort(-1); d.writeByte(0);
    }
    // One animation of two frames: frame 0 held one tick, then frame 1 held two.
    d.writeShort(1);
    d.writeByte(2);
    d.writeShort(0); d.writeByte(1);
    d.writeShort(1); d.writeByte(2);
    // Two palettes: red at index 0 and green at index 1.
    d.writeByte(2);
    d.writeInt(RED); d.writeInt(GREEN);
    // The font is present, with height 5, two spacings of 1 and a default advance of 2.
    d.writeByte(1);
    d.writeByte(5); d.writeByte(1); d.writeByte(1); d.writeByte(2);
    // Two glyphs: A maps to module 1 (3 wide) and B to module 0 (4 wide).
    d.writeShort(2);
    d.writeShort('A'); d.writeShort(1);
    d.writeShort('B'); d.writeShort(0);
    Object sheet = Emu.cls("SpriteSheet").newInstance();
    // Parsing starts at offset 0 of the byte array.
    Emu.on(sheet, "loadData", bytes.toByteArray(), 0);
    return sheet;
  }

  @Test
  public void slotsPlayAnimationsToTheirEndOrWrap() throws Exception {
    Object sheet = sheet();
    // Slot 7 plays animation 0 once, and slot 8 plays it looping.
    Emu.on(sheet, "initSprite", 7, 0, false);
    Emu.on(sheet, "initSprite", 8, 0, true);
    Emu.on(sheet, "advanceSprite", 7, true);
    assertEquals("a held slot stays still", 0, ((int[]) Emu.get("SpriteSheet", "spriteFrames"))[7]);
    // After two ticks, both slots show frame 1 (tick 1 ends frame 0, tick 2 is the first of frame
    // 1's two).
    for (int tick = 0; tick < 2; tick++) {
      Emu.on(sheet, "advanceSprite", 7, false);
      Emu.on(sheet, "advanceSprite", 8, false);
    }
    assertEquals(1, Emu.on(sheet, "getFrameTile", 7));
    assertFalse((Boolean) Emu.on(sheet, "isSpriteFinished", 7));
    // The third tick ends frame 1, so slot 7 finishes on it while slot 8 wraps to frame 0.
    Emu.on(sheet, "advanceSprite", 7, false);
    Emu.on(sheet, "advanceSprite", 8, false);
    assertTrue((Boolean) Emu.on(sheet, "isSpriteFinished", 7));
    assertEquals("the last frame stays", 1, Emu.on(sheet, "getFrameTile", 7));
    assertFalse((Boolean) Emu.on(sheet, "isSpriteFinished", 8));
    assertEquals("a looping slot wraps", 0, Emu.on(sheet, "getFrameTile", 8));
  }

  @Test
  public void framesDrawTheirModulesInThePaletteAtTheOrigin() throws Exception {
    Object sheet = sheet();
    // Builds images for palette 1 only, so palette 0 later falls back to plain rectangles.
    Emu.on(sheet, "buildImages", 1, 0, -1, -1);
    Image image = Image.createImage(12, 12);
    Graphics g = image.getGraphics();
    Emu.on(sheet, "setCurrentIndex", 1);
    // Frame 0 at (6,6) covers x 4 to 7 and y 5 to 6, the 4x2 module moved by (-2,-1), and the
    // asserts probe inside and just outside that box.
    Emu.on(sheet, "drawTileFrames", g, 0, 6, 6, 0, 0, 0);
    int[] argb = new int[144];
    image.getRGB(argb, 0, 12, 0, 0, 12, 12);
    assertEquals(GREEN, argb[5 * 12 + 4]);
    assertEquals(GREEN, argb[6 * 12 + 7]);
    assertTrue(argb[5 * 12 + 3] != GREEN && argb[5 * 12 + 8] != GREEN && argb[7 * 12 + 4] != GREEN);
    Emu.on(sheet, "setCurrentIndex", 0);
    // Frame 1 at (3,3) with flag 1 is mirrored. Its 3-wide part then spans x 2 to 4 from y 2, so
    // (4,2) is red and (5,2) is not.
    Emu.on(sheet, "drawTileFrames", g, 1, 3, 3, 1, 0, 0);
    image.getRGB(argb, 0, 12, 0, 0, 12, 12);
    assertEquals("mirrored, module 1 (3 wide) ends at x + 2 when unbuilt palettes draw plain rectangles", RED, argb[2 * 12 + 4]);
    assertTrue(argb[2 * 12 + 5] != RED);
  }

  @Test
  public void textIsMeasuredAndWrappedByTheFont() throws Exception {
    Object sheet = sheet();
    // The bar breaks the line, and "~1" is a code that adds no width.
    Emu.on(sheet, "measureText", "AB|~1A");
    assertEquals("A is 3 + 1 and B 4 + 1; ~1 has no width", 9, Emu.get("SpriteSheet", "maxLineWidth"));
    assertEquals("two lines of 5 with a spacing of 1", 11, Emu.get("SpriteSheet", "textHeight"));
    // At width 12, each 9-wide "AB" needs a line of its own, giving 3. The same text with 1 in
    // place of 3 gives 18.
    assertEquals(3, Emu.on(sheet, "drawWrappedText", null, "AB AB AB", 0, 0, 12, -1, -1, 20, 3, true));
    assertEquals(18, Emu.on(sheet, "drawWrappedText", null, "AB AB AB", 0, 0, 12, -1, -1, 20, 1, true));
    // At width 30, "AB AB" (9 + 3 + 9 = 21) fits on one line, and the bar forces the second.
    assertEquals(2, Emu.on(sheet, "drawWrappedText", null, "AB AB|B", 0, 0, 30, -1, -1, 20, 3, true));
    assertEquals("AB, a space (default advance 2 + 1), AB", 21, Emu.get("SpriteSheet", "maxLineWidth"));
  }
}
