/*
 * Gives each game test a JUnit @After step that force-ends the static game if it still runs, then
 * settles the screen.
 */
package com.brirolio.maplib;

import com.brirolio.gpx2.Screen;

import org.junit.After;

/** A game test: when it is over, its user leaves the game as the app's back or end does, ending the static run state. */
public abstract class GameCase {

    @After
    public void leaveTheGame() {
        if (GPX.game != null && GPX.game.isrunning()) GPX.game.forceend();
        Screen.settle(0);
    }
}
