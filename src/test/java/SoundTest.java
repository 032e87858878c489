/*
 * Plays sound 19, which lasts 100 ms, and expects SoundPlayer to report it playing until 150 ms
 * have passed. With sound off, playSound(8) must leave soundIndex at -1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest {
    @Test
    public void aRegisteredSoundPlaysForItsDuration() throws Exception {
        Play.level(0);
        SoundPlayer.release();
        assertTrue(SoundPlayer.hasSound(19));
        assertEquals(100, GameEngine.soundDurations[19]);
        GameEngine.soundOn = true;
        GameEngine.playSound(19);
        assertEquals(19, GameEngine.soundIndex);
        assertTrue(SoundPlayer.isPlaying());
        Thread.sleep(GameEngine.soundDurations[19] + 50);
        assertFalse(SoundPlayer.isPlaying());
        SoundPlayer.release();
        GameEngine.soundIndex = -1;
        GameEngine.soundOn = false;
        GameEngine.playSound(8);
        assertEquals(-1, GameEngine.soundIndex);
    }
}
