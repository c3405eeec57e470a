/*
 * Builds a layered character sprite from four resource packs and animates it each paint as a state
 * machine over mode, direction, actionTick and actionFrame. The constructor parses each layer's
 * rectangle, part-placement and frame-index tables, then cuts that layer's frames out of a sheet
 * image with the transparent color keyed out. setAction picks a mode and restarts actionTick.
 * paint advances the counters, chooses actionRow and actionFrame, and draws the four layers plus
 * effects and aiming. When the row runs out, paint returns to mode 0. paint shares state with
 * static GameCanvas fields and GameMidlet.canvas: it creates particle effects there, clears images
 * and calls updateMonsters.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Actor {
	String name = "";
	int index = 0;
	/**
	 * Cut frames of the tou layer. Entry i is made from touRects[i], and it stays null if creating
	 * it failed.
	 */
	public Image[] touImages;
	public Image[] yImages;
	public Image[] wImages;
	public Image[] xImages;
	/**
	 * Per frame {left, top, right, bottom} on the sheet. Width is [2] - [0], height is [3] - [1],
	 * and [0], [1] is where the cut starts.
	 */
	public short[][] touRects;
	public short[][] yRects;
	public short[][] wRects;
	public short[][] xRects;
	/**
	 * One row per actionRow. Each entry is a frameId into touLayerPos, picked by actionFrame.
	 */
	public short[][] touFrameIndex;
	public short[][] yFrameIndex;
	public short[][] wFrameIndex;
	public short[][] xFrameIndex;
	/**
	 * Per frameId, a list of parts {image index, dx, dy}. The y, w and x tables below use the same
	 * layout.
	 */
	public short[][][] touLayerPos;
	public short[][][] yLayerPos;
	public short[][][] wLayerPos;
	public short[][][] xLayerPos;
	/**
	 * Holds the sheet from the latest load*Images call. The constructor clears it once all four
	 * layers are cut.
	 */
	Image sheet;
	/**
	 * Pack the parsers and load methods read from. It must be the current layer's pack while that
	 * layer's tables and sheet are loaded.
	 */
	ResourceLoader pak;
	int timer = 0;
	short[] data;
	/**
	 * Set by setAction for modes 11, 12 and 13. paint draws effectImages[effectFrame] and turns
	 * this off once effectFrame reaches 4.
	 */
	boolean effectActive = false;
	int effectFrame = 0;
	/**
	 * Set only by setAction(13). The aim drawing also needs mode 13 and actionFrame 2.
	 */
	boolean aimActive = false;
	/**
	 * Aim end point. It is seeded on ticks 1..8 of mode 13 and moved 15 pixels on each aiming
	 * paint.
	 */
	int targetX, targetY;
	/**
	 * The down, left and right aim branches write the aim distance / 20 here.
	 */
	int stepCount = 0;
	int reserved1 = 0;
	int reserved2 = 0;
	int reserved3 = 0;
	int reserved4 = 0;
	/**
	 * Selects the level-up message in mode 15. Only values 2, 7, 12 and 15 have a message.
	 */
	int arrowType;

	public AnimatedSprite() {
		super();
		// initialize coordinates
		targetY = 0;
		targetX = 0;

		offsetX = 0;
		offsetY = 0;

		readPos = 0;
		lives = 0;

		speedY = 150;
		maxSpeed = 150;
		minX = 100;
		jumpHeight = 100;

		startX = 70;
		startY = 25;

		speed = 4;
		fallLimit = 30;
		width = 20;
		height = 35;
		arrowType = 1;
		// The hit box spans hitOffsetX to hitOffsetX + hitWidth, that is -11 to 11, so it is
		// centered horizontally.
		hitOffsetX = -11;
		hitOffsetY = 2;
		hitWidth = 22;
		hitHeight = 25;
		data = null;
		// loading
		pak = null;
		// Each layer follows the same order: open its pack, parse rects, then part triples, then
		// frame rows, size the image array, then cut the sheet. The order matters because the cut
		// reads both pak and the rect table.
		pak = new ResourceLoader("/yt.pak", true);
		data = GameCanvas.toShortArray(pak.loadBytes("/yt.txt"));
		// parsing
		// y layer
		yRects = readRects(data);
		data = null;
		data = GameCanvas.toShortArray(pak.loadBytes("/yf.txt"));
		// parsing
		yLayerPos = readLayerTriples(data);
		data = null;
		data = GameCanvas.toShortArray(pak.loadBytes("/ya.txt"));
		// parsing
		yFrameIndex = readJaggedRows(data);

		// Sized from the rect count before cutting, since loadYImages stores frame i at index i.
		yImages = new Image[yRects.length];
		this.loadYImages("/y0.png");
		// x layer
		pak = null;
		pak = new ResourceLoader("/xt.pak", true);
		data = null;
		data = GameCanvas.toShortArray(pak.loadBytes("/xt.txt"));
		// parsing
		xRects = readRects(data);
		data = null;
		data = GameCanvas.toShortArray(pak.loadBytes("/xf.txt"));
		// parsing
		xLayerPos = readLayerTriples(data);
		data = null;
		data = GameCanvas.toShortArray(pak.loadBytes("/xa.txt"));
		// parsing
		xFrameIndex = readJaggedRows(data);

		xImages = new Image[xRects.length];
		this.loadXImages("/x0.png");
		// tou layer
		pak = null;
		pak = new ResourceLoader("/tt.pak", true);
		data = null;
		data = GameCanvas.toShortArray(pak.loadBytes("/tout.txt"));
		// parsing
		touRects = readRects(data);
		data = null;
		data = GameCanvas.toShortArray(pak.loadBytes("/touf.txt"));
		// parsing
		touLayerPos = readLayerTriples(data);
		data = null;
		data = GameCanvas.toShortArray(pak.loadBytes("/toua.txt"));
		// parsing
		touFrameIndex = readJaggedRows(data);

		touImages = new Image[touRects.length];
		this.loadTouImages("/tou0.png");
		// w layer
		pak = null;
		pak = new ResourceLoader("/wt.pak", true);
		data = null;
		data = GameCanvas.toShortArray(pak.loadBytes("/wqt.txt"));
		// parsing
		wRects = readRects(data);
		data = null;
		data = GameCanvas.toShortArray(pak.loadBytes("/wqf.txt"));
		// parsing
		wLayerPos = readLayerTriples(data);
		data = null;
		data = GameCanvas.toShortArray(pak.loadBytes("/wqa.txt"));
		// parsing
		wFrameIndex = readJaggedRows(data);

		wImages = new Image[wRects.length];
		this.loadWImages("/w1.png");
		// Only the w sheet is still referenced here, so dropping it lets the collector free it.
		sheet = null;
		System.gc();

		reset();

		pak = null;
		data = null;
		System.gc();
	}

	// textData[1] holds the rect count, followed by 4 values per rect
	private static short[][] readRects(short[] textData) {
		// Example: with textData[1] = 2, rect 0 is read from indexes 2..5 and rect 1 from 6..9.
		// Index 0 is not read.
		short[][] rects = new short[textData[1]][4];
		for (int i = 0; i < rects.length; i++) {
			for (int j = 0; j < 4; j++) {
				rects[i][j] = textData[i * 4 + j + 2];
			}
		}
		return rects;
	}

	// textData[1] holds the row count, then the row lengths, then the row values (each row followed by a separator)
	private static short[][] readJaggedRows(short[] textData) {
		// Trace with textData[1] = 2 and lengths 3 and 2 at indexes 2 and 3. Values start at 2 + 3
		// = 5, so row 0 is 5..7. Index 8 is skipped by the count++ after the inner loop, so row 1
		// is 9..10. Index 4 is skipped by the +3.
		short[][] rows = new short[textData[1]][];
		short[] arr = null;
		int count = 0, offset = 0;
		offset += textData[1] + 3;
		for (int i = 0; i < rows.length; i++) {
			arr = new short[textData[i + 2]];
			offset += count;
			count = 0;
			for (int j = 0; j < arr.length; j++) {
				arr[j] = textData[offset + j];
				count++;
			}
			count++;
			rows[i] = arr;
		}
		return rows;
	}

	/**
	 * Same layout as readJaggedRows, but each entry is a triple. With textData[1] = 2 and counts 1
	 * and 2, layer 0 reads 5..7, index 8 is skipped, and layer 1 reads 9..14. Each row is then
	 * replaced by one sized to its own count, so row lengths follow the file.
	 */
	private static short[][][] readLayerTriples(short[] textData) {
		short[][][] layers = null;
		short[][] layer = null;
		short[] counts = new short[textData[1]];
		int count = 0, offset = 0;
		// get layer counts
		for (int i = 0; i < counts.length; i++) {
			counts[i] = textData[i + 2];
		}
		// find the largest layer count
		for (int i = 0; i < counts.length; i++) {
			if (counts[0] < counts[i]) {
				counts[0] = counts[i];
			}
		}

		layers = new short[textData[1]][counts[0]][3];
		offset += textData[1] + 3;
		for (int i = 0; i < layers.length; i++) {
			layer = new short[textData[i + 2]][3];
			offset += count;
			count = 0;
			for (int j = 0; j < layer.length; j++) {
				layer[j][0] = textData[offset + (j * 3)];
				count++;
				layer[j][1] = textData[offset + (j * 3 + 1)];
				count++;
				layer[j][2] = textData[offset + (j * 3 + 2)];
				count++;
			}
			count++;
			layers[i] = layer;
		}

		return layers;
	}

	// cut the sheet into frames, making the transparent color see-through
	public final void loadTouImages(String sheetFileName) {

		// Example: rect {10, 20, 30, 55} gives a 20 by 35 image. The sheet is drawn at (-10, -20),
		// so the rect's top-left lands at (0, 0) and the rest falls outside the image.
		sheet = pak.loadImage(sheetFileName);

		for (int i = 0; i < touRects.length; i++) {

			Image img = Image.createImage(touRects[i][2] - touRects[i][0], touRects[i][3] - touRects[i][1]);
			int[] rgb = new int[(touRects[i][2] - touRects[i][0]) * (touRects[i][3] - touRects[i][1])];

			short sheetX = touRects[i][0];
			short sheetY = touRects[i][1];

			Graphics g = img.getGraphics();
			// The white fill covers any part of the rect that the sheet does not reach.
			g.setColor(0x00ffffff);
			g.fillRect(0, 0, img.getWidth(), img.getHeight());

			g.drawImage(sheet, 0 - sheetX, 0 - sheetY, 0);

			// The scan length equals the rect width, so rows land contiguously in rgb.
			img.getRGB(rgb, 0, touRects[i][2] - touRects[i][0], 0, 0, touRects[i][2] - touRects[i][0], touRects[i][3] - touRects[i][1]);

			// Only exact matches of GameCanvas.transparentColor become fully transparent. Every
			// other pixel keeps the value read back.
			for (int s = 0; s < rgb.length; s++) {
				if (rgb[s] == GameCanvas.transparentColor) {
					rgb[s] = 0x00000000;
				}
			}

			try {
				// With alpha processing on, the zeroed pixels stay see-through. If creation
				// throws, the slot stays null and drawTouFrame skips it.
				touImages[i] = Image.createRGBImage(rgb, touRects[i][2] - touRects[i][0], touRects[i][3] - touRects[i][1], true);
			} catch (Exception ex) {
				System.out.println("eeeeeeee   " + i + "   " + ex.toString());
			}
		}
	}
	//y
	public final void loadYImages(String sheetFileName) {

		// Replaces the sheet field, so the previous layer's sheet is no longer held by this
		// object.
		sheet = pak.loadImage(sheetFileName);

		for (int i = 0; i < yRects.length; i++) {

			Image img = Image.createImage(yRects[i][2] - yRects[i][0], yRects[i][3] - yRects[i][1]);
			int[] rgb = new int[(yRects[i][2] - yRects[i][0]) * (yRects[i][3] - yRects[i][1])];

			short sheetX = yRects[i][0];
			short sheetY = yRects[i][1];

			Graphics g = img.getGraphics();
			g.setColor(0x00ffffff);
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			g.drawImage(sheet, 0 - sheetX, 0 - sheetY, 0);

			img.getRGB(rgb, 0, yRects[i][2] - yRects[i][0], 0, 0, yRects[i][2] - yRects[i][0], yRects[i][3] - yRects[i][1]);

			for (int s = 0; s < rgb.length; s++) {
				if (rgb[s] == GameCanvas.transparentColor) {
					rgb[s] = 0x00000000;
				}
			}

			try {
				yImages[i] = Image.createRGBImage(rgb, yRects[i][2] - yRects[i][0], yRects[i][3] - yRects[i][1], true);
			} catch (Exception ex) {
				System.out.println("eeeeeeee   " + i + "   " + ex.toString());
			}
		}
	}
	//x
	public final void loadXImages(String sheetFileName) {

		// Same cut as the tou layer, applied to xRects and written into xImages.
		sheet = pak.loadImage(sheetFileName);

		for (int i = 0; i < xRects.length; i++) {

			Image img = Image.createImage(xRects[i][2] - xRects[i][0], xRects[i][3] - xRects[i][1]);
			int[] rgb = new int[(xRects[i][2] - xRects[i][0]) * (xRects[i][3] - xRects[i][1])];

			short sheetX = xRects[i][0];
			short sheetY = xRects[i][1];

			Graphics g = img.getGraphics();
			g.setColor(0x00ffffff);
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			g.drawImage(sheet, 0 - sheetX, 0 - sheetY, 0);

			img.getRGB(rgb, 0, xRects[i][2] - xRects[i][0], 0, 0, xRects[i][2] - xRects[i][0], xRects[i][3] - xRects[i][1]);

			for (int s = 0; s < rgb.length; s++) {
				if (rgb[s] == GameCanvas.transparentColor) {
					rgb[s] = 0x00000000;
				}
			}

			try {
				xImages[i] = Image.createRGBImage(rgb, xRects[i][2] - xRects[i][0], xRects[i][3] - xRects[i][1], true);
			} catch (Exception ex) {
				System.out.println("eeeeeeee   " + i + "   " + ex.toString());
			}
		}
	}
	//w
	public final void loadWImages(String sheetFileName) {

		// Same cut as the tou layer, using the w sheet and wRects.
		sheet = pak.loadImage(sheetFileName);

		for (int i = 0; i < wRects.length; i++) {

			Image img = Image.createImage(wRects[i][2] - wRects[i][0], wRects[i][3] - wRects[i][1]);
			int[] rgb = new int[(wRects[i][2] - wRects[i][0]) * (wRects[i][3] - wRects[i][1])];

			short sheetX = wRects[i][0];
			short sheetY = wRects[i][1];

			Graphics g = img.getGraphics();
			g.setColor(0x00ffffff);
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			g.drawImage(sheet, 0 - sheetX, 0 - sheetY, 0);

			img.getRGB(rgb, 0, wRects[i][2] - wRects[i][0], 0, 0, wRects[i][2] - wRects[i][0], wRects[i][3] - wRects[i][1]);

			for (int s = 0; s < rgb.length; s++) {
				if (rgb[s] == GameCanvas.transparentColor) {
					rgb[s] = 0x00000000;
				}
			}

			try {
				wImages[i] = Image.createRGBImage(rgb, wRects[i][2] - wRects[i][0], wRects[i][3] - wRects[i][1], true);
			} catch (Exception ex) {
				System.out.println("eeeeeeee   " + i + "   " + ex.toString());
			}
		}
	}

	// reset action timer and mode
	public final void resetAction() {
		// 4999 is the cap in paint, so actionTick stays frozen until setAction sets it to 0.
		actionTick = 4999;
		// Mode 0 is the idle loop in paint. setAction starts a new action from mode 0 only, except
		// for mode 2.
		mode = 0;
	}

	public final void paint(Graphics g, int offsetX, int offsetY) {

		// timestamp counts every paint and paces the looping rows: every third paint in modes 0
		// and 2, every second in mode 1.
		timestamp++;
		// actionTick counts paints since setAction set it to 0. Every mode's frame choice below
		// reads it after this increment, so the first paint of an action already sees 1.
		if(actionTick<4999) actionTick++;
		// The offset parameters shadow the fields of the same name, so these use the caller's
		// offsets.
		centerX = screenX + offsetX;
		centerY = screenY + offsetY;
		// Walking stops, and frame 0 returns, on the first paint where the up, down, left
		// and right flags are all false.
		if (mode == 1 && !GameCanvas.upPressed && !GameCanvas.downPressed && !GameCanvas.leftPressed && !GameCanvas.rightPressed) {
			actionFrame = 0;
			mode = 0;
		}
		speed = 4;

		// Drawn before the layers, so the sprite is painted over it.
		GameCanvas.fillCircle(g, centerX, centerY+20, 18, 12, 0, 0, 0);
		//隐形。。。
		if(mode == 2){
			if(actionTick%2==0){
				System.out.println("t");
				this.isActive=true;
				}
				else {
					System.out.println("f") ;
					this.isActive=false;
				}
		}
		// With direction 3 the effect is drawn here, before the layers, so the sprite covers it.
		// Other directions draw it after the layers, further down.
		if(effectActive){//普通攻击特效
			if(direction==3){
				GameCanvas.drawRotated(g, GameMidlet.canvas.effectImages[effectFrame], centerX-20, centerY-35, 0);
			}
			// Each effect frame lasts two ticks, and it advances on odd actionTick in the block that
			// draws it. Indexes 0..3 of effectImages are used.
			if(direction==3 && actionTick%2==1){
				effectFrame++;
			}
			if(effectFrame>=4){
				effectActive=false;
			}
		}
		// Upward aim. Example: centerY 150 and targetY 105 give distance 45 and two shaft pieces,
		// at y 105 and 80. targetY then drops 15 per paint until it is at or below -50.
		if(aimActive&& actionFrame==2&&mode == 13){//瞄准
			if(direction==3){
				//up
				int distance=Math.abs(targetY-centerY);
				if(distance>0){
					int count=(distance/20);
					for (int i = 0 ;i<count ; i++) {//箭身
						GameCanvas.drawRotated(g, GameMidlet.canvas.crossbowImages[1], centerX-10, centerY-10-35 - (i* 25),270);
					
					}
				}
				GameCanvas.drawRotated(g, GameMidlet.canvas.crossbowImages[0],centerX-10, centerY-35,90);//箭头
				GameCanvas.drawRotated(g, GameMidlet.canvas.crossbowImages[2], centerX-10 , targetY,90);//准心
				if(targetY>-50){//前进
					targetY-=15;
				}

			}

			// This call sits outside the direction check, so it runs for every direction. The
			// second aim block calls it again on the same paint.
			GameMidlet.canvas.updateMonsters();
	
		}
		if (isActive) {
			// Clips drawing to 0..baseX by 0..baseY before the layers are drawn.
			g.setClip(0, 0, GameCanvas.baseX, GameCanvas.baseY);

			// Layers are painted back to front in the order x, y, tou, w. Each is drawn only if
			// actionFrame fits the layer's row for actionRow.
			if (xImages != null && actionFrame < xFrameIndex[actionRow].length) {
				// All four layers share one origin, 20 pixels below screenY + offsetY. The frameId
				// from the row selects the part list in that layer's LayerPos table.
				drawXLayer(g, screenX + offsetX, screenY + offsetY+20, xFrameIndex[actionRow][actionFrame], 8192);
			}
			if (yImages != null && actionFrame < yFrameIndex[actionRow].length) {
				drawYLayer(g, screenX + offsetX, screenY + offsetY+20, yFrameIndex[actionRow][actionFrame], 8192);
			}

			if (touImages != null && actionFrame < touFrameIndex[actionRow].length) {
				drawTouLayer(g, screenX + offsetX, screenY + offsetY+20, touFrameIndex[actionRow][actionFrame], 8192);
			}
			if (wImages != null && actionFrame < wFrameIndex[actionRow].length) {
				drawWLayer(g, screenX + offsetX, screenY + offsetY+20, wFrameIndex[actionRow][actionFrame], 8192);
			}

		}
		
		// This runs after the first block's >= 4 check, so effectImages is never read at index 4
		// here.
		if(effectActive && actionTick>1){
			if(direction==1){
				GameCanvas.drawRotated(g, GameMidlet.canvas.effectImages[effectFrame], centerX-20, centerY-15, 0);
			}else if(direction==2){
				GameCanvas.drawRotated(g, GameMidlet.canvas.effectImages[effectFrame], centerX-30, centerY-25, 0);
			}else if(direction==4){
				GameCanvas.drawRotated(g, GameMidlet.canvas.effectImages[effectFrame], centerX-5, centerY-25, 0);	
			}
			if(direction!=3 && actionTick%2==1){
				effectFrame++;
			}
			if(effectFrame>=4){
				effectActive=false;
			}
		}
		if(aimActive&& actionFrame==2&&mode == 13){//瞄准
			if(direction==1){
				// Downward aim uses the signed distance, so no shaft is drawn while targetY is at
				// or above center. targetY grows by 15 until it reaches 230.
				int distance=targetY-centerY;
				if(distance>0){
					stepCount=(distance/20);
					for (int i = 0 ;i<distance/20 ; i++) {//箭身
						GameCanvas.drawRotated(g, GameMidlet.canvas.crossbowImages[1], centerX-3, (centerY-10+25) +(i* 25),270);
					}
				}
				GameCanvas.drawRotated(g, GameMidlet.canvas.crossbowImages[0],centerX-3, centerY-10,270);//箭头
				GameCanvas.drawRotated(g, GameMidlet.canvas.crossbowImages[2], centerX-3 , targetY,270);//准心
				if(targetY<230){
					targetY+=15;
				}

			}else if(direction==2){
			 // Example: centerX 100 and targetX 40 give distance 60 and 3 - 1 = 2 shaft pieces, at
			 // x 67 and 42. targetX falls by 15 until it is at or below -50.
			 int distance=Math.abs(targetX-centerX);
			 if(distance>0){
				 stepCount=(distance/20);
					for (int i = 0 ;i<distance/20-1 ; i++) {//箭身
						GameCanvas.drawRotated(g, GameMidlet.canvas.crossbowImages[1],(centerX-3-30) - (i * 25), centerY-10,180);
					}
			 }
				GameCanvas.drawRotated(g, GameMidlet.canvas.crossbowImages[0],centerX-20, centerY-10,180);//箭头
				GameCanvas.drawRotated(g, GameMidlet.canvas.crossbowImages[2], targetX , centerY-10,180);//准心
				if(targetX>-50){//前进
					targetX-=15;
				}

			}else if(direction==4){
				// Rightward aim draws the shaft at 180 degrees but the head and reticle at 0.
				// targetX grows by 15 until it reaches 230.
				int distance=Math.abs(targetX-centerX);
				if(distance>0){
					stepCount=(distance/20);
					for (int i = 0 ;i<distance/20 ; i++) {//箭身
						GameCanvas.drawRotated(g, GameMidlet.canvas.crossbowImages[1], (centerX-3+15)+(i * 25), centerY-10,180);
						
					}
					
				}
				GameCanvas.drawRotated(g, GameMidlet.canvas.crossbowImages[0],centerX, centerY-10,0);
				GameCanvas.drawRotated(g, GameMidlet.canvas.crossbowImages[2], targetX , centerY-10,0);
				if(targetX<230){//前进
					targetX+=15;
				}
			}
			GameMidlet.canvas.updateMonsters();
		}
		
		if(mode == 15){
			// The level-up image sits 35 pixels above screenY + offsetY. The clip is then set to
			// 176 by 220 for the message text.
			GameCanvas.drawImageIfPresent(g, GameCanvas.levelUpImage, screenX + offsetX-15, screenY + offsetY-55+20);
			g.setFont(GameCanvas.smallFont);
			g.setClip(0, 0, 176, 220);
			if(arrowType==2){
			GameCanvas.drawText(g, "寒霜箭可以使用"   , centerX-40, centerY+20, 0, 0xffff00);
			}
			else if(arrowType==7){
				GameCanvas.drawText(g, "赤炎箭可以使用"   , centerX-40, centerY+20, 0, 0xffff00);
			}
			else if(arrowType==12){
				GameCanvas.drawText(g, "流光箭可以使用"   , centerX-40, centerY+20, 0, 0xffff00);
			}
			else if(arrowType==15){
				GameCanvas.drawText(g, "暴雨箭可以使用"   , centerX-40, centerY+20, 0, 0xffff00);
			}
		}
		// Each mode's row is a base plus direction - 1: idle 0..3, walk 4..7, mode 5 8..11, mode
		// 11 12..15, mode 12 16..19 and mode 13 20..23. Mode 14 uses row 24 and mode 15 row 25.
		// Modes 6 and 7 have no case, so actionRow and actionFrame keep their last values.
		switch (mode) {
			case 0:
				switch (direction) {
					case 1:
						actionRow = 0;
						if (timestamp % 3 == 0) {
							actionFrame++;
							// The wrap uses the w layer row length. A layer whose row for this
							// actionRow is shorter is skipped by the draw guards for the frames it
							// lacks.
							if (actionFrame >= wFrameIndex[actionRow].length) {
								actionFrame = 0;
							}
						}
						break;
					case 2:
						actionRow = 1;
						if (timestamp % 3 == 0) {
							actionFrame++;
							if (actionFrame >= wFrameIndex[actionRow].length) {
								actionFrame = 0;
							}
						}
						break;
					case 3:
						actionRow = 2;
						if (timestamp % 3 == 0) {
							actionFrame++;
							if (actionFrame >= wFrameIndex[actionRow].length) {
								actionFrame = 0;
							}
						}
						break;
					case 4:
						actionRow = 3;
						if (timestamp % 3 == 0) {
							actionFrame++;
							if (actionFrame >= wFrameIndex[actionRow].length) {
								actionFrame = 0;
							}
						}
						break;
				}
				break;
			// Walking wraps to frame 1, not 0, so frame 0 shows only when a walk starts and when
			// it stops.
			case 1:
				switch (direction) {
					case 1:
						actionRow = 4;
						if (timestamp % 2 == 0) {
							actionFrame++;
							if (actionFrame >= wFrameIndex[actionRow].length) {
								actionFrame = 1;
							}
						}
						break;
					case 2:
						actionRow = 5;
						if (timestamp % 2 == 0) {
							actionFrame++;
							if (actionFrame >= wFrameIndex[actionRow].length) {
								actionFrame = 1;
							}
						}
						break;
					case 3:
						actionRow = 6;
						if (timestamp % 2 == 0) {
							actionFrame++;
							if (actionFrame >= wFrameIndex[actionRow].length) {
								actionFrame = 1;
							}
						}
						break;
					case 4:
						actionRow = 7;
						if (timestamp % 2 == 0) {
							actionFrame++;
							if (actionFrame >= wFrameIndex[actionRow].length) {
								actionFrame = 1;
							}
						}
						break;
				}
				break;
			// Mode 2 reuses the idle rows and timing; only the blinking above differs.
			case 2:
				switch (direction) {
					case 1:
						actionRow = 0;
						if (timestamp % 3 == 0) {
							actionFrame++;
							if (actionFrame >= wFrameIndex[actionRow].length) {
								actionFrame = 0;
							}
						}
						break;
					case 2:
						actionRow = 1;
						if (timestamp % 3 == 0) {
							actionFrame++;
							if (actionFrame >= wFrameIndex[actionRow].length) {
								actionFrame = 0;
							}
						}
						break;
					case 3:
						actionRow = 2;
						if (timestamp % 3 == 0) {
							actionFrame++;
							if (actionFrame >= wFrameIndex[actionRow].length) {
								actionFrame = 0;
							}
						}
						break;
					case 4:
						actionRow = 3;
						if (timestamp % 3 == 0) {
							actionFrame++;
							if (actionFrame >= wFrameIndex[actionRow].length) {
								actionFrame = 0;
							}
						}
						break;
				}
				break;
			// Frames step with actionTick. From setAction's 0, successive paints give actionFrame 0,
			// 1, 2, 3 and then 4, so a 4-frame row ends the action on the fifth paint.
			case 5:
				switch (direction) {
					case 1:
						actionRow = 8;
						if (actionTick <= 1) {
							actionFrame = 0;
						} else if (actionTick > 1 && actionTick <= 2) {
							actionFrame = 1;
						} else if (actionTick > 2 && actionTick <= 3) {
							actionFrame = 2;
						} else if (actionTick > 3 && actionTick <= 4) {
							actionFrame = 3;
						} else if (actionTick>4) {
							actionFrame = 4;
						}
						// actionTick is an int, so this is true on exactly one paint, and the effect
						// is created once per action.
						if(actionFrame==3&&actionTick==4){
							// Each direction places the effect at its own offset from screenX,
							// screenY: (-5, 0), (-20, -10), (-5, -20) and (0, -10).
							GameMidlet.canvas.attackEffect=new ParticleEffect(this,GameMidlet.canvas, screenX - 5, screenY);
						}
						break;
					case 2:
						actionRow = 9;
						if (actionTick <= 1) {
							actionFrame = 0;
						} else if (actionTick > 1 && actionTick <= 2) {
							actionFrame = 1;
						} else if (actionTick > 2 && actionTick <= 3) {
							actionFrame = 2;
						} else if (actionTick > 3&& actionTick <= 4) {
							actionFrame = 3;
						} else if (actionTick>4) {
							actionFrame = 4;
						}
						if(actionFrame==3 && actionTick==4){
							GameMidlet.canvas.attackEffect=new ParticleEffect(this,GameMidlet.canvas, screenX - 20, screenY - 10);
						}
						break;
					case 3:
						actionRow = 10;
						if (actionTick <= 1) {
							actionFrame = 0;
						} else if (actionTick > 1 && actionTick <= 2) {
							actionFrame = 1;
						} else if (actionTick > 2 && actionTick <= 3) {
							actionFrame = 2;
						} else if (actionTick > 3 && actionTick <= 4) {
							actionFrame = 3;
						} else if (actionTick>4) {
							actionFrame = 4;
						}
						if(actionFrame==3 && actionTick==4){
							GameMidlet.canvas.attackEffect=new ParticleEffect(this,GameMidlet.canvas, screenX - 5, screenY - 20);
						}
						break;
					case 4:
						actionRow = 11;
						if (actionTick <= 1) {
							actionFrame = 0;
						} else if (actionTick > 1 && actionTick <= 2) {
							actionFrame = 1;
						} else if (actionTick > 2 && actionTick <= 3) {
							actionFrame = 2;
						} else if (actionTick > 3 && actionTick <= 4) {
							actionFrame = 3;
						} else if (actionTick>4) {
							actionFrame = 4;
						}
						if(actionFrame==3 && actionTick==4){
							GameMidlet.canvas.attackEffect=new ParticleEffect(this,GameMidlet.canvas, screenX , screenY - 10);
						}
						break;
				}
				break;
			// Frame 1 holds for ticks 1..8, frame 2 for ticks 9..10, then frame 3. paint has
			// already raised actionTick to at least 1, so the first branch never sets the frame.
			case 11:
				switch (direction) {
					case 1:
					actionRow = 12;
					if (actionTick < 1) {
						actionFrame = 0;
					} else if (actionTick >= 1 && actionTick < 9) {
						actionFrame = 1;
					} else if (actionTick >= 9 && actionTick < 11) {
						actionFrame = 2;
					} else if (actionTick >=11) {
						actionFrame = 3;
					}
						if(actionFrame==2 && actionTick==9){
							// frostEffect is created on tick 9 only, the first tick of frame 2.
							// The offsets per direction match mode 5's.
							GameMidlet.canvas.frostEffect=new ParticleEffect(this,GameMidlet.canvas, screenX-5, screenY );
					}
						break;
					case 2:
						actionRow = 13;
						if (actionTick < 1) {
							actionFrame = 0;
						} else if (actionTick >= 1 && actionTick < 9) {
							actionFrame = 1;
						} else if (actionTick >= 9 && actionTick < 11) {
							actionFrame = 2;
						} else if (actionTick >=11) {
							actionFrame = 3;
						}
						if(actionFrame==2 && actionTick==9){
							GameMidlet.canvas.frostEffect=new ParticleEffect(this,GameMidlet.canvas, screenX - 20, screenY -10);
					}
						break;
					case 3:
						actionRow = 14;
						if (actionTick < 1) {
							actionFrame = 0;
						} else if (actionTick >= 1 && actionTick < 9) {
							actionFrame = 1;
						} else if (actionTick >= 9 && actionTick < 11) {
							actionFrame = 2;
						} else if (actionTick >=11) {
							actionFrame = 3;
						}
						if(actionFrame==2 && actionTick==9){
							GameMidlet.canvas.frostEffect=new ParticleEffect(this,GameMidlet.canvas, screenX-5 , screenY - 20);
						}
						break;
					case 4:
						actionRow = 15;
						if (actionTick < 1) {
						actionFrame = 0;
					} else if (actionTick >= 1 && actionTick < 9) {
						actionFrame = 1;
					} else if (actionTick >= 9 && actionTick < 11) {
						actionFrame = 2;
					} else if (actionTick >=11) {
						actionFrame = 3;
					}
					if(actionFrame==2 && actionTick==9){
						GameMidlet.canvas.frostEffect=new ParticleEffect(this,GameMidlet.canvas, screenX, screenY - 10);
					}
						break;
				}
				break;
			// Same timing as mode 11, with flameEffect created on tick 9 only.
			case 12:
				switch (direction) {
					case 1:
					actionRow = 16;
					if (actionTick < 1) {
						actionFrame = 0;
					} else if (actionTick >= 1 && actionTick < 9) {
						actionFrame = 1;
					} else if (actionTick >= 9 && actionTick < 11) {
						actionFrame = 2;
					} else if (actionTick >=11) {
						actionFrame = 3;
					}
						if(actionFrame==2 && actionTick==9){
							GameMidlet.canvas.flameEffect=new ParticleEffect(this,GameMidlet.canvas, screenX-5, screenY );
					}
						break;
					case 2:
						actionRow = 17;
						if (actionTick < 1) {
							actionFrame = 0;
						} else if (actionTick >= 1 && actionTick < 9) {
							actionFrame = 1;
						} else if (actionTick >= 9 && actionTick < 11) {
							actionFrame = 2;
						} else if (actionTick >=11) {
							actionFrame = 3;
						}
						if(actionFrame==2 && actionTick==9){
							GameMidlet.canvas.flameEffect=new ParticleEffect(this,GameMidlet.canvas, screenX - 20, screenY -10);
					}
						break;
					case 3:
						actionRow = 18;
						if (actionTick < 1) {
							actionFrame = 0;
						} else if (actionTick >= 1 && actionTick < 9) {
							actionFrame = 1;
						} else if (actionTick >= 9 && actionTick < 11) {
							actionFrame = 2;
						} else if (actionTick >=11) {
							actionFrame = 3;
						}
						if(actionFrame==2 && actionTick==9){
							GameMidlet.canvas.flameEffect=new ParticleEffect(this,GameMidlet.canvas, screenX-5 , screenY - 20);
						}
						break;
					case 4:
						actionRow = 19;
						if (actionTick < 1) {
						actionFrame = 0;
					} else if (actionTick >= 1 && actionTick < 9) {
						actionFrame = 1;
					} else if (actionTick >= 9 && actionTick < 11) {
						actionFrame = 2;
					} else if (actionTick >=11) {
						actionFrame = 3;
					}
					if(actionFrame==2 && actionTick==9){
						GameMidlet.canvas.flameEffect=new ParticleEffect(this,GameMidlet.canvas, screenX, screenY - 10);
					}
						break;
				}
				break;
			case 13:
				// The aim blocks run before this switch and see the frame set on the previous
				// paint. So aiming is first drawn on tick 10 and last on tick 35, just before
				// crossbowImages is cleared. Example for up with centerY 150: targetY starts at
				// 105 and reaches -60 after 11 steps.
				switch (direction) {
					case 1:
						actionRow = 20;
						if (actionTick < 1) {
							actionFrame = 0;
						} else if (actionTick >= 1 && actionTick < 9) {
							// On ticks 1..8 the aim start is set again each paint from the current
							// center. The aim drawing only runs while actionFrame is 2, on ticks
							// 9..34.
							targetX=this.centerX - 3;
							targetY=centerY;
							actionFrame = 1;
						} else if (actionTick >= 9 && actionTick < 35) {
							actionFrame = 2;
						} else if (actionTick >=35) {
							// actionFrame leaves 2 on this tick, so the aim blocks in paint, which
							// need actionFrame == 2, no longer read crossbowImages.
							GameMidlet.canvas.crossbowImages=null;
							actionFrame = 3;
						}
						break;
					case 2:
						actionRow = 21;
						if (actionTick < 1) {
							actionFrame = 0;
						} else if (actionTick >= 1 && actionTick < 9) {
							// Start points differ per direction: down (centerX - 3, centerY), left
							// (centerX - 35, centerY - 10), up (centerX - 10, centerY - 45), right
							// (centerX, centerY - 10).
							targetX=this.centerX - 35;
							targetY=centerY-10;
							actionFrame = 1;
						} else if (actionTick >= 9 && actionTick < 35) {
							actionFrame = 2;
						} else if (actionTick >=35) {
							GameMidlet.canvas.crossbowImages=null;
							actionFrame = 3;
						}
						break;
					case 3:
						actionRow = 22;
						if (actionTick < 1) {
							actionFrame = 0;
						} else if (actionTick >= 1 && actionTick < 9) {
							targetX=this.centerX - 10;
							targetY=centerY -45	;
							actionFrame = 1;
						} else if (actionTick >= 9 && actionTick < 35) {
							actionFrame = 2;
						} else if (actionTick >=35) {
							GameMidlet.canvas.crossbowImages=null;
							actionFrame = 3;
						}
						break;
					case 4:
						actionRow = 23;
						if (actionTick < 1) {
							actionFrame = 0;
						} else if (actionTick >= 1 && actionTick < 9) {
							targetX=this.centerX;
							targetY=centerY-10;
							actionFrame = 1;
						} else if (actionTick >= 9 && actionTick < 35) {
							actionFrame = 2;
						} else if (actionTick >=35) {
							GameMidlet.canvas.crossbowImages=null;
							actionFrame = 3;
						}
						break;	
				}
				break;
				case 15:
					actionRow=25;
					// Frame 0 is shown for ticks 0..1 and frame 1 for ticks 2..19. From tick 20
					// onward frame 2 is shown and levelUpImage is cleared each paint.
					if(actionTick<2){
					actionFrame=0;
					}else if(actionTick >= 2 && actionTick < 20){
						actionFrame=1;
					}else {
						actionFrame=2;
						GameCanvas.levelUpImage=null;
					}
				break;
				case 14:
					actionRow=24;
					// This check reads the frame from the previous paint. Frame 2 is set on ticks
					// 28..54, so it is seen on ticks 29..55, and updateMonsters runs on the 13
					// even ticks 30..54.
					if(actionFrame==2 &&actionTick%2==0){
						GameMidlet.canvas.updateMonsters();
					}
					// rainArrowY follows the center only until tick 21. initStars runs once, on
					// tick 27, and rainArrowImage is cleared on ticks 55..59.
					if(actionTick<21){
						actionFrame=0;
						GameMidlet.canvas.rainArrowY=centerY;
					}else if(actionTick>=21 && actionTick<28){
					actionFrame=1;
					}else if(actionTick>=28 && actionTick<55){
						actionFrame=2;
						
					}else if(actionTick>=55 && actionTick<60){
						actionFrame=3;
						GameMidlet.canvas.rainArrowImage=null;
					}
					// Kept apart from the ranges above because tick 27 still shows frame 1.
					if(actionTick==27){
						GameMidlet.canvas.initStars();
					}
				break;
		}
		// animation finished: return to the idle state
		if (actionFrame >= yFrameIndex[actionRow].length ) {
			actionTick=5000;
			actionFrame=0;
			mode=0;
			GameCanvas.busy=false;
			GameCanvas.iconImage1=null;
			GameCanvas.iconImage2=null;
			GameCanvas.iconImage3=null;
			GameCanvas.iconImage4=null;
		}

	}

	// set action mode on the map
	final public void setAction(byte mode) {
		// The parameter shadows the field: this.mode is the current mode and mode is the request.
		// From idle, modes 1, 5, 6, 7, 11, 12, 13, 14 and 15 can start; other values, and requests
		// while busy, are ignored. Example: setAction(5) during a walk does nothing until a paint
		// with no direction key returns the mode to 0.
		if (this.mode == 0) {
			switch (mode) {
				case 1:
					// Walking keeps actionTick, since its frames follow timestamp instead.
					this.mode = 1;
					actionFrame=0;
					break;
				case 5:
					actionTick=0;
					this.mode = 5;
					actionFrame=0;
					break;
				case 6:
					actionTick=0;
					this.mode = 6;
					actionFrame=0;
					break;
				case 7:
					actionTick=0;
					this.mode = 7;
					actionFrame=0;
					break;
				case 11:
					actionTick=0;
					this.mode = 11;
					actionFrame=0;
					effectActive=true;
					effectFrame=0;
					break;
				case 12:
					actionTick=0;
					this.mode = 12;
					actionFrame=0;
					effectActive=true;
					effectFrame=0;
					break;
				case 13:
					actionTick=0;
					this.mode = 13;
					actionFrame=0;
					effectActive=true;
					effectFrame=0;
					// Only mode 13 turns on aiming. Its drawing also needs actionFrame == 2 and
					// mode 13.
					aimActive=true;
					break;
				case 14:
					actionTick=0;
					this.mode = 14;
					actionFrame=0;
					break;
				case 15:
					actionTick=0;
					this.mode = 15;
					actionFrame=0;
					break;
			}
		}

		// Mode 2 is accepted in any mode and restarts the counters even if another action is
		// running.
		if (mode == 2) {
			actionTick=0;
			this.mode = 2;
			actionFrame=0;
		}
	}

	/**
	 * Draws each part {image index, dx, dy} of the frame at x + dx, y + dy in list order, so later
	 * parts cover earlier ones. Any anchor other than 8192 draws nothing.
	 */
	private void drawYLayer(Graphics g, int x, int y, int frameId, int anchor) {
		if (anchor == 8192) {
			for (int i = 0; i < yLayerPos[frameId].length; i++) {
				drawYFrame(g, x + yLayerPos[frameId][i][1], y + yLayerPos[frameId][i][2], yLayerPos[frameId][i][0], anchor);
			}
		}
	}
	private void drawWLayer(Graphics g, int x, int y, int frameId, int anchor) {
		if (anchor == 8192) {
			for (int i = 0; i < wLayerPos[frameId].length; i++) {
				drawWFrame(g, x + wLayerPos[frameId][i][1], y + wLayerPos[frameId][i][2], wLayerPos[frameId][i][0], anchor);
			}
		}
	}
	private void drawTouLayer(Graphics g, int x, int y, int frameId, int anchor) {
		if (anchor == 8192) {
			for (int i = 0; i < touLayerPos[frameId].length; i++) {
				drawTouFrame(g, x + touLayerPos[frameId][i][1], y + touLayerPos[frameId][i][2], touLayerPos[frameId][i][0], anchor);
			}
		}
	}
	private void drawXLayer(Graphics g, int x, int y, int frameId, int anchor) {
		if (anchor == 8192) {
			for (int i = 0; i < xLayerPos[frameId].length; i++) {
				drawXFrame(g, x + xLayerPos[frameId][i][1], y + xLayerPos[frameId][i][2], xLayerPos[frameId][i][0], anchor);
			}
		}
	}

	/**
	 * Anchor 0 in MIDP drawImage means top-left, so x, y is the part's top-left corner. Null slots
	 * left by a failed cut are skipped.
	 */
	private void drawYFrame(Graphics g, int x, int y, int index, int anchor) {
		if (anchor == 8192) {
			if(yImages[index]!=null){
			g.drawImage(yImages[index], x, y, 0);
			}
		}
	}
	private void drawWFrame(Graphics g, int x, int y, int index, int anchor) {
		if (anchor == 8192) {
			if(wImages[index]!=null){
			g.drawImage(wImages[index], x, y, 0);
			}
		}
	}
	private void drawTouFrame(Graphics g, int x, int y, int index, int anchor) {
		if (anchor == 8192) {
			if(touImages[index]!=null){
			g.drawImage(touImages[index], x, y, 0);
			}
		}
	}
	private void drawXFrame(Graphics g, int x, int y, int index, int anchor) {
		if (anchor == 8192) {
			if(xImages[index]!=null){
			g.drawImage(xImages[index], x, y, 0);
			}
		}
	}
}
