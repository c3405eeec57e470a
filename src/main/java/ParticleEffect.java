/*
 * Runs two kinds of effect on arrays of Particle: a single projectile fired from an Actor, and a
 * screen-wide field of drifting particles. The projectile constructor copies the actor's facing
 * and spawns one particle with a fixed velocity for that code. update and updateFrames move it
 * each tick and call GameMidlet.canvas.updateMonsters for every live particle; finished is set
 * when its life runs out or when paint sees it leave the screen. The count constructor builds the
 * field, which updateParticles respawns and moves and paintParticles draws as dots or star images.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleEffect {

    /**
     * Set by update and updateFrames once every particle is spent, or by paint when the projectile
     * leaves the screen; nothing here clears it.
     */
    boolean finished;
    Actor actor;
    GameCanvas renderer;
    int frame;
    Particle[] particles;
    byte direction;

    /**
     * Particles start inactive with life from 11 to 20, since |nextInt() % 10| lies between 0 and
     * 9; the first updateParticles call respawns every one of them.
     */
    public ParticleEffect(int count) {
        this.particles = new Particle[count];
        for (int i = 0; i < count; i++) {
            this.particles[i] = new Particle();
            this.particles[i].life = 20 - Math.abs(GameCanvas.random.nextInt() % 10);
        }
    }

    /**
     * actor must be non-null, because init reads its direction.
     */
    public ParticleEffect(Actor actor, GameCanvas renderer, int x, int y) {
        this.actor = actor;
        this.renderer = renderer;
        this.finished = false;
        this.init(x, y);
    }

    public final void paint(Graphics g, int cx, int cy) {
        int rotation = 0;
        // Only facings 1 to 4 rotate the image; any other value draws it at 0 degrees, the same as
        // facing 3.
        switch (this.direction) {
            case 1:
                rotation = 180;
                break;
            case 2:
                rotation = 90;
                break;
            case 3:
                rotation = 0;
                break;
            case 4:
                rotation = 270;
                break;
            default:
                break;
        }
        if (GameMidlet.canvas.attackImage != null) {
            GameCanvas.drawRotated(g, GameMidlet.canvas.attackImage, this.particles[0].posX + cx, this.particles[0].posY + cy, rotation);
        }
        // Finish once the projectile leaves the screen.
        if (this.particles[0].posY + cy < -10 || this.particles[0].posY + cy > 230 || this.particles[0].posX + cx < -10 || this.particles[0].posX + cx > 180) {
            this.finished = true;
        }
    }

    /**
     * Null entries are skipped and not counted as spent, so an array that holds a null is never
     * marked finished here. A projectile lives 20 ticks, which at speed 20 is 400 px unless paint
     * ends it sooner.
     */
    public final void update() {
        if (!this.finished) {
            this.frame++;
            int finishedCount = 0;
            if (this.particles != null && this.particles.length > 0) {
                int idx = 0;
                while (idx < this.particles.length) {
                    if (this.particles[idx] == null) {
                        idx++;
                    } else {
                        if (this.particles[idx].life > 0) {
                            this.particles[idx].posX += this.particles[idx].velX;
                            this.particles[idx].posY += this.particles[idx].velY;
                            this.particles[idx].life--;
                            GameMidlet.canvas.updateMonsters();
                        } else {
                            finishedCount++;
                        }
                        idx++;
                    }
                }
                if (finishedCount >= this.particles.length) {
                    this.finished = true;
                }
            }
        }
    }

    /**
     * Alternates arrowImages[0] and [1] by frame parity and draws only when exactly two images are
     * loaded.
     */
    public final void paintFrames(Graphics g, int cx, int cy) {
        int rotation = 0;
        switch (this.direction) {
            case 1:
                rotation = 180;
                break;
            case 2:
                rotation = 90;
                break;
            case 3:
                rotation = 0;
                break;
            case 4:
                rotation = 270;
                break;
            default:
                break;
        }
        if (this.renderer.arrowImages.length == 2) {
            GameCanvas.drawRotated(g, this.renderer.arrowImages[this.frame % 2], this.particles[0].posX + cx, this.particles[0].posY + cy, rotation);
        }
    }

    /**
     * Uses the same stepping and completion rule as update and is paired with paintFrames.
     */
    public final void updateFrames() {
        if (!this.finished) {
            this.frame++;
            int finishedCount = 0;
            if (this.particles != null && this.particles.length > 0) {
                int idx = 0;
                while (idx < this.particles.length) {
                    if (this.particles[idx] == null) {
                        idx++;
                    } else {
                        if (this.particles[idx].life > 0) {
                            this.particles[idx].posX += this.particles[idx].velX;
                            this.particles[idx].posY += this.particles[idx].velY;
                            this.particles[idx].life--;
                            GameMidlet.canvas.updateMonsters();
                        } else {
                            finishedCount++;
                        }
                        idx++;
                    }
                }
                if (finishedCount >= this.particles.length) {
                    this.finished = true;
                }
            }
        }
    }

    private void init(int x, int y) {
        this.direction = this.actor.direction;
        this.particles = new Particle[1];
        this.particles[0] = this.createParticle(this.direction, x, y);
    }

    /**
     * Codes 1 to 4 move 20 px per tick along one axis, 5 to 8 move 14 on both axes (about 20
     * overall), and 9 to 16 take in-between angles of 8 and 18. Code 1 moves toward larger y, the
     * opposite of Actor.move's code 1. An unknown code leaves the particle at rest until its 20
     * ticks run out.
     */
    private Particle createParticle(int dir, int startX, int startY) {
        int velX = 0;
        int velY = 0;
        Particle p = new Particle();
        // Each direction code maps to a fixed velocity vector.
        switch (dir) {
            case 1:
                velX = 0;
                velY = 20;
                break;
            case 2:
                velX = -20;
                velY = 0;
                break;
            case 3:
                velX = 0;
                velY = -20;
                break;
            case 4:
                velX = 20;
                velY = 0;
                break;
            case 5:
                velX = -14;
                velY = -14;
                break;
            case 6:
                velX = 14;
                velY = -14;
                break;
            case 7:
                velX = -14;
                velY = 14;
                break;
            case 8:
                velX = 14;
                velY = 14;
                break;
            case 9:
                velX = -8;
                velY = 18;
                break;
            case 10:
                velX = -18;
                velY = -8;
                break;
            case 11:
                velX = 8;
                velY = -18;
                break;
            case 12:
                velX = 18;
                velY = 8;
                break;
            case 13:
                velX = -18;
                velY = 8;
                break;
            case 14:
                velX = -8;
                velY = -18;
                break;
            case 15:
                velX = 18;
                velY = -8;
                break;
            case 16:
                velX = 8;
                velY = 18;
                break;
        }
        p.posX = startX;
        p.posY = startY;
        p.velX = velX;
        p.velY = velY;
        p.life = 20;
        return p;
    }

    /**
     * A respawned particle starts on the top edge at x from 0 to baseX - 1, with size 1 to 5,
     * leftward speed 3 to 5 and downward speed 5 to 10, and does not move on that tick. Drifting
     * past the left edge wraps it to baseX. Its life is refilled to 11 to 20 only when it drops
     * below the screen or expires. Every array element must be non-null.
     */
    public final void updateParticles() {
        for (int i = 0; i < this.particles.length; i++) {
            if (!this.particles[i].active) {
                this.particles[i].posX = Math.abs(GameCanvas.random.nextInt() % GameCanvas.baseX);
                this.particles[i].posY = 0;
                this.particles[i].size = Math.abs(GameCanvas.random.nextInt() % 5) + 1;
                this.particles[i].velX = -(Math.abs(GameCanvas.random.nextInt() % 3) + 3);
                this.particles[i].velY = Math.abs(GameCanvas.random.nextInt() % 6) + 5;
                this.particles[i].active = true;
                continue;
            }
            this.particles[i].posX += this.particles[i].velX;
            if (this.particles[i].posX < 0) {
                this.particles[i].posX = GameCanvas.baseX;
            }
            this.particles[i].posY += this.particles[i].velY;
            this.particles[i].life--;
            if (this.particles[i].posY > GameCanvas.baseY || this.particles[i].life <= 0) {
                this.particles[i].active = false;
                this.particles[i].life = 20 - Math.abs(GameCanvas.random.nextInt() % 10);
            }
        }
    }

    public final void paintParticles(Graphics g, int mode) {
        // One image frame, 0 or 1, is picked per call, so every particle shares it. Mode 2 needs
        // starImages to hold at least two entries.
        int frameIndex = Math.abs(GameCanvas.random.nextInt() % 2);
        for (int idx = 0; idx < this.particles.length; idx++) {
            if (mode == 1) {
                g.setColor(16777215);
                g.fillArc(this.particles[idx].posX, this.particles[idx].posY, this.particles[idx].size, this.particles[idx].size, 0, 360);
            }
            if (mode == 2) {
                if (GameCanvas.starImages[0] != null) {
                    g.drawImage(GameCanvas.starImages[frameIndex], this.particles[idx].posX, this.particles[idx].posY, 20);
                }
                // The burst appears only when life is below 2, which in this field happens on a
                // particle's final tick, because deactivation refills its life to at least 11.
                if (this.particles[idx].life < 2 && GameCanvas.burstImage != null) {
                    g.drawImage(GameCanvas.burstImage, this.particles[idx].posX, this.particles[idx].posY, 20);
                }
            }
        }
    }
}
