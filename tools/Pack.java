/*
 * Generates the game's resource files from the text sources. Texts go into three identical
 * language files, one writeUTF per index. states.txt gives each entry a state bitmask and a level
 * bitmask. sheets.txt supplies the parameters for generated sprite sheets. Every entry's bytes are
 * concatenated into DATA, and CONFIG indexes them with four ints each: kind, state mask, level
 * mask and offset.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the game's resources (src/main/resources: CONFIG, DATA, TEXTS, TEXTS1, TEXTS2) from the
 * plain sources in res/. Run from the project root: java tools/Pack.java
 */
public class Pack {
  /**
   * Entry kinds in DATA order, each with its number of slots.
   */
  static final String[] KINDS = {"sheet", "track", "levelData", "levelData2", "levelIntRecords"};
  static final int[] SLOTS = {75, 18, 11, 28, 9};

  public static void main(String[] args) throws Exception {
    Path res = Paths.get("res"), out = Paths.get("src/main/resources");
    Files.createDirectories(out);
    // 526 text slots, the count the game's text table is checked against.
    String[] texts = new String[526];
    for (String line : lines(res.resolve("texts.txt"))) {
      int tab = line.indexOf('\t');
      // Each line is an index, a tab and the text, with a literal backslash-n turned into a
      // newline. A line with no tab fails in substring.
      texts[Integer.parseInt(line.substring(0, tab))] = line.substring(tab + 1).replace("\\n", "\n");
    }
    ByteArrayOutputStream textBytes = new ByteArrayOutputStream();
    DataOutputStream t = new DataOutputStream(textBytes);
    for (int i = 0; i < texts.length; i++)
      t.writeUTF(texts[i] != null ? texts[i] : "TEXT " + i);
    // All three language files get the same bytes.
    for (String name : new String[] {"TEXTS", "TEXTS1", "TEXTS2"})
      Files.write(out.resolve(name), textBytes.toByteArray());

    // states.txt: "<kind> <indexes> : <states> [level]"; level gives entry i the level bit i - first
    int[][] stateMask = new int[KINDS.length][], levelMask = new int[KINDS.length][];
    for (int k = 0; k < KINDS.length; k++) {
      stateMask[k] = new int[SLOTS[k]];
      levelMask[k] = new int[SLOTS[k]];
      // By default an entry has all ten low level bits set.
      java.util.Arrays.fill(levelMask[k], 0x3ff);
    }
    for (String line : lines(res.resolve("states.txt"))) {
      String[] sides = line.split(":");
      String[] left = sides[0].trim().split("\\s+"), right = sides[1].trim().split("\\s+");
      // An unknown kind gives -1 here, which fails on the array index below.
      int k = java.util.Arrays.asList(KINDS).indexOf(left[0]);
      List<Integer> ids = range(left, 1);
      int states = 0;
      boolean perLevel = false;
      for (String s : right) {
        if (s.equals("level")) perLevel = true;
        else states |= 1 << Integer.parseInt(s);
      }
      for (int id : ids) {
        // State bits add up over every line naming the entry, but a "level" line replaces the
        // level mask.
        stateMask[k][id] |= states;
        // The bit counts from the first id on the line: "levelData 2-9 : 3 level" gives entry 5
        // level bit 3 (5 - 2) and state bit 3.
        if (perLevel) levelMask[k][id] = 1 << id - ids.get(0);
      }
    }

    Map<Integer, int[]> sheets = new HashMap<Integer, int[]>();
    for (String line : lines(res.resolve("sheets.txt"))) {
      String[] f = line.split("\\s+");
      int[] v = new int[f.length - 1];
      for (int i = 1; i < f.length; i++)
        v[i - 1] = "ctb".indexOf(f[i]) >= 0 && f[i].length() == 1 ? "ctb".indexOf(f[i]) : Integer.parseInt(f[i]);
      // The "default" line is stored under -1, and sheets without their own line use it.
      sheets.put(f[0].equals("default") ? -1 : Integer.parseInt(f[0]), v);
    }

    ByteArrayOutputStream data = new ByteArrayOutputStream();
    List<int[]> entries = new ArrayList<int[]>();
    for (int k = 0; k < KINDS.length; k++) {
      for (int id = 0; id < SLOTS[k]; id++) {
        byte[] bytes;
        int palettes = 1;
        if (k == 0) {
          int[] s = sheets.containsKey(id) ? sheets.get(id) : sheets.get(-1);
          bytes = sheet(s);
          palettes = s[6];
        } else {
          bytes = entryData(res, k, id);
        }
        // Sheets are kind 0, and the other kinds are shifted to k + 1 so that 1 stays free for
        // palettes. The offset is the size of DATA before these bytes are written.
        entries.add(new int[] {k == 0 ? 0 : k + 1, stateMask[k][id], levelMask[k][id] << 16, data.size()});
        // Each extra palette adds a kind-1 entry at the same offset, so a three-palette sheet
        // gives one kind-0 entry and two kind-1 entries.
        for (int p = 1; p < palettes; p++)
          entries.add(new int[] {1, stateMask[k][id], levelMask[k][id] << 16, data.size()});
        data.write(bytes);
      }
    }
    Files.write(out.resolve("DATA"), data.toByteArray());
    ByteArrayOutputStream config = new ByteArrayOutputStream();
    DataOutputStream c = new DataOutputStream(config);
    // CONFIG starts with the byte 1, the data file's name, its total size and the entry count as a
    // short, followed by the four ints of each entry.
    c.writeByte(1);
    c.writeUTF("DATA");
    c.writeInt(data.size());
    c.writeShort(entries.size());
    for (int[] e : entries)
      for (int w : e)
        c.writeInt(w);
    Files.write(out.resolve("CONFIG"), config.toByteArray());
  }

  static List<String> lines(Path p) throws Exception {
    List<String> kept = new ArrayList<String>();
    for (String l : Files.readAllLines(p, StandardCharsets.UTF_8))
      if (!l.trim().isEmpty() && !l.startsWith("#")) kept.add(l);
    return kept;
  }

  /** "3 5-8 10" from position first on. */
  static List<Integer> range(String[] f, int first) {
    List<Integer> ids = new ArrayList<Integer>();
    for (int i = first; i < f.length; i++) {
      String[] ab = f[i].split("-");
      for (int n = Integer.parseInt(ab[0]); n <= Integer.parseInt(ab[ab.length - 1]); n++)
        ids.add(n);
    }
    return ids;
  }

  /**
   * res/<kind>/<index>.txt holds the entry's bytes as decimal numbers (for levelData2, a line a
   * part; for levelIntRecords, ints); missing means empty.
   */
  static byte[] entryData(Path res, int k, int id) throws Exception {
    if (k == 1) // a silent MIDI file
      return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, -1, 47, 0};
    if (k == 2 && id == 0) { // 4096 cos(i degrees), i = 0..90, big-endian shorts
      byte[] b = new byte[182];
      for (int i = 0; i <= 90; i++) {
        // For example, at i = 60 the value is 2048, stored as bytes 8 and 0.
        int v = (int) Math.round(4096 * Math.cos(Math.toRadians(i)));
        b[i * 2] = (byte) (v >> 8);
        b[i * 2 + 1] = (byte) v;
      }
      return b;
    }
    Path p = res.resolve(KINDS[k]).resolve(id + ".txt");
    // A missing file is an empty entry: for levelData2 a part count of 0, for levelIntRecords a
    // 16-bit count of 0, and otherwise no bytes.
    if (!Files.exists(p)) return k == 3 ? new byte[] {0} : k == 4 ? new byte[] {0, 0} : new byte[0];
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    List<String> parts = lines(p);
    if (k == 4) { // levelIntRecords: a 16-bit count, then the ints, little-endian
      List<Integer> ints = new ArrayList<Integer>();
      for (String line : parts)
        for (String n : line.trim().split("[\\s,]+"))
          ints.add(Integer.decode(n));
      // The count goes low byte first, then each int as four bytes low first, so 258 becomes 2, 1,
      // 0, 0.
      b.write(ints.size());
      b.write(ints.size() >> 8);
      for (int v : ints)
        for (int shift = 0; shift < 32; shift += 8)
          b.write(v >> shift);
      return b.toByteArray();
    }
    // The part count takes a single byte, so it holds up to 255 parts.
    if (k == 3) b.write(parts.size()); // levelData2: a line a part, each with its 16-bit length
    for (String line : parts) {
      String[] numbers = line.trim().split("[\\s,]+");
      if (k == 3) {
        // Part lengths go high byte first, the opposite order from the int records.
        b.write(numbers.length >> 8);
        b.write(numbers.length);
      }
      for (String n : numbers)
        b.write(Integer.decode(n));
    }
    return b.toByteArray();
  }

  static final int[] COLORS = {0xFF4080FF, 0xFFFFD040, 0xFF909090, 0xFFE04040, 0xFF40A0E0, 0xFF40C060, 0xFFC060E0, 0xFFE08040};

  /**
   * A placeholder sheet in SpriteSheet's layout: modules of one size, frame f showing module
   * f % modules (anchor 0 centred, 1 top-left, 2 bottom-centred), animation a playing frames
   * a * length .. a * length + length - 1 (wrapping), two ticks each, one plain colour per
   * palette (dimmed but for fonts), and for a font a glyph module per printable ASCII character but the space.
   */
  static byte[] sheet(int[] s) throws Exception {
    // Sheet parameters in sheets.txt order: modules, width, height, frames, animations, animation
    // length, palettes, anchor and font height.
    int modules = s[0], w = s[1], h = s[2], frames = s[3], anims = s[4], length = s[5], palettes = s[6], anchor = s[7], font = s[8];
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    // 94 glyph modules cover character codes 33 to 126.
    int glyphs = font > 0 ? 94 : 0;
    d.writeShort(modules + glyphs);
    for (int m = 0; m < modules; m++) {
      d.writeShort(w);
      d.writeShort(h);
    }
    for (int g = 0; g < glyphs; g++) {
      // Glyph modules are three fifths as wide as the font is tall: font 10 gives 6x10.
      d.writeShort(font * 3 / 5);
      d.writeShort(font);
    }
    // For a 16x8 module, anchor 0 places the origin at (-8,-4), anchor 1 at (0,0) and anchor 2 at
    // (-8,-8).
    int x = anchor == 1 ? 0 : -w / 2, y = anchor == 0 ? -h / 2 : anchor == 1 ? 0 : -h;
    d.writeShort(frames);
    for (int f = 0; f < frames; f++) {
      d.writeShort(x);
      d.writeShort(y);
      d.writeShort(w);
      d.writeShort(h);
      d.writeByte(1);
      // Frames beyond the module count reuse modules cyclically, so frame 5 of a 3-module sheet
      // shows module 2.
      d.writeShort(f % modules);
      d.writeShort(x);
      d.writeShort(y);
      d.writeByte(0);
    }
    d.writeShort(anims);
    for (int a = 0; a < anims; a++) {
      d.writeByte(length);
      for (int k = 0; k < length; k++) {
        // Animation a plays a run of consecutive frames that wraps at the frame count: with length
        // 4, animation 2 plays frames 8 to 11, each modulo frames.
        d.writeShort((a * length + k) % frames);
        d.writeByte(2);
      }
    }
    d.writeByte(palettes);
    for (int p = 0; p < palettes; p++)
      d.writeInt(font > 0 ? COLORS[p % COLORS.length] : 0xFF000000 | COLORS[p % COLORS.length] >> 2 & 0x3F3F3F);
    d.writeByte(font > 0 ? 1 : 0);
    if (font > 0) {
      // Font block: height, two fixed bytes 0 and 1, a default advance equal to the glyph width,
      // then glyph pairs of character code and module index.
      d.writeByte(font);
      d.writeByte(0);
      d.writeByte(1);
      d.writeByte(font * 3 / 5);
      d.writeShort(glyphs);
      for (int g = 0; g < glyphs; g++) {
        d.writeShort(33 + g);
        // Glyph modules come after the sheet's plain modules, so character 33 maps to module index
        // modules.
        d.writeShort(modules + g);
      }
    }
    return b.toByteArray();
  }
}
