/*
 * Plays frame animations from a BaseRenderer. startAnim or setAnim picks an animation and a loop
 * count, tick advances time and frames, and draw renders the current frame at the stored position
 * with the flip flags. A renderer must be set before anything plays, and switching to a different
 * renderer drops the current animation. The static helpers draw a renderer frame at a world point
 * shifted by the camera.
 */
import javax.microedition.lcdui.Graphics;

final class Sprite {
    int spriteX, spriteY;
    int flipFlags;
    private BaseRenderer renderer;
    /**
     * -1 means no animation, and done starts true, so tick and draw do nothing until an animation
     * is started.
     */
    private int anim = -1;
    private int frame;
    private int elapsed;
    /**
     * -1 loops forever; any other value counts the passes left through the last frame.
     */
    private int loopsLeft;
    private boolean done = true;

    Sprite() {}

    /**
     * Animation indices point into the renderer's tables, so a different renderer clears the
     * animation, while setting the same one keeps it playing.
     */
    void setRenderer(BaseRenderer r) {
        if (r != renderer) {
            anim = -1;
            done = true;
        }
        renderer = r;
    }

    BaseRenderer getRenderer() {
        return renderer;
    }

    /**
     * Clamps the frame to the animation's last, so a frame that setFrame puts past the end still
     * draws the last row.
     */
    private int row() {
        return renderer.frameStart[anim] + (frame < getFrameCount() ? frame : getFrameCount() - 1);
    }

    // advances at most one frame per call, so no frame is ever skipped
    void tick(int ms) {
        if (anim < 0 || done || renderer == null) return;
        elapsed += ms;
        int length = renderer.frameLength(row());
        if (elapsed < length) return;
        elapsed -= length;
        frame++;
        if (frame >= getFrameCount()) {
            // Each pass through the last frame uses one loop, and on the final one the sprite
            // holds that frame and reports done.
            if (loopsLeft != -1 && --loopsLeft <= 0) {
                frame = getFrameCount() - 1;
                done = true;
                return;
            }
            frame = 0;
        }
        length = renderer.frameLength(row());
        // Leftover time is capped below the new frame's length. With 100 ms frames, tick(5000)
        // moves to frame 1 and keeps 99 ms, so the next tick of any length advances exactly one
        // more frame.
        if (elapsed >= length) elapsed = length - 1;
    }

    void startAnim(int a, int loops, boolean force) {
        // An unforced call leaves the same animation running while it plays, but restarts it once
        // it is done.
        if (!force && a == anim && !done) return;
        anim = a;
        frame = 0;
        elapsed = 0;
        // Zero loops counts as one, and a negative animation is marked done at once.
        loopsLeft = loops == 0 ? 1 : loops;
        done = a < 0;
    }

    void setAnim(int a, int loops) {
        startAnim(a, loops, false);
    }

    int getAnim() {
        return anim;
    }

    int getFrame() {
        return frame;
    }

    void setFrame(int f) {
        frame = f;
        elapsed = 0;
    }

    int getFrameCount() {
        return anim < 0 || renderer == null ? 0 : renderer.getFrameSize(anim);
    }

    int getFrameRow() {
        return anim < 0 || renderer == null ? 0 : row();
    }

    boolean isAnimDone() {
        return done;
    }

    void setFlip(int t) {
        flipFlags = t;
    }

    void setPosition(int x, int y) {
        spriteX = x;
        spriteY = y;
    }

    // draws the current frame; time only moves in tick
    void draw() {
        if (anim < 0 || renderer == null) return;
        renderer.drawFrame(GameManager.graphics, row(), spriteX, spriteY, flipFlags);
    }

    static void setLayer(int v) {}

    static void drawProjectile(Graphics g, int which) {}

    static void drawBubbleLayer(int layer, BaseRenderer r, int frameRow, int worldX, int worldY, int flags) {
        if (layer == 0) {
            // Camera positions are in 1/256 pixel, so >> 8 turns them into pixels; only layer 0
            // draws.
            r.drawFrame(GameManager.graphics, frameRow, worldX - (GameEngine.cameraX >> 8), worldY - (GameEngine.cameraY >> 8), flags);
        }
    }

    static void drawBubbleLayer(int layer, BaseRenderer r, int frameRow, int worldX, int worldY, int flags, boolean first) {
        drawBubbleLayer(layer, r, frameRow, worldX, worldY, flags);
    }
}
