/*
 * Maps a level from 0 to 100 onto the music stream's maximum volume and applies it to the wrapped
 * player unless that player is closed.
 */
package app.media;

import app.context.AppContext;
import app.media.control.LevelControl;

import android.media.AudioManager;

public class VolumeControl implements LevelControl
{
    Player player;

    public VolumeControl (Player player)
    {
        this.player = player;
    }

    int level;

    @Override
    public int setLevel (int level)
    {
        if (level > 100) level = 100;
        
        // Integer math: level 50 with a maximum of 15 gives 750 / 100 = 7. Only the upper bound is
        // clamped, so a negative level passes through unchanged.
        int volume = level * AppContext.audioManager.getStreamMaxVolume (AudioManager.STREAM_MUSIC) / 100;

        // 0 is the closed state
        if (player.getState() != 0) player.setVolume (volume);

        // The level is stored and returned even when the player is closed and no volume was set.
        this.level = level;

        return this.level;
    }
}
