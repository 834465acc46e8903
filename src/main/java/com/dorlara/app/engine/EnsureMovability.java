/*
 * Plays engine-found moves on a background thread until a configured number of moves is made or
 * the game is solved, reshuffling whenever the search runs out of moves. The nested AsyncTask
 * works on shared CardEngine state: gameEngine finds and completes moves, and dealer reshuffles
 * and then deals instantly when the task succeeds or is cancelled. isRunning reports
 * CardEngine.stopUiUpdates, which the task clears however it ends.
 */
package com.dorlara.app.engine;

import android.os.AsyncTask;
import android.os.Bundle;

import com.dorlara.app.cards.CardEngine;
import com.dorlara.app.cards.CardMove;
import com.dorlara.app.cards.CardStack;
import com.dorlara.app.cards.PlayingCard;

import java.util.ArrayList;

public class EnsureMovability {
    private static class EnsureMovabilityTask extends AsyncTask<Object, Void, Boolean> {
        private boolean cancelled = false;
        /**
         * Set by a stock deal returning 2 and cleared by a move or a reshuffle, so two such deals
         * in a row without a move count as a stall.
         */
        private boolean dealed = false;
        private int movesCount = 0;

        // No usable move was found: start over with a fresh shuffle
        private void onNoMovePossible() {
            if (isCancelled()) {
                return;
            }
            movesCount = 0;
            dealed = false;
            CardEngine.dealer.reshuffle();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // Read once before the loop; a minimum of 0 skips the loop and returns TRUE at once,
            // and the default of 1 stops after the first move.
            int minimumMoves = CardEngine.settings.getMinimumMoves();
            if (isCancelled()) {
                return Boolean.FALSE;
            }
            try {
                // Steps run until movesCount reaches the configured minimum or the game is solved,
                // or the task is cancelled.
                while (movesCount != minimumMoves && !CardEngine.gameEngine.isSolved() && !isCancelled()) {
                    CardMove move = CardEngine.gameEngine.findMove();
                    if (move != null) {
                        CardStack targetStack = move.getStack();
                        PlayingCard card = move.getCard();
                        CardStack sourceStack = card.getStack();
                        // The moving run is the card and every card above it: with 7 cards and the
                        // card at index 4, indices 4, 5 and 6 are copied.
                        ArrayList<PlayingCard> movingCards = new ArrayList<>(sourceStack.size() - card.getOrderIndex());
                        for (int orderIndex = card.getOrderIndex(); orderIndex < sourceStack.size(); orderIndex++) {
                            movingCards.add(sourceStack.getCardAt(orderIndex));
                        }
                        CardEngine.moveCardsToStack(movingCards, targetStack);
                        // Only a non-empty tableau stack, id up to getLastTableauId, gets its new
                        // top card turned up; checking size first keeps topCard off an empty
                        // stack.
                        if (sourceStack.size() > 0 && sourceStack.getId() <= CardEngine.gameEngine.getLastTableauId() && !sourceStack.topCard().isFaceUp()) {
                            sourceStack.topCard().toggleFace();
                        }
                        CardEngine.gameEngine.onMoveCompleted();
                        dealed = false;
                        movesCount++;
                    } else if (CardEngine.gameEngine.hasStock()) {
                        // A deal result of 0, or a second result of 2 with no move in between,
                        // ends in a reshuffle; any other deal goes on searching. dealed is set only
                        // on a result of 2 when it was not already set.
                        int dealResult = CardEngine.gameEngine.dealFromStock();
                        if (dealResult == 0) {
                            onNoMovePossible();
                        } else if (dealResult != 2 || !dealed) {
                            if (dealResult == 2) {
                                dealed = true;
                            }
                        } else {
                            onNoMovePossible();
                        }
                    } else {
                        onNoMovePossible();
                    }
                }
                // A cancelled task also gets here, but AsyncTask then calls onCancelled instead of
                // onPostExecute.
                return Boolean.TRUE;
            } catch (Exception e) {
                // Any engine exception ends the search with FALSE, so onPostExecute clears the
                // flag again without dealing.
                CardEngine.stopUiUpdates = false;
                return Boolean.FALSE;
            }
        }

        @Override
        protected void onCancelled() {
            CardEngine.stopUiUpdates = false;
            if (cancelled) {
                return;
            }
            CardEngine.dealer.dealInstant();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            CardEngine.stopUiUpdates = false;
            if (success && !cancelled) {
                CardEngine.dealer.dealInstant();
            }
        }
    }

    EnsureMovabilityTask task;

    private boolean pending = false;

    public boolean isRunning() {
        return CardEngine.stopUiUpdates;
    }

    public void finish() {
        if (this.pending) {
            this.pending = false;
            CardEngine.dealer.restoreGame(true);
            CardEngine.dealer.shuffleAndDeal();
        }
    }
    public void saveState(Bundle bundle) {
        if ((isRunning() || this.pending)) {
            // Only written as true; a bundle without the key means no search was running or
            // pending.
            bundle.putBoolean("BUNDLE_ENSURE_MOVABILITY", true);
        }
    }

    public void start() {
        // A new task object is made each time because an AsyncTask instance can be executed only
        // once.
        task = new EnsureMovabilityTask();
        task.execute(new Object[0]);
    }
}
