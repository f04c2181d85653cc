import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's text renderer. A text is an array of glyph ids of the game's own bitmap font,
 * /font.png, whose glyphs sit in 14x16 cells, 16 to a row. Each glyph is drawn from its shape in
 * the colour asked for, over a one-pixel outline; glyphs advance 14 px and lines are 16 px apart.
 */
class Sprites {
    /**
     * The colours that flashing text cycles through.
     */
    static int[] flashColors = {16777215, 16776960, 16750848, 16711680};
    /**
     * Per glyph, the horizontal runs of its shape as {x, y, length} triples.
     */
    private int[][] glyphRuns;
    private int wrappedLines;

    Sprites() {
        Image font = BaseScreen.loadImage("/font.png");
        int columns = font.getWidth() / 14;
        this.glyphRuns = new int[columns * (font.getHeight() / 16)][];
        int[] pixels = new int[14 * 16];
        int[] runs = new int[14 * 16 * 3];
        for (int glyph = 0; glyph < this.glyphRuns.length; glyph++) {
            font.getRGB(pixels, 0, 14, glyph % columns * 14, glyph / columns * 16, 14, 16);
            int length = 0;
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 14; x++) {
                    if ((pixels[y * 14 + x] >>> 24) != 0 && (x == 0 || (pixels[y * 14 + x - 1] >>> 24) == 0)) {
                        int end = x;
                        while (end < 14 && (pixels[y * 14 + end] >>> 24) != 0) {
                            end++;
                        }
                        runs[length++] = x;
                        runs[length++] = y;
                        runs[length++] = end - x;
                    }
                }
            }
            this.glyphRuns[glyph] = new int[length];
            System.arraycopy(runs, 0, this.glyphRuns[glyph], 0, length);
        }
    }

    /**
     * Draws the first `limit` glyphs (all of them when limit is -1), from x for anchor 0 or
     * centred on x for anchor 2.
     */
    void drawText(int[] glyphs, int x, int y, int anchor, int limit, int outlineColor, int color) {
        int count = limit < 0 || limit > glyphs.length ? glyphs.length : limit;
        if (anchor == 2) {
            x -= glyphs.length * 14 / 2;
        }
        BaseScreen.graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < count; i++) {
            drawGlyph(glyphs[i], x + i * 14 - 1, y, outlineColor);
            drawGlyph(glyphs[i], x + i * 14 + 1, y, outlineColor);
            drawGlyph(glyphs[i], x + i * 14, y - 1, outlineColor);
            drawGlyph(glyphs[i], x + i * 14, y + 1, outlineColor);
            drawGlyph(glyphs[i], x + i * 14, y, color);
        }
    }

    private void drawGlyph(int glyph, int x, int y, int color) {
        Graphics g = BaseScreen.graphics;
        g.setColor(color);
        int[] runs = this.glyphRuns[glyph];
        for (int i = 0; i < runs.length; i += 3) {
            g.fillRect(x + runs[i], y + runs[i + 1], runs[i + 2], 1);
        }
    }

    /**
     * Draws `count` lines from line `first`, one under the other.
     */
    void drawLines(int[][] lines, int count, int first, int x, int y, int anchor, int limit, int outlineColor, int color) {
        for (int i = 0; i < count && first + i < lines.length; i++) {
            drawText(lines[first + i], x, y + i * 16, anchor, limit, outlineColor, color);
        }
    }

    /**
     * Breaks a text into lines of as many glyphs as fit the width.
     */
    int[][] wrapText(int[] glyphs, int width) {
        int perLine = width / 14;
        int[][] lines = new int[Math.max(1, (glyphs.length + perLine - 1) / perLine)][];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = new int[Math.min(perLine, glyphs.length - i * perLine)];
            System.arraycopy(glyphs, i * perLine, lines[i], 0, lines[i].length);
        }
        this.wrappedLines = lines.length;
        return lines;
    }

    /**
     * How many lines of the last wrapped text fit the height.
     */
    int lineCount(int height) {
        return Math.min(this.wrappedLines, height / 16);
    }
}
