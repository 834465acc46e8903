package com.dorlara.app.engine;

import com.dorlara.app.cards.PlayingCard;

import java.util.ArrayList;

/**
 * One undo step of the solitaire engine. The card table has no undo (the server holds the game),
 * so an entry only remembers whether it holds cards.
 */
public class UndoEntry {
    /**
     * A raw list, since only whether it is empty is ever read.
     */
    private final ArrayList cards = new ArrayList();

    public UndoEntry(ArrayList cards) {
        this(cards, null);
    }

    public UndoEntry(ArrayList cards, ArrayList stacks) {
        // Null cards leave the entry empty, and the stacks are ignored.
        if (cards != null) this.cards.addAll(cards);
    }

    public void addFlippedCard(PlayingCard card)           {}
    public void mergeMove(ArrayList cards, ArrayList stacks) { if (cards != null) this.cards.addAll(cards); }
    /**
     * True once the constructor or mergeMove has added any card.
     */
    public boolean hasCards()                              { return !cards.isEmpty(); }
    /**
     * Nothing is saved, and executeUndo restores nothing.
     */
    public void saveToPrefs(String index)                  {}
    public void executeUndo()                              {}
}
