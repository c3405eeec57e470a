import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.sound.sampled.Clip;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest extends MidletHarness {

	@BeforeClass
	public static void start() throws Exception {
		startMidlet();
	}

	/**
	 * MicroEmulator's players always report the state CLOSED; whether one plays is seen on the
	 * Java Sound clip it plays through, which closes when it stops.
	 */
	static Clip clip(SoundPlayer sound) throws Exception {
		Field clip = sound.player.getClass().getDeclaredField("clip");
		clip.setAccessible(true);
		return (Clip) clip.get(sound.player);
	}

	static boolean playing(SoundPlayer sound) throws Exception {
		return clip(sound).isRunning();
	}

	@Test
	public void musicLoopsWithSoundOnHaltsWithItOffWhenHitsAreSilentAndPlaysAgain() throws Exception {
		waitFor(() -> playing(canvas.music));
		assertFalse(canvas.music.loopPending);
		// Past the end of the 2-second clip it plays again: checked by waiting, not at one instant
		// that may fall on the loop's turn.
		Thread.sleep(2500);
		waitFor(() -> playing(canvas.music));

		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(0, GameCanvas.settings[0]);
		assertEquals("音效:关", canvas.menu.items[2]);
		waitFor(() -> !playing(canvas.music));

		press(UP);
		press(UP);
		press(FIRE);
		waitFor(() -> GameCanvas.screenState == 1 && canvas.player.mode == 0);
		press(FIRE);
		waitFor(() -> canvas.monsters[0].isDead);
		assertFalse(playing(canvas.hitSound));

		press(SOFT_RIGHT);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals("音效:开", canvas.menu.items[2]);
		waitFor(() -> playing(canvas.music));
	}

	@Test
	public void aMissingSoundHasNoPlayerAndALoopingSoundPlayedWithoutLoopingEnds() throws Exception {
		assertNull(new SoundPlayer("/missing.wav", "audio/x-wav").player);
		SoundPlayer sound = new SoundPlayer("/hit.wav", "audio/x-wav");
		sound.play(true);
		sound.playThread.join();
		waitFor(() -> playing(sound));
		sound.play(false);
		sound.playThread.join();
		waitFor(() -> !clip(sound).isOpen());
	}
}
