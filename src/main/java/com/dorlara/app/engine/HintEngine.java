package com.dorlara.app.engine;

import android.os.Bundle;

import com.dorlara.app.activity.GameManager;

/**
 * The solitaire engine's hints. The card table shows none, so it never runs.
 */
public class HintEngine extends GameAction {
    public HintEngine(GameManager gameManager) {
        super(gameManager, "HINT");
    }

    /**
     * Always false, since execute stops before any hint could show.
     */
    public boolean isShowingHint() { return false; }

    @Override
    protected void execute() {
        stop();
    }

    @Override
    protected void saveExtraState(Bundle bundle) {}
}
