/*
 * Plays short audio clips through the MIDP media API from a fixed table of up to 30 byte arrays,
 * each tagged as MIDI, WAV or AMR. createInstance must run before registerSound, hasSound or play,
 * because only the constructor allocates the static sound and type tables. play wraps the stored
 * bytes in a stream, builds the one shared Player with the matching content type, applies the
 * clamped volume and records the start time. isPlaying then judges completion from elapsed time
 * against GameEngine.soundDurations, and release tears the player down and clears the current
 * index.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable {
    public static SoundPlayer instance;
    /**
     * Later calls keep the existing tables and every sound already registered.
     */
    public static void createInstance() {
        if (instance == null) {
            instance = new SoundPlayer(30, false);
        }
    }
    
    /**
     * Both parameters are ignored; the tables are always sized for 30 ids, so valid sound ids run
     * from 0 to 29.
     */
    private SoundPlayer(int soundCount, boolean suspend) {
        sounds = new byte[30][];
        soundTypes = new byte[30];
        matrix = new int[8][4];
    }   
    
    /**
     * Replaces any earlier entry under soundId; a null array or a type other than MIDI, WAV or AMR
     * throws IllegalArgumentException before the tables change.
     */
    public static void registerSound(int soundId, byte[] sound, byte type) {
        if (sound == null) {
            throw new IllegalArgumentException();
        } else {
            switch (type) {
                case SoundPlayer.MIDI:
                case SoundPlayer.WAV:
                case SoundPlayer.AMR:
                    sounds[soundId] = sound;
                    soundTypes[soundId] = type;
                    return;
            }
        }
        
        throw new IllegalArgumentException();
    }
    
    public final void play(int soundId, int loops) {
        // A request made while the current sound still counts as playing is dropped instead of
        // interrupting it.
        if( isPlaying() || soundId < 0 ) return;
        
        if( player != null )
        {
            // release also sets currentIndex to -1, so the id comparison below sees -1 whenever an
            // old player was just closed.
            release();
        }
        
        if (SoundPlayer.currentIndex == soundId) {
            if (SoundPlayer.player != null) {
                try {
                    SoundPlayer.player.setLoopCount(loops);
					SoundPlayer.startTime = System.currentTimeMillis();
                    SoundPlayer.player.start();
                } catch (Exception error) {
                    SoundPlayer.startTime = 0;
                }
                
                return;
            }
        } else {
            ByteArrayInputStream byteStream = null;
            
            
            try {
                if (SoundPlayer.sounds[soundId] != null) {
                    byteStream = new ByteArrayInputStream(SoundPlayer.sounds[soundId]);
                }
                
                if(byteStream != null)
                {
                    if (SoundPlayer.sounds[soundId] != null) {
                        // The stored type byte selects the MIME type handed to
                        // Manager.createPlayer.
                        switch (SoundPlayer.soundTypes[soundId]) {
                            case SoundPlayer.MIDI:
                                SoundPlayer.player = Manager.createPlayer(byteStream, "audio/midi");
                                break;
                            case SoundPlayer.WAV:
                                SoundPlayer.player = Manager.createPlayer(byteStream, "audio/x-wav");
                                break;
                            case SoundPlayer.AMR:
                                SoundPlayer.player = Manager.createPlayer(byteStream, "audio/amr");
                                break;
                        }
                        
                        
                        if (SoundPlayer.player != null) {
                            player.setLoopCount(loops);
                            // The shared volume is clamped into 0..100 and written back, so 150
                            // plays and stays at 100, and -5 becomes 0.
                            int volume = SoundPlayer.volume;
                            if (volume > 100) {
                                volume = 100;
                            }
                            if (volume < 0) {
                                volume = 0;
                            }
                            SoundPlayer.volume = volume;
								
							// setLevel accepts values from 0-100
							 if (player.getControl("VolumeControl") != null) {
								try {
									((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
								} catch (Exception e) {
									e.printStackTrace();
								}
							 }
                            // Taken just before start so isPlaying measures elapsed milliseconds
                            // from this moment.
                            SoundPlayer.startTime = System.currentTimeMillis();
                            SoundPlayer.player.start();
                        }
						byteStream.close();
                    }
                    // Recorded so isPlaying can look up this sound's duration; the id is also
                    // copied into GameEngine.soundIndex.
                    currentIndex = soundId;
                    GameEngine.soundIndex = soundId;
                }
            } catch (Exception error) {
                // Clearing the time and index and releasing the partly built player leaves
                // isPlaying returning false afterward.
                SoundPlayer.startTime = 0;
                SoundPlayer.currentIndex = -1;
                release();
                try {
                    byteStream.close();
                } catch (IOException ioError) {
                    ioError.printStackTrace();
                }
                error.printStackTrace();
                return;
            }
        }
    }
    
    /**
     * Throws for ids outside 0..29, or if createInstance has not yet allocated the table.
     */
    public static boolean hasSound(int soundId) {
        return sounds[soundId] != null;
    }
    
    public static boolean isPlaying() {
        if (player != null) {
            // Sounds 0 and 7 count as playing for as long as a player exists
            if (SoundPlayer.currentIndex != 0 && SoundPlayer.currentIndex != 7) {
                // Example: started at 1000 with a duration of 500, at time 1600 the elapsed 600
                // exceeds 500, so this returns false while the player is still allocated and play
                // may replace it.
                if (System.currentTimeMillis() - SoundPlayer.startTime > GameEngine.soundDurations[SoundPlayer.currentIndex]) {
					System.out.println(SoundPlayer.startTime);
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } else {
            return false;
        }
    }
    
    /**
     * Reads only the first byte, so the array must be non-empty; anything not starting with 'R' or
     * 'M' is taken as AMR.
     */
    public static byte detectType(byte[] sound) {
        byte type;
        
        if (sound[0] == SoundPlayer.RIFF) { // 'R'
            type = WAV;
        } else if (sound[0] == 77) { // 'M'
            type = MIDI;
        } else {
            type = AMR;
        }
        
        return type;
    }
    
    /**
     * Errors from stop and close are swallowed so the reference and index are cleared in every
     * case.
     */
    public static void release() {
        if (player == null) {
            currentIndex = -1;
            return;
        }
        
        if (player.getState() == Player.STARTED) {
            try {
                player.stop();
            } catch (Exception error) {
            }
        }
        
        try {
            player.close();
        } catch (Exception error) {
        }
        
        player = null;
        currentIndex = -1;
    }
    
    public final void run() {
        try {
            // Runs only while the executing thread is the one stored in thread, resetting state
            // every UPDATE_INTERVAL milliseconds; replacing or clearing that field ends the loop
            // at its next check.
            while (Thread.currentThread() == thread) {
                reset();
                Thread.sleep(UPDATE_INTERVAL);
            }
        } catch (Exception error) {
        }
    }
    
    public final void start() {
        if (thread == null) {
            // Only resets state; no thread is created or started here.
            reset();
        }
    }

    private synchronized void reset() {
        state = 0;
    }
	private Thread thread;
    private int[][] matrix;
    private int state;
    
    private static final int UPDATE_INTERVAL = 66;
    
    public static final byte MIDI = 0;
    public static final byte WAV = 1;
    public static final byte AMR = 2;
    /**
     * The ASCII 'R' that opens a WAV file's RIFF header.
     */
    public static final byte RIFF = 82;
    
    private static byte[][] sounds;
    private static byte[] soundTypes;
    private static Player player;
    private static int currentIndex = -1;
    
    /**
     * Value between 0 - 100
     */
    private static int volume = 100;
	
	/**
	 * System.currentTimeMillis value when the current sound started; 0 after a failed start.
	 */
	private static long startTime =0;
	
}
