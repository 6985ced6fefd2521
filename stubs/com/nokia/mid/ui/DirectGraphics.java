// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only what the
// game calls. drawPixels draws 4444 (ARGB) and 444 (RGB) pixels through the Graphics it was made
// from, flipped or turned counter-clockwise as the manipulation says.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
  public static final int FLIP_HORIZONTAL = 0x2000;
  public static final int FLIP_VERTICAL = 0x4000;
  public static final int ROTATE_90 = 90;
  public static final int ROTATE_270 = 270;
  public static final int TYPE_USHORT_4444_ARGB = 4444;
  public static final int TYPE_USHORT_444_RGB = 444;

  private final Graphics graphics;

  DirectGraphics(Graphics graphics) {
    this.graphics = graphics;
  }

  public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
      int y, int width, int height, int manipulation, int format) {
    if (width <= 0 || height <= 0) return;
    int rotation = manipulation & 0x1FFF;
    boolean turned = rotation == ROTATE_90 || rotation == ROTATE_270;
    int outWidth = turned ? height : width;
    int outHeight = turned ? width : height;
    int[] argb = new int[outWidth * outHeight];
    for (int dy = 0; dy < outHeight; dy++) {
      for (int dx = 0; dx < outWidth; dx++) {
        int sx = dx, sy = dy;
        if (rotation == ROTATE_90) {
          sx = width - 1 - dy;
          sy = dx;
        } else if (rotation == ROTATE_270) {
          sx = dy;
          sy = height - 1 - dx;
        }
        if ((manipulation & FLIP_HORIZONTAL) != 0) sx = width - 1 - sx;
        if ((manipulation & FLIP_VERTICAL) != 0) sy = height - 1 - sy;
        int p = pixels[offset + sy * scanlength + sx];
        int alpha = format == TYPE_USHORT_4444_ARGB && transparency ? (p >> 12) & 0xF : 0xF;
        argb[dy * outWidth + dx] = alpha * 0x11 << 24 | ((p >> 8) & 0xF) * 0x110000
            | ((p >> 4) & 0xF) * 0x1100 | (p & 0xF) * 0x11;
      }
    }
    // an image, so that the emulator blends the alpha and clips to the screen
    Image image = Image.createRGBImage(argb, outWidth, outHeight, true);
    graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
  }
}
