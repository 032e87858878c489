/*
 * Checks Sprite timing against renderer 23 after loading level 0, and checks the one-frame default
 * that a renderer reports for animations past its data.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SpriteTest {
    private static Sprite gateSprite() {
        Play.level(0);
        Sprite s = new Sprite();
        s.setRenderer(GameEngine.renderers[23]);
        return s;
    }

    @Test
    public void tickNeverSkipsAFrameAndLoopsEnd() {
        Sprite s = gateSprite();
        assertTrue(s.isAnimDone());
        assertEquals(-1, s.getAnim());
        // Animation 9 has four frames. A 5000 ms tick moves only to frame 1, two more ticks reach
        // frame 3, and with one loop the next tick ends it holding frame 3.
        s.setAnim(9, 1);
        assertFalse(s.isAnimDone());
        s.tick(5000);
        assertEquals(1, s.getFrame());
        s.tick(200);
        s.tick(200);
        assertEquals(3, s.getFrame());
        assertFalse(s.isAnimDone());
        s.tick(200);
        assertTrue(s.isAnimDone());
        assertEquals(3, s.getFrame());
    }

    @Test
    public void setAnimKeepsAPlayingAnimAndRestartsAFinishedOne() {
        Sprite s = gateSprite();
        s.setAnim(11, 1);
        s.tick(200);
        // The same animation is still playing, so the unforced call keeps frame 1, while the
        // forced call restarts it at frame 0.
        s.setAnim(11, 1);
        assertEquals(1, s.getFrame());
        s.startAnim(11, 1, true);
        assertEquals(0, s.getFrame());
        for (int i = 0; i < 4; i++) s.tick(200);
        assertTrue(s.isAnimDone());
        s.setAnim(11, 1);
        assertFalse(s.isAnimDone());
        assertEquals(0, s.getFrame());
        // -1 loops forever, so ten ticks never finish the animation.
        s.setAnim(2, -1);
        for (int i = 0; i < 10; i++) s.tick(200);
        assertFalse(s.isAnimDone());
    }

    @Test
    public void animsOutsideTheDataUseADefaultFrame() {
        Play.level(0);
        BaseRenderer r = GameEngine.renderers[14];
        assertEquals(15, r.getFrameSize(4));
        // Animation 120 lies beyond the renderer's data and reports a single frame, as does
        // animation 3 on renderer 29.
        assertEquals(1, r.getFrameSize(120));
        assertTrue(r.frameStart.length > 95);
        assertEquals(1, GameEngine.renderers[29].getFrameSize(3));
    }
}
