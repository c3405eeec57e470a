/*
 * Drives the map screen through the MIDlet harness. The class setup enters the map once and keeps
 * the player sprite. Before each test the sprite is left to go idle, then player, view, level and
 * monsters are put back. Tests press keys, then wait on the canvas's static state (screenState,
 * busy, levelUp) and on the sprite's and monsters' fields. The last two tests call Actor's reading
 * and moving code directly.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MapTest extends MidletHarness {

	static AnimatedSprite player;

	@BeforeClass
	public static void start() throws Exception {
		startMidlet();
		// The fresh main menu has its cursor on the first item, so FIRE selects it and onMenuEvent
		// calls startMap.
		press(FIRE);
		waitFor(() -> GameCanvas.screenState == 1);
		player = canvas.player;
	}

	/**
	 * Each test starts with the player idle at its start, facing down, the view unscrolled, every
	 * monster alive and the level at 1. Monster 0 (one life) stands below the start.
	 */
	@Before
	public void reset() throws Exception {
		// Waiting first lets any action, busy flag or pending level-up from the last test run out,
		// so the resets below are not overwritten while an action is under way.
		waitFor(() -> player.mode == 0 && !GameCanvas.busy && !canvas.levelUp);
		player.posX = player.screenX = player.startX;
		player.posY = player.screenY = player.startY;
		player.dx = player.dy = 0;
		player.direction = 1;
		// updateMonsters raises arrowType on each kill, so 1 is the level before any kill.
		player.arrowType = 1;
		for (int i = 0; i < canvas.monsters.length; i++) {
			canvas.monsters[i].isDead = false;
			canvas.monsters[i].isActive = true;
			canvas.monsters[i].hitCount = 0;
		}
	}

	@Test
	public void spriteLoadsItsFourLayersFromThePaks() {
		assertEquals(26, player.yFrameIndex.length);
		Object[][] layers = { player.xImages, player.yImages, player.touImages, player.wImages };
		for (int i = 0; i < layers.length; i++) {
			assertTrue(layers[i].length > 0);
			for (int j = 0; j < layers[i].length; j++) {
				assertNotNull(layers[i][j]);
			}
		}
	}

	@Test
	public void walkingUpMovesAnimatesAndStopsOnRelease() throws Exception {
		keyDown(UP);
		// Tick turns a held up key into direction 1, setAnimation(1) and setAction(1), which is
		// why the mode is 1 while walking.
		waitFor(() -> player.posY < player.startY);
		assertEquals(1, player.mode);
		assertEquals(6, player.actionRow);
		keyUp(UP);
		waitFor(() -> player.mode == 0);
	}

	@Test
	public void aBlockedMoveScrollsTheView() throws Exception {
		keyDown(LEFT);
		// When move leaves the position unchanged, tick calls adjustPosition; a negative dx shows
		// the view scrolled instead.
		waitFor(() -> player.dx < 0);
		keyUp(LEFT);
		assertTrue(player.posX <= 10);
		Actor monster = canvas.monsters[0];
		// Tick recomputes each monster's screenX as posX minus dx on every frame.
		waitFor(() -> monster.screenX == monster.posX - player.dx);
	}

	@Test
	public void anAttackKillsAOneLifeMonsterAndPlaysTheFrostArrowLevelUp() throws Exception {
		// FIRE arrives as key 20, a select key, so startAction(5) sets busy before press returns.
		press(FIRE);
		assertTrue(GameCanvas.busy);
		waitFor(() -> canvas.monsters[0].isDead);
		assertFalse(canvas.monsters[0].isActive);
		// Mode 15 is the level-up action, started by tick once levelUp is set and the sprite is
		// idle; startAction loads levelUpImage first.
		waitFor(() -> player.mode == 15);
		assertEquals(2, player.arrowType);
		assertNotNull(GameCanvas.levelUpImage);
		waitFor(() -> player.mode == 0 && !GameCanvas.busy);
		assertNull(GameCanvas.levelUpImage);
	}

	@Test
	public void eachSkillRunsToItsEndClearsBusyAndDropsItsImages() throws Exception {
		for (int skill = 0; skill < 4; skill++) {
			reset();
			canvas.monsters[0].isActive = false;
			press(SOFT_LEFT);
			waitFor(() -> GameCanvas.screenState == 3);
			assertNotNull(GameCanvas.iconImage1);
			// RIGHT moves the skill grid cursor skill times; onMenuEvent then starts action 11
			// plus that index.
			for (int i = 0; i < skill; i++) {
				press(RIGHT);
			}
			press(FIRE);
			assertEquals(1, GameCanvas.screenState);
			assertEquals(11 + skill, player.mode);
			waitFor(() -> player.mode == 0 && !GameCanvas.busy);
			assertNull(GameCanvas.iconImage1);
			assertNull(canvas.crossbowImages);
			assertNull(canvas.rainArrowImage);
		}
		assertNotNull(canvas.frostEffect);
		assertNotNull(canvas.flameEffect);
	}

	@Test
	public void theAimKillsTheMonsterInItsPath() throws Exception {
		press(SOFT_LEFT);
		// Two RIGHTs choose index 2, action 13, which loads crossbowImages; the crosshair then
		// hits while aiming.
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		assertNotNull(canvas.crossbowImages);
		waitFor(() -> canvas.monsters[0].isDead);
	}

	/**
	 * The stars fall at random, so monster 0's box is stretched past the screen while they fall
	 * and no live star can miss it.
	 */
	@Test
	public void theRainOfStarsHitsMonsters() throws Exception {
		Actor monster = canvas.monsters[0];
		int width = monster.hitWidth, height = monster.hitHeight;
		monster.hitOffsetX = monster.hitOffsetY = -1000;
		monster.hitWidth = monster.hitHeight = 3000;
		try {
			press(SOFT_LEFT);
			// LEFT on the first item wraps to the last, index 3, action 14.
			press(LEFT);
			press(FIRE);
			assertEquals(14, player.mode);
			waitFor(() -> canvas.stars != null);
			waitFor(() -> monster.isDead);
		} finally {
			// Waiting for the rain to end before the box is restored keeps it stretched while
			// stars can still fall.
			waitFor(() -> player.mode != 14);
			monster.hitOffsetX = monster.hitOffsetY = 0;
			monster.hitWidth = width;
			monster.hitHeight = height;
		}
	}

	@Test
	public void stealthBlinksAndEndsOnTheSecondStar() throws Exception {
		press('*');
		assertEquals(2, player.mode);
		waitFor(() -> !player.isActive);
		waitFor(() -> player.isActive);
		press('*');
		assertEquals(0, player.mode);
		assertTrue(player.isActive);
	}

	@Test
	public void readShortIsUnsignedAndABlankNameIsNull() {
		// Shorts read big-endian and unsigned: 0x01,0xF4 gives 500 and 0xFF,0xFF gives 65535. Then
		// come two 8-byte names: all blanks gives null, and "ab" padded with blanks gives "/ab".
		GameCanvas.mapBytes = new byte[] { 1, (byte) 0xF4, (byte) 0xFF, (byte) 0xFF, ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', 'a', 'b', ' ', ' ', ' ', ' ', ' ', ' ' };
		Actor reader = new Actor();
		assertEquals(500, reader.readShort());
		assertEquals(65535, reader.readShort());
		assertNull(reader.readName());
		assertEquals("/ab", reader.readName());
	}

	@Test
	public void moveStopsAtTheBoundsAndHalvesTheVerticalStepAboveLevelFour() {
		Actor actor = new Actor();
		actor.speed = 4;
		actor.posY = 10;
		// With speed 4, a step up from posY 10 is refused, while from 11 it lands at 7 and screenY
		// moves by the same -4.
		actor.move(1, 0, 0, 176, 204);
		assertEquals(10, actor.posY);
		assertEquals(0, actor.screenY);
		actor.posY = 11;
		actor.move(1, 0, 0, 176, 204);
		assertEquals(7, actor.posY);
		assertEquals(-4, actor.screenY);
		// At level 5, moving down adds half the speed: 7 plus 2 gives 9. Moving right still adds
		// the full 4 to posX.
		actor.level = 5;
		actor.move(3, 0, 0, 176, 204);
		actor.move(2, 0, 0, 176, 204);
		assertEquals(9, actor.posY);
		assertEquals(4, actor.posX);
	}
}
