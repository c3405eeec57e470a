/*
 * Holds the position, movement and hit-box state of one game object, and reads its setup fields
 * from the shared GameCanvas.mapBytes buffer. readByte, readShort and readName all advance the
 * single cursor readPos, so the order of those calls decides which bytes each field gets. move
 * checks map bounds on posX and posY, then calls animate, which shifts screenX and screenY by the
 * same amount and cycles the walking frame. setAnimation turns an animation code into a facing
 * through setDirection and, for codes 5 to 8, fills commandBytes with two of the move codes 1 to
 * 4.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {

    boolean hasAnimation;
    boolean isJumping;
    boolean isFalling;
    int moveTimer;
    int speedX;
    int speedY;
    int maxSpeed;
    int minX = 0;
    int jumpHeight = 50;
    int startX;
    int startY;
    int fallLimit = 70;
    int offsetY;
    int offsetX;
    boolean isVisible;
    boolean isActive;
    int state;
    boolean isPaused = false;
    boolean isLocked = false;
    int hitCount = 0;
    boolean isDead = false;
    int dx = 0;
    int dy = 0;
    int deltaY = 0;
    int stepSize = 6;
    boolean canMove = true;
    int width;
    int height;
    int speed;
    public boolean isSelected;
    int lives;
    /**
     * Written only by setAnimation codes 5 to 8; other codes leave the previous pair in place.
     */
    byte[] commandBytes = new byte[2];
    int level;
    String nameA;
    String nameB;
    int posX;
    int posY;
    int screenX;
    int screenY;
    int frame;
    byte direction;
    int hitOffsetX;
    int hitOffsetY;
    int hitWidth;
    int hitHeight;
    long timestamp;
    /**
     * Index into GameCanvas.mapBytes shared by every read method; reading past the array end
     * throws ArrayIndexOutOfBoundsException.
     */
    int readPos;
    ResourceLoader ownerScene;
    /**
     * Value 1 lets animate cycle the walking frame; any other value freezes frame.
     */
    public byte mode = 1;
    int actionTick;
    int centerX;
    int centerY;
    public int actionRow;
    public int actionFrame;

    public Actor() {
    }

    public final byte readByte() {
        byte value = GameCanvas.mapBytes[this.readPos];
        this.readPos++;
        return value;
    }

    /**
     * Big-endian unsigned 16-bit value: bytes 0x01, 0x2C give 300, and masking with 0xFF keeps
     * 0xFF, 0xFF at 65535 rather than -1.
     */
    public final int readShort() {
        byte hi = GameCanvas.mapBytes[this.readPos];
        this.readPos++;
        byte lo = GameCanvas.mapBytes[this.readPos];
        this.readPos++;
        return (hi & 0xFF) << 8 | lo & 0xFF;
    }

    /**
     * Decodes a fixed 8-byte field with the platform default charset and trims padding, so "hero"
     * followed by four spaces becomes "/hero"; the cursor moves 8 bytes even when a blank field
     * yields null.
     */
    public final String readName() {
        String raw = new String(GameCanvas.mapBytes, this.readPos, 8);
        this.readPos += 8;
        String trimmed = raw.trim();
        if (trimmed.length() > 0) {
            return "/" + trimmed;
        }
        return null;
    }

    public final void reset() {
        this.posY = 0;
        this.posX = 0;
        this.screenY = 0;
        this.screenX = 0;
        this.direction = 1;
        this.isActive = true;
        this.isVisible = true;
    }

    public void paint(Graphics g, int cx, int cy) {
    }

    /**
     * Codes are 1 up, 2 right, 3 down, 4 left. Only vertical steps are halved once level exceeds 4
     * (speed 5 gives 2 by integer division), while horizontal moves always use the full speed. The
     * map position stays 10 px inside top and left, 32 px from right and 45 px from bottom; with
     * top 0 and posY 10, an up move is refused.
     */
    public final void move(int dir, int left, int top, int right, int bottom) {
        int step = this.speed;
        if (this.level > 4) {
            step /= 2;
        }
        // Blocked moves return without animating.
        switch (dir) {
            case 1:
                if (this.posY > top + 10) {
                    this.posY -= step;
                    break;
                }
                return;
            case 2:
                if (this.posX < right - 32) {
                    this.posX += this.speed;
                    break;
                }
                return;
            case 3:
                if (this.posY < bottom - 45) {
                    this.posY += step;
                    break;
                }
                return;
            case 4:
                if (this.posX > left + 10) {
                    this.posX -= this.speed;
                    break;
                }
                return;
            default:
                return;
        }
        this.animate(dir);
    }

    /**
     * Runs only after move has accepted a step, so the screen position follows the map position by
     * the same amounts. With mode 1 the frame advances on even timestamps and is clamped back to 0
     * when it reaches 2, giving a two-frame walk cycle.
     */
    public final void animate(int dir) {
        if (this.mode == 1) {
            if (this.timestamp % 2L == 0L) {
                this.frame++;
            }
            if (this.frame >= 2) {
                this.frame = 0;
            }
        }
        int step = this.speed;
        if (this.level > 4) {
            step /= 2;
        }
        switch (dir) {
            case 1:
                this.screenY -= step;
                break;
            case 2:
                this.screenX += this.speed;
                break;
            case 3:
                this.screenY += step;
                break;
            case 4:
                this.screenX -= this.speed;
                break;
            default:
                return;
        }
    }

    /**
     * Edges are inclusive: screenX 40, hitOffsetX 4 and hitWidth 20 accept px from 44 to 64.
     */
    public final boolean containsPoint(int px, int py) {
        return this.isActive
                && px >= this.screenX + this.hitOffsetX
                && py >= this.screenY + this.hitOffsetY
                && px <= this.screenX + this.hitOffsetX + this.hitWidth
                && py <= this.screenY + this.hitOffsetY + this.hitHeight;
    }

    /**
     * Box is width wide and 30 px tall around the centre; an odd width such as 15 spans centerX ±
     * 7 because of integer division.
     */
    public final boolean containsTarget(int px, int py) {
        return this.isActive
                && px >= this.centerX - this.width / 2
                && py >= this.centerY - 15
                && px <= this.centerX + this.width / 2
                && py <= this.centerY + 15;
    }

    /**
     * Only codes 1 to 8 are stored; any other value leaves direction unchanged.
     */
    public final void setDirection(int i) {
        switch (i) {
            case 1:
                this.direction = 1;
                return;
            case 2:
                this.direction = 2;
                return;
            case 3:
                this.direction = 3;
                return;
            case 4:
                this.direction = 4;
                return;
            case 5:
                this.direction = 5;
                return;
            case 6:
                this.direction = 6;
                return;
            case 7:
                this.direction = 7;
                return;
            case 8:
                this.direction = 8;
                return;
            default:
                return;
        }
    }

    /**
     * Codes 1 to 4 face 3, 4, 1, 2, and codes 5 to 8 face 8, 7, 6, 5; other codes change nothing.
     */
    public final void setAnimation(int i) {
        switch (i) {
            case 1:
                this.setDirection(3);
                break;
            case 2:
                this.setDirection(4);
                break;
            case 3:
                this.setDirection(1);
                break;
            case 4:
                this.setDirection(2);
                break;
            case 5:
                this.setDirection(8);
                this.commandBytes[0] = 1;
                this.commandBytes[1] = 4;
                break;
            case 6:
                this.setDirection(7);
                this.commandBytes[0] = 1;
                this.commandBytes[1] = 2;
                break;
            case 7:
                this.setDirection(6);
                this.commandBytes[0] = 3;
                this.commandBytes[1] = 4;
                break;
            case 8:
                this.setDirection(5);
                this.commandBytes[0] = 3;
                this.commandBytes[1] = 2;
        }
    }

    /**
     * Accumulates into dx and dy rather than posX and posY. Code 1 adds to dy and code 3
     * subtracts, the opposite sign to move's posY for the same codes. With the default stepSize of
     * 6, a diagonal changes each axis by 4.
     */
    public final void adjustPosition(int i) {
        // Diagonal moves use a slightly shorter step.
        int step = this.stepSize - 2;
        switch (i) {
            case 1:
                this.dy += this.stepSize;
                break;
            case 2:
                this.dx -= this.stepSize;
                break;
            case 3:
                this.dy -= this.stepSize;
                break;
            case 4:
                this.dx += this.stepSize;
                break;
            case 5:
                this.dx -= step;
                this.dy -= step;
                break;
            case 6:
                this.dx += step;
                this.dy -= step;
                break;
            case 7:
                this.dx -= step;
                this.dy += step;
                break;
            case 8:
                this.dx += step;
                this.dy += step;
                break;
            default:
                return;
        }
    }
}
