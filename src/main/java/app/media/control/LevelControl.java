package app.media.control;

import app.media.PlayerSource;

/**
 * A control that sets a player's level from 0 to 100 and returns the level set.
 */
public interface LevelControl extends PlayerSource
{
    /**
     * Takes a level on the 0 to 100 scale. Callers read back the level actually set from the
     * return value.
     */
    int setLevel (int level);
}
