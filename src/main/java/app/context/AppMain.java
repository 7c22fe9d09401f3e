/*
 * Base class for the app's main object, resolving resource paths to Android assets and shutting
 * the app down. Both openResource overloads strip a leading slash, append "z" to names ending
 * ".gz" and prefix "z" to names starting "_" before opening from AppContext.assets. exit pauses
 * started players, sets AppContext.exiting and finishes the activity.
 */
package app.context;

import app.game.ui.Display;
import app.media.PlayerRegistry;

import java.io.IOException;
import java.io.InputStream;

public abstract class AppMain 
{
    public static AppMain instance = null;
    public Display display = null;
    
    /**
     * Example: "/_a.gz" becomes "_a.gz", then "_a.gzz", then "z_a.gzz". Any open failure is
     * swallowed, so callers must check for a null return.
     */
    public static InputStream openResource (Class pApp, String filePath)
    {
        if (filePath.startsWith("/")) 
            filePath = filePath.substring(1);
            
        if (filePath.endsWith(".gz"))
            filePath = filePath + "z";

        if (filePath.startsWith("_"))
            filePath = "z"+filePath;
        
        InputStream is = null;
        try
        {
            is = AppContext.assets.open (filePath);
        }
        catch(Exception e)
        {
            // a missing resource yields null
        }

        return is;
    }

    /**
     * Yields the same asset name as the other overload but lets the IOException from a missing
     * asset reach the caller.
     */
    public static InputStream openResource (String filePath) throws IOException
    {
        if (filePath.startsWith("/")) 
            filePath = filePath.substring(1);
        
        if (filePath.startsWith("_"))
            filePath = "z"+filePath;

        if (filePath.endsWith(".gz"))
            filePath = filePath + "z";

        InputStream is = AppContext.assets.open (filePath);

        return is;
    }

    public abstract void startApp ();

    public abstract void pauseApp ();

    public final void destroyApp () 
    {
    }

    /**
     * Players are paused before the activity finishes, so sound stops even if teardown takes time.
     */
    public void exit ()
    {
        PlayerRegistry.silenceAll ();

        AppContext.exiting = true;

        AppContext.activity.finish ();
    }
}
