import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest extends MidletHarness {

	@BeforeClass
	public static void start() throws Exception {
		startMidlet();
	}

	@Test
	public void startsOnTheMainMenu() throws Exception {
		assertEquals(0, GameCanvas.screenState);
		assertEquals("开始游戏", canvas.menu.items[0]);
		int y = canvas.field.particles[0].posY;
		waitFor(() -> canvas.field.particles[0].posY != y);
		press(FIRE);
		waitFor(() -> GameCanvas.screenState == 1);
		long t = canvas.player.timestamp;
		Thread.sleep(500);
		System.out.println("TS " + t + " " + canvas.player.timestamp);
	}
}
