import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends MidletHarness {

	@Test
	public void exitReleasesTheSoundsAndEndsTheMidlet() throws Exception {
		startMidlet();
		press(UP);
		// No release: the display stops taking events once the MIDlet has ended.
		keyDown(FIRE);
		waitFor(() -> canvas.music.player.getState() == Player.CLOSED);
		assertEquals(Player.CLOSED, canvas.hitSound.player.getState());
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameMidlet.game);
	}
}
