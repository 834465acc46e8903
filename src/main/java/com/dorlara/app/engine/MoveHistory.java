/*
 * Keeps a capped list of UndoEntry objects for undo, the cap read from settings into a static
 * field. addEntry opens a new entry and drops the oldest when full, while recordMove and
 * recordFlippedCard add to the newest; saveEntries writes the count and each entry by index. An
 * ActionTimer repeats runPendingUndo, which undoes through CardEngine.scoreManager and reschedules
 * only while undo is possible.
 */
package com.dorlara.app.engine;

import com.dorlara.app.activity.GameManager;
import com.dorlara.app.cards.CardEngine;
import com.dorlara.app.cards.PlayingCard;

import java.util.ArrayList;

public class MoveHistory {
    public ArrayList<UndoEntry> entries = new ArrayList<>();
    /**
     * Static, so every instance shares the cap last read by trimEntries.
     */
    public static int maxUndos = 0;
    private boolean animating = false;
    private ActionTimer timer;

    class TimerCallback implements ActionTimer.ActionCallback {
        TimerCallback() {
        }

        @Override
        public boolean shouldDelay() {
            return false;
        }

        @Override
        public void onReady() {
            runPendingUndo();
        }
    }

    public MoveHistory(GameManager gameManager) {
        // Runs before any entry exists, so it only loads maxUndos from settings.
        trimEntries();
        timer = new ActionTimer(gameManager, new TimerCallback());
    }

    public void runPendingUndo() {
        if (CardEngine.scoreManager.canUndo()) {
            CardEngine.scoreManager.undo();
            timer.scheduleDelayed();
        }
    }

    public void addEntry(ArrayList cards) {
        // With a cap of 20 and 20 entries, the oldest is removed before the add, leaving 20.
        if (entries.size() >= maxUndos) {
            entries.remove(0);
        }
        entries.add(new UndoEntry(cards));
    }

    public void recordFlippedCard(PlayingCard card) {
        // A flip arriving before any entry is ignored.
        if (entries.size() > 0) {
            entries.get(entries.size() - 1).addFlippedCard(card);
        }
    }

    public void recordMove(ArrayList cards, ArrayList stacks) {
        // One entry can gather several moves; only an empty history starts a new entry here.
        if (entries.size() == 0) {
            entries.add(new UndoEntry(cards, stacks));
        } else {
            entries.get(entries.size() - 1).mergeMove(cards, stacks);
        }
    }

    public boolean discardEmptyEntry() {
        if (entries.isEmpty()) {
            return false;
        }
        // True means the newest entry has cards and stays; false means no entry, or an empty one
        // that was removed.
        if (entries.get(entries.size() - 1).hasCards()) {
            return true;
        }
        entries.remove(entries.size() - 1);
        stopAnimating();
        if (CardEngine.moveHistory.isUndoAnimatingElsewhere() && !CardEngine.gameEngine.isBusy()) {
            CardEngine.moveHistory.finishUndoAnimation();
        }
        CardEngine.gameEngine.refreshState();
        return false;
    }

    public boolean isUndoAnimating() {
        return animating;
    }

    public void clearEntries() {
        entries.clear();
    }

    public void saveEntries() {
        CardEngine.settings.saveUndoCount(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).saveToPrefs(Integer.toString(i));
        }
    }

    public void trimEntries() {
        maxUndos = CardEngine.settings.getMaxUndos();
        // A lowered setting drops entries from the front, the oldest first.
        while (entries.size() > maxUndos) {
            entries.remove(0);
        }
    }

    public void undoLast() {
        if (!entries.isEmpty()) {
            // Only the newest entry is undone, and it is not removed from the list here.
            entries.get(entries.size() - 1).executeUndo();
        }
    }

    public boolean isUndoAnimatingElsewhere() {
        return CardEngine.moveHistory.isAnimating();
    }
    public void finishUndoAnimation() {
        CardEngine.moveHistory.stopAnimating();
    }

    public boolean isAnimating() {
        return animating;
    }

    public void stopAnimating() {
        animating = false;
    }

    public void showAutoComplete(boolean close) {
        CardEngine.autoComplete.show(close);
    }

    // Auto-complete is never offered at the card table.
    public boolean isRunning()            { return animating; }
    public boolean isAutoCompleteShown()  { return false; }
    public void hideAutoComplete()        {}
}
