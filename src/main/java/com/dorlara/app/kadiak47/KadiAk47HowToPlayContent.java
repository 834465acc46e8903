/*
 * Builds the fixed content for a how-to-play screen (title, description, art URL, HTML, player
 * range and top win) from either a SelectGame or separate strings. Both factories pass through
 * fromParts, after every null or blank value has been replaced by a default chosen from gameRef.
 * An ak47 ref, in any case, gets the AK47 defaults. Any other ref, including null, gets the Kadi
 * defaults. maxWin is derived from the kash stake list in KadiAk47OptionsState.
 */
package com.dorlara.app.kadiak47;

import com.dorlara.app.model.SelectGame;

import java.util.List;

public class KadiAk47HowToPlayContent {
    private final String title;
    private final String description;
    private final String gameArt;
    private final String html;
    private final int minPlayers;
    private final int maxPlayers;
    private final int maxWin;

    private KadiAk47HowToPlayContent(String title, String description, String gameArt, String html,
                                     int minPlayers, int maxPlayers, int maxWin) {
        this.title = title;
        this.description = description;
        this.gameArt = gameArt;
        this.html = html;
        this.minPlayers = minPlayers;
        this.maxPlayers = maxPlayers;
        this.maxWin = maxWin;
    }

    public static KadiAk47HowToPlayContent from(SelectGame game) {
        // Only a null game is forced to "kadi". A non-null game with a null ref keeps null, which
        // still selects the Kadi defaults below.
        String gameRef = game == null ? "kadi" : game.getGameRef();
        // The description falls back to this resolved title, so it is never blank even when the
        // game supplies neither.
        String title = valueOrFallback(game == null ? null : game.getTitle(), defaultTitle(gameRef));
        return fromParts(
                gameRef,
                title,
                valueOrFallback(game == null ? null : game.getDescription(), title),
                valueOrFallback(game == null ? null : game.getHowToPlay(), defaultHtml(gameRef)),
                valueOrFallback(game == null ? null : game.getGameArt(), localArt(gameRef))
        );
    }

    public static KadiAk47HowToPlayContent fromExtras(String gameRef, String title, String description,
                                                      String html, String gameArt) {
        return fromParts(
                gameRef,
                valueOrFallback(title, defaultTitle(gameRef)),
                valueOrFallback(description, valueOrFallback(title, defaultTitle(gameRef))),
                valueOrFallback(html, defaultHtml(gameRef)),
                valueOrFallback(gameArt, localArt(gameRef))
        );
    }

    private static KadiAk47HowToPlayContent fromParts(String gameRef, String title, String description,
                                                      String html, String gameArt) {
        List<Integer> stakes = KadiAk47OptionsState.kashStakes(gameRef);
        // The last element is taken as the highest stake, which relies on the list being in
        // ascending order. With the current top stake of 1000: 1000 * 5 = 5000, times 0.9 is
        // 4500.0, truncated to 4500. An empty list gives 0.
        int highestStake = stakes.isEmpty() ? 0 : stakes.get(stakes.size() - 1);
        int maxWin = (int) (highestStake * 5 * 0.9);
        // Player counts are fixed at 2 to 5 whatever the gameRef.
        return new KadiAk47HowToPlayContent(title, description, gameArt, html, 2, 5, maxWin);
    }

    private static String defaultTitle(String gameRef) {
        return "ak47".equalsIgnoreCase(gameRef) ? "AK47" : "Kadi";
    }

    private static String localArt(String gameRef) {
        return "ak47".equalsIgnoreCase(gameRef)
                ? "file:///android_asset/game_arts/ak47.png"
                : "file:///android_asset/game_arts/kadi.png";
    }

    private static String defaultHtml(String gameRef) {
        if ("ak47".equalsIgnoreCase(gameRef)) {
            return "<h3>AK47</h3>" +
                    "<p>Play cards by matching suit or rank. Use action cards to block, skip, or change the flow of play. The first player to clear their hand wins the round.</p>";
        }
        return "<h3>Kadi</h3>" +
                "<p>Play cards by matching suit or rank. Use special cards to pick, skip, reverse, or request suits. The first player to finish their cards wins the round.</p>";
    }

    private static String valueOrFallback(String value, String fallback) {
        // Whitespace-only strings count as missing. A value that is not blank is returned
        // untrimmed.
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getGameArt() {
        return gameArt;
    }

    public String getHtml() {
        return html;
    }

    public int getMinPlayers() {
        return minPlayers;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public int getMaxWin() {
        return maxWin;
    }
}
