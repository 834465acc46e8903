/*
 * Gives the engine's scoring calls somewhere to land without effect: each recording, reset, save
 * and undo method has an empty body and each query returns false, so nothing is kept between calls
 * and the order of calls does not matter.
 */
package com.dorlara.app.engine;

import com.dorlara.app.activity.GameManager;
import com.dorlara.app.cards.CardStack;
import com.dorlara.app.cards.PlayingCard;

import java.util.ArrayList;

/**
 * Score keeping of the solitaire engine. The card table keeps no score of its own (the server
 * settles the game), so every answer is a default.
 */
public class ScoreManager {
    /**
     * The GameManager is neither stored nor used, so constructing one has no side effects.
     */
    public ScoreManager(GameManager gameManager) {}

    public void recordMoveForward(ArrayList<PlayingCard> cards, ArrayList<CardStack> stacks) {}
    public void recordMoveBackward(ArrayList<PlayingCard> cards, ArrayList<CardStack> stacks) {}
    public void recordMoveForwardSingle(PlayingCard card, CardStack stack)                     {}
    public void recordMoveBackwardSingle(PlayingCard card, CardStack stack)                    {}
    public void reset()                                                                        {}
    public void save()                                                                         {}
    /**
     * isAnimating and isCounting both return false on every call, so a score animation or count is
     * never reported as running.
     */
    public boolean isAnimating()                                                               { return false; }
    public boolean isCounting()                                                                { return false; }
    /**
     * canUndo stays false whatever was recorded before, and undo itself does nothing.
     */
    public boolean canUndo()                                                                   { return false; }
    public void undo()                                                                         {}
}
