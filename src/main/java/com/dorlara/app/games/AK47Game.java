package com.dorlara.app.games;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Adds nothing to KadiGame; it only passes the activity and player count up the chain.
 */
public class AK47Game extends KadiGame {

    public AK47Game(AppCompatActivity activity, int playerCount) {
        super(activity, playerCount);
    }

}
