/*
 * Passes the activity and player count to GameEngine and overrides nothing.
 */
package com.dorlara.app.games;

import androidx.appcompat.app.AppCompatActivity;

public class KadiGame extends GameEngine {

    public KadiGame(AppCompatActivity activity, int playerCount) {
        super(activity, playerCount);
    }

}
