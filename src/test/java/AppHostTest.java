/*
 * Runs screen 52 through its init stage and one update with select held, expects the exit request
 * to be recorded, then runs the canvas loop once and expects it to stop, drop the MIDlet's screen
 * and release the game state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AppHostTest {
  @Test
  public void selectOnThePromotionEndsTheGameAndOpensTheManifestUrl() throws Exception {
    Object midlet = Emu.cls("GloftBFWH").newInstance();
    Object screen = Emu.screen();
    Emu.set("GloftBFWH", "screen", screen);
    Emu.call("AppHost", "init", midlet);
    Emu.call("RenderHost", "initBuffers");
    Emu.call("RenderHost", "loadRecords");
    Emu.call("RenderHost", "loadTexts");
    int[] queue = (int[]) Emu.get("RenderHost", "commandQueue");
    // Screen 52 goes to the queue head; dispatchCommand 0 runs its init stage and 1 runs an update
    // with the key mask just set.
    queue[Emu.i("levelKind")] = 52;
    Emu.call("RenderHost", "dispatchCommand", 0);
    Emu.set("RenderHost", "keyState", 0x40000);
    Emu.call("RenderHost", "dispatchCommand", 1);
    assertEquals("http://127.0.0.1/", Emu.get("AppHost", "exitRequest"));
    // A non-null state here lets the null after run show that the release happened.
    Emu.set("RenderHost", "state", new int[1]);
    Emu.set("RenderHost", "isLoaderMode", false); // the frame thread, started before the music thread
    Emu.on(screen, "run");
    assertEquals("the run loop has stopped", 0, Emu.i("flags2") & 1);
    assertNull("destroyApp tore the screen down", Emu.get("GloftBFWH", "screen"));
    assertNull("releaseResources ran", Emu.get("RenderHost", "state"));
  }
}
