/*
 * Runs an in-game chat panel that is painted onto a caller's Graphics and driven by integer key
 * codes. Three channels (public, war, own) each keep 100 history rows in parallel arrays of text,
 * colour index and emoticon number. The load methods parse "text,color,icon", wrap the text, shift
 * the channel up and append the new rows at the bottom. paint draws the tabs, the active channel
 * scrolled by scrollOffset and, while inputOpen, a five-row input panel with upward drop-down
 * lists. handleKey moves focus and selections or scrolls and switches tabs, and row 4 opens a Form
 * whose commands return through commandAction.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class ChatScreen implements CommandListener {

	/**
	 * Every size on screen is derived from this font: charWidth from one wide CJK glyph and
	 * fontHeight set in the constructor.
	 */
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	int width;
	int height;
			
	/**
	 * Index 0 is the broadcast target; whenever userIndex is 0, paint and handleKey both force
	 * privateChat off.
	 */
	String[] userNames = {"所有人", "我", "塔", "yi", "uu", "uuu", "oo", "会徽回沪"};
	String[] emptyTexts = {"", ""};

	int visibleUserCount;
	int userIndex = 0;
	int visibleColorCount;
	int colorIndex = 0;
	
	/**
	 * The input panel picks indices from this six-entry palette, but history rows are drawn
	 * through colorsWithRed, which adds red as index 6 for incoming messages.
	 */
	int[] colors = {0x000000, 0x00ff00, 0x0000ff, 0xffff00, 0xff00ff, 0x00ffff};
	int[] colorsWithRed = {
		0x000000, 0x00ff00, 0x0000ff, 0xffff00, 0xff00ff, 0x00ffff, 0xff0000
	};

	boolean disabled = false;
	/**
	 * Static, so the open state and selected tab are shared by every instance and persist across
	 * new ones.
	 */
	static boolean inputOpen = false;
	/**
	 * handleKey only cycles this through 0 to 2 (public, war, own); paint also checks for 3 and
	 * then draws no soft-key labels.
	 */
	static byte activeTab = 0;
	String[] tabNames = {"公共频道", "战盟频道", "我的频道"};
	
	int charWidth;
	int fontHeight;
	int panelY;
	int visibleRows;
	/**
	 * Focused input row: 0 target, 1 colour, 2 private toggle, 3 emoticon, 4 text; UP and DOWN
	 * wrap it from 0 to 4 and back.
	 */
	int focusRow = 0;
	/**
	 * paint shows highlights only while blinkTick % 5 is 0 or 1, so they are visible two ticks out
	 * of five; nothing in this class advances it.
	 */
	int blinkTick = 0;
	
	/**
	 * Row of the drop-down cursor, clamped to 4 so it never passes the fifth visible slot.
	 */
	int cursorRow;
	
	/**
	 * In each history array index 99 holds the newest row and index 0 the oldest; the load methods
	 * shift rows toward 0.
	 */
	int[] publicColors;
	int[] publicIcons;
	String[] publicLines;
	int[] warColors;
	int[] warIcons;
	String[] warLines;
	int[] myColors;
	int[] myIcons;
	String[] myLines;
		
	Image selectedIcon;
	Image[] emoticons;
	/**
	 * 0 means no emoticon; values 1 to emoticons.length map to emoticons[value - 1], and the
	 * history icon arrays use the same numbering.
	 */
	int selectedEmoticon = 0;
	int visibleEmoticonRows;
	
	String inputText = "";
	boolean privateChat = false;
	boolean editing = false;
	/**
	 * Rows scrolled back from the newest; kept between 0 and 100 - visibleRows by handleKey.
	 */
	int scrollOffset = 0;
	int unused = 0;
	
	long currentTime;
	long lastRefreshTime = 0L;

	Command sendCommand;
	Command backCommand;
	TextField textField;
	boolean suspended;
	/**
	 * Set by key 21 while the input panel is closed; this class never clears it.
	 */
	boolean pendingExit = false;
	
	public ChatScreen(String name, int screenWidth, int screenHeight) {
		lastRefreshTime = 0L;
		width = screenWidth;
		height = screenHeight;
		charWidth = font.charWidth("我".charAt(0));
		fontHeight = font.getHeight();
		disabled = false;
		focusRow = 0;
		// Top of the 77-pixel input panel, placed just above the bottom label line; for example
		// height 208 and fontHeight 16 give 208 - 16 - 4 - 80 + 5 = 113.
		panelY = height - fontHeight - 4 - 80 + 5;
		// Simplifies to (height - 2) / (fontHeight + 3) - 2; with height 208 and fontHeight 16
		// that is 206 / 19 = 10, minus 2, giving 8 visible history rows.
		visibleRows = (height - fontHeight - 4 - 2 + fontHeight + 2) / (fontHeight + 3) - 2;
		System.out.println("drawhang=" + visibleRows);
		
		publicLines = new String[100];
		warLines = new String[100];
		myLines = new String[100];
		publicColors = new int[100];
		warColors = new int[100];
		myColors = new int[100];
		publicIcons = new int[100];
		warIcons = new int[100];
		myIcons = new int[100];
		
		// Every slot starts as an empty black row with no icon so paint can draw all 100 slots
		// without null checks.
		for(int i = 0; i < 100; i++) {
			publicLines[i] = "";
			warLines[i] = "";
			myLines[i] = "";
			publicColors[i] = 0;
			warColors[i] = 0;
			myColors[i] = 0;
			publicIcons[i] = 0;
			warIcons[i] = 0;
			myIcons[i] = 0;
		}
		
		scrollOffset = 0;

		// Any loading error is swallowed, leaving the images null; the 14-pixel split size matches
		// the emoticon boxes and the row step used in paint.
		try {
			selectedIcon = Image.createImage("/dui.png");
			emoticons = GameCanvas.splitImage(Image.createImage("/biaoqing.png"), 14, 14);
		} catch(Exception ex) {}
		
		System.out.println("jj=" + emoticons.length);
	}

	/**
	 * Draws in layers, each covering the last: background and border, tab strip, history rows,
	 * input panel, drop-down list, then soft-key labels.
	 */
	public final void paint(Graphics g) {
		g.setFont(font);
		g.setColor(255, 255, 255);
		g.setClip(0, 0, width, height);
		g.fillRect(0, 0, width, height);
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, width, height);
		g.setColor(0x000000);
		g.drawRect(2, 2, width - 5, height - fontHeight - 4);

		int i;
		
		// Tabs are drawn from index 2 down to 0, 20 pixels apart, so lower-index tabs overlap
		// higher ones; all labels start grey.
		for(i = 2; i > -1; i--) {
			g.setColor(255, 255, 255);
			g.fillRect(2 + 20 * i, 2, (charWidth + 2) * 4, fontHeight + 2);
			g.setColor(0x000000);
			g.drawLine(2, 2 + fontHeight + 2, width - 4, 2 + fontHeight + 2);
			g.drawLine(2 + 20 * i, 2, 2 + 20 * i, 2 + fontHeight + 2);
			g.drawLine(2 + 20 * i, 2, (charWidth + 2) * 4 + 20 * i, 2);
			g.drawLine((charWidth + 2) * 4 + 20 * i, 2, (charWidth + 2) * 4 + 20 * i, 2 + fontHeight + 2);
			g.setColor(150, 150, 150);
			g.drawString(tabNames[i], 5 + 20 * i, 4, 0);
		}
		
		// Repaints the active tab on top with a fill one pixel taller than the tab, erasing the
		// divider under it so it joins the content area, and with a black label.
		for(i = 2; i > -1; i--)
			if(i == activeTab) {
				g.setColor(255, 255, 255);
				g.fillRect(2 + 20 * i + 1, 3, (charWidth + 2) * 4 - 2, fontHeight + 4);
				g.setColor(0x000000);
				g.drawLine(2 + 20 * i, 2, 2 + 20 * i, 2 + fontHeight + 2);
				g.drawLine(2 + 20 * i, 2, (charWidth + 2) * 4 + 20 * i, 2);
				g.drawLine((charWidth + 2) * 4 + 20 * i, 2, (charWidth + 2) * 4 + 20 * i, 2 + fontHeight + 2);
				g.drawString(tabNames[i], 5 + 20 * i, 4, 0);
			}
		

		// All 100 rows are drawn every frame and the clip trims them to the area between tab strip
		// and bottom border. Row i sits at base + (i - (100 - visibleRows) + scrollOffset) *
		// (fontHeight + 3); with visibleRows 8 and scrollOffset 0, row 92 lands in the first slot
		// and row 99 in the eighth.
		for(i = 0; i < 100; i++) {
			g.setClip(0, 2 + fontHeight + 4, width, height - fontHeight - 2 - fontHeight - 7);
			g.setColor(0x000000);
			if(activeTab == 0) {
				g.setColor(colorsWithRed[publicColors[i]]);
				if(publicIcons[i] > 0) {
					// A row with an icon draws the 14-pixel image at x 5 and moves its text to x
					// 19 so the two do not overlap.
					g.drawImage(emoticons[publicIcons[i] - 1], 5, 2 + fontHeight + 2 + 2 + i * (fontHeight + 3) - (100 - visibleRows) * (fontHeight + 3) + scrollOffset * (fontHeight + 3), 0);
					g.drawString(publicLines[i], 19, 2 + fontHeight + 2 + 2 + i * (fontHeight + 3) - (100 - visibleRows) * (fontHeight + 3) + scrollOffset * (fontHeight + 3), 0);
				} else {
					g.drawString(publicLines[i], 5, 2 + fontHeight + 2 + 2 + i * (fontHeight + 3) - (100 - visibleRows) * (fontHeight + 3) + scrollOffset * (fontHeight + 3), 0);
				}
			} else if(activeTab == 1) {
				g.setColor(colorsWithRed[warColors[i]]);
				if(warIcons[i] > 0) {
					g.drawImage(emoticons[warIcons[i] - 1], 5, 2 + fontHeight + 2 + 2 + i * (fontHeight + 3) - (100 - visibleRows) * (fontHeight + 3) + scrollOffset * (fontHeight + 3), 0);
					g.drawString(warLines[i], 19, 2 + fontHeight + 2 + 2 + i * (fontHeight + 3) - (100 - visibleRows) * (fontHeight + 3) + scrollOffset * (fontHeight + 3), 0);
				} else {
					g.drawString(warLines[i], 5, 2 + fontHeight + 2 + 2 + i * (fontHeight + 3) - (100 - visibleRows) * (fontHeight + 3) + scrollOffset * (fontHeight + 3), 0);
				}
			} else if(activeTab == 2) {
				g.setColor(colorsWithRed[myColors[i]]);
				if(myIcons[i] > 0) {
					g.drawImage(emoticons[myIcons[i] - 1], 5, 2 + fontHeight + 2 + 2 + i * (fontHeight + 3) - (100 - visibleRows) * (fontHeight + 3) + scrollOffset * (fontHeight + 3), 0);
					g.drawString(myLines[i], 19, 2 + fontHeight + 2 + 2 + i * (fontHeight + 3) - (100 - visibleRows) * (fontHeight + 3) + scrollOffset * (fontHeight + 3), 0);
				} else {
					g.drawString(myLines[i], 5, 2 + fontHeight + 2 + 2 + i * (fontHeight + 3) - (100 - visibleRows) * (fontHeight + 3) + scrollOffset * (fontHeight + 3), 0);
				}
			}

			// The clip is reset at the end of each row so the later panel and labels can draw over
			// the whole screen.
			g.setClip(0, 0, width, height);
		}

		if(inputOpen) {
			g.setColor(255, 255, 255);
			g.fillRect(2, panelY, width - 5, 77);
			g.setColor(0x000000);
			g.drawRect(2, panelY, width - 5, 77);
			g.setColor(0x000000);
			g.drawString("对:", 5, panelY + 4, 0);
			g.setColor(255, 255, 255);
			// The target box is four character cells wide and clipped, so longer names are cut off
			// rather than spilling into the colour field.
			g.fillRect(5 + charWidth + 4, panelY + 2, (charWidth + 2) * 4, fontHeight + 4);
			g.setColor(0x000000);
			g.drawRect(5 + charWidth + 4, panelY + 2, (charWidth + 2) * 4, fontHeight + 4);
			g.setClip(5 + charWidth + 4, panelY + 2, (charWidth + 2) * 4, fontHeight + 4);
			g.drawString(userNames[userIndex], 5 + charWidth + 7, panelY + 5, 0);
			g.setClip(0, 0, width, height);
			g.setColor(0x000000);
			g.drawString("颜色:", width / 2, panelY + 4, 0);
			g.setColor(colors[colorIndex]);
			g.fillRect(width / 2 + 40, panelY + 4 + 2, 30, 10);
			g.setColor(0x000000);
			g.drawRect(width / 2 + 40, panelY + 4 + 2, 30, 10);
			g.setColor(0x000000);
			g.drawString("私聊:", 5, panelY + 10 + fontHeight, 0);
			// Painting also enforces the rule that the broadcast target cannot be private,
			// clearing the flag each frame.
			if(userIndex == 0) {
				privateChat = false;
			}

			if(privateChat) {
				g.drawImage(selectedIcon, 35, panelY + 10 + fontHeight, 0);
			}

			g.drawRect(35, panelY + 10 + fontHeight, 14, 14);
			g.setColor(0x000000);
			g.drawString("表情:", width / 2, panelY + 10 + fontHeight, 0);

			if(selectedEmoticon != 0) {
				g.drawImage(emoticons[selectedEmoticon - 1], width / 2 + 40, panelY + 10 + fontHeight, 0);
			}

			g.drawRect(width / 2 + 40, panelY + 10 + fontHeight, 14, 14);
			g.setColor(0x000000);
			g.drawString("说:", 5, panelY + 10 + fontHeight * 2 + 8, 0);
			g.drawRect(25, panelY + 10 + fontHeight * 2 + 6, width - 40, fontHeight + 4);
			g.setClip(25, panelY + 10 + fontHeight * 2 + 6, width - 40, fontHeight + 4);
			g.drawString(inputText, 28, panelY + 10 + fontHeight * 2 + 6 + 3, 0);
			g.setClip(0, 0, width, height);
			// The magenta focus frame blinks only while no drop-down is open; row 2 has no editing
			// check because selecting it toggles instead of opening a list.
			switch(focusRow) {
				case 0:
					g.setColor(255, 0, 255);
					if(blinkTick % 5 < 2 && editing == false) {
						g.drawRect(5 + charWidth + 4, panelY + 2, (charWidth + 2) * 4, fontHeight + 4);
					}
					break;
				case 1:
					g.setColor(255, 0, 255);
					if(blinkTick % 5 < 2 && editing == false) {
						g.drawRect(width / 2 + 40, panelY + 4 + 2, 30, 10);
					}
					break;
				case 2:
					g.setColor(255, 0, 255);
					if(blinkTick % 5 < 2) {
						g.drawRect(35, panelY + 10 + fontHeight, 14, 14);
					}
					break;
				case 3:
					g.setColor(255, 0, 255);
					if(blinkTick % 5 < 2 && editing == false) {
						g.drawRect(width / 2 + 40, panelY + 10 + fontHeight, 14, 14);
					}
					break;
				case 4:
					g.setColor(255, 0, 255);
					if(blinkTick % 5 < 2 && editing == false) {
						g.drawRect(25, panelY + 10 + fontHeight * 2 + 6, width - 40, fontHeight + 4);
					}
			}

			// Each drop-down opens upward: its top is the field's y minus (visible - 1) steps, so
			// the last visible slot lines up with the field itself.
			if(editing) {
				switch(focusRow) {
					case 0:
						int count;
						if(userNames.length > 5) {
							count = 5;
						} else {
							count = userNames.length;
						}
						// At most five names are visible; with the eight names here
						// visibleUserCount is 5.
						visibleUserCount = count;
						g.setClip(5 + charWidth + 4, panelY + 2 - (visibleUserCount - 1) * (fontHeight + 4), (charWidth + 2) * 4 + 1, (fontHeight + 4) * visibleUserCount);
						g.setColor(255, 255, 255);
						g.fillRect(5 + charWidth + 4, panelY + 2 - (visibleUserCount - 1) * (fontHeight + 4), (charWidth + 2) * 4, (fontHeight + 4) * visibleUserCount);
						g.setColor(0x000000);
						g.drawRect(5 + charWidth + 4, panelY + 2 - (visibleUserCount - 1) * (fontHeight + 4), (charWidth + 2) * 4, (fontHeight + 4) * visibleUserCount);

						// Up to index 3 the list shows from the top; from index 4 on it is shifted
						// up by userIndex - 4 rows, so the selection stays in the fifth slot. With
						// userIndex 6, name 6 is drawn in slot 4, where the cursor also lands.
						for(i = 0; i < userNames.length; i++)
							if(userIndex < 4) {
								g.drawString(userNames[i], 5 + charWidth + 7, panelY + 5 - (visibleUserCount - 1) * (fontHeight + 4) + i * (fontHeight + 4), 0);
							} else {
								g.drawString(userNames[i], 5 + charWidth + 7, panelY + 5 - (visibleUserCount - 1) * (fontHeight + 4) + i * (fontHeight + 4) - (userIndex - 4) * (fontHeight + 4), 0);
							}

						if(blinkTick % 5 < 2) {
							if(userIndex > 4) {
								count = 4;
							} else {
								count = userIndex;
							}

							cursorRow = count;
							g.setColor(0x000000);
							g.drawRect(5 + charWidth + 4, panelY + 2 - (visibleUserCount - 1) * (fontHeight + 4) + cursorRow * (fontHeight + 4), (charWidth + 2) * 4, fontHeight + 4);
							g.drawRect(5 + charWidth + 4 + 1, panelY + 2 - (visibleUserCount - 1) * (fontHeight + 4) + cursorRow * (fontHeight + 4) + 1, (charWidth + 2) * 4 - 2, fontHeight + 4 - 2);
						}

						g.setClip(0, 0, width, height);
						break;
					case 1:
						if(colors.length > 5) {
							count = 5;
						} else {
							count = colors.length;
						}

						visibleColorCount = count;
						// The colour list uses a fixed 12-pixel step and the same shift-at-4
						// scrolling as the user list.
						g.setClip(width / 2 + 40, panelY + 4 + 2 - (visibleColorCount - 1) * 12, 31, visibleColorCount * 12 + 1);

						for(i = 0; i < colors.length; i++)
							if(colorIndex < 4) {
								g.setColor(colors[i]);
								g.fillRect(width / 2 + 40, panelY + 4 + 2 - (visibleColorCount - 1) * 12 + i * 12, 30, 12);
							} else {
								g.setColor(colors[i]);
								g.fillRect(width / 2 + 40, panelY + 4 + 2 - (visibleColorCount - 1) * 12 + i * 12 - (colorIndex - 4) * 12, 30, 12);
							}

						g.setColor(0x000000);
						g.drawRect(width / 2 + 40, panelY + 4 + 2 - (visibleColorCount - 1) * 12, 30, visibleColorCount * 12);
						g.setColor(0x000000);
						if(blinkTick % 5 < 2) {
							if(colorIndex > 4) {
								count = 4;
							} else {
								count = colorIndex;
							}

							cursorRow = count;
							g.setColor(0x000000);
							g.drawRect(width / 2 + 40, panelY + 4 + 2 - (visibleColorCount - 1) * 12 + cursorRow * 12, 30, 12);
							g.drawRect(width / 2 + 40 + 1, panelY + 4 + 2 - (visibleColorCount - 1) * 12 + cursorRow * 12 + 1, 28, 10);
						}

						g.setClip(0, 0, width, height);
						break;
					// Slot 0 of the emoticon list stands for no emoticon and stays blank, so the
					// loop runs one past emoticons.length and draws emoticons[i - 1] for i from 1
					// on.
					case 3:
						if(emoticons.length > 5) {
							count = 5;
						} else {
							count = emoticons.length;
						}

						visibleEmoticonRows = count;
						g.setClip(width / 2 + 40, panelY + 10 + fontHeight - 14 * (visibleEmoticonRows - 1), 15, 14 * visibleEmoticonRows);
						g.setColor(255, 255, 255);
						g.fillRect(width / 2 + 40, panelY + 10 + fontHeight - 14 * (visibleEmoticonRows - 1), 14, 14 * visibleEmoticonRows);

						for(i = 0; i < emoticons.length + 1; i++)
							if(selectedEmoticon < 4) {
								if(i != 0) {
									g.drawImage(emoticons[i - 1], width / 2 + 40, panelY + 10 + fontHeight - 14 * (visibleEmoticonRows - 1) + 14 * i, 0);
								}
							} else if(i != 0) {
								g.drawImage(emoticons[i - 1], width / 2 + 40, panelY + 10 + fontHeight - 14 * (visibleEmoticonRows - 1) + 14 * i - (selectedEmoticon - 4) * 14, 0);
							}

						g.setColor(0x000000);
						g.drawRect(width / 2 + 40, panelY + 10 + fontHeight - 14 * (visibleEmoticonRows - 1), 14, 14 * visibleEmoticonRows);
						if(blinkTick % 5 < 2) {
							if(selectedEmoticon > 4) {
								count = 4;
							} else {
								count = selectedEmoticon;
							}

							cursorRow = count;
							g.setColor(0x000000);
							g.drawRect(width / 2 + 40, panelY + 10 + fontHeight - 14 * (visibleEmoticonRows - 1) + cursorRow * 14, 14, 14);
							g.drawRect(width / 2 + 40 + 1, panelY + 10 + fontHeight - 14 * (visibleEmoticonRows - 1) + cursorRow * 14, 12, 14);
						}

						g.setClip(0, 0, width, height);
				}
			}
		}

		// Labels change with the mode: send and close while the input panel is open, exit and open
		// input otherwise.
		if(inputOpen) {
			g.setColor(0x000000);
			g.drawString("发送内容", 2, height - fontHeight, 0);
			g.drawString("关闭输入", width - (charWidth + 1) * 4, height - fontHeight, 0);
		} else if(activeTab == 3) {
			return;
		} else {
			g.setColor(0x000000);
			g.drawString("退出聊天", 2, height - fontHeight, 0);
			g.drawString("打开输入", width - (charWidth + 1) * 4, height - fontHeight, 0);
		}

	}

	/**
	 * Does nothing while suspended or disabled. With the panel open, keys drive focus and
	 * drop-downs; with it closed, they scroll history, switch tabs, exit or open input.
	 */
	public final void handleKey(int key) {
		if(suspended) {
			return;
		} else if(disabled) {
			return;
		} else {
			if(inputOpen) {
				switch(key) {
					// Without a drop-down open, UP moves focus; with one open, it steps that
					// list's selection back and wraps to the last entry.
					case Canvas.UP:
					case Canvas.KEY_NUM2:
						if(!editing) {
							if(focusRow > 0) {
								--focusRow;
							} else {
								focusRow = 4;
							}
						} else {
							switch(focusRow) {
								case 0:
									if(userIndex > 0) {
										--userIndex;
									} else {
										userIndex = userNames.length - 1;
									}
									break;
								case 1:
									if(colorIndex > 0) {
										--colorIndex;
									} else {
										colorIndex = colors.length - 1;
									}
									break;
								case 3:
									if(selectedEmoticon > 0) {
										--selectedEmoticon;
									} else {
										// Wraps to emoticons.length, not length - 1, because 0 is
										// reserved for no emoticon.
										selectedEmoticon = emoticons.length;
									}
							}
						}

						return;
					case Canvas.DOWN:
					case Canvas.KEY_NUM8:
						if(!editing) {
							if(focusRow < 4) {
								++focusRow;
							} else {
								focusRow = 0;
							}
						} else {
							switch(focusRow) {
								case 0:
									if(userIndex < userNames.length - 1) {
										++userIndex;
									} else {
										userIndex = 0;
									}
									break;
								case 1:
									if(colorIndex < colors.length - 1) {
										++colorIndex;
									} else {
										colorIndex = 0;
									}
									break;
								case 3:
									if(selectedEmoticon < emoticons.length) {
										++selectedEmoticon;
									} else {
										selectedEmoticon = 0;
									}
							}
						}

						return;
					// Select key: with a list open it only closes it, keeping the choice;
					// otherwise rows 1 and 3 open their list, row 2 toggles private chat unless
					// the target is everyone, and row 4 opens the text form.
					case 20:
					case Canvas.KEY_NUM5:
						System.out.println("openselect=" + editing);
						if(editing) {
							switch(focusRow) {
								case 0:
									editing = false;
									break;
								case 1:
									editing = false;
									break;
								case 2:
									editing = false;
									break;
								case 3:
									editing = false;
									break;
								default:
									return;
							}
						} else {
							switch(focusRow) {
								case 0:
									// Row 0 does not open the name list here; it hands control to
									// the canvas's selectTarget instead.
									GameMidlet.canvas.selectTarget();
									break;
								case 1:
									editing = true;
									break;
								case 2:
									if(userIndex != 0) {
										privateChat = !privateChat;
									} else {
										privateChat = false;
									}
									break;
								case 3:
									editing = true;
									break;
								case 4:
									this.showSendForm();
									return;
								default:
									return;
							}
						}
						break;
					// Key 21 sends through the canvas; key 22 closes the panel and drops any open
					// list.
					case 21:
						GameMidlet.canvas.sendChat();
						return;
					case 22:
						inputOpen = !inputOpen;
						editing = false;
						return;
					default:
						break;
				}
			} else {
				switch(key) {
					case Canvas.UP:
					case Canvas.KEY_NUM2:
						// UP scrolls to older rows; the limit 100 - visibleRows stops when row 0
						// reaches the top slot, for example 92 with 8 visible rows.
						if(scrollOffset < 100 - visibleRows) {
							++scrollOffset;
							return;
						}
						break;
					case Canvas.LEFT:
					case Canvas.KEY_NUM4:
						if(activeTab > 0) {
							--activeTab;
						} else {
							activeTab = 2;
						}

						// Changing tab always jumps back to the newest rows of the new channel.
						scrollOffset = 0;
						return;
					case Canvas.RIGHT:
					case Canvas.KEY_NUM6:
						if(activeTab < 2) {
							++activeTab;
						} else {
							activeTab = 0;
						}

						scrollOffset = 0;
						return;
					case Canvas.DOWN:
					case Canvas.KEY_NUM8:
						if(scrollOffset > 0) {
							--scrollOffset;
							return;
						}
						break;
					case 21:
						pendingExit = true;
						return;
					case 22:
						// On the own-channel tab (2) the input panel cannot be opened; opening
						// resets focus to the target row.
						if(activeTab != 2) {
							inputOpen = !inputOpen;
							editing = false;
							focusRow = 0;
							return;
						}
						break;
					default:
						break;
				}
			}

		}
	}

	/**
	 * Replaces the current display with a form holding one 20-character field; its commands return
	 * to commandAction through this listener. Fresh Command objects are made on each call, and
	 * commandAction matches them by identity.
	 */
	private void showSendForm() {
		sendCommand = new Command("发言", Command.OK, 0);
		backCommand = new Command("返回", Command.BACK, 0);
		Form form = new Form("公聊发言");
		// Input is limited to 20 characters.
		textField = new TextField("发言:", "", 20, TextField.ANY);
		form.append(textField);
		form.addCommand(sendCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		GameMidlet.display.setCurrent(form);
	}

	private int colorOrDefault(int color) {
		// Out-of-range colour indices fall back to 0 (black), keeping paint inside colorsWithRed.
		return (color >= 0 && color < colorsWithRed.length) ? color : 0;
	}

	private int iconOrNone(int icon) {
		// The upper bound is inclusive because emoticon numbers are 1-based; a value outside
		// range, or no loaded images, gives 0, meaning no icon.
		return (emoticons != null && icon >= 0 && icon <= emoticons.length) ? icon : 0;
	}

	// data is "text,color,icon"; the text is wrapped and appended at the bottom of the history
	public final void loadPublicMessages(String data) {
		System.out.println("g=" + data);
		// The text runs up to the first comma, so a comma inside it would be read as a field
		// separator. With no comma, indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		int comma = data.indexOf(",");
		String text = data.substring(0, comma);
		String rest = data.substring(comma + 1);
		comma = rest.indexOf(",");
		String colorText = rest.substring(0, comma);
		String iconText = rest.substring(comma + 1);
		int color = colorOrDefault(GameCanvas.parseInt(colorText));
		int icon = iconOrNone(GameCanvas.parseInt(iconText));
		// The same text is wrapped twice; the first result only sizes the arrays, and both calls
		// use width 140.
		int lineCount = GameCanvas.wrapText(text, 140).length;
		System.out.println("chang=" + lineCount);
		String[] lines = new String[lineCount];
		int[] lineColors = new int[lineCount];
		int[] lineIcons = new int[lineCount];
		String[] wrapped = GameCanvas.wrapText(text, 140);

		int i;
		for(i = 0; i < wrapped.length; ++i) {
			lines[i] = wrapped[i];
			lineColors[i] = color;
			// only the first line carries the icon
			int lineIcon;
			if(i == 0) {
				lineIcon = icon;
			} else {
				lineIcon = 0;
			}

			lineIcons[i] = lineIcon;
		}

		for(i = 0; i < lines.length; ++i) {
			System.out.println("c[" + i + "]=" + lineColors[i] + "   b[" + i + "]=" + lineIcons[i] + "  n[" + i + "]=" + lines[i]);
		}

		for(i = 0; i < 100; ++i) {
			if(i + lineCount < 100) {
				publicLines[i] = publicLines[i + lineCount];
				publicColors[i] = publicColors[i + lineCount];
				publicIcons[i] = publicIcons[i + lineCount];
			} else {
				System.out.println("ih" + i);
				publicLines[i] = lines[i - 100 + lineCount];
				publicColors[i] = lineColors[i - 100 + lineCount];
				publicIcons[i] = lineIcons[i - 100 + lineCount];
			}
		}

		System.out.println("ddd");
	}

	/**
	 * Same parsing, wrapping and shifting as loadPublicMessages, written into the war channel
	 * arrays.
	 */
	public final void loadWarMessages(String data) {
		System.out.println("m=" + data);
		int comma = data.indexOf(",");
		String text = data.substring(0, comma);
		String rest = data.substring(comma + 1);
		comma = rest.indexOf(",");
		String colorText = rest.substring(0, comma);
		String iconText = rest.substring(comma + 1);
		int color = colorOrDefault(GameCanvas.parseInt(colorText));
		int icon = iconOrNone(GameCanvas.parseInt(iconText));
		int lineCount = GameCanvas.wrapText(text, 140).length;
		String[] lines = new String[lineCount];
		int[] lineColors = new int[lineCount];
		int[] lineIcons = new int[lineCount];
		String[] wrapped = GameCanvas.wrapText(text, 140);

		int i;
		for(i = 0; i < wrapped.length; ++i) {
			lines[i] = wrapped[i];
			lineColors[i] = color;
			int lineIcon;
			if(i == 0) {
				lineIcon = icon;
			} else {
				lineIcon = 0;
			}

			lineIcons[i] = lineIcon;
		}

		for(i = 0; i < lines.length; ++i) {
			System.out.println("c[" + i + "]=" + lineColors[i] + "   b[" + i + "]=" + lineIcons[i] + "  n[" + i + "]=" + lines[i]);
		}

		// Same upward shift; the newest wrapped lines always end at index 99.
		for(i = 0; i < 100; ++i) {
			if(i + lineCount < 100) {
				warLines[i] = warLines[i + lineCount];
				warColors[i] = warColors[i + lineCount];
				warIcons[i] = warIcons[i + lineCount];
			} else {
				warLines[i] = lines[i - 100 + lineCount];
				warColors[i] = lineColors[i - 100 + lineCount];
				warIcons[i] = lineIcons[i - 100 + lineCount];
			}
		}
	}

	/**
	 * Same as loadPublicMessages but for the own channel, with a trace line printed for each of
	 * the 100 slots during the shift.
	 */
	public final void loadMyMessages(String data) {
		System.out.println("e=" + data);
		int comma = data.indexOf(",");
		String text = data.substring(0, comma);
		String rest = data.substring(comma + 1);
		comma = rest.indexOf(",");
		String colorText = rest.substring(0, comma);
		String iconText = rest.substring(comma + 1);
		int color = colorOrDefault(GameCanvas.parseInt(colorText));
		int icon = iconOrNone(GameCanvas.parseInt(iconText));
		int lineCount = GameCanvas.wrapText(text, 140).length;
		String[] lines = new String[lineCount];
		int[] lineColors = new int[lineCount];
		int[] lineIcons = new int[lineCount];
		String[] wrapped = GameCanvas.wrapText(text, 140);

		int i;
		for(i = 0; i < wrapped.length; ++i) {
			lines[i] = wrapped[i];
			lineColors[i] = color;
			int lineIcon;
			if(i == 0) {
				lineIcon = icon;
			} else {
				lineIcon = 0;
			}

			lineIcons[i] = lineIcon;
		}

		for(i = 0; i < lines.length; ++i) {
			System.out.println("c[" + i + "]=" + lineColors[i] + "   b[" + i + "]=" + lineIcons[i] + "  n[" + i + "]=" + lines[i]);
		}

		System.out.println("hang=" + lineCount);

		for(i = 0; i < 100; ++i) {
			System.out.println("e" + i);
			if(i + lineCount < 100) {
				System.out.println("<");
				myLines[i] = myLines[i + lineCount];
				myColors[i] = myColors[i + lineCount];
				myIcons[i] = myIcons[i + lineCount];
			} else {
				System.out.println("i - 100 + hang=" + (i - 100 + lineCount));
				myLines[i] = lines[i - 100 + lineCount];
				myColors[i] = lineColors[i - 100 + lineCount];
				myIcons[i] = lineIcons[i - 100 + lineCount];
			}
		}
	}

	// polls for new chat messages at most every 4 seconds
	public final void checkRefresh() {
		currentTime = System.currentTimeMillis();
		// lastRefreshTime starts at 0, so the first call polls at once; the time is taken again
		// after pollChat, so the 4-second gap counts from the end of the poll.
		if(currentTime - lastRefreshTime > 4000L) {
			System.out.println("jjj");
			GameMidlet.canvas.pollChat();
			lastRefreshTime = System.currentTimeMillis();
		}

	}

	/**
	 * Send copies the form's text into inputText, which paint shows in the say box; back keeps the
	 * previous text; any other command is ignored.
	 */
	public final void commandAction(Command cmd, Displayable form) {
		if(cmd == sendCommand) {
			inputText = textField.getString();
		} else if(cmd != backCommand) {
			return;
		}

		// Both send and back set the canvas screen state to 21 and put the game canvas back on the
		// display.
		GameCanvas.screenState = 21;
		GameMidlet.display.setCurrent(GameMidlet.canvas);
	}
}
