import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless host, reading its settings
 * from the suite's manifest, and presses keys through the emulated display as a user does.
 */
public abstract class MidletHarness {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static GameCanvas canvas;

	static void startMidlet() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF", "GameMidlet" });
		waitFor(() -> GameMidlet.canvas != null && GameMidlet.canvas.isShown());
		canvas = GameMidlet.canvas;
	}

	static void press(int keyCode) throws Exception {
		keyDown(keyCode);
		keyUp(keyCode);
	}

	static void keyDown(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
	}

	/**
	 * Releases the key and waits until the display has handled it and the events before it.
	 */
	static void keyUp(int keyCode) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		boolean[] handled = { false };
		GameMidlet.display.callSerially(() -> handled[0] = true);
		waitFor(() -> handled[0]);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}
}
