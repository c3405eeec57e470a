import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest extends MidletHarness {

	@BeforeClass
	public static void start() throws Exception {
		startMidlet();
	}

	@Test
	public void startsOnTheMainMenuOverFallingParticles() throws Exception {
		assertEquals(0, GameCanvas.screenState);
		assertEquals("开始游戏", canvas.menu.items[0]);
		int y = canvas.field.particles[0].posY;
		waitFor(() -> canvas.field.particles[0].posY != y);
	}

	@Test
	public void menuKeysMoveWrapAndSelectHelpWhichScrollsAndReturns() throws Exception {
		press(UP);
		assertEquals(4, canvas.menu.selectedIndex());
		// RIGHT on the last item of a one-column menu wraps to the first.
		press(RIGHT);
		assertEquals(0, canvas.menu.selectedIndex());
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitFor(() -> GameCanvas.screenState == 2);
		assertTrue(canvas.menu.isScrolling);
		waitFor(() -> canvas.menu.scrollRow > 0);
		press('1');
		waitFor(() -> GameCanvas.screenState == 0);
	}

	/**
	 * Three centred items in two columns under three visible rows: the last row is half filled and
	 * the grid has more cells than items.
	 */
	@Test
	public void aGridWithMoreCellsThanItemsKeepsItsCursorOnItemsAndPaints() throws Exception {
		GridMenu grid = new GridMenu(null, new String[] { "a", "b", "c" }, 0, 0, 3, 2, 40);
		grid.align = 1;
		Graphics g = Image.createImage(176, 208).getGraphics();
		grid.paint(g);
		// RIGHT on the last item wraps to the first.
		grid.handleKey(5);
		grid.handleKey(5);
		grid.handleKey(5);
		assertEquals(0, grid.selectedIndex());
		// UP on the first row, and LEFT on the first item, go to the last item with the page
		// unscrolled.
		grid.handleKey(1);
		assertEquals(2, grid.selectedIndex());
		assertEquals(0, grid.scrollRow);
		grid.reset();
		grid.handleKey(2);
		assertEquals(2, grid.selectedIndex());
		assertEquals(0, grid.scrollRow);
		grid.paint(g);
	}

	@Test
	public void byteWriterZeroesTheFirstByteOfItsCopyAndGivesNullOnceClosed() throws Exception {
		ByteWriter writer = new ByteWriter();
		writer.writeByte((byte) 7);
		writer.writeBoolean(true);
		assertArrayEquals(new byte[] { 0, 1 }, writer.toBytes());
		writer.close();
		assertNull(writer.toBytes());
	}

	@Test
	public void clampAbsLeavesMinValueNegative() {
		assertEquals(5, GameCanvas.clampAbs(-5));
		assertEquals(Integer.MIN_VALUE, GameCanvas.clampAbs(Integer.MIN_VALUE));
	}
}
