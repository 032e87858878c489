/*
 * Runs a fixed-rate game loop on a J2ME canvas. start launches one thread whose run passes the
 * milliseconds since the previous frame to the subclass's updateGame, then repaints and waits for
 * painting to finish before sleeping out the rest of a roughly 66 ms frame. pause only sets a flag
 * that the loop polls, and destroy shuts down once. All state is static and shared, so paint
 * stores the current Graphics for setDrawState to use. The math helpers use whole degrees and
 * sines scaled by 256.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

abstract class GameManager extends Canvas implements Runnable {
    static final int angleUnit = 360;
    static Graphics graphics;
    static int frameTime;
    static int frameCount;
    static int interpX, interpY;
    static int drawColor;
    static Display display;
    static volatile boolean running;
    static volatile boolean suspended;
    private static boolean destroyed;
    private static Thread loop;
    private static long lastTime;
    private static final int FRAME_PERIOD = 66;
    private static final Random rnd = new Random();
    // round(256 * sin(deg)) for 0..90 degrees
    private static final short[] SIN = {0,4,9,13,18,22,27,31,36,40,44,49,53,58,62,66,71,75,79,83,88,92,96,100,104,108,112,116,120,124,
            128,132,136,139,143,147,150,154,158,161,165,168,171,175,178,181,184,187,190,193,196,199,202,204,207,210,212,215,217,219,
            222,224,226,228,230,232,234,236,237,239,241,242,243,245,246,247,248,249,250,251,252,253,254,254,255,255,255,256,256,256,256};

    GameManager(Display d) {
        display = d;
    }

    abstract void updateGame(int delta);

    abstract void paintGame(Graphics g);

    void init() {
        setFullScreenMode(true);
        display.setCurrent(this);
    }

    public void start() {
        suspended = false;
        lastTime = System.currentTimeMillis();
        display.setCurrent(this);
        // A new thread is made only when none is alive, so resuming after pause just clears
        // suspended and resets lastTime; no second loop starts.
        if (loop == null || !loop.isAlive()) {
            running = true;
            loop = new Thread(this);
            loop.start();
        }
    }

    static void pause() {
        suspended = true;
        SoundPlayer.release();
    }

    static void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        running = false;
        SoundPlayer.release();
        GloftINVD.app.notifyDestroyed();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (suspended) {
                sleep(100);
                continue;
            }
            try {
                updateGame((int) (start - lastTime));
                lastTime = start;
                // updateGame may call destroy, which clears running; returning here skips painting
                // a finished game.
                if (!running) {
                    return;
                }
                repaint();
                serviceRepaints();
            } catch (Exception e) {
                e.printStackTrace();
            }
            long elapsed = System.currentTimeMillis() - start;
            // Sleeps out the rest of the period, so 20 ms of work gives a 46 ms sleep; at 65 ms or
            // more it still sleeps 1 ms to yield.
            sleep(elapsed < FRAME_PERIOD - 1 ? FRAME_PERIOD - elapsed : 1);
        }
    }

    // starts a frame of game time lasting delta ms
    static void clock(int delta) {
        // Clamps the step to 1..200 ms, so a 900 ms stall advances play by only 200 ms. The mask
        // keeps the count non-negative when it overflows.
        frameTime = delta < 1 ? 1 : delta > 200 ? 200 : delta;
        frameCount = (frameCount + 1) & 0x7FFFFFFF;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    protected void paint(Graphics g) {
        graphics = g;
        paintGame(g);
    }

    static void setDrawState(int argb) {
        drawColor = argb;
        if (graphics != null) {
            graphics.setColor(argb & 0xFFFFFF);
        }
    }

    static void freeMemory() {
        System.gc();
    }

    static int sinOf(int deg) {
        // Folds the angle into one quadrant of the 0..90 table, so 210 degrees reads SIN[30] and
        // returns -128.
        deg = wrapAngle(deg);
        if (deg <= 90) return SIN[deg];
        if (deg <= 180) return SIN[180 - deg];
        if (deg <= 270) return -SIN[deg - 180];
        return -SIN[360 - deg];
    }

    static int cosOf(int deg) {
        return sinOf(deg + 90);
    }

    // counter-clockwise angle of (dx, dy) from +x, dy pointing up, in [0, 360)
    static int angleBetween(int dx, int dy) {
        if (dx == 0 && dy == 0) return 0;
        long ax = absValue(dx), ay = absValue(dy);
        int a = 0;
        // SIN[89 - a] is cos(a + 1), so the loop raises a while tan(a + 1) <= ay/ax. For (1, 1) it
        // stops at 45. The long values keep the products from overflowing.
        while (a < 90 && ax * SIN[a + 1] <= ay * SIN[89 - a]) {
            a++;
        }
        // Wrapping turns 360 - 0 into 0, so a downward-free +x direction gives 0, not 360.
        if (dx >= 0) return dy >= 0 ? a : wrapAngle(360 - a);
        return dy >= 0 ? 180 - a : 180 + a;
    }

    static int wrapAngle(int deg) {
        deg %= 360;
        return deg < 0 ? deg + 360 : deg;
    }

    static int normalizeAngle(int a, int b) {
        return wrapAngle(a + b);
    }

    static int random(int min, int max) {
        if (max <= min) return min;
        // The unsigned shift drops the sign bit, so the remainder is non-negative and the result
        // lies in [min, max).
        return min + (rnd.nextInt() >>> 1) % (max - min);
    }

    static int absValue(int v) {
        return v < 0 ? -v : v;
    }

    // quadratic Bezier through (x0,y0), (x1,y1), (x2,y2); progress 0..256
    static void interpolate(int x0, int y0, int x1, int y1, int x2, int y2, int progress) {
        int q = 256 - progress;
        // The three weights sum to 65536, which the shift divides back out. At progress 128 the
        // result is a quarter of x0, half of x1 and a quarter of x2.
        interpX = (q * q * x0 + 2 * q * progress * x1 + progress * progress * x2) >> 16;
        interpY = (q * q * y0 + 2 * q * progress * y1 + progress * progress * y2) >> 16;
    }
}
