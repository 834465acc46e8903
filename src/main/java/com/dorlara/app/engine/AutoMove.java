package com.dorlara.app.engine;

import android.os.Bundle;

import com.dorlara.app.R;
import com.dorlara.app.activity.GameManager;
import com.dorlara.app.cards.CardEngine;
import com.dorlara.app.cards.CardMove;

public class AutoMove extends GameAction {
    // Set when the next step should run an undo
    private boolean pendingUndo = false;

    // Tracks whether any card was moved successfully during this run
    private boolean didMove = false;

    // Tracks whether we’ve already tried dealing cards this run
    private boolean triedDeal = false;

    public AutoMove(GameManager gm) {
        super(gm, "AUTO_MOVE");
    }

    @Override
    protected void execute() {
        // If an undo is pending, run it and continue
        if (pendingUndo) {
            // After each move or deal, the next step undoes it, so the run only previews moves and
            // leaves the game state as it was.
            CardEngine.gameEngine.undo();
            pendingUndo = false;
            scheduleNext();
            return;
        }

        // Look for a regular move
        CardMove next = CardEngine.gameEngine.findNextMove();
        if (next != null) {
            // A move was possible, marking progress
            triedDeal = false;
            didMove = true;
            CardEngine.dragTracker.clearDragging();
            CardEngine.dragTracker.beginDrag(next.getCard(), 0f, 0f);
            CardEngine.dragTracker.dropOnStack(next.getStack());

            // Undo on the next step
            pendingUndo = true;
            scheduleNext();

        } else if (CardEngine.settings.isAutoDealEnabled() && CardEngine.gameEngine.canDeal()) {
            int level = CardEngine.gameEngine.deal();

            // Deal levels other than 0, 1 and 2 do nothing here and schedule no further step.
            switch (level) {
                case 0:
                    this.stop();
                    break;
                case 1:
                    pendingUndo = true;
                    scheduleNext();
                    break;
                case 2:
                    // A second level-2 deal with no move found in between stops the run instead of
                    // dealing and undoing forever.
                    if (triedDeal) {
                        this.stop(); // avoid infinite loop
                    } else {
                        triedDeal = true;
                        pendingUndo = true;
                        scheduleNext();
                    }
                    break;
            }

        } else {
            // No moves — stop and inform if needed
            if (!didMove) {
                CardEngine.showToast(gameManager.getString(R.string.dialog_no_movement_possible), gameManager);
            }
            stop();
        }
    }

    @Override
    protected boolean shouldStop() {
        return
            CardEngine.timer.isStopped() ||
            CardEngine.gameEngine.isFinished()
        ;
    }

    @Override
    protected void saveExtraState(Bundle state) {
    }
}
