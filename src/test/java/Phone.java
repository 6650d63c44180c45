import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import engine.Layer;

/**
 * Test helper: starts the game in the headless emulator, as a phone starts it, and plays keys on
 * its canvas. One phone a test JVM.
 */
public class Phone {
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

	static GameCanvas canvas;

	static synchronized GameCanvas start() throws Exception {
		if (canvas == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--device",
					System.getProperty("device", "game176/device.xml"), "TheMidlet" });
			for (int i = 0; i < 200 && canvas == null; i++) {
				Object midlet = MIDletBridge.getCurrentMIDlet();
				if (midlet instanceof TheMidlet
						&& Display.getDisplay((TheMidlet) midlet).getCurrent() instanceof GameCanvas)
					canvas = (GameCanvas) Display.getDisplay((TheMidlet) midlet).getCurrent();
				else
					Thread.sleep(50);
			}
			canvas.setFrameDelay(10);
		}
		return canvas;
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/** Waits until the check holds, at most ten seconds. */
	static boolean waitFor(Check check) throws Exception {
		for (int i = 0; i < 1000; i++) {
			synchronized (canvas.lock) {
				if (check.ok())
					return true;
			}
			Thread.sleep(10);
		}
		return false;
	}

	static void frames(int n) throws Exception {
		Thread.sleep(n * 15L);
	}

	/** Presses and releases a key as the phone does. */
	static void press(int key) throws Exception {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		frames(2);
	}

	static Layer layer(String name) {
		synchronized (canvas.lock) {
			return canvas.scene.findByName(name);
		}
	}
}
