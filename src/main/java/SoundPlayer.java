/*
 * Wraps one media Player built from a bundled resource and plays it, once or looping, on a
 * separate thread. play stores the loop choice and starts a new Thread over this object, whose run
 * calls playInternal. start plays directly unless GameCanvas.settings[0] is 0. halt stops playback
 * and release frees the player.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer extends Thread {
    
    public Player player;
    public boolean looping = false;
    /**
     * True while the loop count is not -1, so the next looping play must set it.
     */
    public boolean loopPending = true;
    
    Thread playThread;
    
    public SoundPlayer(String uri, String type) {
        
        player = createPlayer(uri, type);
    }
    
    /**
     * Returns a realized player, or null when the resource is missing or when creating or
     * realizing it throws.
     */
    private Player createPlayer(String uri, String type) {
        
        Player player = null;
        try {
            
            InputStream stream = getClass().getResourceAsStream(uri);
            if (stream == null) {
                
                return null;
            }
            player = Manager.createPlayer(stream, type);
            player.realize();
            return player;
        }
        catch (MediaException e) {
            
        }
        catch (IOException e1) {
            
            
        }
        return player;
    }
    
    /**
     * Overrides Thread.start, so calling start plays the sound on the caller's thread instead of
     * launching run.
     */
    public final void start() {
        
        if (GameCanvas.settings[0] == 0) {
            
            return;
        }
        
        if (player == null) {
            
            return;
        }
        
        try {
            
            player.start();
        }
        catch (MediaException e) {
            
        }
    }
    
    private void playInternal(boolean loop) {
        
        if (player == null) {
            
            return;
        }
        
        try {
            
            // The loop count of -1 (play forever) stays on the player until a non-looping play
            // sets it back to 1.
            if (loop && loopPending) {
                
                player.setLoopCount(-1);
                loopPending = false;
            }
            else if (!loop && !loopPending) {
                
                player.setLoopCount(1);
                loopPending = true;
            }
            
            player.start();
        }
        catch (MediaException e) {
            
        }
    }
    
    public final void run() {
        
        playInternal(looping);
    }
    
    /**
     * Each call starts a new thread, and playThread keeps only the latest.
     */
    public final void play(boolean looping) {

        this.looping = looping;
        playThread = new Thread(this);
        playThread.start();
    }
    
    public final void halt() {
        
        if (player == null) {
            
            return;
        }
        
        try {
            
            player.stop();
            Thread.yield();
        }
        catch (MediaException e) {
            
        }
    }
    
    /**
     * Deallocates and then closes. A closed player can't be started again, so this object is done
     * after this call.
     */
    public final void release() {
        
        player.deallocate();
        player.close();
    }
}
