/*
 * Decides whether a SelectGame is one of the two card games handled here and captures its title
 * and ref, filling in a title when the game has none. The check and the construction are separate
 * calls: from does not call supports.
 */
package com.dorlara.app.kadiak47;

import com.dorlara.app.model.SelectGame;

public class KadiAk47GameSpec {
    public static final String EXTRA_GAME = "GAME";
    public static final String EXTRA_GAME_REF = "GAME_REF";
    public static final String EXTRA_GAME_HOW_TO_PLAY = "GAME_HOW_TO_PLAY";

    private final String title;
    private final String gameRef;

    private KadiAk47GameSpec(String title, String gameRef) {
        this.title = title;
        this.gameRef = gameRef;
    }

    public static boolean supports(SelectGame game) {
        // A null game or a null ref is rejected outright. Otherwise only "kadi" or "ak47", in any
        // letter case, passes.
        if (game == null || game.getGameRef() == null) return false;
        String gameRef = game.getGameRef();
        return "kadi".equalsIgnoreCase(gameRef) || "ak47".equalsIgnoreCase(gameRef);
    }

    /**
     * The game must be non-null. A null or blank title becomes "AK47" when the ref is ak47 and
     * "Kadi" for any other ref, including null.
     */
    public static KadiAk47GameSpec from(SelectGame game) {
        String gameRef = game.getGameRef();
        String title = game.getTitle();
        if (title == null || title.trim().isEmpty()) {
            title = "ak47".equalsIgnoreCase(gameRef) ? "AK47" : "Kadi";
        }
        return new KadiAk47GameSpec(title, gameRef);
    }

    public String getTitle() {
        return title;
    }

    public String getGameRef() {
        return gameRef;
    }
}
