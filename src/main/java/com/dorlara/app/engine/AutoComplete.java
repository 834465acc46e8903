package com.dorlara.app.engine;

import android.os.Bundle;

import com.dorlara.app.activity.GameManager;

/**
 * The solitaire engine's auto-complete. A Kadi table never completes itself, so it never runs.
 */
public class AutoComplete extends GameAction {
    public AutoComplete(GameManager gameManager) {
        super(gameManager, "AUTO_COMPLETE");
    }

    /**
     * Does nothing, whatever close is.
     */
    public void show(boolean close) {}

    @Override
    protected void execute() {
        // Stops at once, so the action never stays running.
        stop();
    }

    @Override
    protected void saveExtraState(Bundle bundle) {}
}
