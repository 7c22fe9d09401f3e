package com.app.adapter;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ad library's banner view: the ad service is not rebuilt here. It is a plain
 * view that shows a plain box where the game places the banner.
 */
public class AppAdapter extends View
{
    public AppAdapter (Context context)
    {
        super(context);
    }

    /**
     * The real banner starts loading ads here; the stand-in has nothing to load.
     */
    public void init ()
    {
    }
}
