/*
 * Stand-in for the Nokia UI API's DirectGraphics, which a Nokia device supplies and no package
 * registry serves. Only the members the game calls are here; they draw through the plain MIDP
 * Graphics that DirectUtils wraps.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /** Mirror left to right. */
    int FLIP_HORIZONTAL = 0x2000;
    /** Mirror top to bottom. */
    int FLIP_VERTICAL = 0x4000;
    /** Quarter turns counter-clockwise. */
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /** Draws the image flipped and/or rotated, anchored as Graphics.drawImage anchors. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /**
     * Draws 16-bit pixels; format 4444 holds four bits each of alpha, red, green and blue. Without
     * transparency every pixel is drawn opaque.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
