/*
 * Wraps a Paint configured from a font description. The lowest bit of fontface turns on fake bold,
 * and size codes 8, 0 and 16 map to 16, 20 and 24 pixels; other codes keep the Paint default.
 * Widths are truncated to int, and line height is descent minus ascent.
 */
package app.game.ui;

import android.graphics.Paint;

public class TextMeasurer {

    public Paint paint = new Paint();

    public static TextMeasurer create(int color, int fontface, int size) {
        TextMeasurer tm = new TextMeasurer();
        if ((fontface & 1) != 0) {
            tm.paint.setFakeBoldText(true);
        }
        if (size == 8) {
            tm.paint.setTextSize(16);
        } else if (size == 0) {
            tm.paint.setTextSize(20);
        } else if (size == 16) {
            tm.paint.setTextSize(24);
        }
        return tm;
    }

    public int measureChar(char c) {
        String s = String.valueOf(c);
        float w = paint.measureText(s);
        return (int) w;
    }

    public int getLineHeight() {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (int) (fm.descent - fm.ascent);
    }

    public int measureText(String text) {
        float w = paint.measureText(text);
        return (int) w;
    }

}
