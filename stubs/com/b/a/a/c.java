package com.b.a.a;

import android.content.Context;
import android.os.Vibrator;

import app.context.AppContext;

/**
 * Stand-in for the phone maker's vibration API, which the project does not hold: it runs the
 * phone's vibrator through Android.
 */
public class c
{
    /**
     * Vibrates for durationMs milliseconds; the strength is not adjustable through Android's
     * vibrator, so it is not used.
     */
    public static void a (int strength, int durationMs)
    {
        Vibrator vibrator = (Vibrator) AppContext.activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null)
        {
            vibrator.vibrate(durationMs);
        }
    }
}
