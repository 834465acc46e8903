package com.dorlara.app.engine;

import com.dorlara.app.activity.GameManager;

/**
 * Sounds of the solitaire engine's deal and moves. The card table plays its own sounds through
 * utils.SoundManager, so these events make none.
 */
public class SoundManager {
    /**
     * The events remain for callers, but neither playSound nor the on-calls make any sound.
     */
    public enum SoundEvent { DEAL_CARDS, CARD_SET, CARD_FLIP, GAME_WON }

    public SoundManager(GameManager gameManager) {}

    public void playSound(SoundEvent event) {}
    public void onNewDeal()                 {}
    public void onGameWon()                 {}
    public void onCardsGathered()           {}
}
