/*
 * Stand-in for the Nokia UI API's DirectUtils, which a Nokia device supplies and no package
 * registry serves. getDirectGraphics wraps a MIDP Graphics: flips and rotations go through
 * drawRegion's transforms, and 4444 pixels are widened to ARGB for drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }

            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                int[] rgb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col] & 0xffff;
                        // each 4-bit channel n becomes n * 17, so 0xf widens to 0xff
                        int argb = ((p >> 12 & 0xf) * 17) << 24 | ((p >> 8 & 0xf) * 17) << 16
                                | ((p >> 4 & 0xf) * 17) << 8 | (p & 0xf) * 17;
                        rgb[row * width + col] = transparency ? argb : argb | 0xff000000;
                    }
                }
                g.drawRGB(rgb, 0, width, x, y, width, height, true);
            }
        };
    }

    /** The MIDP transform that gives the same picture as a Nokia flip and turn. */
    static int transform(int manipulation) {
        switch (manipulation) {
        case DirectGraphics.FLIP_HORIZONTAL:
            return Sprite.TRANS_MIRROR;
        case DirectGraphics.FLIP_VERTICAL:
            return Sprite.TRANS_MIRROR_ROT180;
        case DirectGraphics.ROTATE_90:
            return Sprite.TRANS_ROT270;
        case DirectGraphics.ROTATE_180:
            return Sprite.TRANS_ROT180;
        case DirectGraphics.ROTATE_270:
            return Sprite.TRANS_ROT90;
        case DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90:
            return Sprite.TRANS_MIRROR_ROT270;
        case DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_270:
            return Sprite.TRANS_MIRROR_ROT90;
        default:
            return Sprite.TRANS_NONE;
        }
    }
}
