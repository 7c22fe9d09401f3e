/*
 * Holds the app-wide static state (activity, assets, audio manager, layout, key bitmaps) and
 * reports the screen size and scale that callers see. The real display size is read from the
 * window's display metrics. It is then overridden by the fixed design size 240x320 wherever the
 * design value is not -1. Because both design getters return constants, getScreenWidth always
 * yields 240 and getScreenHeight 320. getScaleX and getScaleY always yield 1.0, since scaleFor
 * ignores its inputs. Every measuring method dereferences activity, so activity must be set before
 * any of them is called.
 */
package app.context;

import app.game.ui.GameView;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.util.DisplayMetrics;
import android.widget.AbsoluteLayout;

public class AppContext
{
    public static GameView screen = null;
    /**
     * AppMain.exit sets this to true just before finishing the activity.
     */
    public static boolean exiting = false;

    /**
     * The measuring methods treat -1 as "no design size", which neither getter ever returns.
     */
    public static int getDesignWidth  () { return 240; }
    public static int getDesignHeight () { return 320; }
    public static int offsetX = 0;
    public static int offsetY = 0;
    
    /**
     * Ignores both sizes and returns 1.0, so getScaleX and getScaleY report no scaling even when
     * isScaled is true.
     */
    public static float scaleFor (int pDesignSize, int pPhoneSize) 
    {
        return 1.0f;
    }

    public static com.app.adapter.AppAdapter  adapter;

    public static AppMain midlet;
    public static Activity activity;
    public static AudioManager audioManager = null;
    public static AbsoluteLayout layout;
    public static AssetManager assets;
    public static PackageManager packageManager;
    public static Bitmap dpadImage = null;
    public static Bitmap dpadUpImage = null;
    public static Bitmap dpadDownImage = null;
    public static Bitmap dpadLeftImage = null;
    public static Bitmap dpadRightImage = null;
    public static Bitmap centerKeyImage = null;
    public static Bitmap centerKeyPressedImage = null;
    public static Bitmap keyImage = null;
    public static Bitmap keyPressedImage = null;
    public static Bitmap leftBorderImage = null;
    public static Bitmap rightBorderImage = null;

    /**
     * The real width is read, then replaced by the design width; on a 480-pixel-wide display this
     * still returns 240.
     */
    public static int getScreenWidth ()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int nret = metrics.widthPixels;

        int nStandardWidth = getDesignWidth ();
        if (nStandardWidth != -1) nret = nStandardWidth;
        return nret;
    }

    public static int getScreenHeight ()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int nret = metrics.heightPixels;

        int nStandardHeight = getDesignHeight ();
        if (nStandardHeight != -1) nret = nStandardHeight;

        return nret;
    }

    /**
     * True when a design dimension differs from the real one: a 480x800 display gives 240 != 480
     * and returns true, and only a 240x320 display returns false.
     */
    public static boolean isScaled ()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        int nStandardWidth = getDesignWidth ();
        int nStandardHeight = getDesignHeight ();

        return ((nStandardWidth != -1 && nStandardWidth != screenWidth) || (nStandardHeight != -1 && nStandardHeight != screenHeight));
    }

    /**
     * Passes the design width and real width to scaleFor, which returns 1.0, so the result is 1.0
     * in every case.
     */
    public static float getScaleX ()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int nScreenWidth = metrics.widthPixels;

        float ret = 1.0f;

        int nStandardWidth = getDesignWidth ();
        if (nStandardWidth != -1)
        {
            ret = scaleFor (nStandardWidth, nScreenWidth);
        }

        return ret;
    }

    /**
     * Same as getScaleX but for height; the result is also always 1.0.
     */
    public static float getScaleY ()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int nScreenHeight = metrics.heightPixels;

        float ret = 1.0f;
        int nStandardHeight = getDesignHeight ();
        if (nStandardHeight != -1)
        {
            ret = scaleFor (nStandardHeight, nScreenHeight);
        }

        return ret;
    }
}
