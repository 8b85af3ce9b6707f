/*
 * Checks RenderHost's eight-entry command ring. commandQueue holds the entries, and levelKind is
 * the head index, advanced modulo 8. The constructor queues 0 and then 1, five more fill seven
 * slots, and an eighth is refused. The test moves the head by hand, as paintFrame would, then
 * checks that a freed slot is reused and that entries wrap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScreenQueueTest {
  @Test
  public void queueRunsScreensInOrderAndRefusesAnEighth() throws Exception {
    Emu.screen();
    int[] queue = (int[]) Emu.get("RenderHost", "commandQueue");
    // Entry 0 is at the head and 1 after it.
    assertEquals("the constructor queues the loader, then the splash", 0, queue[Emu.i("levelKind")]);
    for (int i = 0; i < 5; i++)
      assertTrue((Boolean) Emu.call("RenderHost", "enqueueCommand", 50 + i));
    assertFalse("an eighth entry would make the ring look empty", (Boolean) Emu.call("RenderHost", "enqueueCommand", 99));
    // paintFrame moves the head one entry per switch that hasQueuedCommands flags
    assertTrue((Boolean) Emu.call("RenderHost", "hasQueuedCommands"));
    assertTrue((Boolean) Emu.get("RenderHost", "queueDirty"));
    // Moves the head one step, with & 7 wrapping 7 back to 0.
    Emu.set("RenderHost", "levelKind", Emu.i("levelKind") + 1 & 7);
    assertEquals(1, queue[Emu.i("levelKind")]);
    // peekPrevCommand returns the entry just behind the head, which is the 0 just passed.
    assertEquals(0, Emu.call("RenderHost", "peekPrevCommand"));
    assertTrue("the freed slot takes a new entry", (Boolean) Emu.call("RenderHost", "enqueueCommand", 99));
    // From head + 1, six steps reach head + 7, where the accepted 99 sits. The entry behind it,
    // head + 6, holds 54.
    for (int i = 0; i < 6; i++)
      Emu.set("RenderHost", "levelKind", Emu.i("levelKind") + 1 & 7);
    assertEquals("entries wrap round the ring", 99, queue[Emu.i("levelKind")]);
    assertEquals(54, Emu.call("RenderHost", "peekPrevCommand"));
  }
}
