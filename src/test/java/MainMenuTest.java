/*
 * Drives the main menu through Phone: its five labels and default entry, wrapping, the help and
 * about panels, and a write and read of ints through GameCanvas's byte buffer. Methods run in name
 * order, so z_, which ends the MIDlet, comes after every other test.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Job 1 and 2: the start, the main menu, its help, about and exit. Exit runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
	@Test
	public void a_startShowsTheFiveEntries() throws Exception {
		// Two of the labels are held in Chinese, and the test matches them exactly.
		assertArrayEquals(new String[] { "start", "continue", "帮助", "关于", "exit" }, Phone.menu().labels);
		assertEquals("start", Phone.menu().getSelected());
	}

	@Test
	public void b_upAndDownWrap() throws Exception {
		ImageMenu m = Phone.menu();
		// UP from the first entry wraps to the last and DOWN from the last wraps back; the final
		// UP puts the selection back on "start" for c_.
		Phone.press(Phone.UP);
		assertEquals("exit", m.getSelected());
		Phone.press(Phone.DOWN);
		assertEquals("start", m.getSelected());
		Phone.press(Phone.DOWN);
		assertEquals("continue", m.getSelected());
		Phone.press(Phone.UP);
	}

	@Test
	public void c_helpAndAboutOpenTheirScreensAndRightSoftReturns() throws Exception {
		for (String screen : new String[] { "帮助", "关于" }) {
			Phone.choose(screen);
			// State 4 with a PANEL layer is the screen; its state names which one is showing.
			assertTrue(Phone.waitFor(() -> Phone.canvas.getState() == 4 && Phone.layer("PANEL") != null));
			assertEquals(screen, ((MenuPanel) Phone.layer("PANEL")).state);
			Phone.press(Phone.SOFT_RIGHT);
			assertNull(Phone.layer("PANEL"));
			assertEquals("start", Phone.menu().getSelected());
		}
	}

	@Test
	public void d_readIntUndoesWriteInt() throws Exception {
		GameCanvas c = Phone.start();
		byte[] b = new byte[12];
		synchronized (c.lock) {
			c.bufferPos = 0;
			// Each writeInt advances bufferPos by 4, so three ints end at 12.
			c.writeInt(b, 300);
			c.writeInt(b, -2);
			c.writeInt(b, 0x12345678);
			assertEquals(12, c.bufferPos);
			// 300 is 0x12C and is stored low byte first: 0x2C, 0x01, 0, 0.
			assertArrayEquals(new byte[] { 0x2C, 1, 0, 0 }, java.util.Arrays.copyOf(b, 4));
			c.bufferPos = 0;
			assertEquals(300, c.readInt(b));
			assertEquals(-2, c.readInt(b));
			assertEquals(0x12345678, c.readInt(b));
			// bufferPos is set back to 0 so the game finds its buffer position as it was.
			c.bufferPos = 0;
		}
	}

	@Test
	public void z_exitEndsTheMidlet() throws Exception {
		Object midlet = MIDletBridge.getCurrentMIDlet();
		Phone.choose("exit");
		assertTrue(Phone.waitFor(() -> Phone.canvas.getState() == -1));
		// After exit, the emulator's current MIDlet is no longer the one that ran.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
