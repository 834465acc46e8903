package com.dorlara.app.engine;

import android.os.Handler;
import android.os.Message;

import com.dorlara.app.activity.GameManager;
import com.dorlara.app.cards.CardEngine;

/**
 * Handles deferred or immediate execution of UI-dependent actions.
 * <p>
 * When scheduled, this timer waits until:
 * - No animation is currently running
 * - No loading dialog is visible
 * - The delegate’s shouldDelay() returns false
 * <p>
 * Then it calls onReady() to proceed with the action.
 * <p>
 * scheduleDelayed() waits 100 ms before the first check,
 * scheduleImmediate() checks right away.
 */
public class ActionTimer {
    private GameManager gameManager;
    private ActionCallback callback;

    /**
     * Callback that can postpone the action and runs it once the UI is clear.
     */
    public interface ActionCallback {
        boolean shouldDelay();
        void onReady();
    }

    public ActionTimer(GameManager gameManager, ActionCallback callback) {
        this.gameManager = gameManager;
        this.callback = callback;
    }

    public void scheduleDelayed() {
        // While UI updates are stopped nothing is queued, but a message that is already pending
        // keeps polling.
        if (CardEngine.stopUiUpdates) return;
        // The first check happens after 100 ms; if the UI is still busy it is repeated every 100
        // ms until it clears.
        handler.sendEmptyMessageDelayed(0, 100);
    }

    public void scheduleImmediate() {
        if (CardEngine.stopUiUpdates) return;
        handler.sendEmptyMessage(0);
    }

    public void triggerImmediate() {
        scheduleImmediate();
    }

    // =========================
    //        INTERNAL
    // =========================

    private InternalHandler handler = new InternalHandler(this);

    /**
     * Internal handler that defers execution until UI is clear.
     */
    private static class InternalHandler extends Handler {
        ActionTimer owner;

        InternalHandler(ActionTimer owner) {
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // All three conditions must hold at once; any one of them being true re-queues the
            // check and onReady is not called.
            if (!CardEngine.animController.isAnimating()
                    && !owner.gameManager.isLoadingVisible()
                    && !owner.callback.shouldDelay()) {
                owner.callback.onReady();
            } else {
                // This re-polls with no limit, so a shouldDelay that always returns true keeps the
                // handler firing indefinitely.
                sendEmptyMessageDelayed(0, 100);
            }
        }
    }

}
