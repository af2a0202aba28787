/*
 * Plays one sound at a time from /sound/ resources through the Mobile Media API, with at most one
 * Player held in the field. playSound stops and closes the current player before building a new
 * one. pauseSound and resumeSound stop and restart the same player.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
	private Player player;
    /**
     * Content types chosen by the typeIndex argument: 0 is a tone sequence, 1 MIDI and 2 WAV.
     */
    private String[] mimeTypes;
    /**
     * Name of the sound that was actually started, or empty when nothing is playing. playSound
     * uses it to skip restarting the same sound.
     */
    private String currentSound;
    public boolean looping;
    public String soundName;
    
    {
        mimeTypes = new String[] { "audio/x-tone-seq", "audio/midi", "audio/x-wav" };
        this.currentSound = "";
        this.soundName = "";
    }
    
    public final void createPlayer(final String name, final boolean loop, final int typeIndex) {
        try {
            final InputStream resourceAsStream;
            if ((resourceAsStream = ResourceLoader.openResource(new StringBuffer("/sound/").append(name).toString())) != null) {
                // A typeIndex outside 0..2 throws here; the exception is only logged below, and no
                // new player is made.
                player = Manager.createPlayer(resourceAsStream, mimeTypes[typeIndex]);
                this.player.realize();
                if (loop) {
                    // A loop count of -1 repeats the sound until it is stopped.
                    this.player.setLoopCount(-1);
                }
            }
            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void playSound(final String name, final boolean loop, final int typeIndex) {
        // A request for the sound already playing is ignored. currentSound is set only after start
        // succeeds, so a failed start is tried again on the next call.
        if (this.currentSound.equals(name)) {
            return;
        }
        this.stopSound();
        this.createPlayer(name, loop, typeIndex);
        this.soundName = name;
        this.looping = loop;
        try {
            if (this.player != null) {
                this.player.realize();
                this.player.prefetch();
                this.player.start();
                this.currentSound = name;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void stopSound() {
        try {
            if (this.player != null) {
                this.player.stop();
                this.player.deallocate();
                this.player.close();
                this.player = null;
                this.currentSound = "";
                System.gc();
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Restarts the current player from where pauseSound stopped it. Does nothing when there is no
     * player or it is already started.
     */
    public final void resumeSound(final String soundName, final boolean loop) {
        this.soundName = soundName;
        this.looping = false;
        try {
            if (this.player != null && this.player.getState() != Player.STARTED) {
                this.player.start();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Stops without closing and keeps the player prefetched so resumeSound can start it again.
     * currentSound keeps its name, so a playSound call with the same name won't restart it.
     */
    public final void pauseSound() {
        try {
            if (this.player != null) {
                this.player.stop();
                this.player.realize();
                this.player.prefetch();
            }
        }
        catch (Exception ex) {}
    }
}
