/*
 * Holds the frame tables of one renderer, read from a text resource, and draws frames as tinted
 * rectangles and text in a small system font. loadAll reads records line by line: an 'R' line
 * picks which renderer of the output array gets the records that follow, 'T' sets its text colour,
 * 'D' sets its default frame spec, and 'A' gives one anim, or a range of anims, its spec. When the
 * next 'R' line or the end of the file arrives, build flattens the specs into per-row arrays, and
 * frameStart and frameCount map an anim plus a frame to a row. The drawing, bounds and offset
 * methods all look rows up through rowOf or take a row index directly. measure and drawText work
 * as a pair: measure records the wrap width and the line ends, and drawText draws from them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Sprite bank of one renderer. The art is missing, so every frame is drawn as a flat rectangle (a blank placeholder)
// and text uses the system font. Frame data comes from the plain text resource /sprites.txt.
class BaseRenderer {
    /**
     * The anim tables never have fewer than this many entries, so any anim index below 128
     * resolves through rowOf.
     */
    private static final int MIN_ANIMS = 128;
    /**
     * Shared by every renderer and created on the first font() call.
     */
    private static Font font;
    /**
     * Index in rows of each anim's first frame.
     */
    short[] frameStart;
    private short[] frameCount;
    private int[][] rows;      // per frame row: ms, w, h, dx, dy
    private int[][] points;    // per frame row: attach points x0,y0 .. x3,y3
    private int color = 0x808080;
    /**
     * -1 means no 'T' line was read, and drawString then uses white.
     */
    private int textColor = -1;
    /**
     * 1 and 2 select the two tinted variants in drawFrame; any other value leaves the row colour
     * as it is.
     */
    private int palette;
    /**
     * 1 centres each line drawText draws within measureWidth; any other value left-aligns it.
     */
    private int align;
    /**
     * Wrap width of the last measure call, which drawText centres against, so measure must run
     * before centred drawText.
     */
    private int measureWidth;

    BaseRenderer() {
        // With zero anims, build gives anim 0 one 16x16 row of 100 ms offset by -8,-8, so it sits
        // centred on the draw point, and anims 1..127 share that row.
        build(new Vector(), new int[] {1, 100, 16, 16, -8, -8}, 0, 1);
    }

    /**
     * Precondition: out already holds a renderer at every index an 'R' line names, because the
     * fields of out[index] are written directly.
     */
    static void loadAll(String resource, BaseRenderer[] out) {
        String[] text = GameEngine.lines(resource, '#');
        BaseRenderer r = null;
        Vector specs = new Vector();
        int[] def = null;
        int anims = 0, minRows = 0;
        for (int l = 0; l < text.length; l++) {
            String[] tok = GameEngine.tokens(text[l]);
            if (tok.length == 0) continue;
            // Only the first character of the first token picks the record kind.
            char kind = tok[0].charAt(0);
            if (kind == 'R') {
                // Finishes the previous renderer with the specs and default gathered for it before
                // switching to the next one.
                if (r != null) r.build(specs, def, anims, minRows);
                r = out[Integer.parseInt(tok[1])];
                anims = Integer.parseInt(tok[2]);
                minRows = Integer.parseInt(tok[3]);
                // The base colour is read as hex, e.g. "C04020".
                r.color = Integer.parseInt(tok[4], 16);
                specs = new Vector();
                // Default spec: 1 frame, 100 ms, 16x16, offset -8,-8.
                def = new int[] {1, 100, 16, 16, -8, -8};
            } else if (kind == 'T') {
                // A 'T' line must come after an 'R' line, since it writes to the current renderer.
                r.textColor = Integer.parseInt(tok[1], 16);
            } else if (kind == 'D' || kind == 'A') {
                // A spec is: frame count, ms, w, h, dx, dy, then up to eight attach-point values;
                // on 'A' lines tok[1] is the anim index or range, so the numbers start one token
                // later.
                int first = kind == 'A' ? 2 : 1;
                int[] spec = new int[tok.length - first];
                for (int i = 0; i < spec.length; i++) spec[i] = Integer.parseInt(tok[first + i]);
                if (kind == 'D') {
                    // build reads def only when the block ends, so the last 'D' line of a block
                    // wins wherever it stands.
                    def = spec;
                    continue;
                }
                // The search starts at index 1 so that a leading minus is not taken for the range
                // dash; "4-6" gives a=4 and b=6, and anims 4, 5 and 6 share one spec array.
                int dash = tok[1].indexOf('-', 1);
                int a = Integer.parseInt(dash < 0 ? tok[1] : tok[1].substring(0, dash));
                int b = dash < 0 ? a : Integer.parseInt(tok[1].substring(dash + 1));
                for (; a <= b; a++) {
                    while (specs.size() <= a) specs.addElement(null);
                    specs.setElementAt(spec, a);
                }
            }
        }
        // Without any 'R' line nothing is built, and every renderer keeps the table its
        // constructor made.
        if (r != null) r.build(specs, def, anims, minRows);
    }

    // lays out the frame rows anim by anim; anims past the data share one default row
    private void build(Vector specs, int[] def, int anims, int minRows) {
        Vector out = new Vector();
        // Example: anims 3 gives 128 entries, and anims 200 gives 200 entries with every anim
        // built from the data.
        int count = anims > MIN_ANIMS ? anims : MIN_ANIMS;
        frameStart = new short[count];
        frameCount = new short[count];
        for (int a = 0; a < count; a++) {
            // A missing or null spec falls back to the default.
            int[] spec = a < specs.size() && specs.elementAt(a) != null ? (int[]) specs.elementAt(a) : def;
            // From index anims on, an anim gets one frame with def's timing, size and offset.
            if (a >= anims) spec = new int[] {1, def[1], def[2], def[3], def[4], def[5]};
            frameStart[a] = (short) out.size();
            frameCount[a] = (short) spec[0];
            // The same spec array is added once per frame, so all frames of an anim get identical
            // rows.
            for (int f = 0; f < spec[0]; f++) out.addElement(spec);
            if (a >= anims) {
                // The first anim past the data gets a row and all later anims point at that same
                // row; e.g. anims 3 with 2, 1 and 4 frames gives starts 0, 2 and 3, and anims
                // 3..127 all start at row 7.
                for (int rest = a + 1; rest < count; rest++) {
                    frameStart[rest] = frameStart[a];
                    frameCount[rest] = 1;
                }
                break;
            }
        }
        while (out.size() < minRows) out.addElement(def);
        rows = new int[out.size()][];
        points = new int[out.size()][];
        for (int i = 0; i < rows.length; i++) {
            int[] spec = (int[]) out.elementAt(i);
            // A row holds ms, w, h, dx, dy; the duration is raised to at least 1.
            rows[i] = new int[] {spec[1] < 1 ? 1 : spec[1], spec[2], spec[3], spec[4], spec[5]};
            points[i] = new int[8];
            // Attach points come from spec entries 6..13; the ones not given stay 0.
            for (int p = 6; p < spec.length && p < 14; p++) points[i][p - 6] = spec[p];
        }
    }

    private int rowOf(int anim, int frame) {
        // An anim out of range maps to the last anim, and the frame is clamped to 0..n-1; e.g.
        // frame 5 of a one-frame anim starting at row 2 gives row 2.
        if (anim < 0 || anim >= frameStart.length) anim = frameStart.length - 1;
        int n = frameCount[anim];
        return frameStart[anim] + (frame < 0 ? 0 : frame >= n ? n - 1 : frame);
    }

    final int frameLength(int row) {
        // The row index is not range-checked here, so it must be a valid row.
        return rows[row][0];
    }

    int dx(int row) {
        return rows[row][3];
    }

    int dy(int row) {
        return rows[row][4];
    }

    void hitBounds(int anim, int frame, int rect, int[] out, int flags) {
        int[] row = rows[rowOf(anim, frame)];
        // Gives {left, 0, width, height} relative to the origin without the dx/dy offset; bit 2 of
        // flags (mirrored) puts the box left of the origin.
        out[0] = (flags & 2) != 0 ? -row[1] : 0;
        out[1] = 0;
        out[2] = row[1];
        out[3] = row[2];
    }

    void getFrameBounds(int[] out, int anim, int frame, int x, int y, int flags) {
        int[] row = rows[rowOf(anim, frame)];
        // Absolute box {x1,y1,x2,y2}; mirroring reflects the offset, e.g. x 100, dx 2, w 16 spans
        // 102..118 normally and 82..98 mirrored.
        out[0] = (flags & 2) != 0 ? x - row[3] - row[1] : x + row[3];
        out[1] = y + row[4];
        out[2] = out[0] + row[1];
        out[3] = out[1] + row[2];
    }

    void getAnimBounds(int[] out, int anim, int x, int y, int flags) {
        // Starts from frame 0 and widens the box to the union of all frames of the anim.
        getFrameBounds(out, anim, 0, x, y, flags);
        int[] box = new int[4];
        for (int f = 1; f < getFrameSize(anim); f++) {
            getFrameBounds(box, anim, f, x, y, flags);
            if (box[0] < out[0]) out[0] = box[0];
            if (box[1] < out[1]) out[1] = box[1];
            if (box[2] > out[2]) out[2] = box[2];
            if (box[3] > out[3]) out[3] = box[3];
        }
    }

    int getFrameSize(int anim) {
        // An anim out of range counts as one frame, which rowOf maps to the last anim.
        return anim < 0 || anim >= frameCount.length ? 1 : frameCount[anim];
    }

    int getFrameHeight(int row) {
        return row < rows.length ? rows[row][2] : 0;
    }

    int[] frameOffsets(int row) {
        return points[row < points.length ? row : 0];
    }

    int getOffset(int row, int k) {
        int[] p = frameOffsets(row);
        // Packs attach point k (0..3) as x in the high 16 bits and y in the low 16, masked so that
        // a negative y does not spill into x; e.g. x 3 and y -2 give 0x0003FFFE.
        return (p[2 * k] << 16) | (p[2 * k + 1] & 0xFFFF);
    }

    int getFrameY(int offset) {
        return offset << 16;
    }

    void setPalette(int state) {
        palette = state;
    }

    void paint(Graphics g, int anim, int frame, int x, int y, int flags, int unused1, int unused2) {
        drawFrame(g, rowOf(anim, frame), x, y, flags);
    }

    public void paint(Graphics g, int x, int y, int width, int height) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    void drawFrame(Graphics g, int row, int x, int y, int flags) {
        // Null graphics, rows out of range and rows of zero width or height draw nothing.
        if (g == null || row < 0 || row >= rows.length) return;
        int[] r = rows[row];
        if (r[1] == 0 || r[2] == 0) return;
        // The XOR gives each row its own shade; e.g. row 1 of 0x808080 becomes 0x808080 ^ 0x0F0F0F
        // = 0x8F8F8F.
        int rgb = color ^ (row * 0x0F0F0F & 0x3F3F3F);
        // Halves each channel, with the mask dropping the bit shifted in from the next channel,
        // then adds a blue tint for palette 1; palette 2 only darkens.
        if (palette == 1) rgb = ((rgb >> 1) & 0x7F7F7F) + 0x204080;
        else if (palette == 2) rgb = (rgb >> 1) & 0x7F7F7F;
        g.setColor(rgb);
        g.fillRect((flags & 2) != 0 ? x - r[3] - r[1] : x + r[3], y + r[4], r[1], r[2]);
        // The outline is the fill at half brightness, drawn one pixel smaller so it covers the
        // same pixels as the fill.
        g.setColor((rgb >> 1) & 0x7F7F7F);
        g.drawRect((flags & 2) != 0 ? x - r[3] - r[1] : x + r[3], y + r[4], r[1] - 1, r[2] - 1);
    }

    private static Font font() {
        if (font == null) font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        return font;
    }

    void setAlign(int a) {
        align = a;
    }

    // greedy word wrap: {n, end1, .., endn}
    short[] measure(String s, int maxWidth, boolean flag) {
        // Example: "ab cd" with room for four characters breaks at the space, giving {2, 2, 5}; an
        // empty string gives {0}.
        measureWidth = maxWidth;
        Vector ends = new Vector();
        int start = 0;
        while (start < s.length()) {
            int end = start, lastSpace = -1;
            while (end < s.length() && s.charAt(end) != '\n') {
                if (s.charAt(end) == ' ') lastSpace = end;
                // The end > start guard keeps at least one character per line, so a glyph wider
                // than maxWidth cannot stop the loop from advancing.
                if (font().substringWidth(s, start, end - start + 1) > maxWidth && end > start) {
                    // Breaks at the last space after start; without one, the character that
                    // overflowed begins the next line.
                    if (lastSpace > start) end = lastSpace;
                    break;
                }
                end++;
            }
            ends.addElement(new Integer(end));
            // Skips the space or newline that ended the line, so the next line does not start with
            // it.
            start = end < s.length() && (s.charAt(end) == ' ' || s.charAt(end) == '\n') ? end + 1 : end;
        }
        short[] lines = new short[ends.size() + 1];
        lines[0] = (short) ends.size();
        for (int i = 0; i < ends.size(); i++) lines[i + 1] = (short) ((Integer) ends.elementAt(i)).intValue();
        return lines;
    }

    void drawText(Graphics g, String s, short[] lines, int x, int y, int firstLine, int maxLines, int anchor, int limit) {
        int n = lines[0] - firstLine;
        if (n > maxLines) n = maxLines;
        int h = font().getHeight();
        // VCENTER lifts the whole block by half its height.
        if ((anchor & Graphics.VCENTER) != 0) y -= n * h / 2;
        for (int i = 0; i < n; i++) {
            int line = firstLine + i;
            int from = line == 0 ? 0 : lines[line];
            int to = lines[line + 1];
            from = from > s.length() ? s.length() : from;
            to = to > s.length() ? s.length() : to;
            // trim drops the separator space that the start index includes.
            String part = s.substring(from, to < from ? from : to).trim();
            int lx = align == 1 ? x + (measureWidth - font().stringWidth(part)) / 2 : x;
            drawString(g, part, lx, y + i * h, Graphics.TOP | Graphics.LEFT);
        }
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        // MIDP's drawString rejects VCENTER for text, so it is turned into TOP with y moved up by
        // half the font height.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font().getHeight() / 2;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        // A nonzero anchor must name both axes in MIDP, so the missing axis gets LEFT or TOP.
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) anchor |= Graphics.LEFT;
        if ((anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM)) == 0) anchor |= Graphics.TOP;
        g.setFont(font());
        g.setColor(textColor == -1 ? 0xFFFFFF : textColor);
        g.drawString(s, x, y, anchor);
    }
}
