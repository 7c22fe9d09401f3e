package com.renrelix.sospded2yyy;

import org.junit.Test;

/**
 * README's start command: runs the program under Robolectric, sends it the steps given in
 * -Dkeys and writes what the screen shows after each step to target/play/. The test command
 * leaves it out. -Dsave=NAME starts with the saved game src/test/resources/saves/NAME.
 */
public class Play extends Host {

    @Test
    public void play() throws Exception {
        // An empty or absent -Dsave leaves the start as it is.
        if (!System.getProperty("save", "").isEmpty()) {
            useSave(System.getProperty("save"));
        }
        start();
        run(300);
        shot("start");
        // A blank -Dkeys splits into one empty string, which is skipped.
        for (String step : System.getProperty("keys", "").trim().split("\\s+")) {
            if (step.isEmpty()) {
                continue;
            }
            step(step);
            shot(step);
        }
    }
}
