/*
 * Starts SelectExtraGameOptionsActivity for a card game, passing the title and ref resolved by
 * KadiAk47GameSpec.
 */
package com.dorlara.app.kadiak47;

import android.app.Activity;
import android.content.Intent;

import com.dorlara.app.activity.SelectExtraGameOptionsActivity;
import com.dorlara.app.model.SelectGame;

public class KadiAk47Launcher {
    private KadiAk47Launcher() {
    }

    public static void openOptions(Activity activity, SelectGame game) {
        KadiAk47GameSpec spec = KadiAk47GameSpec.from(game);
        Intent intent = new Intent(activity, SelectExtraGameOptionsActivity.class);
        intent.putExtra(KadiAk47GameSpec.EXTRA_GAME, spec.getTitle());
        intent.putExtra(KadiAk47GameSpec.EXTRA_GAME_REF, spec.getGameRef());
        // The game must be non-null. Its how-to-play HTML is passed as is, possibly null or blank,
        // with no defaults applied.
        intent.putExtra("HOW_TO_PLAY", game.getHowToPlay());
        activity.startActivity(intent);
    }
}
