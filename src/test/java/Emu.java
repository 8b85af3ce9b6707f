import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.JadProperties;

/**
 * Loads the game's classes as MicroEmulator runs them: on its default device, with an in-memory
 * record store, through its MIDlet class loader (which is what finds the game's resources), and
 * reaches their static members by name.
 */
final class Emu {
  static MIDletClassLoader loader;
  static Common emulator;

  static synchronized Class<?> cls(String name) throws Exception {
    if (loader == null) {
      Headless headless = new Headless();
      Field f = Headless.class.getDeclaredField("emulator");
      f.setAccessible(true);
      emulator = (Common) f.get(headless);
      emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
          new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
      loader = new MIDletClassLoader(Emu.class.getClassLoader());
      loader.addURL(new File("target/classes").toURI().toURL());
      loader.disableClassPreporcessing(org.microemu.Injected.class);
      loader.disableClassPreporcessing(org.microemu.app.util.MIDletThread.class);
      loader.disableClassPreporcessing(org.microemu.app.util.MIDletTimer.class);
      loader.disableClassPreporcessing(org.microemu.app.util.MIDletTimerTask.class);
      loader.addClassURL("org.microemu.Injected");
      MIDletResourceLoader.classLoader = loader;
      // the MIDlet's properties, as MicroEmulator reads them from the jar's manifest
      JadProperties jad = new JadProperties();
      jad.read(new FileInputStream("src/main/resources/META-INF/MANIFEST.MF"));
      Field jadField = Common.class.getDeclaredField("jad");
      jadField.setAccessible(true);
      jadField.set(emulator, jad);
    }
    return Class.forName(name, true, loader);
  }

  /** A new canvas, as GloftBFWH.startApp makes it. */
  static Object screen() throws Exception {
    return cls("RenderHost").newInstance();
  }

  static Object call(String cls, String method, Object... args) throws Exception {
    return invoke(cls(cls), null, method, args);
  }

  /** Calls an instance method of one of the game's objects. */
  static Object on(Object target, String method, Object... args) throws Exception {
    return invoke(target.getClass(), target, method, args);
  }

  static Object invoke(Class<?> cls, Object target, String method, Object... args) throws Exception {
    for (Method m : cls.getDeclaredMethods()) {
      if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
        m.setAccessible(true);
        try {
          return m.invoke(target, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
          throw (Exception) e.getCause();
        }
      }
    }
    throw new NoSuchMethodException(method);
  }

  static Object get(String cls, String field) throws Exception {
    Field f = cls(cls).getDeclaredField(field);
    f.setAccessible(true);
    return f.get(null);
  }

  static void set(String cls, String field, Object value) throws Exception {
    Field f = cls(cls).getDeclaredField(field);
    f.setAccessible(true);
    f.set(null, value);
  }

  /** The canvas that boot made last. */
  static Object canvas;

  /** Boots as the splash leaves it: a canvas, the records read and the texts loaded. */
  static Object boot() throws Exception {
    Object screen = canvas = screen();
    load(0, 0);
    load(1, 0);
    call("RenderHost", "initBuffers");
    call("RenderHost", "loadRecords");
    if (i("languageCode") < 0) set("RenderHost", "languageCode", 0);
    call("RenderHost", "loadTexts");
    return screen;
  }

  /** Runs the loader for a state as screen 0 does; false if it needs more than its 31 steps. */
  static boolean load(int state, int level) throws Exception {
    set("RenderHost", "loaderState", state);
    set("RenderHost", "loadingGame", state >= 2 && state <= 9);
    set("RenderHost", "loaderLevel", level);
    set("RenderHost", "bytePos", 0);
    for (int step = 1; step <= 31; step++)
      if ((Boolean) call("RenderHost", "loaderStep")) return true;
    return false;
  }

  /** Makes screen id the queue head, alone in the queue, and runs its init stage, as paintFrame does after a switch. */
  static void open(int id) throws Exception {
    ((int[]) get("RenderHost", "commandQueue"))[i("levelKind")] = id;
    set("RenderHost", "queueTail", i("levelKind") + 1 & 7);
    call("RenderHost", "dispatchCommand", 0);
  }

  /** One update with the key mask newly pressed (up 0x4004, down 0x20100, select 0x41020, back 0x2000). */
  static void press(int mask) throws Exception {
    set("RenderHost", "keyState", mask);
    call("RenderHost", "dispatchCommand", 1);
  }

  /** The screen at the queue head after the switch that an update asked for. */
  static int next() throws Exception {
    if ((Boolean) get("RenderHost", "queueDirty")) {
      set("RenderHost", "queueDirty", false);
      set("RenderHost", "levelKind", i("levelKind") + 1 & 7);
    }
    return ((int[]) get("RenderHost", "commandQueue"))[i("levelKind")];
  }

  /** Milliseconds each game frame takes, for games that keep time by the clock. */
  static int frameMillis;

  static final int[][] KEYS = {{0x40000, -5}, {0x4000, -1}, {0x20000, -2}, {0x8000, -3}, {0x10000, -4}, {0x1000, -6},
      {0x2000, -7}, {0x800, 42}, {0x400, 35}};

  /** Presses the keys of mask that held did not have, repeats those held on, releases those dropped, as the device does. */
  static int keys(Object screen, int held, int mask) throws Exception {
    for (int bit = 0; bit < 20; bit++) {
      int m = 1 << bit, code = bit < 10 ? 48 + bit : 0;
      for (int[] k : KEYS)
        if (k[0] == m) code = k[1];
      if (code == 0) continue;
      if ((mask & m) != 0 && (held & m) == 0) on(screen, "keyPressed", code);
      if ((mask & m) != 0 && (held & m) != 0) on(screen, "keyRepeated", code);
      if ((mask & m) == 0 && (held & m) != 0) on(screen, "keyReleased", code);
    }
    return mask;
  }

  /**
   * Plays game id (5..12) at a level in a mode (0 campaign, 1 free play, 2 arcade) from the
   * level select's beginLevel call, through paintFrame as the run loop calls it: beginLevel, the loader and the level
   * intro (fire pressed to go on), then the game with the keys that keys gives for each frame
   * (held while set), until it has ended and handed over to the results screen (in arcade, until
   * the retry question, answered no). Returns true for a win.
   */
  static boolean play(int id, int level, int mode, java.util.function.IntUnaryOperator keys, int frames) throws Exception {
    Object screen = boot();
    set("RenderHost", "flags2", 1);
    set("RenderHost", "gameMode", mode);
    set("RenderHost", "level", id - 5); // the game the free-play or arcade list chose
    open(-1); // no screen: as the level select leaves the queue
    set("RenderHost", "needsInit", false);
    call("RenderHost", "beginLevel", id, (byte) level);
    javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
    int[] queue = (int[]) get("RenderHost", "commandQueue");
    boolean played = false;
    int held = 0;
    long seed = ((java.util.Random) get("RenderHost", "random")).nextLong();
    for (int frame = 0; frame < frames; frame++) {
      boolean inGame = queue[i("levelKind")] == id;
      if (inGame && !played) set("RenderHost", "random", new java.util.Random(seed)); // the intro drew some by the clock
      played |= inGame;
      if (played && !inGame) return (Boolean) get("RenderHost", "isContinue");
      if (inGame && i("phase") == 11) { // arcade: no to the retry question
        boolean won = (Boolean) get("RenderHost", "isContinue");
        held = keys(screen, held, 0x20000);
        on(screen, "paintFrame", g);
        held = keys(screen, held, 0);
        on(screen, "paintFrame", g);
        keys(screen, held, 0x40000);
        on(screen, "paintFrame", g);
        return won;
      }
      held = keys(screen, held, inGame ? keys.applyAsInt(frame) : frame % 2 == 0 ? 0x40000 : 0);
      on(screen, "paintFrame", g);
      if (!inGame || i("phase") == 8) Thread.sleep(5); // the level intro and the countdown wait in real time
      else if (frameMillis > 0) Thread.sleep(frameMillis);
    }
    throw new AssertionError("the game did not end; phase " + i("phase"));
  }

  /** state[k] of the running game, for a player's strategy; -1 before its init. */
  static int st(int k) {
    try {
      int[] state = (int[]) get("RenderHost", "state");
      return state == null ? -1 : state[k];
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static int phase() {
    try {
      return i("phase");
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static int i(String field) throws Exception {
    return ((Number) get("RenderHost", field)).intValue();
  }
}
