package com.dorlara.app.engine;

import com.dorlara.app.activity.GameManager;

/**
 * The solitaire engine's visible deal. The server deals the card table, so there is nothing to do.
 */
public class DealEngine {
    public DealEngine(GameManager gameManager) {}

    /**
     * Deals nothing; the table comes from the server.
     */
    public void dealCards() {}
}
