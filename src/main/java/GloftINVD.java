/*
 * MIDlet entry point that records its instance, builds the single GameEngine on first start and
 * hands pause and destroy to GameManager.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftINVD extends MIDlet {
    public static GameEngine engine;
    public static GloftINVD app;
    
    public GloftINVD() {
        app = this;
    }
    
    public final void startApp() {
        // Resuming reuses the existing engine, so init runs once while start runs on every call.
        if (engine == null) {
            engine = new GameEngine(this, Display.getDisplay(this));
            engine.init();
        }
        engine.start();
    }
    
    public final void pauseApp() {
        GameManager.pause();
    }
    
    public final void destroyApp(boolean unconditional) {
        // Destroy is skipped if startApp never ran.
        if (engine != null) {
            GameManager.destroy();
        }
    }
}
