package com.renrelix.sospded2yyy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import app.game.ui.Form;
import app.media.Player;
import app.media.PlayerRegistry;

import org.junit.Test;

public class MusicTest extends Host {

    @Test
    public void theMusicStopsWhileTheGameIsHiddenAndPlaysAgainWhenShown() throws Exception {
        start();
        // 3500 lets both logos pass, so the sound question is on screen.
        run(3500);
        // Yes to the sound question: the story's track starts.
        step("rsoft");
        Player playing = PlayerRegistry.currentPlayer;
        // 400 is a started player and 0 is a closed one, as in MIDP's Player states.
        assertEquals(400, playing.getStatus());
        // Another screen hides the game's canvas, and its track is closed.
        GameMidlet.game.showScreenDeferred(new Form(""), true);
        assertEquals(0, playing.getStatus());
        // Back on the canvas, the same track plays again in a new player.
        GameMidlet.game.goBack(true);
        // The new player is checked only after the game has run a while.
        run(300);
        assertNotSame(playing, PlayerRegistry.currentPlayer);
        assertEquals(400, PlayerRegistry.currentPlayer.getStatus());
    }
}
