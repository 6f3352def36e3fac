import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text wrapped to a pixel width for one font. Lines break before the character that would pass
 * the width; '/' breaks a line and '#' switches the highlight colour on or off, and neither is
 * drawn. Lines are drawn from line offset onwards.
 */
public class TextPanel {
    static final int HIGHLIGHT_COLOR = 0xffff00;
    Font font;
    /**
     * The whole string, including the characters skipped at its start.
     */
    String text;
    int lineCount;
    /**
     * One int[] per line: start in text, length, 1 when the line starts highlighted, line number.
     */
    Vector lineRanges = new Vector();
    int textColor = 0xffffff;
    int alignment;
    int offset;

    TextPanel(Font font) {
        this("", font, 0, 0);
    }

    /**
     * start skips the leading characters, such as the speaker letter of a dialog turn.
     */
    TextPanel(String text, Font font, int width, int start) {
        this.text = text == null ? "" : text;
        this.font = font;
        boolean highlight = false;
        boolean lineHighlight = false;
        int lineStart = start;
        int lineWidth = 0;
        for (int i = start; i < this.text.length(); i++) {
            char c = this.text.charAt(i);
            if (c == '/') {
                addLine(lineStart, i, lineHighlight);
                lineStart = i + 1;
                lineWidth = 0;
                lineHighlight = highlight;
            } else if (c == '#') {
                highlight = !highlight;
            } else {
                int w = font.charWidth(c);
                if (lineWidth > 0 && lineWidth + w > width) {
                    addLine(lineStart, i, lineHighlight);
                    lineStart = i;
                    lineWidth = 0;
                    lineHighlight = highlight;
                }
                lineWidth += w;
            }
        }
        if (lineStart < this.text.length()) {
            addLine(lineStart, this.text.length(), lineHighlight);
        }
    }

    void addLine(int from, int to, boolean highlight) {
        lineRanges.addElement(new int[] { from, to - from, highlight ? 1 : 0, lineCount++ });
    }

    /**
     * Draws the lines that fall inside clipY..clipY+clipH, left-aligned at x.
     */
    void draw(Graphics g, int x, int y, int lineH, int clipY, int clipH) {
        draw(g, x, y, lineH, clipY, clipH, 0);
    }

    /**
     * Anchor 0 starts each line at x; any other anchor centres it on x.
     */
    void draw(Graphics g, int x, int y, int lineH, int clipY, int clipH, int anchor) {
        for (int i = offset; i < lineCount; i++) {
            int lineY = y + (i - offset) * lineH;
            if (lineY + lineH > clipY && lineY < clipY + clipH) {
                drawLine(g, i, x, lineY, anchor);
            }
        }
    }

    void drawAt(Graphics g, int x, int y, int lineH, int anchor) {
        for (int i = offset; i < lineCount; i++) {
            drawLine(g, i, x, y + (i - offset) * lineH, anchor);
        }
    }

    void drawLine(Graphics g, int line, int x, int y, int anchor) {
        int[] range = (int[]) lineRanges.elementAt(line);
        String s = text.substring(range[0], range[0] + range[1]);
        g.setFont(font);
        if (anchor != 0) {
            int w = 0;
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) != '#' && s.charAt(i) != '/') {
                    w += font.charWidth(s.charAt(i));
                }
            }
            x -= w / 2;
        }
        boolean highlight = range[2] == 1;
        int from = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '#') {
                String part = s.substring(from, i);
                g.setColor(highlight ? HIGHLIGHT_COLOR : textColor);
                g.drawString(part, x, y, Graphics.TOP | Graphics.LEFT);
                x += font.stringWidth(part);
                highlight = !highlight;
                from = i + 1;
            }
        }
    }
}
