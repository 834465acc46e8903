/*
 * Opens the how-to-play screens for these card games. Both open overloads resolve content through
 * KadiAk47HowToPlayContent and send the title, ref, HTML, description and art as extras to
 * HowToPlayActivity. openOptionsHelp sends only a page title and HTML to HTMLActivity.
 */
package com.dorlara.app.kadiak47;

import android.app.Activity;
import android.content.Intent;

import com.dorlara.app.activity.HTMLActivity;
import com.dorlara.app.activity.HowToPlayActivity;
import com.dorlara.app.model.SelectGame;

public class KadiAk47HowToPlayLauncher {
    public static final String EXTRA_GAME_DESCRIPTION = "GAME_DESCRIPTION";
    public static final String EXTRA_GAME_ART = "GAME_ART";

    private KadiAk47HowToPlayLauncher() {
    }

    public static void open(Activity activity, SelectGame game) {
        KadiAk47HowToPlayContent content = KadiAk47HowToPlayContent.from(game);
        Intent intent = new Intent(activity, HowToPlayActivity.class);
        intent.putExtra(KadiAk47GameSpec.EXTRA_GAME, content.getTitle());
        // The ref extra is the game's raw ref, defaulting to "kadi" only when the game is null. A
        // null ref is therefore sent as null, while the content has already fallen back to Kadi.
        intent.putExtra(KadiAk47GameSpec.EXTRA_GAME_REF, game == null ? "kadi" : game.getGameRef());
        intent.putExtra(KadiAk47GameSpec.EXTRA_GAME_HOW_TO_PLAY, content.getHtml());
        intent.putExtra(EXTRA_GAME_DESCRIPTION, content.getDescription());
        intent.putExtra(EXTRA_GAME_ART, content.getGameArt());
        activity.startActivity(intent);
    }

    public static void open(Activity activity, String title, String gameRef) {
        // The title doubles as the description, and null HTML and art select the defaults for
        // gameRef.
        KadiAk47HowToPlayContent content = KadiAk47HowToPlayContent.fromExtras(gameRef, title, title, null, null);
        Intent intent = new Intent(activity, HowToPlayActivity.class);
        intent.putExtra(KadiAk47GameSpec.EXTRA_GAME, content.getTitle());
        intent.putExtra(KadiAk47GameSpec.EXTRA_GAME_REF, gameRef);
        intent.putExtra(KadiAk47GameSpec.EXTRA_GAME_HOW_TO_PLAY, content.getHtml());
        intent.putExtra(EXTRA_GAME_DESCRIPTION, content.getDescription());
        intent.putExtra(EXTRA_GAME_ART, content.getGameArt());
        activity.startActivity(intent);
    }

    public static void openOptionsHelp(Activity activity, String title, String gameRef, String html) {
        // The caller's HTML is used unless it is null or blank, in which case the default rules
        // for gameRef are shown.
        KadiAk47HowToPlayContent content = KadiAk47HowToPlayContent.fromExtras(gameRef, title, title, html, null);
        Intent intent = new Intent(activity, HTMLActivity.class);
        // getTitle is never blank here because of the fallback. For example, a null title with
        // gameRef "ak47" yields "HOW TO PLAY AK47".
        intent.putExtra("ACTIVITY_TITLE", "HOW TO PLAY " + content.getTitle().toUpperCase());
        intent.putExtra("HTML_DATA", content.getHtml());
        activity.startActivity(intent);
    }
}
