package com.extra.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.app.adapter.AppAdapter;

/**
 * Stand-in for the ad library's banner: a box in the background colour with a border in the
 * text colour. It shows no ads and asks no server.
 */
public class OverlayView extends AppAdapter
{
    private final Paint paint = new Paint();
    private final int backgroundColor;
    private final int textColor;

    public OverlayView (Context context, int backgroundColor, int textColor, int refreshSeconds)
    {
        super(context);
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    @Override
    protected void onDraw (Canvas canvas)
    {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(textColor);
        canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, paint);
    }
}
