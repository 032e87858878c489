// STAND-IN for the missing audio output device: a Java Sound mixer whose Clip lines keep position and timing
// and send their events, but make no sound. It is on the classpath of the tests and of the start command only.
import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Supplies a single mixer that hands out only clips, which keep their play position and timing
 * from the system clock and send OPEN, START, STOP and CLOSE events to listeners but produce no
 * sound.
 */
public class SilentMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent", "GloftINVD stubs", "Stand-in audio device", "1") {};
    private static final Mixer MIXER = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info == INFO) return MIXER;
        throw new IllegalArgumentException("not this provider's mixer: " + info);
    }

    static class SilentLine implements Line {
        final Vector listeners = new Vector();
        boolean open;

        public Line.Info getLineInfo() { return new Line.Info(getClass()); }
        public void open() { open = true; send(LineEvent.Type.OPEN, 0); }
        public void close() { open = false; send(LineEvent.Type.CLOSE, 0); }
        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type type) { return false; }
        public Control getControl(Control.Type type) { throw new IllegalArgumentException("no controls: " + type); }
        public void addLineListener(LineListener l) { listeners.addElement(l); }
        public void removeLineListener(LineListener l) { listeners.removeElement(l); }

        void send(LineEvent.Type type, long position) {
            LineEvent event = new LineEvent(this, type, position);
            Object[] all = listeners.toArray();
            for (int i = 0; i < all.length; i++) ((LineListener) all[i]).update(event);
        }
    }

    static class SilentMixer extends SilentLine implements Mixer {
        private static final Line.Info CLIP = new Line.Info(Clip.class);

        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] {CLIP}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) { return info.getLineClass().isAssignableFrom(Clip.class); }
        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) throw new IllegalArgumentException("only clips: " + info);
            return new SilentClip();
        }
        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        /**
         * Always empty, even while clips are open, unlike the Mixer contract, which returns the
         * source lines currently open on the mixer.
         */
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
        public void unsynchronize(Line[] lines) {}
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
    }

    // a clip that plays in silence: its position follows the clock while it runs
    static class SilentClip extends SilentLine implements Clip {
        private static final Timer TIMER = new Timer(true);
        private AudioFormat format;
        private int frames;
        private int startFrame, loopStart, loopEnd = -1, loopsLeft;
        private long startedAt;
        private boolean running;
        private TimerTask stopTask;

        /**
         * Only the format and size are used, to count frames; the data bytes and offset are
         * ignored, unlike a real Clip, which loads them for playback.
         */
        public void open(AudioFormat f, byte[] data, int offset, int size) {
            format = f;
            frames = size / Math.max(1, f.getFrameSize());
            open();
        }

        public void open(AudioInputStream stream) throws java.io.IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = stream.read(buf)) > 0; ) out.write(buf, 0, n);
            open(stream.getFormat(), out.toByteArray(), 0, out.size());
        }

        public synchronized void close() {
            if (running) stop();
            super.close();
        }

        private long framesToMicros(long n) { return (long) (n * 1000000L / format.getFrameRate()); }
        private int end() { return loopEnd < 0 ? frames : loopEnd + 1; }

        public int getFrameLength() { return frames; }
        public long getMicrosecondLength() { return framesToMicros(frames); }
        public synchronized void setFramePosition(int f) { startFrame = Math.max(0, Math.min(frames, f)); startedAt = System.nanoTime(); }
        public void setMicrosecondPosition(long us) { setFramePosition((int) (us * format.getFrameRate() / 1000000L)); }
        /**
         * Unlike Clip, which rejects loop points that are out of range or where start is after
         * end, this stub accepts any values without a check.
         */
        public void setLoopPoints(int start, int end) { loopStart = start; loopEnd = end; }

        public synchronized void loop(int count) {
            loopsLeft = count;
            start();
        }

        public synchronized void start() {
            if (running || !open) return;
            running = true;
            startedAt = System.nanoTime();
            send(LineEvent.Type.START, startFrame);
            scheduleStop();
        }

        // stops by itself when the last loop has played
        private void scheduleStop() {
            if (loopsLeft == Clip.LOOP_CONTINUOUSLY) return;
            long remaining = (long) (end() - startFrame) + (long) loopsLeft * (end() - loopStart);
            stopTask = new TimerTask() {
                public void run() {
                    synchronized (SilentClip.this) {
                        if (running && stopTask == this) {
                            running = false;
                            startFrame = end();
                            send(LineEvent.Type.STOP, startFrame);
                        }
                    }
                }
            };
            TIMER.schedule(stopTask, Math.max(1, framesToMicros(remaining) / 1000));
        }

        public synchronized void stop() {
            if (!running) return;
            startFrame = getFramePosition();
            running = false;
            stopTask = null;
            send(LineEvent.Type.STOP, startFrame);
        }

        public synchronized int getFramePosition() {
            if (!running) return startFrame;
            long played = startFrame + (long) ((System.nanoTime() - startedAt) / 1000L * format.getFrameRate() / 1000000L);
            int span = end() - loopStart;
            if (played >= end() && span > 0 && loopsLeft != 0) played = loopStart + (played - loopStart) % span;
            return (int) Math.min(played, frames);
        }

        public long getLongFramePosition() { return getFramePosition(); }
        public long getMicrosecondPosition() { return framesToMicros(getFramePosition()); }
        /**
         * Returns at once even while running, unlike Clip, where drain blocks until the queued
         * data has played.
         */
        public void drain() {}
        public void flush() {}
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return frames * (format == null ? 1 : format.getFrameSize()); }
        public int available() { return 0; }
        public float getLevel() { return 0f; }
    }
}
