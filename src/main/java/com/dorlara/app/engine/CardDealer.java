/*
 * Runs the game lifecycle around a deck: shuffling into dealOrder, dealing onto the engine's deal
 * stack, detecting wins, and saving counters and game state through CardEngine.settings. Three
 * flags, gameWon, wonAndReloaded and firstCardMoved, are restored from settings in restoreGame,
 * written back in saveState and cleared in dealInstant. A deal copies allCards into dealOrder and
 * shuffles it. It then either deals with full resets and counters or places the cards silently
 * while UI updates are stopped. The play count rises only through dealInstant, for a game not yet
 * won, and through checkWinCondition, and in both cases only after a card was moved.
 */
package com.dorlara.app.engine;

import com.dorlara.app.activity.GameManager;
import com.dorlara.app.cards.CardEngine;
import com.dorlara.app.cards.CardStack;
import com.dorlara.app.cards.PlayingCard;

import java.util.ArrayList;
import java.util.Random;

/**
 * Manages shuffling, dealing, win detection, and play/win count persistence.
 */
public class CardDealer {
    /**
     * True from a detected win until the next dealInstant. It blocks a second win and makes that
     * deal teleport the cards.
     */
    private boolean gameWon;
    private GameManager gameManager;
    /**
     * Set by markWonAndReloaded only when the game is already won; read in restoreGame and cleared
     * by dealInstant.
     */
    private boolean wonAndReloaded;
	/** Shuffled copy of allCards used for dealing order. */
	public PlayingCard[] dealOrder;
	/** Set on first user card move; cleared on new game reset. */
	private boolean firstCardMoved = false;

	public CardDealer(GameManager gameManager) {
        this.gameManager = gameManager;
	}

	/**
	 * A play is counted only once the user has moved a card, so a deal left untouched adds
	 * nothing.
	 */
	private void incrementPlayCount() {
		if (firstCardMoved) {
			CardEngine.settings.savePlayCount(CardEngine.settings.getPlayCount() + 1);
		}
	}

	/**
	 * Persists the card indices of dealOrder in order. Any exception in the loop is swallowed and
	 * the indices gathered so far are saved; for example, a null dealOrder saves an empty list.
	 */
	private void saveDealOrder() {
		ArrayList<Integer> cardIndices = new ArrayList<Integer>();
		try {
			for (PlayingCard card : this.dealOrder) {
				cardIndices.add(card.getCardIndex());
			}
		} catch (Exception e) {
		}
		CardEngine.settings.saveDealOrder(cardIndices);
	}

	/**
	 * Idempotent; the flag stays set until dealInstant clears it or restoreGame reloads it.
	 */
	public void markFirstCardMoved() {
		if (this.firstCardMoved) {
			return;
		}
		this.firstCardMoved = true;
	}

    /**
     * Offers auto-complete only when it is enabled in settings, not already shown, possible per
     * the engine, and the game is not won; close is passed through unchanged.
     */
    public void checkAndShowAutoComplete(boolean close) {
        if (!CardEngine.settings.isDisableAutocomplete() && !CardEngine.moveHistory.isAutoCompleteShown()
                && CardEngine.gameEngine.canAutoComplete()
                && !isGameWon()) {
            CardEngine.moveHistory.showAutoComplete(close);
        }
    }

    public boolean isGameWon() {
        return this.gameWon;
    }

    public void incrementWinCount() {
        CardEngine.settings.saveWinCount(CardEngine.settings.getWinCount() + 1);
    }

    /**
     * Restores the saved flags and card art, stops animations and hides auto-complete, then deals
     * a new shuffle. When the game was not just opened, every card first jumps face down to the
     * deal stack with a deal sound. Each of the three branches calls shuffleAndDeal, and only the
     * wasWon branch also clears that saved flag. Afterwards the manager is marked as waiting for
     * the user and redrawn.
     */
    public void restoreGame(boolean gameJustOpened) {
        boolean wasWon = CardEngine.settings.isWasWon();
        this.gameWon = CardEngine.settings.isGameWon();
        this.wonAndReloaded = CardEngine.settings.isWonAndReloaded();
        this.firstCardMoved = CardEngine.settings.isFirstCardMoved();
        PlayingCard.reloadCardFaces();
        PlayingCard.reloadCardBacks();
        CardEngine.animController.cancelAnimations();
        CardEngine.moveHistory.hideAutoComplete();
        if (!gameJustOpened) {
            CardEngine.cardSounds.playSound(SoundManager.SoundEvent.DEAL_CARDS);
            for (PlayingCard card : CardEngine.allCards) {
                card.teleportTo(CardEngine.gameEngine.getDealStack().getViewX(), CardEngine.gameEngine.getDealStack().getViewY());
                card.setFaceDown();
            }
        }
        if (wasWon) {
            shuffleAndDeal();
            CardEngine.settings.saveWasWon(false);
        } else if (this.wonAndReloaded && !CardEngine.settings.isForceNewDeal()) {
            shuffleAndDeal();
		}
		else {
            shuffleAndDeal();
        }
        this.gameManager.pendingUserAction = true;
        this.gameManager.rerenderGameState();
    }

    /**
     * Mirrors every stack and the engine layout against the main layout, then refreshes side
     * images only when the engine reports it has them.
     */
    public void applyRTLMirror() {
        if (CardEngine.allStacks != null) {
            for (CardStack cardStack : CardEngine.allStacks) {
                cardStack.mirrorLayout(this.gameManager.mainGameLayout);
            }
        }
        CardEngine.gameEngine.mirrorLayout(this.gameManager.mainGameLayout);
        if (CardEngine.gameEngine.hasSideImages()) {
            for (CardStack cardStack : CardEngine.allStacks) {
                cardStack.updateSideImage();
            }
        }
    }

    /**
     * Does nothing when allCards or dealOrder is null. dealOrder must be at least as long as
     * allCards, or arraycopy throws. Without animation the full dealInstant runs; on the animated
     * path, no counter, timer or score is reset here.
     */
    public void shuffleAndDeal() {
        if (CardEngine.allCards == null || this.dealOrder == null) {
            return;
        }
        System.arraycopy(CardEngine.allCards, 0, this.dealOrder, 0, CardEngine.allCards.length);
        shuffle(this.dealOrder);
        if (!CardEngine.settings.isAnimateDeal()) {
            dealInstant();
        } else {
            CardEngine.animController.onShuffleAndDeal();
            CardEngine.stopUiUpdates = true;
            // With animation on, cards are placed without any side effects while UI updates are
            // off. The win-check timer then runs once the deal has settled.
            this.dealInstantSilent();
            CardEngine.winCheckTimer.triggerImmediate();
        }
    }

    /**
     * Reshuffles and places the cards silently, with no null checks and no reset of score, timer
     * or counters.
     */
    public void reshuffle() {
        System.arraycopy(CardEngine.allCards, 0, this.dealOrder, 0, CardEngine.allCards.length);
        shuffle(this.dealOrder);
        dealInstantSilent();
    }

    /**
     * Shuffles in place. It first swaps the last slot with any slot, then walks i from length-2
     * down to 1, swapping slot i with a random slot in [0, i]. For 52 cards that is one swap into
     * slot 51, then i from 50 down to 1. An empty array throws from nextInt(0), and a single card
     * swaps with itself.
     */
    public void shuffle(PlayingCard[] cardArray) {
        Random random = CardEngine.newRandom();
        int length = cardArray.length;
        int swapIndex = random.nextInt(cardArray.length);
        PlayingCard card = cardArray[length - 1];
        cardArray[length - 1] = cardArray[swapIndex];
        cardArray[swapIndex] = card;
        for (int i = length - 2; i > 0; i--) {
            int randomPos;
            if (CardEngine.settings.isFullyRandomShuffle()) {
                randomPos = random.nextInt(i + 1);
            } else {
                // Retry up to ten times to avoid a rank or suit match with the card above
                int attempts = 0;
                // A draw is kept once its rank and its suit both differ from the card at i+1;
                // after ten draws the last one is used even if it matches.
                do {
                    randomPos = random.nextInt(i + 1);
                    attempts++;
                } while ((cardArray[randomPos].getRank() == cardArray[i + 1].getRank() ||
                        cardArray[randomPos].getSuit() == cardArray[i + 1].getSuit()) &&
                        attempts < 10);
            }

            PlayingCard cardTemp = cardArray[i];
            cardArray[i] = cardArray[randomPos];
            cardArray[randomPos] = cardTemp;
        }
    }

    /**
     * Ends the current game and deals the next one. A game not yet won is first counted as a play
     * when a card was moved, and is reported finished. Then the subsystems reset, the stacks
     * clear, and every dealOrder card goes face down onto the deal stack before the deal runs.
     */
    public void dealInstant() {
        if (!gameWon) {
            incrementPlayCount();
            CardEngine.animController.onDealFinished(firstCardMoved || CardEngine.gameEngine.hasPlayerActed());
            CardEngine.gameEngine.onGameFinished();
        }
        CardEngine.gameEngine.prepareDeal();
        CardEngine.animController.cancelAnimations();
        CardEngine.animController.onDealInstant();
        CardEngine.timer.reset();
        CardEngine.scoreManager.reset();
        CardEngine.soundManager.onNewDeal();
        CardEngine.moveHistory.hideAutoComplete();

        for (CardStack cardStack : CardEngine.allStacks) {
            cardStack.clear();
        }
        for (PlayingCard nextCard : this.dealOrder) {
            // gameWon is read here before it is cleared below: after a win the cards use
            // teleportTo, otherwise moveTo.
            if (gameWon) {
                nextCard.teleportTo(CardEngine.gameEngine.getDealStack().getViewX(), CardEngine.gameEngine.getDealStack().getViewY());
            } else {
                nextCard.moveTo(CardEngine.gameEngine.getDealStack().getViewX(), CardEngine.gameEngine.getDealStack().getViewY());
            }
            CardEngine.gameEngine.getDealStack().addCard(nextCard);
            nextCard.setFaceDown();
        }

        // The flags are cleared only after the loop, because the loop still needs the old gameWon.
        firstCardMoved = false;
        gameWon = false;
        wonAndReloaded = false;

        // With UI updates stopped, the engine only lays out the deal; otherwise the deal engine
        // deals the cards.
        if (CardEngine.stopUiUpdates) {
            CardEngine.gameEngine.layoutDeal();
        } else {
            CardEngine.dealEngine.dealCards();
        }
    }

    /**
     * Rebuilds the deal stack from dealOrder face down and lays it out, with no change to
     * counters, sounds, timer or score.
     */
    public void dealInstantSilent() {
        for (CardStack cardStack : CardEngine.allStacks) {
            cardStack.clear();
        }
        for (PlayingCard card : this.dealOrder) {
            CardEngine.gameEngine.getDealStack().addCard(card);
            card.setFaceDown();
        }
        CardEngine.gameEngine.prepareDeal();
        CardEngine.gameEngine.layoutDeal();
    }

    /**
     * Skipped when saving is disabled or UI updates are stopped, as during an animated deal from
     * shuffleAndDeal. commitState runs last, after the flags, stack orders, visibility and deal
     * order are written.
     */
    public void saveState() {
        if (CardEngine.settings.isDisableSave() || CardEngine.stopUiUpdates) {
            return;
        }

        CardEngine.animController.onSaveState();

        CardEngine.scoreManager.save();
        CardEngine.settings.saveGameWon(gameWon);
        CardEngine.settings.saveWonAndReloaded(wonAndReloaded);
        CardEngine.settings.saveFirstCardMoved(firstCardMoved);

        for (CardStack cardStack : CardEngine.allStacks) {
            cardStack.saveCardOrder();
        }
        PlayingCard.syncVisibilityState();
        saveDealOrder();
        CardEngine.gameEngine.saveState();
        CardEngine.gameEngine.commitState();
    }

    public void markWonAndReloaded() {
        if (this.gameWon) {
            this.wonAndReloaded = true;
        }
    }

    /**
     * Any exception from these checks is treated as busy, so the method returns true.
     */
    public boolean isAnimating() {
        try {
            return (CardEngine.moveHistory.isRunning())
                    || CardEngine.animController.hasActiveCardAnimation()
                    || CardEngine.scoreManager.isAnimating()
                    || CardEngine.scoreManager.isCounting()
                    || CardEngine.hintEngine.isShowingHint()
                    || CardEngine.busy;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * A win is taken either when the engine reports the game solved, or when auto-detect is on,
     * the user has moved a card and the engine can complete the game. gameWon stops it from firing
     * twice.
     */
    public void checkWinCondition() {
        if (!this.gameWon && !CardEngine.moveHistory.isRunning()
                && ((CardEngine.settings.isAutoDetectWin() && this.firstCardMoved && CardEngine.gameEngine.canAutoComplete())
                || CardEngine.gameEngine.isSolved())) {
            // A play is counted only if a card was moved, while the win count always rises, so a
            // game the engine reports solved with no moves adds a win and no play. gameWon is set
            // before onGameFinished runs.
            incrementPlayCount();
            incrementWinCount();
            CardEngine.animController.onWinStart();
            CardEngine.animController.onDealFinished(this.firstCardMoved);
            CardEngine.scoreManager.reset();
            CardEngine.soundManager.onGameWon();
            CardEngine.moveHistory.hideAutoComplete();
            CardEngine.animController.onGameWon();
            this.gameWon = true;
            CardEngine.gameEngine.onGameFinished();
        }
    }
}
