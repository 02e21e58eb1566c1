/*
 * Static sound registry filled by load from a data stream. Each sound index maps through soundIds
 * to a player slot, which holds a resource offset and a MIME type. Several indexes may share a
 * slot, and a slot's Player is created lazily from the resource bytes, realized and prefetched.
 * One sound at a time is tracked as active, so starting a sound first stops and rewinds the active
 * one. Music and effects have separate mute and volume settings, and unmuting replays the last
 * looping sound of that type. playerUpdate stops the active sound at end of media unless it loops.
 */
package vallevel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundManager implements PlayerListener {
    private static SoundManager instance;
    private static int counter;
    
    public static final int MAX_VOLUME = 30;
    public static final int DEFAULT_VOLUME = 10;
    public static final int VOLUME_STEP = 5;
    
    private static final byte TYPE_SFX = 2;
    private static final byte TYPE_MUSIC = 1;
    private static final byte TYPE_OTHER = 3;
    
    private static final int NONE = -1;
    
    /**
     * Slot number for each sound index. The Player, offset and MIME arrays are indexed by slot,
     * while kinds and loops are indexed by sound index.
     */
    private static short[] soundIds;
    private static Player[] players;
    private static int[] dataOffsets;
    private static short[] mimeIndexes;
    private static short soundCount;
    
    private static boolean musicMuted = false;
    private static boolean sfxMuted = false;
    private static int musicVolume = DEFAULT_VOLUME;
    private static int sfxVolume = DEFAULT_VOLUME;
    
    private static int currentMusic = NONE;
    private static int currentSfx = NONE;
    private static byte[] kinds;
    private static boolean[] loops;
    /**
     * Last index passed to applyPlay, which resumeType replays on unmute. It is cleared whenever
     * the active sound is stopped with clearing.
     */
    private static int lastMusic = NONE;
    /**
     * The one index currently tracked as playing, or NONE.
     */
    private static int activeIndex = NONE;
    
    private static final boolean DEBUG = false;
    private static final int MAX_CHANNELS = 3;
    
    private static final String[] MIME_TYPES = {
        "audio/x-wav",
        "audio/basic",
        "audio/mpeg",
        "audio/midi",
        "audio/x-tone-seq",
        "audio/amr",
        "audio/x-smaf",
        "audio/qcelp",
        "audio/x-pmd"
    };
    
    private SoundManager() {
        instance = this;
    }
    
    public static void setMusicMuted(boolean muted) {
        if (musicMuted != muted) {
            musicMuted = muted;
            resumeType(muted, TYPE_MUSIC);
        }
    }
    
    public static boolean isMusicMuted() {
        return musicMuted;
    }
    
    public static void setMusicVolume(int volume) {
        musicVolume = volume;
    }
    
    public static int getMusicVolume() {
        return musicVolume;
    }
    
    public static void playMusic(int index, boolean loop) {
        applyPlay(index, loop, musicMuted, TYPE_MUSIC, false, musicVolume);
    }
    
    /**
     * Stops and rewinds the given index but clears the active tracking whatever index was active.
     */
    public static void stopSound(int index) {
        stopPlayer(index, true, false);
        activeIndex = NONE;
        lastMusic = NONE;
    }
    
    public static void stopAll() {
        int index = 0;
        while (index < soundCount) {
            stopPlayer(index, true, false);
            ++index;
        }
        activeIndex = NONE;
        lastMusic = NONE;
    }
    
    public static void setSfxMuted(boolean muted) {
        if (sfxMuted != muted) {
            sfxMuted = muted;
            resumeType(muted, TYPE_SFX);
        }
    }
    
    public static boolean isSfxMuted() {
        return sfxMuted;
    }
    
    public static void setSfxVolume(int volume) {
        sfxVolume = volume;
    }
    
    public static int getSfxVolume() {
        return sfxVolume;
    }
    
    public static void playSfx(int index, boolean loop) {
        applyPlay(index, loop, sfxMuted, TYPE_SFX, false, sfxVolume);
    }
    
    /**
     * Stops the active sound only if it was played as an effect, but drops the tracking in either
     * case.
     */
    public static void stopActiveSfx() {
        if (activeIndex < 0) {
            return;
        }
        if (kinds[activeIndex] == TYPE_SFX) {
            stopPlayer(activeIndex, true, false);
        }
        activeIndex = NONE;
        lastMusic = NONE;
    }
    
    /**
     * True only while the slot's Player is in the STARTED state.
     */
    public static synchronized boolean isPlaying(int index) {
        if (index < 0) {
            return false;
        }
        int soundId = getSoundId(index);
        return players[soundId] != null && players[soundId].getState() == Player.STARTED;
    }
    
    public static synchronized void prefetch(int index) {
        createPlayer(index);
        try {
            players[getSoundId(index)].prefetch();
        } catch (Exception ex) {
        }
    }
    
    /**
     * Closes the slot's Player and empties the slot, so the next play creates it again.
     */
    public static synchronized void unload(int index) {
        int soundId = getSoundId(index);
        clearActive(index);
        if (players[soundId] == null) {
            return;
        }
        try {
            players[soundId].removePlayerListener(instance);
            players[soundId].close();
        } catch (Exception ex) {
        }
        players[soundId] = null;
    }
    
    public static synchronized int getPlayingIndex() {
        if (isPlaying(activeIndex)) {
            return activeIndex;
        }
        return NONE;
    }
    
    /**
     * Stream layout: an unsigned short sound count, one short slot number per sound, an unsigned
     * short slot count, then per slot an unsigned short resource offset and an unsigned byte index
     * into MIME_TYPES. It also creates the listener instance that every Player registers.
     */
    static void load(DataInputStream stream) throws IOException {
        soundCount = (short) stream.readUnsignedShort();
        soundIds = new short[soundCount];
        for (int i = 0; i < soundCount; ++i) {
            soundIds[i] = stream.readShort();
        }
        int readUnsignedShort = stream.readUnsignedShort();
        dataOffsets = new int[readUnsignedShort];
        mimeIndexes = new short[readUnsignedShort];
        for (int i = 0; i < readUnsignedShort; ++i) {
            dataOffsets[i] = stream.readUnsignedShort();
            mimeIndexes[i] = (short) stream.readUnsignedByte();
        }
        players = new Player[readUnsignedShort];
        kinds = new byte[soundCount];
        loops = new boolean[soundCount];
        new SoundManager();
    }
    
    /**
     * Prefetches only when exactly one slot exists.
     */
    static void preloadFirst() {
        if (players.length == 1) {
            prefetch(0);
        }
    }
    
    static void unloadAll() {
        for (int index = 0; index < soundCount; ++index) {
            unload(index);
        }
    }
    
    /**
     * Stops and rewinds every sound and clears the active and last-played tracking.
     */
    static void pauseAll(boolean pausing) {
        stopAll();
    }
    
    static void resumeAll() {
    }
    
    public synchronized void playerUpdate(Player player, String event, Object data) {
        if (activeIndex >= 0 && event.equals("endOfMedia")) {
            int soundId = getSoundId(activeIndex);
            if (player == players[soundId] && !loops[activeIndex]) {
                stopPlayer(activeIndex, true, false);
            }
        }
    }
    
    private static synchronized void applyPlay(int index, boolean loop, boolean muted, byte type, boolean force, int volume) {
        // Starts playback only when not muted and when forced, when the sound is not already
        // playing, or when the active sound is asked for again with a different loop flag, type or
        // volume. For example, if music 3 is playing at volume 10 and musicVolume is now 20,
        // playMusic(3, true) restarts it.
        if (!muted && (force || !isPlaying(index) || activeIndex == index && (loops[activeIndex] != loop || kinds[activeIndex] != type || type == TYPE_MUSIC && currentMusic != volume || type == TYPE_SFX && currentSfx != volume))) {
            if (type == TYPE_MUSIC) {
                currentMusic = volume;
            } else if (type == TYPE_SFX) {
                currentSfx = volume;
            }
            boolean differentSound = getSoundId(activeIndex) != getSoundId(index);
            stopPlayer(activeIndex, true, differentSound);
            prefetch(index);
            int soundId = getSoundId(index);
            try {
                // The level is applied only for 1 to MAX_VOLUME, so other values leave the
                // player's current level.
                if (volume > 0 && volume <= MAX_VOLUME) {
                    VolumeControl control = (VolumeControl) players[soundId].getControl("VolumeControl");
                    if (control != null) {
                        control.setLevel(volume);
                    }
                }
                // A loop count of -1 repeats without end.
                players[soundId].setLoopCount(loop ? -1 : 1);
                players[soundId].addPlayerListener(instance);
                // Set before start, so a start that throws still leaves this index tracked as
                // active.
                activeIndex = index;
                players[soundId].start();
            } catch (Exception ex) {
            }
        }
        // Recorded even when muted or skipped, so a later unmute knows what to replay.
        loops[index] = loop;
        kinds[index] = type;
        lastMusic = index;
    }
    
    private static void preparePlay(int index) {
        stopPlayer(index, true, true);
    }
    
    /**
     * Muting stops the last sound of that type without clearing its tracking. Unmuting replays it
     * with force and that type's volume, but only if it was looping.
     */
    private static void resumeType(boolean muted, byte type) {
        if (lastMusic >= 0 && type == kinds[lastMusic]) {
            if (muted) {
                stopPlayer(lastMusic, false, false);
            } else if (loops[lastMusic]) {
                applyPlay(lastMusic, true, false, type, true, type == TYPE_SFX ? sfxVolume : (type == TYPE_MUSIC ? musicVolume : 0));
            }
        }
    }
    
    /**
     * Removes the listener, stops and rewinds to the start, keeping the Player for reuse. Each
     * step swallows its own failure, and a negative index is ignored.
     */
    private static synchronized void stopPlayer(int index, boolean clear, boolean release) {
        if (index < 0) {
            return;
        }
        if (clear) {
            clearActive(index);
        }
        int soundId = getSoundId(index);
        try {
            if (players[soundId] != null) {
                try {
                    players[soundId].removePlayerListener(instance);
                    players[soundId].stop();
                } catch (Exception ex) {
                }
                try {
                    players[soundId].setMediaTime(0L);
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }
    }
    
    /**
     * Does nothing if the slot already has a Player. If creation fails, the slot stays null and
     * later calls on it fail inside their own catch blocks.
     */
    private static final void createPlayer(int index) {
        int soundId = getSoundId(index);
        if (players[soundId] != null) {
            return;
        }
        try {
            players[soundId] = Manager.createPlayer(new ByteArrayInputStream(ResourceManager.readResourceBytes(dataOffsets[soundId])), MIME_TYPES[mimeIndexes[soundId]]);
            players[soundId].realize();
        } catch (Exception ex) {
        }
    }
    
    /**
     * Only the active index affects tracking: stopping it forgets the last-played sound.
     */
    private static final void clearActive(int index) {
        if (activeIndex == index) {
            lastMusic = NONE;
        }
    }
    
    /**
     * A negative index maps to NONE, so applyPlay can compare "no active sound" against a real
     * slot.
     */
    private static final int getSoundId(int index) {
        if (index < 0) {
            return NONE;
        }
        return soundIds[index];
    }
    
    static void flushSounds() {
    }
}
