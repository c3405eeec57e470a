/*
 * Lays out a grid of text items or icons, draws it inside an optional framed panel under wrapped
 * title lines, and moves a cursor over it from key input. The static current field marks the menu
 * with focus: show sets it, icon cells only draw their cursor frame while their menu is current,
 * and text items use the cursor regardless. scrollRow picks the first of rows visible rows;
 * handleKey shifts it to keep the cursor in view, and scroll slides it pixel by pixel when
 * isScrolling is set. Selections and edge moves go to GameMidlet.canvas.onMenuEvent with code 0,
 * -1 or -2.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GridMenu {

    public String[] items;
    public String[] hints;
    public Image[] icons;
    public int originX;
    public int originY;
    public int rows;
    public int cols;
    public int cellHeight;
    public int cellWidth = 80;
    /**
     * Stays -1 until reset; the icon constructor never calls reset, so selectedIndex reports -1
     * there until something resets the cursor.
     */
    int cursor = -1;
    int scrollRow;
    /**
     * Ceiling of itemCount divided by cols, set in init.
     */
    int totalRows;
    public boolean enabled = true;
    public boolean drawBorder = true;
    public String[] labels = null;
    public boolean isScrolling;
    /**
     * Pixel offset of the rows during a scroll, from 0 up to cellHeight - 1.
     */
    int scrollOffset;
    public int itemCount;
    int animTick;
    static GridMenu current;
    public byte align;
    boolean visible;
    /**
     * When true, moving past the left or right edge is reported to the canvas, and moves past the
     * first or last row stop; when false, those moves jump to the other end of the list.
     */
    boolean wrap;
    int spacing = 2;
    /**
     * Per-row cell boxes set by setBounds; paint indexes them by row, so every column in a row
     * draws into the same rectangle.
     */
    short[] xs;
    short[] ys;
    short[] widths;
    short[] heights;
    boolean blink;
    boolean autoCenter = true;
    public int textShift;

    /**
     * init resets cellWidth to 35, so the caller's width must be assigned afterwards. The title is
     * wrapped to the full grid width, and reset and show then put the cursor on item 0 and make
     * this menu current.
     */
    public GridMenu(String labelText, String[] items, int originX, int originY, int rows, int cols, int cellWidth) {
        this.items = items;
        this.init(this.items == null ? 0 : this.items.length, originX, originY, rows, cols);
        this.cellWidth = cellWidth;
        if (labelText != null) {
            this.labels = GameCanvas.wrapText(labelText, cellWidth * cols);
        }
        this.reset();
        this.show();
    }

    /**
     * Leaves the menu hidden and not current until show is called; icons must be non-null because
     * its length is read.
     */
    public GridMenu(Image[] icons, int originX, int originY, int rows, int cols) {
        this.icons = icons;
        this.init(this.icons.length, originX, originY, rows, cols);
    }

    /**
     * The width includes an 8 px border: with baseX 176, cellWidth 35 and 4 columns, gridWidth is
     * 148 and originX becomes 14.
     */
    public final void centerHorizontally() {
        this.originX = (GameCanvas.baseX - this.gridWidth()) / 2;
    }

    public final void centerVertically() {
        this.originY = (GameCanvas.baseY - this.gridHeight()) / 2;
    }

    public final void setBounds(short[] xs, short[] ys, short[] widths, short[] heights) {
        this.xs = xs;
        this.ys = ys;
        this.widths = widths;
        this.heights = heights;
    }

    private int gridWidth() {
        return this.cellWidth * this.cols + 8;
    }

    /**
     * 16 px per title line plus 16 px of frame: 2 rows of 23 px with one title line give 46 + 16 +
     * 16 = 78.
     */
    private int gridHeight() {
        int labelHeight = 0;
        if (this.labels != null) {
            labelHeight = 16 * this.labels.length;
        }
        return this.cellHeight * this.rows + labelHeight + 16;
    }

    /**
     * Cells default to 35 by 23, or 30 tall for a single item. The row count rounds up: 7 items in
     * 3 columns give 2, and because 6 < 7 it becomes 3. A cols value of 0 would divide by zero
     * here.
     */
    private void init(int count, int originX, int originY, int rows, int cols) {
        this.originX = originX;
        this.originY = originY;
        this.rows = rows;
        this.cols = cols;
        this.cellWidth = 35;
        this.cellHeight = 23;
        this.itemCount = count;
        if (this.itemCount == 1) {
            this.cellHeight = 30;
        }
        this.totalRows = count / this.cols;
        if (this.totalRows * this.cols < count) {
            this.totalRows++;
        }
    }

    public final void reset() {
        this.cursor = 0;
        this.scrollRow = 0;
    }

    /**
     * The second argument is the event code: 0 for a selection, -1 or -2 for edge moves.
     */
    private void notifyCursor(int x, int index) {
        GameMidlet.canvas.onMenuEvent(this, x, index);
    }

    public final void show() {
        current = this;
        this.setVisible(true);
    }

    /**
     * Recentres on every call while autoCenter is set, including when hiding.
     */
    public final void setVisible(boolean visible) {
        if (this.autoCenter) {
            this.centerHorizontally();
        }
        this.visible = visible;
    }

    public final boolean isActive() {
        return current == this;
    }

    public final void paint(Graphics g) {
        if (!this.visible) {
            return;
        }
        // Drives the blinking cursor colour through animTick % 255 and wraps back to 0 past 10000.
        this.animTick += 70;
        if (this.animTick > 10000) {
            this.animTick = 0;
        }
        // Each title line takes 16 px, plus 2 px of gap under the block.
        int labelsH = this.labels == null ? 0 : this.labels.length * 16 + 2;
        if (this.drawBorder) {
            // The panel is 2 px shorter when the grid has no rows, no columns or no text items.
            int frameH = this.rows == 0 || this.cols == 0 || this.items == null ? 6 : 8;
            GameCanvas.drawPanel(g, this.originX - 1, this.originY - 1, this.cellWidth * this.cols + 14, this.cellHeight * this.rows + frameH + labelsH + 8, false);
        }
        if (this.labels != null) {
            // Label text with a one-pixel shadow.
            for (int i = 0; i < this.labels.length; i++) {
                g.setColor(0);
                g.drawString(this.labels[i], this.originX + 8, this.originY + i * 16 + 5, 20);
                g.setColor(7274476);
                g.drawString(this.labels[i], this.originX + 8, this.originY + i * 16 + 4, 20);
            }
        }
        // Cells are drawn within a fixed 176 by 208 area, or within the grid while it scrolls, and
        // the clip is widened to baseX by baseY once the loop ends.
        g.setClip(0, 0, 176, 208);
        if (this.isScrolling) {
            g.setClip(this.originX + 3, this.originY + 3, this.gridWidth() - 6, this.gridHeight() - 6);
        }
        // Layout 1 nudges cells by 3, 2 and sets textShift to -3; this method never restores
        // textShift, so the shift persists after that layout.
        int dx = 0;
        int dy = 0;
        switch (GameCanvas.layout) {
            case 1:
                dx = 3;
                dy = 2;
                this.textShift = -3;
                break;
        }
        // Only the rows from scrollRow onward are drawn, but index counts from the very first row,
        // so the cursor and the arrays are addressed by absolute position.
        for (int row = this.scrollRow; row < this.scrollRow + this.rows; row++) {
            for (int col = 0; col < this.cols; col++) {
                int cellX = this.originX + this.cellWidth * col + dx;
                int cellY = this.originY + this.cellHeight * (row - this.scrollRow) + dy;
                int index = row * this.cols + col;
                if (this.icons != null && index < this.icons.length) {
                    // Without setBounds each icon cell gets a dark filled box with the image
                    // centred in it.
                    if (this.xs == null) {
                        g.setColor(3473408);
                        g.fillRect(cellX + dx + 5 + 2, cellY + labelsH - this.scrollOffset + 5 + 3, this.cellWidth - this.spacing, this.cellHeight - this.spacing);
                        if (this.icons[index] != null) {
                            GameCanvas.drawImageIfPresent(g, this.icons[index], cellX + dx + 5 + (this.cellWidth - this.icons[index].getWidth() - 1) / 2 + 2, cellY + labelsH - this.scrollOffset + 5 + (this.cellHeight - this.icons[index].getHeight() - 1) / 2 + 3);
                        }
                        if (this.cursor == index && current == this) {
                            if (this.blink) {
                                g.setColor(this.animTick % 255, this.animTick % 255, 0);
                            } else {
                                g.setColor(16776960);
                            }
                            g.drawRoundRect(cellX + dx + 4 + 2, cellY + labelsH - this.scrollOffset + 4 + 3, this.cellWidth - 1, this.cellHeight - 1, 3, 3);
                        }
                    } else {
                        if (this.icons[index] != null) {
                            GameCanvas.drawImageIfPresent(g, this.icons[index], this.xs[row] + (this.widths[row] - this.icons[index].getWidth() - 1) / 2 + 1, this.ys[row] + (this.heights[row] - this.icons[index].getHeight()) / 2 + 1);
                            g.setColor(-1);
                        }
                        if (this.cursor == index && current == this) {
                            // Blinking ramps the frame colour from black toward yellow with
                            // animTick and adds an outer rectangle 1 px wider on each side.
                            if (this.blink) {
                                g.setColor(this.animTick % 255, this.animTick % 255, 0);
                                g.drawRoundRect(this.xs[row] - 1, this.ys[row], this.widths[row] + 2, this.heights[row] + 2, 3, 3);
                            } else {
                                g.setColor(16776960);
                            }
                            g.drawRoundRect(this.xs[row], this.ys[row] + 1, this.widths[row], this.heights[row], 3, 3);
                        }
                    }
                }
                // Every item is drawn in white first; the cursor item is then drawn again in
                // yellow on top of it.
                if (this.items != null) {
                    int centerPad = 0;
                    g.setColor(16777215);
                    if (this.align == 1 && index < this.items.length) {
                        // With align 1 the text is centred across the whole grid: cellWidth 80, 1
                        // column and a 40 px wide text give (80 - 40) / 2 - 5 = 15.
                        centerPad = (this.cellWidth * this.cols - GameCanvas.measureTextWidth(this.items[index], GameCanvas.smallFont)) / 2 - 5;
                    }
                    if (index < this.items.length) {
                        if (GameCanvas.screenState == 104) {
                            GameCanvas.drawText(g, this.items[index], cellX + dx + centerPad + 3 + GameCanvas.offsetX, cellY + labelsH - this.scrollOffset - GameCanvas.gap - 9 + dy, 0, 16777215);
                        } else {
                            g.setColor(16777215);
                            if (GameCanvas.screenState == 14) {
                                g.drawString(this.items[index], cellX + dx + 9 + centerPad + 1 - 2 + this.textShift, cellY + labelsH - this.scrollOffset + 12 - GameCanvas.stepY, 20);
                            } else {
                                g.drawString(this.items[index], cellX + dx + 9 + centerPad + 1 - 2, cellY + labelsH - this.scrollOffset + 12 - GameCanvas.stepY, 20);
                            }
                        }
                    }
                    if (this.cursor == index) {
                        if (this.align == 1 && index < this.items.length) {
                            centerPad = (this.cellWidth * this.cols - GameCanvas.measureTextWidth(this.items[index], GameCanvas.smallFont)) / 2 - 5;
                        }
                        if (index < this.items.length) {
                            if (GameCanvas.screenState == 104) {
                                GameCanvas.drawText(g, this.items[index], cellX + dx + centerPad + 3 + GameCanvas.offsetX, cellY + labelsH - this.scrollOffset - GameCanvas.gap - 9 + dy, 0, 16776960);
                            } else if (GameCanvas.screenState != 14) {
                                GameCanvas.drawText(g, this.items[index], cellX + dx + 9 + centerPad + 1 - 2, cellY + labelsH - this.scrollOffset + 11 - GameCanvas.stepY, 0, 16776960);
                            }
                        }
                    }
                }
                // The hint appears above the cursor cell; hints must have an entry for every index
                // the cursor can reach.
                if (this.cursor == index && this.hints != null) {
                    GameCanvas.drawText(g, this.hints[index], cellX, cellY + labelsH - 16 - GameCanvas.stepX, 0, 16777215);
                }
            }
        }
        g.setClip(0, 0, GameCanvas.baseX, GameCanvas.baseY);
    }

    /**
     * Returns -1 for an empty menu or a cursor past the items, which Down can cause: with 7 items
     * in 3 columns, Down from 5 moves the cursor to 8.
     */
    public final int selectedIndex() {
        if (this.itemCount <= 0 || this.cursor >= this.itemCount) {
            return -1;
        }
        return this.cursor;
    }

    /**
     * Keys arrive as MIDP game actions (1 up, 2 left, 5 right, 6 down) or keypad codes '2', '4',
     * '6', '8'. A select key reports a valid selection to the canvas before any cursor move.
     */
    public final void handleKey(int key) {
        if (!this.enabled) {
            return;
        }
        // The selection is reported before the switch, so a key that is both a select key and a
        // direction still moves the cursor afterwards.
        if (GameCanvas.isSelectKey(key) && this.selectedIndex() >= 0) {
            this.notifyCursor(0, this.selectedIndex());
        }
        switch (key) {
            case Canvas.UP:
            case Canvas.KEY_NUM2:
                // The view scrolls up while the cursor's row is no lower than the second-last
                // visible row. Without wrap, Up from the first row jumps to the last item and
                // shows the last page: 5 rows in total with 3 visible gives scrollRow 2.
                if (this.totalRows > 1) {
                    if (this.scrollRow > 0 && this.cursor / this.cols - this.scrollRow <= this.rows - 2) {
                        this.scrollRow--;
                    }
                    if (this.cursor >= this.cols) {
                        this.cursor -= this.cols;
                    } else if (!this.wrap) {
                        this.cursor = this.itemCount - 1;
                        this.scrollRow = this.rows > this.totalRows ? 0 : this.totalRows - this.rows;
                    }
                }
                return;
            case Canvas.LEFT:
            case Canvas.KEY_NUM4:
                if (this.cols > 0) {
                    // With wrap, Left at item 0 or out of a row's first column reports -1; the
                    // cursor++ undoes the step so the cursor stays in its row.
                    if (this.cursor == 0 && this.wrap) {
                        this.notifyCursor(-1, 0);
                    }
                    if (this.cursor >= 1) {
                        this.cursor--;
                        if (this.wrap && this.cursor % this.cols == this.cols - 1) {
                            this.cursor++;
                            this.notifyCursor(-1, 0);
                        }
                    } else if (!this.wrap) {
                        this.cursor = this.itemCount - 1;
                        this.scrollRow = this.rows > this.totalRows ? 0 : this.totalRows - this.rows;
                    }
                }
                return;
            case Canvas.RIGHT:
            case Canvas.KEY_NUM6:
                if (this.cols > 0) {
                    // With wrap, stepping into the next row's first column is undone and reported
                    // as -2; without wrap, Right from the last item returns to item 0.
                    if (this.cursor < this.itemCount - 1) {
                        this.cursor++;
                        if (this.wrap && this.cursor % this.cols == 0) {
                            this.cursor--;
                            this.notifyCursor(-2, 0);
                        }
                    } else if (!this.wrap) {
                        this.cursor = 0;
                        this.scrollRow = 0;
                    }
                }
                return;
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                if (this.totalRows > 1) {
                    // The view scrolls down only if rows remain below it and the cursor is at or
                    // below the second-last visible row.
                    if (this.totalRows - this.scrollRow > this.rows && this.cursor / this.cols - this.scrollRow >= this.rows - 2) {
                        this.scrollRow++;
                    }
                    if (this.cursor < (this.totalRows - 1) * this.cols) {
                        this.cursor += this.cols;
                    } else if (!this.wrap) {
                        this.cursor = 0;
                        this.scrollRow = 0;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Each call moves the rows 2 px; with cellHeight 23, the twelfth call reaches 24, so the
     * offset returns to 0 and scrollRow advances. Scrolling stops once the last page is in view.
     */
    public final void scroll() {
        if (!this.isScrolling || this.scrollRow >= this.totalRows - this.rows) {
            return;
        }
        this.scrollOffset += 2;
        if (this.scrollOffset >= this.cellHeight) {
            this.scrollOffset = 0;
            this.scrollRow++;
        }
    }
}
