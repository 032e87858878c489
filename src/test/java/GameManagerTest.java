/*
 * Checks GameManager's integer maths. angleBetween returns degrees counter-clockwise from east,
 * wrapAngle folds angles into 0 to 359, and cosOf is scaled by 256. random excludes its maximum,
 * interpolate reaches its ends at 0 and 256, and distance works in fixed point.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameManagerTest {
    @Test
    public void anglesRunCounterClockwiseFromEast() {
        assertEquals(0, GameManager.angleBetween(5, 0));
        assertEquals(90, GameManager.angleBetween(0, 5));
        assertEquals(180, GameManager.angleBetween(-5, 0));
        assertEquals(270, GameManager.angleBetween(0, -5));
        assertEquals(45, GameManager.angleBetween(1 << 22, 1 << 22));
        assertEquals(0, GameManager.angleBetween(0, 0));
        for (int a = 0; a < 360; a += 7) {
            // The cos and sin values are multiplied by 100 for precision. The angle must come back
            // within one degree, and a gap of 359 or more accepts 0 returning as 359.
            int back = GameManager.angleBetween(GameManager.cosOf(a) * 100, GameManager.sinOf(a) * 100);
            assertTrue(a + " -> " + back, Math.abs(back - a) <= 1 || Math.abs(back - a) >= 359);
        }
        assertEquals(60, GameManager.wrapAngle(420));
        assertEquals(350, GameManager.wrapAngle(-10));
        assertEquals(-256, GameManager.cosOf(180));
    }

    @Test
    public void randomExcludesItsMaxAndInterpolationHitsItsEnds() {
        for (int i = 0; i < 200; i++) {
            int r = GameManager.random(9, 12);
            assertTrue(r >= 9 && r < 12);
        }
        assertEquals(7, GameManager.random(7, 7));
        // The last argument runs from 0 to 256, so 0 gives the first point (10, 20) and 256 the
        // second point (50, 90).
        GameManager.interpolate(10, 20, 50, 20, 50, 90, 0);
        assertEquals(10, GameManager.interpX);
        assertEquals(20, GameManager.interpY);
        GameManager.interpolate(10, 20, 50, 20, 50, 90, 256);
        assertEquals(50, GameManager.interpX);
        assertEquals(90, GameManager.interpY);
        // A 3-4-5 triangle in 1/256 units, where 3000 and 4000 pixels give 5000.
        assertEquals(5000, GameEngine.distance(3000 << 8, 4000 << 8) >> 8);
    }
}
