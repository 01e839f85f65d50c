/*
 * Drawing helpers for MIDP Graphics. They save and restore a single clip rectangle in static
 * fields, wrap text into a box using a fixed character width, and draw panels and outlines.
 * drawWrappedText draws each line through GameCanvas.drawOutlinedString with the clip narrowed to
 * the box. Because there is only one saved slot, a nested saveClip overwrites the outer one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * GraphicsUtil: Graphics-related utility methods.
 */
public final class GraphicsUtil {
    /**
     * There is one saved clip for the whole class; each saveClip replaces it.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;

    public static final void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    public static final void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Every character counts as 12 px, and each line moves down 15 px. The return value is the
     * height used: lines * 15. Text shifted by offsetY is still clipped to x, y, width, height.
     * Anchor 17 centres lines on x + width / 2; all other anchors draw at x.
     */
    public static final int drawWrappedText(Graphics g, String text, int offsetY, int x, int y, int width, int height, int anchor, int color, int outline) {
        String substring = null;
        int lineWidth = 0;
        int currentX = x;
        int currentY = y;
        int lastY = 0;
        int startIndex = 0;

        // each character is counted as 12 pixels wide; '&' forces a line break
        for (int i = 0; i < text.length(); i++) {
            lineWidth += 12;
            // The '&' itself is never drawn; the next line starts after it.
            if (text.charAt(i) == '&') {
                substring = text.substring(startIndex, i);
                startIndex = i + 1;
                lineWidth = 0;
            } else if (lineWidth > width) {
                // Steps back one so the overflowing character begins the next line. With width 40,
                // the fourth character reaches 48 > 40, so each line holds 3 characters.
                i--;
                substring = text.substring(startIndex, i + 1);
                lineWidth = 0;
                startIndex = i + 1;
            } else if (i == text.length() - 1) {
                substring = text.substring(startIndex, i + 1);
                lineWidth = 0;
            }

            if (substring != null) {
                saveClip(g);
                g.setClip(x, y, width, height);
                switch (anchor) {
                    case 17:
                        currentX = x + (width >> 1);
                        GameCanvas.drawOutlinedString(g, substring, currentX, currentY + offsetY, anchor, color, outline);
                        break;
                    case 20:
                        GameCanvas.drawOutlinedString(g, substring, currentX, currentY + offsetY, anchor, color, outline);
                        break;
                    default:
                        GameCanvas.drawOutlinedString(g, substring, currentX, currentY + offsetY, anchor, color, outline);
                }
                lastY = currentY += 15;
                substring = null;
                restoreClip(g);
            }
        }
        return lastY - y;
    }

    /**
     * Passing -1 for either colour skips the fill or the border.
     */
    public static final void drawPanel(Graphics g, short[] bounds, int fillColor, int borderColor) {
        if (fillColor != -1) {
            ShapeRenderer.fillAlphaRect(g, bounds[0], bounds[1], bounds[2], bounds[3], fillColor);
        }
        if (borderColor != -1) {
            drawBox(g, bounds, borderColor);
        }
    }

    public static final void drawBox(Graphics g, short[] bounds, int color) {
        g.setColor(color);
        // In MIDP, drawRect covers width + 1 by height + 1 pixels.
        g.drawRect(bounds[0], bounds[1], bounds[2], bounds[3]);
    }
}
