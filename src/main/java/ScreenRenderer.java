/*
 * Renderer adding no drawing of its own; paint passes every argument unchanged to BaseRenderer.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenRenderer extends BaseRenderer {
    private static boolean initialized = true;
    
    public final void paint(Graphics g, int x, int y, int width, int height) {
        super.paint(g, x, y, width, height);
    }
}
