/*
 * Keeps a static list of the players built by createPlayer or passed to register, so silenceAll
 * can reach every one of them. createPlayer wraps the stream in a SoundPlayer, clears the silenced
 * flag and registers the player. silenceAll pauses each registered player whose status is 400 and
 * appends it to pausedPlayers. SoundPlayer.close calls unregister, so closed players drop out.
 */
package app.media;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class PlayerRegistry 
{
    static Vector players = new Vector ();
    static Vector pausedPlayers = new Vector ();

    public static Player currentPlayer = null;

    /**
     * The log line calls stream.available(), so a null stream throws NullPointerException before
     * any player is built.
     */
    public static Player createPlayer (InputStream stream, String url) throws IOException 
    {
        Log.e("MIDlet", "createPlayer "+stream+" , "+stream.available ());

        SoundPlayer player = new SoundPlayer (stream);

        silenced = false;

        register (player);
 
        return player;
    }

    public static void register (Player player) 
    {
        players.add (player);
    }

    public static void silenceAll ()
    {
        Log.e("MIDlet ", "MakeSilence all");

        // Players in any status other than 400 are skipped, so a stopped or already paused player
        // is not added to pausedPlayers.
        for (int i = 0 ; i < players.size () ; i++)
        {
            Player player = (Player)players.elementAt(i);

            // 400 is the started state
            if (player != null && player.getStatus () == 400)
            {
                Log.e("MIDlet ", "MakeSilence");

                player.pause ();
                pausedPlayers.add (player);

                silenced = true;
            }
        }
    }
    private static boolean silenced = false;

    /**
     * Removing a player that was never registered does nothing.
     */
    public static void unregister (Player player)
    {
        if (players.contains(player))
        {
            players.remove (player);
        }
    }
}
