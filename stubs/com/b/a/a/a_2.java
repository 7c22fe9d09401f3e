package com.b.a.a;

import android.graphics.Bitmap;

import app.game.ui.Graphics;
import app.game.ui.Image;

/**
 * Stand-in for the phone maker's extended graphics API, which the project does not hold: it draws
 * images mirrored or turned, and blocks of ARGB pixels with their alpha, on app.game.ui.Graphics.
 */
public class a_2
{
    private final Graphics graphics;

    private a_2 (Graphics graphics)
    {
        this.graphics = graphics;
    }

    /**
     * The drawer for a Graphics.
     */
    public static a_2 a (Graphics graphics)
    {
        return new a_2(graphics);
    }

    /**
     * Draws the whole image with a manipulation: 8192 mirrors it left to right, 16384 top to
     * bottom, and 90, 180 and 270 turn it by that many degrees.
     */
    public void a (Image image, int x, int y, int anchor, int manipulation)
    {
        int transform = 0;
        switch (manipulation)
        {
            case 8192: transform = 2; break;
            case 16384: transform = 1; break;
            case 90: transform = 6; break;
            case 180: transform = 3; break;
            case 270: transform = 5; break;
        }
        graphics.drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    /**
     * Draws width x height pixels taken from pixels, starting at offset with scanLength ints a
     * row, at x, y; with transparency the alpha of each pixel blends it over what is there.
     */
    public void a (int[] pixels, boolean transparency, int offset, int scanLength, int x, int y,
                   int width, int height, int manipulation, int format)
    {
        if (width <= 0 || height <= 0) return;
        Bitmap block = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        block.setPixels(pixels, offset, scanLength, 0, 0, width, height);
        block.setHasAlpha(transparency);
        graphics.canvas.drawBitmap(block, x, y, null);
        block.recycle();
    }
}
