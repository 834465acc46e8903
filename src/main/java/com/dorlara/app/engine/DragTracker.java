package com.dorlara.app.engine;

import com.dorlara.app.cards.CardEngine;
import com.dorlara.app.cards.CardStack;
import com.dorlara.app.cards.PlayingCard;

import java.util.ArrayList;

/**
 * Manages the multi-card drag-and-drop state and threshold detection.
 */
public class DragTracker {

    private ArrayList<PlayingCard> dragging;
    private float offsetX;
    private float offsetY;
    private boolean moved;

    public DragTracker() {
        this.dragging = new ArrayList<>();
    }

    private boolean hasMoved(float x, float y) {
        // The drag only counts as moved once the pointer is more than a quarter of the card width
        // or height away from the grab point. After that, moved stays true until the next
        // beginDrag.
        if ((Math.abs(dragging.get(0).view.getX() + offsetX - x) > (dragging.get(0).view.getWidth() / 4)) ||
                Math.abs(dragging.get(0).view.getY() + offsetY - y) > (dragging.get(0).view.getHeight() / 4)) {
            moved = true;
            return true;
        } else {
            return false;
        }

    }

    public void beginDrag(PlayingCard card, float x, float y) {
        this.offsetX = x;
        this.offsetY = y;
        CardStack cardStack = card.getStack();
        moved = false;

        // The grabbed card and every card above it are added. Their positions are saved so that
        // cancelDrag can put them back.
        for (int index = cardStack.indexOf(card); index < cardStack.size(); index++) {
            cardStack.getCardAt(index).savePosition();
            dragging.add(cardStack.getCardAt(index));
        }

    }

    public PlayingCard getDragLeader() {
        return dragging.get(0);
    }

    public boolean isDragging() {
        return !dragging.isEmpty();
    }

    public void updateDragPosition(float posX, float posY) {
        for (PlayingCard dragCard : dragging) {
            // Each dragged card keeps the grab offset and sits half a card height below the one
            // before it.
            dragCard.teleportTo(posX - offsetX,
                    posY - offsetY + dragging.indexOf(dragCard) * dragCard.getStack().getCardHeight() / 2.0f);
        }
    }

    public boolean isPastThreshold(float x, float y) {
        return moved || hasMoved(x, y);
    }

    public void dropOnStack(CardStack targetStack) {
        CardEngine.timer.beginMove();
        CardEngine.cardSounds.playSound(SoundManager.SoundEvent.CARD_SET);
        CardStack sourceStack = dragging.get(0).getStack();
        CardEngine.moveCardsToStack(dragging, targetStack);
		// On tableau stacks, the card left on top of the source is turned face up when it is face
		// down.
		if (sourceStack.size() > 0 && sourceStack.getId() <= CardEngine.gameEngine.getMaxTableauId() && !sourceStack.topCard().isFaceUp()) {
			sourceStack.topCard().flipAnimated();
		}
		dragging.clear();
		CardEngine.timer.endMove(false);
	}

    public void clearDragging() {
        dragging.clear();
    }

    /**
     * The stack of the first card is re-stacked in z-order. An empty drag list leaves that stack
     * null and throws here.
     */
    public void cancelDrag() {
        CardStack leaderStack = null;
        for (PlayingCard dragCard : dragging) {
            dragCard.restorePosition();
            if (leaderStack == null) {
                leaderStack = dragCard.getStack();
            }
        }
        dragging.clear();
        for (int i = 0; i < leaderStack.size(); i++) {
            leaderStack.getCardAt(i).bringToFront();
        }
    }
}
