package com.dorlara.app.engine;

/**
 * The solitaire engine's list of games. The card table only knows Kadi and AK47, which
 * GameManager picks from the state, so the list stays empty.
 */
public class GameRegistry {
    /**
     * Zero games, so a loop over the registry does nothing.
     */
    public int getGameCount()  { return 0; }
    public void registerGames() {}
}
