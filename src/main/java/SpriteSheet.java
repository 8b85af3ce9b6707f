import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite sheet of RenderHost.sprites[]: modules (plain rectangles, the art is missing), frames
 * made of placed modules, animations played in numbered slots, palettes and a bitmap font. The
 * slot state is static and shared by all sheets, as the screens number their slots apart.
 */
public class SpriteSheet {
  static final int MAX_SLOTS = 400;

  /** Per slot: the frame index within the slot's animation. */
  public static int[] spriteFrames = new int[MAX_SLOTS];
  static int[] slotAnim = new int[MAX_SLOTS];
  static int[] slotTimer = new int[MAX_SLOTS];
  static boolean[] slotLoop = new boolean[MAX_SLOTS];
  static boolean[] slotDone = new boolean[MAX_SLOTS];

  /** Set by every text call: the widest line and the block height, in pixels. */
  public static int maxLineWidth;
  public static int textHeight;
  /** The last wrap: start and end offset of each line, two entries a line. */
  public static int[] lineBreaks = new int[150];
  public static int lineCount;

  public int imageCount;
  public int moduleCount;
  public Image[][] frameImages;
  /** Per frame: x, y, width and height of its box, relative to the frame's origin. */
  public int[] tileExtras;
  public int fontHeight = 10;
  public int lineSpacing;
  public int drawMode;

  int[] moduleW;
  int[] moduleH;
  int[][] frameParts;
  int[][] animFrames;
  int[][] animTicks;
  int[] colors;
  int palette;
  int charSpacing;
  int defaultAdvance = 6;
  char[] glyphChars = new char[0];
  int[] glyphModules = new int[0];

  /**
   * Reads a sheet, big-endian:
   * u16 M, M x {u16 w, u16 h} modules;
   * u16 F, F x {s16 boxX, s16 boxY, s16 boxW, s16 boxH, u8 P, P x {u16 module, s16 dx, s16 dy, u8 flags}} frames;
   * u16 A, A x {u8 K, K x {u16 frame, u8 ticks}} animations;
   * u8 C, C x {s32 argb} palettes (the placeholder colour of each);
   * u8 hasFont, then if 1: u8 fontHeight, s8 lineSpacing, s8 charSpacing, u8 defaultAdvance,
   * u16 G, G x {u16 char, u16 module} glyphs.
   */
  public void loadData(byte[] data, int offset) {
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
      moduleCount = in.readUnsignedShort();
      moduleW = new int[moduleCount];
      moduleH = new int[moduleCount];
      for (int i = 0; i < moduleCount; i++) {
        moduleW[i] = in.readUnsignedShort();
        moduleH[i] = in.readUnsignedShort();
      }
      int frames = in.readUnsignedShort();
      tileExtras = new int[frames * 4];
      frameParts = new int[frames][];
      for (int f = 0; f < frames; f++) {
        for (int k = 0; k < 4; k++)
          tileExtras[f * 4 + k] = in.readShort();
        int[] parts = new int[in.readUnsignedByte() * 4];
        for (int p = 0; p < parts.length; p += 4) {
          parts[p] = in.readUnsignedShort();
          parts[p + 1] = in.readShort();
          parts[p + 2] = in.readShort();
          parts[p + 3] = in.readUnsignedByte();
        }
        frameParts[f] = parts;
      }
      int anims = in.readUnsignedShort();
      animFrames = new int[anims][];
      animTicks = new int[anims][];
      for (int a = 0; a < anims; a++) {
        int k = in.readUnsignedByte();
        animFrames[a] = new int[k];
        animTicks[a] = new int[k];
        for (int i = 0; i < k; i++) {
          animFrames[a][i] = in.readUnsignedShort();
          animTicks[a][i] = Math.max(1, in.readUnsignedByte());
        }
      }
      imageCount = in.readUnsignedByte();
      colors = new int[imageCount];
      for (int i = 0; i < imageCount; i++)
        colors[i] = in.readInt();
      frameImages = new Image[Math.max(imageCount, 32)][];
      if (in.readUnsignedByte() == 1) {
        fontHeight = in.readUnsignedByte();
        lineSpacing = in.readByte();
        charSpacing = in.readByte();
        defaultAdvance = in.readUnsignedByte();
        int glyphs = in.readUnsignedShort();
        glyphChars = new char[glyphs];
        glyphModules = new int[glyphs];
        for (int i = 0; i < glyphs; i++) {
          glyphChars[i] = (char) in.readUnsignedShort();
          glyphModules[i] = in.readUnsignedShort();
        }
      }
    } catch (Exception e) {
      throw new IllegalArgumentException("bad sprite sheet: " + e);
    }
  }

  /** Builds the placeholder image of every module in palette p: a plain rectangle of its colour. */
  public void buildImages(int p, int first, int last, int extra) {
    if (p < 0 || p >= imageCount) return;
    Image[] images = new Image[moduleCount];
    for (int m = 0; m < moduleCount; m++) {
      int w = Math.max(1, moduleW[m]), h = Math.max(1, moduleH[m]);
      int[] argb = new int[w * h];
      for (int i = 0; i < argb.length; i++)
        argb[i] = colors[p];
      images[m] = Image.createRGBImage(argb, w, h, true);
    }
    frameImages[p] = images;
  }

  public void setCurrentIndex(int p) {
    palette = p;
  }

  public int getCurrentIndex() {
    return palette;
  }

  public int getSpacing(int which) {
    return which == 0 ? lineSpacing : charSpacing;
  }

  // ---- animation slots

  public void initSprite(int slot, int anim, boolean loop) {
    if (slot < 0 || slot >= MAX_SLOTS) return;
    slotAnim[slot] = anim;
    spriteFrames[slot] = 0;
    slotTimer[slot] = 0;
    slotLoop[slot] = loop;
    slotDone[slot] = false;
  }

  /** One tick of a slot; a true flag (a menu over the game) holds it still. */
  public void advanceSprite(int slot, boolean hold) {
    if (hold || slot < 0 || slot >= MAX_SLOTS || slotDone[slot]) return;
    int a = slotAnim[slot];
    if (a < 0 || a >= animFrames.length || animFrames[a].length == 0) return;
    int k = Math.min(spriteFrames[slot], animFrames[a].length - 1);
    if (++slotTimer[slot] < animTicks[a][k]) return;
    slotTimer[slot] = 0;
    if (k + 1 < animFrames[a].length) spriteFrames[slot] = k + 1;
    else if (slotLoop[slot]) spriteFrames[slot] = 0;
    else slotDone[slot] = true;
  }

  public boolean isSpriteFinished(int slot) {
    return slot >= 0 && slot < MAX_SLOTS && slotDone[slot];
  }

  public int getSpriteSequence(int slot) {
    return slot >= 0 && slot < MAX_SLOTS ? slotAnim[slot] : 0;
  }

  /** The frame a slot shows, always a valid index into tileExtras. */
  public int getFrameTile(int slot) {
    int f = slot >= 0 && slot < MAX_SLOTS ? animFrame(slotAnim[slot], spriteFrames[slot]) : -1;
    return f < 0 ? 0 : f;
  }

  int animFrame(int a, int k) {
    if (a < 0 || a >= animFrames.length || animFrames[a].length == 0) return -1;
    return animFrames[a][Math.max(0, Math.min(k, animFrames[a].length - 1))];
  }

  public void drawSprite(Graphics g, int slot, int x, int y, int flags, int ox, int oy) {
    if (slot >= 0 && slot < MAX_SLOTS) drawSpriteAt(g, slotAnim[slot], spriteFrames[slot], x, y, flags, ox, oy);
  }

  public void drawSpriteAt(Graphics g, int anim, int k, int x, int y, int flags, int ox, int oy) {
    drawTileFrames(g, animFrame(anim, k), x, y, flags, ox, oy);
  }

  // ---- drawing

  /** Draws frame f with its origin at (x + ox, y + oy); flags bit 0 mirrors it about x. */
  public void drawTileFrames(Graphics g, int f, int x, int y, int flags, int ox, int oy) {
    if (f < 0 || f >= frameParts.length) return;
    int[] parts = frameParts[f];
    for (int p = 0; p < parts.length; p += 4) {
      int m = parts[p];
      int dx = (flags & 1) != 0 ? -parts[p + 1] - (m < moduleCount ? moduleW[m] : 0) : parts[p + 1];
      drawModule(g, m, x + ox + dx, y + oy + parts[p + 2]);
    }
  }

  /** Draws module index with its top-left corner at (x, y). */
  public void drawTile(Graphics g, int index, int x, int y, int flags) {
    drawModule(g, index, x, y);
  }

  void drawModule(Graphics g, int m, int x, int y) {
    if (m < 0 || m >= moduleCount) return;
    int p = palette >= 0 && palette < imageCount ? palette : 0;
    Image[] images = frameImages == null ? null : frameImages[p];
    if (images != null) {
      if (m < images.length && images[m] != null) g.drawImage(images[m], x, y, Graphics.TOP | Graphics.LEFT);
    } else if (imageCount > 0 && (colors[p] >>> 24) != 0) {
      g.setColor(colors[p]);
      g.fillRect(x, y, moduleW[m], moduleH[m]);
    }
  }

  // ---- text

  int glyph(char c) {
    for (int i = 0; i < glyphChars.length; i++)
      if (glyphChars[i] == c) return glyphModules[i];
    return -1;
  }

  int advance(char c) {
    int m = glyph(c);
    return (m < 0 || m >= moduleCount ? defaultAdvance : moduleW[m]) + charSpacing;
  }

  /** Width of s[start, end), leaving out the ~d and ^d codes. */
  int width(String s, int start, int end) {
    int w = 0;
    for (int i = start; i < end; i++) {
      char c = s.charAt(i);
      if (c == '~' || c == '^') i++;
      else w += advance(c);
    }
    return w;
  }

  /** The lines of measureText and drawText, kept apart from the last wrap in lineBreaks. */
  static int[] single = new int[150];

  /** Stores line start and end n in lines; false once lines is full. */
  static boolean addLine(int[] lines, int n, int start, int end) {
    if (n * 2 + 1 >= lines.length) return false;
    lines[n * 2] = start;
    lines[n * 2 + 1] = end;
    return true;
  }

  /** Splits s at | and newlines into single, sets maxLineWidth and textHeight, returns the line count. */
  int layout(String s) {
    int n = 0, start = 0;
    for (int i = 0; i <= s.length(); i++) {
      if (i == s.length() || s.charAt(i) == '|' || s.charAt(i) == '\n') {
        if (addLine(single, n, start, i)) n++;
        start = i + 1;
      }
    }
    maxLineWidth = blockWidth(s, single, 0, n);
    textHeight = n * fontHeight + (n - 1) * lineSpacing;
    return n;
  }

  /** Greedy word wrap into lineBreaks and lineCount, lines no wider than width; | and newlines always break. */
  void wrap(String s, int width) {
    lineCount = 0;
    int start = 0, lastSpace = -1;
    for (int i = 0; i <= s.length(); i++) {
      char c = i == s.length() ? '|' : s.charAt(i);
      if (c == '|' || c == '\n') {
        if (addLine(lineBreaks, lineCount, start, i)) lineCount++;
        start = i + 1;
        lastSpace = -1;
      } else if (c == '~' || c == '^') {
        i++;
      } else if (width(s, start, i + 1) > width && i > start) {
        int end = lastSpace > start ? lastSpace : i;
        if (addLine(lineBreaks, lineCount, start, end)) lineCount++;
        start = lastSpace > start ? lastSpace + 1 : i;
        lastSpace = -1;
        i = start - 1;
      } else if (c == ' ') {
        lastSpace = i;
      }
    }
  }

  int blockWidth(String s, int[] lines, int first, int count) {
    int w = 0;
    for (int l = first; l < first + count; l++)
      w = Math.max(w, width(s, lines[l * 2], Math.min(lines[l * 2 + 1], s.length())));
    return w;
  }

  public void measureText(String s) {
    layout(s == null ? "" : s);
  }

  public void drawText(Graphics g, String s, int x, int y, int anchor) {
    if (s == null) s = "";
    drawLines(g, s, single, x, y, 0, layout(s), anchor);
  }

  /**
   * Wraps s to width (or, with rewrap false, uses lineBreaks and lineCount as they stand) and
   * draws lines [startLine, startLine + maxLines) (-1 for all). Mode 0 draws and returns the
   * height, 1 only returns the height, 2 draws, 3 only returns the line count.
   */
  public int drawWrappedText(Graphics g, String s, int x, int y, int width, int startLine, int maxLines, int anchor, int mode, boolean rewrap) {
    if (s == null) s = "";
    if (rewrap) wrap(s, width);
    int first = startLine < 0 ? 0 : Math.min(startLine, lineCount);
    int count = maxLines < 0 ? lineCount - first : Math.min(maxLines, lineCount - first);
    maxLineWidth = blockWidth(s, lineBreaks, 0, lineCount);
    if (mode == 3) return lineCount;
    if (mode != 1 && g != null) drawLines(g, s, lineBreaks, x, y, first, count, anchor);
    return lineCount * (fontHeight + lineSpacing);
  }

  void drawLines(Graphics g, String s, int[] lines, int x, int y, int first, int count, int anchor) {
    int pitch = fontHeight + lineSpacing;
    int h = count * pitch - lineSpacing;
    if ((anchor & Graphics.VCENTER) != 0) y -= h / 2;
    else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) y -= h;
    int saved = palette;
    for (int l = first; l < first + count; l++) {
      int start = lines[l * 2], end = Math.min(lines[l * 2 + 1], s.length());
      int w = width(s, start, end);
      int cx = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
      palette = saved;
      for (int i = start; i < end; i++) {
        char c = s.charAt(i);
        if (c == '~' || c == '^') {
          if (++i < end && c == '~') palette = s.charAt(i) - '0';
          continue;
        }
        int m = glyph(c);
        if (m >= 0) drawModule(g, m, cx, y);
        cx += advance(c);
      }
      y += pitch;
    }
    palette = saved;
  }
}
