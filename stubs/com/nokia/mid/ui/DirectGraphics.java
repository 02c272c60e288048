// Stand-in for the phone's Nokia UI API (not served by any registry): mirrored drawing and
// 4444 ARGB pixels, done with MIDP 2.0's drawRegion, createRGBImage and Image.getRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.DisplayGraphics;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        // Only FLIP_HORIZONTAL is used; other manipulations such as FLIP_VERTICAL or rotations are
        // dropped, unlike in Nokia's DirectGraphics, which applies them.
        int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /**
     * format and manipulation are ignored: pixels are always read as 4444 ARGB and drawn
     * unflipped, while Nokia's DirectGraphics honours both.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++)
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int argb = 0;
                for (int shift = 0; shift < 16; shift += 4)
                    argb |= ((p >> shift) & 0xF) * 0x11 << (shift * 2);
                rgb[row * width + col] = argb;
            }
        // drawImage, unlike the emulator's drawRGB, keeps to the clip and the screen.
        g.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Reads back the pixels of the mutable image that this graphics draws on. */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
            int format) {
        int[] rgb = new int[width * height];
        ((DisplayGraphics) g).getImage().getRGB(rgb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++)
            for (int col = 0; col < width; col++) {
                int argb = rgb[row * width + col];
                int p = 0;
                for (int shift = 0; shift < 16; shift += 4)
                    p |= ((argb >> (shift * 2 + 4)) & 0xF) << shift;
                pixels[offset + row * scanlength + col] = (short) p;
            }
    }
}
