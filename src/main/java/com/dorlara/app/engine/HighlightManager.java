/*
 * Shows the GameManager's cardHighlight view as a frame a quarter card-width larger than a card
 * and centred on it, raising the card and those above it over the frame. update moves the frame to
 * follow a card, resizing it once after each show.
 */
package com.dorlara.app.engine;

import android.view.View;
import android.widget.RelativeLayout;

import com.dorlara.app.activity.GameManager;
import com.dorlara.app.cards.CardStack;
import com.dorlara.app.cards.PlayingCard;

public class HighlightManager {
    int height;
    private boolean initialized;
    int padding;
    int width;

    public void hide(GameManager gameManager) {
        gameManager.cardHighlight.setVisibility(View.GONE);
    }

    public void update(GameManager gameManager, PlayingCard card) {
        if (!this.initialized) {
            this.initialized = true;
            this.height = card.view.getHeight() + this.padding;
            gameManager.cardHighlight.setLayoutParams(new RelativeLayout.LayoutParams(this.width, this.height));
        }
        gameManager.cardHighlight.setX(card.view.getX() - (this.padding / 2));
        gameManager.cardHighlight.setY(card.view.getY() - (this.padding / 2));
    }

    public void show(GameManager gameManager, PlayingCard card) {
        CardStack stack = card.getStack();
        // Truncated to int: a 100x140 card gives padding 25, a 125x165 frame, offset 12 left and
        // up.
        this.padding = (int) (card.view.getWidth() * 0.25d);
        this.width = card.view.getWidth() + this.padding;
        this.height = card.view.getHeight() + this.padding;
        gameManager.cardHighlight.setLayoutParams(new RelativeLayout.LayoutParams(this.width, this.height));
        gameManager.cardHighlight.setX(card.view.getX() - (this.padding / 2));
        gameManager.cardHighlight.setY(card.view.getY() - (this.padding / 2));
        gameManager.cardHighlight.setVisibility(View.VISIBLE);
        gameManager.cardHighlight.bringToFront();
        // Raised after the frame so the run sits above it.
        for (int orderIndex = card.getOrderIndex(); orderIndex < stack.size(); orderIndex++) {
            stack.getCardAt(orderIndex).bringToFront();
        }
        // Cleared so the next update re-reads the card height and resets the layout once.
        this.initialized = false;
    }
}
