import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's one canvas: screenState 0 main menu, 1 map, 2 help, 3 skill grid over the map, 21
 * chat. Keys arrive as the codes GridMenu and ChatScreen switch on: game actions up 1, left 2,
 * right 5, down 6, fire 20, left soft key 21, right soft key 22, and digits as their characters.
 */
public final class GameCanvas extends Canvas implements Runnable {

	public static byte layout;
	public static int baseX = 176;
	public static int baseY = 204;
	public static int offsetX = 0;
	public static int stepX = 0;
	public static int stepY = 0;
	public static int speedX = 0;
	public static int lineHeight = 0;
	public static int gap = 0;
	public static int transparentColor = -1;
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	public static Random random = new Random();

	/**
	 * settings[0] != 0: sound on.
	 */
	public static byte[] settings = { 1 };
	public static byte[] mapBytes;
	public static int screenState = 0;
	public static boolean upPressed;
	public static boolean downPressed;
	public static boolean leftPressed;
	public static boolean rightPressed;
	/**
	 * Set when an action starts; the sprite clears it when the action ends.
	 */
	public static boolean busy;
	public static Image[] starImages;
	public static Image burstImage;
	public static Image levelUpImage;
	public static Image iconImage1;
	public static Image iconImage2;
	public static Image iconImage3;
	public static Image iconImage4;

	Image attackImage;
	Image[] arrowImages;
	Image[] effectImages;
	Image[] crossbowImages;
	Image rainArrowImage;
	ParticleEffect attackEffect;
	ParticleEffect frostEffect;
	ParticleEffect flameEffect;
	int rainArrowY;

	GridMenu menu;
	ParticleEffect field;
	ParticleEffect stars;
	ResourceLoader pak;
	AnimatedSprite player;
	Actor[] monsters;
	Image[] monsterImages;
	boolean levelUp;
	ChatScreen chat;
	HttpDownloader downloader;
	String notice = "";
	String chatUrl = GameMidlet.game.getAppProperty("Chat-URL");
	String playerName = GameMidlet.game.getAppProperty("Player-Name");
	SoundPlayer music = new SoundPlayer("/music.wav", "audio/x-wav");
	SoundPlayer hitSound = new SoundPlayer("/hit.wav", "audio/x-wav");

	/**
	 * All the layout fields are static, so every new instance overwrites the values shared by the
	 * whole class.
	 */
	public GameCanvas() {
		setFullScreenMode(true);
		baseX = 176;
		baseY = 204;
		// layout is fixed at 2 just before the switch, so the constructor only ever applies case 2.
		layout = 2;
		switch (layout)
		{
		case 0:
			baseY = 208;
			lineHeight = 15;
			break;
		case 1:
			baseY = 224;
			stepX = 4;
			stepY = 4;
			speedX = 12;
			lineHeight = 23;
			break;
		case 2:
			baseY = 204;
			offsetX = 5;
			stepX = 8;
			gap = 4;
			stepY = 3;
			speedX = -12;
			lineHeight = 13;
			transparentColor = -460552;
			break;
		}
		field = new ParticleEffect(40);
		showMainMenu();
		if (settings[0] != 0) {
			music.play(true);
		}
	}

	public void run() {
		while (true) {
			tick();
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(80);
			} catch (InterruptedException ex) {
			}
		}
	}

	final void showMainMenu() {
		screenState = 0;
		menu = new GridMenu(null, new String[] { "开始游戏", "聊天", settings[0] != 0 ? "音效:开" : "音效:关", "帮助", "退出" }, 0, 50, 5, 1, 80);
	}

	final void tick() {
		switch (screenState) {
		case 0:
			field.updateParticles();
			break;
		case 2:
			menu.scroll();
			break;
		case 1:
			int dir = upPressed ? 1 : rightPressed ? 2 : downPressed ? 3 : leftPressed ? 4 : 0;
			if (dir != 0) {
				player.setAnimation(dir);
				player.setAction((byte) 1);
				int x = player.posX;
				int y = player.posY;
				player.move(dir, 0, 0, baseX, baseY);
				if (x == player.posX && y == player.posY) {
					player.adjustPosition(player.direction);
				}
			}
			for (int i = 0; i < monsters.length; i++) {
				monsters[i].screenX = monsters[i].posX - player.dx;
				monsters[i].screenY = monsters[i].posY - player.dy;
				monsters[i].centerX = monsters[i].screenX + monsters[i].width / 2;
				monsters[i].centerY = monsters[i].screenY + monsters[i].hitHeight / 2;
			}
			if (attackEffect != null) {
				attackEffect.update();
			}
			if (frostEffect != null) {
				frostEffect.updateFrames();
			}
			if (flameEffect != null) {
				flameEffect.updateFrames();
			}
			if (stars != null) {
				stars.updateParticles();
			}
			if (rainArrowImage != null) {
				rainArrowY -= 10;
			}
			if (levelUp) {
				levelUp = !startAction(15);
			}
			break;
		case 21:
			chat.blinkTick++;
			chat.checkRefresh();
			if (chat.pendingExit) {
				showMainMenu();
			}
			break;
		}
	}

	public void paint(Graphics g) {
		g.setFont(smallFont);
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(screenState == 1 || screenState == 3 ? 0x306030 : 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		switch (screenState) {
		case 0:
			field.paintParticles(g, 1);
			menu.paint(g);
			break;
		case 2:
			menu.paint(g);
			break;
		case 1:
		case 3:
			for (int i = 0; i < monsters.length; i++) {
				if (!monsters[i].isDead) {
					g.drawImage(monsterImages[i], monsters[i].screenX, monsters[i].screenY, 20);
				}
			}
			player.paint(g, 0, 0);
			if (attackEffect != null && !attackEffect.finished) {
				attackEffect.paint(g, 0, 0);
			}
			if (frostEffect != null && !frostEffect.finished) {
				frostEffect.paintFrames(g, 0, 0);
			}
			if (flameEffect != null && !flameEffect.finished) {
				flameEffect.paintFrames(g, 0, 0);
			}
			if (player.mode != 14) {
				stars = null;
			} else if (stars != null) {
				stars.paintParticles(g, 2);
			}
			drawImageIfPresent(g, rainArrowImage, player.centerX - 5, rainArrowY - 40);
			if (screenState == 3) {
				menu.paint(g);
			}
			break;
		case 21:
			chat.paint(g);
			drawText(g, notice, 60, getHeight() - 14, 0, 0xff0000);
			break;
		}
	}

	protected void keyPressed(int keyCode) {
		int key = keyCode;
		if (keyCode == -6) {
			key = 21;
		} else if (keyCode == -7) {
			key = 22;
		} else if (keyCode < 0) {
			key = getGameAction(keyCode) == FIRE ? 20 : getGameAction(keyCode);
		}
		switch (screenState) {
		case 0:
			menu.handleKey(key);
			break;
		case 2:
			showMainMenu();
			break;
		case 3:
			if (key == 22) {
				screenState = 1;
			} else {
				menu.handleKey(key);
			}
			break;
		case 21:
			chat.handleKey(key);
			break;
		case 1:
			setDirection(key, true);
			if (isSelectKey(key)) {
				startAction(5);
			} else if (key == KEY_STAR && player.mode == 2) {
				player.resetAction();
				player.isActive = true;
			} else if (key == KEY_STAR && player.mode == 0 && !busy) {
				player.setAction((byte) 2);
			} else if (key == 21) {
				Image[] icons = images("/icon", 4);
				iconImage1 = icons[0];
				iconImage2 = icons[1];
				iconImage3 = icons[2];
				iconImage4 = icons[3];
				menu = new GridMenu(icons, 0, 150, 1, 4);
				menu.hints = new String[] { "寒霜箭", "赤炎箭", "流光箭", "暴雨箭" };
				menu.reset();
				menu.show();
				screenState = 3;
			} else if (key == 22) {
				showMainMenu();
			}
			break;
		}
	}

	protected void keyReleased(int keyCode) {
		setDirection(keyCode < 0 ? getGameAction(keyCode) : keyCode, false);
	}

	private void setDirection(int key, boolean pressed) {
		if (key == UP || key == KEY_NUM2) {
			upPressed = pressed;
		} else if (key == DOWN || key == KEY_NUM8) {
			downPressed = pressed;
		} else if (key == LEFT || key == KEY_NUM4) {
			leftPressed = pressed;
		} else if (key == RIGHT || key == KEY_NUM6) {
			rightPressed = pressed;
		}
	}

	/**
	 * Starts one of the sprite's actions when it is idle, loading first the images the sprite
	 * drops at the end of that action.
	 */
	final boolean startAction(int action) {
		if (busy || player.mode != 0) {
			return false;
		}
		if (action == 13) {
			crossbowImages = images("/bow", 3);
		} else if (action == 14) {
			rainArrowImage = pak.loadImage("/ep.png");
		} else if (action == 15) {
			levelUpImage = pak.loadImage("/dl.png");
		}
		busy = true;
		player.setAction((byte) action);
		return true;
	}

	private Image[] images(String prefix, int count) {
		Image[] list = new Image[count];
		for (int i = 0; i < count; i++) {
			list[i] = pak.loadImage(prefix + i + ".png");
		}
		return list;
	}

	/**
	 * Called by a GridMenu on select with the chosen index in index; x is 0 then.
	 */
	public final void onMenuEvent(GridMenu source, int x, int index) {
		if (screenState == 3) {
			screenState = 1;
			startAction(11 + index);
			return;
		}
		switch (index) {
		case 0:
			startMap();
			break;
		case 1:
			if (chat == null) {
				chat = new ChatScreen(playerName, getWidth(), getHeight());
			}
			chat.pendingExit = false;
			screenState = 21;
			break;
		case 2:
			settings[0] = (byte) (settings[0] != 0 ? 0 : 1);
			if (settings[0] != 0) {
				// A new player, since MicroEmulator closes a player once it stops.
				music.release();
				music = new SoundPlayer("/music.wav", "audio/x-wav");
				music.play(true);
			} else {
				music.halt();
			}
			showMainMenu();
			menu.cursor = 2;
			break;
		case 3:
			menu = new GridMenu("操作说明", new String[] { "方向键: 行走", "确定/5: 攻击", "左软键: 技能", "右软键: 菜单", "*: 隐身", "技能: 寒霜箭", "赤炎箭", "流光箭 瞄准", "暴雨箭 星雨", "每杀一怪升一级", "聊天: 三个频道", "按任意键返回" }, 0, 10, 7, 1, 120);
			menu.isScrolling = true;
			screenState = 2;
			break;
		case 4:
			releaseSounds();
			GameMidlet.game.notifyDestroyed();
			break;
		}
	}

	final void startMap() {
		if (player == null) {
			pak = new ResourceLoader("/map.pak", true);
			player = new AnimatedSprite();
			player.posX = player.screenX = player.startX;
			player.posY = player.screenY = player.startY;
			attackImage = pak.loadImage("/attack.png");
			arrowImages = images("/arrow", 2);
			effectImages = images("/ef", 4);
			starImages = images("/star", 2);
			burstImage = pak.loadImage("/burst.png");
			mapBytes = pak.loadBytes("/map.dat");
			Actor reader = new Actor();
			monsters = new Actor[reader.readByte()];
			monsterImages = new Image[monsters.length];
			for (int i = 0; i < monsters.length; i++) {
				Actor monster = monsters[i] = new Actor();
				monsterImages[i] = pak.loadImage(reader.readName());
				monster.posX = reader.readShort();
				monster.posY = reader.readShort();
				monster.lives = reader.readByte();
				monster.isActive = true;
				monster.width = monster.hitWidth = monsterImages[i].getWidth();
				monster.hitHeight = monsterImages[i].getHeight();
			}
		}
		screenState = 1;
	}

	/**
	 * A live monster is hit by a live effect's particle (that effect finishes), by the crosshair
	 * while aiming, or by a star. A hit plays the hit sound; the monster dies when its hits reach
	 * its lives, and each kill raises the level by one.
	 */
	public final void updateMonsters() {
		for (int i = 0; i < monsters.length; i++) {
			Actor monster = monsters[i];
			if (!monster.isDead && (hits(attackEffect, monster) || hits(frostEffect, monster) || hits(flameEffect, monster) || hits(stars, monster)
					|| player.mode == 13 && player.aimActive && monster.containsTarget(player.targetX, player.targetY))) {
				hitSound.start();
				if (++monster.hitCount >= monster.lives) {
					monster.isDead = true;
					monster.isActive = false;
					player.arrowType++;
					levelUp = true;
				}
			}
		}
	}

	private boolean hits(ParticleEffect effect, Actor monster) {
		for (int i = 0; effect != null && !effect.finished && i < effect.particles.length; i++) {
			Particle p = effect.particles[i];
			if (p.life > 0 && monster.containsPoint(p.posX, p.posY)) {
				// A projectile ends on its hit; a star field goes on falling.
				effect.finished = effect != stars;
				return true;
			}
		}
		return false;
	}

	/**
	 * The rain of stars: a falling field painted with starImages while the action lasts.
	 */
	public final void initStars() {
		stars = new ParticleEffect(30);
	}

	public final void onNetworkEvent(int event) {
		if (event == 1) {
			String text = downloader.getText() + "\n";
			for (int start = 0, end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
				// Each line is "channel,text,color,icon".
				String line = text.substring(start, end).trim();
				if (line.length() < 2) {
					continue;
				}
				if (line.charAt(0) == '0') {
					chat.loadPublicMessages(line.substring(2));
				} else if (line.charAt(0) == '1') {
					chat.loadWarMessages(line.substring(2));
				} else {
					chat.loadMyMessages(line.substring(2));
				}
			}
			notice = "";
			downloader = null;
		} else if (event == 3) {
			notice = "网络连接失败";
			downloader = null;
		} else if (downloader != null) {
			notice = downloader.getProgress() + "%";
		}
	}

	public final void pollChat() {
		request("");
	}

	/**
	 * Sends the input line with the chosen tab, target, private flag, color and emoticon. Empty
	 * text, or a request still running, sends nothing and keeps the text.
	 */
	public final void sendChat() {
		if (chat.inputText.length() == 0 || downloader != null) {
			return;
		}
		request("&tab=" + ChatScreen.activeTab + "&to=" + chat.userNames[chat.userIndex] + "&private=" + (chat.privateChat ? 1 : 0) + "&color=" + chat.colorIndex + "&icon=" + chat.selectedEmoticon + "&text=" + chat.inputText);
		chat.inputText = "";
	}

	private void request(String params) {
		if (downloader == null) {
			downloader = new HttpDownloader();
			downloader.setListener(this);
			downloader.fetch(chatUrl + "?name=" + playerName + params);
		}
	}

	/**
	 * Opens the target list on the chat's input panel.
	 */
	public final void selectTarget() {
		chat.editing = true;
	}

	final void releaseSounds() {
		music.release();
		hitSound.release();
	}

	/**
	 * Splits text into lines no wider than width in the small font.
	 */
	public static String[] wrapText(String text, int width) {
		Vector lines = new Vector();
		int start = 0;
		for (int i = start + 1; i <= text.length(); i++) {
			if (i == text.length() || smallFont.substringWidth(text, start, i + 1 - start) > width) {
				lines.addElement(text.substring(start, i));
				start = i;
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Cuts img into w by h tiles, row by row.
	 */
	public static Image[] splitImage(Image img, int w, int h) {
		int cols = img.getWidth() / w;
		Image[] tiles = new Image[cols * (img.getHeight() / h)];
		for (int i = 0; i < tiles.length; i++) {
			tiles[i] = Image.createImage(img, i % cols * w, i / cols * h, w, h, Sprite.TRANS_NONE);
		}
		return tiles;
	}

	/**
	 * 0 for text that is no number.
	 */
	public static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Big-endian 16-bit values.
	 */
	public static short[] toShortArray(byte[] bytes) {
		short[] values = new short[bytes.length / 2];
		for (int i = 0; i < values.length; i++) {
			values[i] = (short) ((bytes[i * 2] << 8) | (bytes[i * 2 + 1] & 0xff));
		}
		return values;
	}

	/**
	 * Decodes len bytes from off as UTF-8.
	 */
	public static char[] decodeBytes(byte[] bytes, int off, int len) {
		try {
			return new String(bytes, off, len, "UTF-8").toCharArray();
		} catch (Exception ex) {
			return new char[0];
		}
	}

	/**
	 * A filled panel with a border; hollow draws the border alone.
	 */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean hollow) {
		if (!hollow) {
			g.setColor(0x202050);
			g.fillRect(x, y, w, h);
		}
		g.setColor(0x8080c0);
		g.drawRect(x, y, w - 1, h - 1);
	}

	public static void drawImageIfPresent(Graphics g, Image img, int x, int y) {
		if (img != null) {
			g.drawImage(img, x, y, 20);
		}
	}

	/**
	 * Draws img with its top-left corner at x, y, turned deg (0, 90, 180 or 270) counter-clockwise.
	 */
	public static void drawRotated(Graphics g, Image img, int x, int y, int deg) {
		int transform = deg == 90 ? Sprite.TRANS_ROT270 : deg == 180 ? Sprite.TRANS_ROT180 : deg == 270 ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE;
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, 20);
	}

	public static void drawText(Graphics g, String s, int x, int y, int anchor, int color) {
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	public static int measureTextWidth(String s, Font font) {
		return font.stringWidth(s);
	}

	/**
	 * A filled ellipse w by h centred on cx, cy.
	 */
	public static void fillCircle(Graphics g, int cx, int cy, int w, int h, int red, int green, int blue) {
		g.setColor(red, green, blue);
		g.fillArc(cx - w / 2, cy - h / 2, w, h, 0, 360);
	}

	/**
	 * The select keys: fire (20) and '5'.
	 */
	public static boolean isSelectKey(int key) {
		return key == 20 || key == KEY_NUM5;
	}

	/**
	 * Math.abs(Integer.MIN_VALUE) stays negative, so that one input comes back below zero.
	 */
	public static int clampAbs(int value)
	{
		return Math.abs(value);
	}
}
