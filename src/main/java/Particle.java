/**
 * One particle of a ParticleEffect: position, velocity, remaining life and size in pixels.
 */
public final class Particle {

    int posX;
    int posY;
    int velX;
    int velY;
    int life;
    int size;
    boolean active;
}
