package com.dorlara.app.cards;

/**
 * Records a card and its target stack as a card index and stack id, resolved through
 * CardEngine.allCards and allStacks on each get, so results follow whatever those arrays currently
 * hold.
 */
public class CardMove {

    private int cardIndex;
    private int stackId;

    public CardMove(PlayingCard card, CardStack cardStack) {
        this.cardIndex = card.getCardIndex();
        this.stackId = cardStack.getId();
    }

    public PlayingCard getCard() {
        return CardEngine.allCards[this.cardIndex];
    }

    public CardStack getStack() {
        return CardEngine.allStacks[this.stackId];
    }

    public int getStackId() {
        return stackId;
    }
}
