/*
 * Base for repeating game actions driven by a Handler bound to the creating thread's Looper. start
 * sets started and posts message 0; each delivered message checks shouldStop, then, while started,
 * re-posts after waitingTime if cards are animating or else calls the subclass's execute, which
 * must call scheduleNext or scheduleNextDelayed to continue. stop clears started and drops queued
 * messages.
 */
package com.dorlara.app.engine;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dorlara.app.activity.GameManager;
import com.dorlara.app.cards.CardEngine;

public abstract class GameAction {
    private boolean started = false;
    private String bundleKey;
    /**
     * Milliseconds between steps and between animation checks; scheduleNextDelayed replaces it for
     * all later steps.
     */
    private int waitingTime = 100;
    protected GameManager gameManager;

    private boolean isDelayed = false;
    private InternalHandler handler = new InternalHandler(this);

    protected abstract void execute();

    protected abstract void saveExtraState(Bundle bundle);

    protected boolean isAnimating() {
        return CardEngine.animController.isAnimating();
    }

    private static class InternalHandler extends Handler {
        private GameAction parent;
        InternalHandler(GameAction parent) {
            this.parent = parent;
        }

        void scheduleDelayed(int delay) {
            sendEmptyMessageDelayed(0, delay);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // shouldStop is checked before started and also clears started, ending the chain
            // without execute.
            if (parent.shouldStop()) {
                parent.started = false;
                return;
            }
            if (parent.started) {
                if (parent.isAnimating()) {
                    scheduleDelayed(parent.waitingTime);
                } else {
                    parent.execute();
                }
            }
        }
    }

    public boolean isRunning() {
        return started;
    }

    protected void scheduleNext() {
        handler.scheduleDelayed(waitingTime);
    }

    protected void scheduleNextDelayed(int delay) {
        waitingTime = delay;
        handler.scheduleDelayed(waitingTime);
    }

    public void restoreIfPending() {
        if (isDelayed) {
            isDelayed = false;
            started = true;
            // Even a zero delay goes through the message queue, so the step runs after the caller
            // returns.
            handler.scheduleDelayed(0);
        }
    }

    protected boolean shouldStop() {
        return false;
    }

    public void start() {
        started = true;
        handler.scheduleDelayed(0);
    }

    public void stop() {
        started = false;
        handler.removeMessages(0);
    }

    public GameAction(GameManager gameManager, String bundleKey) {
        this.gameManager = gameManager;
        this.bundleKey = bundleKey;
    }

    public void saveState(Bundle bundle)
    {
        if (this.started || this.isDelayed) {
            // A bundleKey of "autoMove" gives the key "BUNDLE_autoMove".
            String key = String.format("BUNDLE_%s", this.bundleKey);

            bundle.putBoolean(key, true);
            this.saveExtraState(bundle);
        }

    }
}
