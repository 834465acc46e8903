/*
 * Creates the card and stack views of a card table, places them in a RelativeLayout, and answers
 * rule queries with fixed defaults. ensureVisualDeck turns the opponent count into stack indices
 * and rebuilds the 52 card views and the stack views when needed, storing them in the static
 * CardEngine.allCards and CardEngine.allStacks arrays. layoutTable then sizes the cards from the
 * root width and calls updateStacks to place the opponent row, the centre row and the own hand.
 * alignOpponentStack and alignOwnStack later refit one fan to its current card count. layoutTable
 * and updateStacks loop over both arrays without a null check, so they need ensureVisualDeck or
 * the createVisual methods to run first.
 */
package com.dorlara.app.games;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.dorlara.app.cards.CardEngine;
import com.dorlara.app.cards.CardMove;
import com.dorlara.app.cards.CardStack;
import com.dorlara.app.cards.CardView;
import com.dorlara.app.cards.PlayingCard;

import java.util.ArrayList;

public class GameEngine {

    /**
     * Card and stack ids start 0x10000 apart, so the 52 card slots (0x330000 to 0x330033) never
     * reach a stack id.
     */
    private static final class ViewIds {
        private static final int CARD_BASE = 0x330000;
        private static final int STACK_BASE = 0x340000;

        static int card(int slot) {
            return CARD_BASE + slot;
        }

        static int stack(int slot) {
            return STACK_BASE + slot;
        }
    }

    protected int          playerCount;
    protected AppCompatActivity activity;

    protected int          opponentCount;
    protected int          stackCount;
    protected int          ownStackIndex;
    protected int          drawStackIndex;
    protected int          playedStackIndex;
    /**
     * Set by ensureVisualDeck to the last stack, and drawStackIndex is given the same value, so
     * the deck is also the draw stack.
     */
    protected int          deckStackIndex;

    /**
     * Zero until layoutTable runs, and then one sixth of the root width; every layout formula
     * below scales from it.
     */
    protected int          cardWidth;
    protected int          cardHeight;

    /**
     * The y of the opponent row, taken from the margin passed to layoutTable.
     */
    protected int          topStackLevel;

    public int[] mirrorStackMap;
    public int[] slotOrder;
    public int[] slotIds = new int[]{1,2,3,4};

    /**
     * Leaves activity null and playerCount at 0.
     */
    public GameEngine() {
    }

    public GameEngine(AppCompatActivity activity, int playerCount){
        this.activity = activity;
        this.playerCount = playerCount;
    }

    public void onStart() {}
    public void onResume() {}
    public void onPause() {}

    // ── Stack queries ─────────────────────────────────────────────────────────
    public boolean isValidStack(int s)     { return true; }
    /**
     * This is true for the deck stack as well, since ensureVisualDeck gives drawStackIndex the
     * deck's index.
     */
    public boolean isDrawStack(int s)      { return s == drawStackIndex; }
    public boolean canPlaceCard(CardStack st, PlayingCard c) { return true; }
    public int  getDrawCount()             { return 0; }

    public ArrayList<CardStack> getStacks() { return new ArrayList<>(); }

    /**
     * After ensureVisualDeck, slot 0 is the first opponent's stack.
     */
    public CardStack getFirstStack() {
        return CardEngine.allStacks != null && CardEngine.allStacks.length > 0
                ? CardEngine.allStacks[0] : null;
    }

    public int getOwnStackIndex()      { return ownStackIndex;      }
    public int getDrawStackIndex()     { return drawStackIndex;     }
    public int getPlayedStackIndex()   { return playedStackIndex;   }

    /**
     * Fits opponent i's fan inside its share of the width, e.g. width 1080, cardWidth 180, 3
     * opponents, 10 cards: tile 360, cap 309.6, overlap 18 makes fan 342, compressed to 14.4
     * giving fan 309.6; for i=1, startX = 385.2, within the clamp range 374.4 to 396, and the
     * spread limit is 694.
     */
    public void alignOpponentStack(RelativeLayout root, int i, int cardCount) {
        if (CardEngine.allStacks == null || i < 0 || i >= opponentCount || i >= CardEngine.allStacks.length)
            return;

        // No division by zero: when opponentCount is 0 the guard above has already returned,
        // because every i ≥ 0 fails i < opponentCount.
        int tileSize     = Math.max(1, Math.max(1, root.getWidth()) / opponentCount);
        int safeCardCount = Math.max(1, cardCount);

        float margin = cardWidth * 0.08f;                            // small inset so cards never touch the tile edge
        // The share of the tile a fan may fill grows from 0.75 of the tile for one opponent to
        // 0.82 for four or more.
        float maxVisibleWidth = tileSize * (opponentCount >= 4 ? 0.82f : opponentCount == 3 ? 0.86f : opponentCount == 2 ? 0.90f : 0.75f);
        // The cap never drops below one card width, so a single card always fits.
        maxVisibleWidth = Math.max(cardWidth, maxVisibleWidth);

        // fan tightly when more cards; opponents can have many cards
        float overlap = safeCardCount <= 4 ? cardWidth * 0.28f : safeCardCount <= 8 ? cardWidth * 0.18f : cardWidth * 0.10f;
        float fanWidth = cardWidth + (safeCardCount - 1) * overlap;

        // if too wide, compress overlap so the fan fits the visible tile
        if (fanWidth > maxVisibleWidth && safeCardCount > 1) {
            // The overlap never goes below 4% of a card, so with very many cards the fan can still
            // be wider than the cap.
            overlap  = Math.max(cardWidth * 0.04f, (maxVisibleWidth - cardWidth) / (safeCardCount - 1));
            fanWidth = cardWidth + (safeCardCount - 1) * overlap;
        }

        float tileLeft = i * tileSize;
        float startX   = tileLeft + (tileSize - fanWidth) / 2f;

        // keep the ENTIRE fan inside this player's tile (left margin → right margin)
        float minX = tileLeft + margin;
        float maxX = tileLeft + tileSize - fanWidth - margin;
        // The clamp applies only when the tile has room for the fan plus both margins; otherwise
        // the centred startX stays as it is.
        if (maxX >= minX) startX = Math.max(minX, Math.min(startX, maxX));

        CardStack stack = CardEngine.allStacks[i];

        stack.setSpreadDirection(CardStack.SpreadDirection.RIGHT);
        stack.setDefaultSpacing(overlap);
        // The spread limit is the fan's right edge.
        stack.setSpreadLimit((int) (startX + fanWidth));
        stack.setViewX(startX);
        stack.layoutCardsInstant();
    }

    /**
     * Centres the hand within 75% of the root width, e.g. width 1080, cardWidth 180, 8 cards:
     * overlap 99 makes fan 873 > 810, so overlap becomes 630 / 7 = 90, the fan is 810 wide, and
     * startX is 135.
     */
    public void alignOwnStack(RelativeLayout root, int cardCount) {
        if (CardEngine.allStacks == null || ownStackIndex < 0 || ownStackIndex >= CardEngine.allStacks.length)
            return;

        int rootWidth = Math.max(1, root.getWidth());
        int safeCardCount = Math.max(1, cardCount);

        float overlap = cardWidth * 0.55f;
        float maxFanWidth = rootWidth * 0.75f;
        float fanWidth = cardWidth + (safeCardCount - 1) * overlap;

        // if too wide, compress overlap so the fan fits within 75% of the width
        if (fanWidth > maxFanWidth && safeCardCount > 1) {
            overlap = (maxFanWidth - cardWidth) / (safeCardCount - 1);
            fanWidth = maxFanWidth;
        }

        float startX = (rootWidth - fanWidth) / 2f;

        CardStack stack = CardEngine.allStacks[ownStackIndex];
        stack.setSpreadDirection(CardStack.SpreadDirection.RIGHT);
        stack.setDefaultSpacing(overlap);
        // The limit is derived from overlap × (cards + 1), not from fanWidth; with 3 uncompressed
        // cards it is startX + 396 while the fan is only 378 wide.
        stack.setSpreadLimit((int) (startX + overlap * (safeCardCount + 1)));
        stack.setViewX(startX);
        stack.layoutCardsInstant();
    }

    // shifts the stack horizontally so its bounds are centered on the given x
    private void centerStackBoundsInTile(CardStack stack, float centerX) {
        float shift = centerX - stack.getBounds().centerX();
        // Shifts under half a pixel are ignored, so no relayout happens.
        if (Math.abs(shift) < 0.5f) {
            return;
        }
        stack.setViewX(stack.getViewX() + shift);
        stack.setSpreadLimit((int) (stack.getSpreadLimit() + shift));
        stack.layoutCardsInstant();
    }

    /**
     * Fixed defaults: play is always allowed, and there are no moves, no win and no game over.
     */
    public boolean canPlay()                                                   { return true;  }
    public boolean canPass()                                                   { return false; }
    public boolean canSkip()                                                   { return false; }
    public boolean canDraw()                                                   { return false; }
    public boolean hasMoves()                                                  { return false; }
    public boolean hasWon()                                                    { return false; }
    public boolean isStalemate()                                               { return false; }
    public boolean isOver()                                                    { return false; }
    public boolean isReadyAt(long delay)                                       { return true;  }
    public int     getTurnCount()                                              { return 0;     }
    public int     getScore()                                                  { return 0;     }
    public int     evaluate(ArrayList moves, int[] sc, int[] cc, boolean max)  { return 0;     }

    public void onDeal()      {}
    public void onTurnEnd()   {}
    public void onRoundEnd()  {}
    public void onGameEnd()   {}
    public void resetRound()  {}
    public void attachLayout(RelativeLayout root) {}

    // ── Solitaire deal, undo and win paths (never taken at the card table) ──
    public void undo()                        {}
    public boolean canDeal()                  { return false; }
    public int  deal()                        { return 0;     }
    public boolean isFinished()               { return false; }
    /**
     * Uses the deck index set by ensureVisualDeck; before that call, deckStackIndex is 0 and this
     * returns the first stack.
     */
    public CardStack getDealStack()           { return CardEngine.allStacks[deckStackIndex]; }
    public void mirrorLayout(RelativeLayout root) {}
    public boolean hasSideImages()            { return false; }
    public boolean hasPlayerActed()           { return false; }
    public void onGameFinished()              {}
    public void prepareDeal()                 {}
    public void layoutDeal()                  {}
    public void saveState()                   {}
    public void commitState()                 {}
    public boolean isSolved()                 { return false; }
    public boolean canAutoComplete()          { return false; }
    public int  getMaxTableauId()             { return -1;    }
    public int  getLastTableauId()            { return -1;    }
    public void onMoveCompleted()             {}
    public boolean hasStock()                 { return false; }
    public int  dealFromStock()               { return 0;     }
    public boolean isBusy()                   { return false; }
    public void refreshState()                {}

    public CardMove findMove(ArrayList moves) { return null; }
    /**
     * Passes an empty list to findMove, which in the base class returns null.
     */
    public CardMove findMove()                { return findMove(new ArrayList()); }
    public CardMove findNextMove()            { return null; }
    public CardMove getHintMove()             { return null; }
    public CardMove getComputerMove()         { return null; }
    public CardMove getBestMove()             { return null; }

    // ── Layout ────────────────────────────────────────────────────────────────
    public void layoutTable(RelativeLayout root, boolean includeOpponents, int margin) {
        topStackLevel = margin;
        cardWidth     = Math.max(1, root.getWidth()) / 6;
        cardHeight    = (int)(cardWidth * 1.5f);

        RelativeLayout.LayoutParams cardLp =
                new RelativeLayout.LayoutParams(cardWidth, cardHeight);

        for (PlayingCard c : CardEngine.allCards) {
            // Each view gets its own copy of the params, so a later change to one view's params
            // leaves the others as they are.
            c.view.setLayoutParams(new RelativeLayout.LayoutParams(cardLp));
        }
        for (CardStack s : CardEngine.allStacks) {
            s.view.setLayoutParams(new RelativeLayout.LayoutParams(cardLp));
            s.setCardWidth(cardWidth);
            s.setCardHeight(cardHeight);
            // updateStacks sets no spacing for the own stack, so it keeps this half-card spacing.
            s.setDefaultSpacing(cardWidth / 2f);
        }

        updateStacks(root, true);
    }

    /**
     * The branch order follows the indices from ensureVisualDeck: opponents come first, then draw,
     * played and own, which never coincide; a stack that matches none of them is still laid out.
     */
    public void updateStacks(RelativeLayout root, boolean includeOpponents) {
        int   rootWidth  = Math.max(1, root.getWidth());
        int   rootHeight = Math.max(1, root.getHeight());
        int   ownStackY  = (int)(rootHeight - cardHeight * 1.6f);
        // Centres the middle row between the opponent row and the hand, e.g. height 1920,
        // cardHeight 270, top 40: ownStackY 1488 and centerY 764, so the card's centre (899) is
        // halfway between 310 and 1488.
        int   centerY    = topStackLevel + cardHeight
                + (((ownStackY - (topStackLevel + cardHeight)) / 2) - (cardHeight / 2));

        for (int i = 0; i < CardEngine.allStacks.length; i++) {
            CardStack s = CardEngine.allStacks[i];

            // ── Opponent stacks ───────────────────────────────────────────────
            if (i < opponentCount) {
                // Opponent stacks exist only when opponentCount > 0, so this division is safe
                // here.
                int   tileSize = rootWidth / opponentCount;
                // Centres one card in the tile, e.g. 1080 wide with 3 opponents: tile 360, so
                // opponent 1 sits at x = 450.
                float stackX   = (tileSize * i) + (tileSize - cardWidth) / 2f;

                s.setSpreadDirection(CardStack.SpreadDirection.RIGHT);
                s.setDefaultSpacing(cardWidth / 4f);
                s.setSpreadLimit((int)(stackX + cardWidth));
                s.setViewY(topStackLevel);
                s.setViewX(stackX);

                // ── Draw stack ────────────────────────────────────────────────────
            } else if (i == drawStackIndex) {
                float spacing = cardWidth / 12f;

                s.setSpreadDirection(CardStack.SpreadDirection.RIGHT);
                s.setDefaultSpacing(spacing);
                // The draw stack sits two cards from the right edge, and the limit leaves room for
                // eight spacings past one card (width 1080: x 720, limit 1020).
                s.setSpreadLimit((int)(rootWidth - cardWidth * 2 + cardWidth + spacing * 8));
                s.setViewY(centerY);
                s.setViewX(rootWidth - cardWidth * 2);

                // ── Played stack ──────────────────────────────────────────────────
            } else if (i == playedStackIndex) {
                float spacing  = cardWidth / 8f;
                float stackX   = cardWidth;

                s.setSpreadDirection(CardStack.SpreadDirection.RIGHT);
                s.setDefaultSpacing(spacing);
                // The played stack starts one card from the left, and the limit allows four
                // spacings past one card (cardWidth 180: x 180, limit 450).
                s.setSpreadLimit((int)(stackX + cardWidth + spacing * 4));
                s.setViewY(centerY);
                s.setViewX(stackX);

                // ── Own stack ─────────────────────────────────────────────────────
            } else if (i == ownStackIndex) {
                int   desiredExtraCards = 4;
                // cardWidth / 3 is integer division, e.g. 180 gives 180 + 60 × 4 = 420 wide, with
                // x 330 and limit 930 on a 1080 root.
                int   desiredWidth      = cardWidth + cardWidth / 3 * desiredExtraCards;
                float stackX            = (rootWidth - desiredWidth) / 2f;

                s.setSpreadDirection(CardStack.SpreadDirection.RIGHT);
                s.setSpreadLimit((int)(stackX + desiredWidth + cardWidth));
                s.setViewY(ownStackY);
                s.setViewX(stackX);
            }

            s.layoutCardsInstant();
        }
    }

    /**
     * Empties the stacks and hides every card, but the views stay in the root so they can be
     * reused.
     */
    public void clearVisualStacks() {
        if (CardEngine.allStacks == null) return;

        for (CardStack stack : CardEngine.allStacks) {
            stack.clear();
        }

        if (CardEngine.allCards != null) {
            for (PlayingCard card : CardEngine.allCards) {
                card.view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each card slot i gets view id ViewIds.card(i); cards start hidden until cardFor or the game
     * shows them.
     */
    public void createVisualCards(RelativeLayout root) {
        CardEngine.allCards = new PlayingCard[52];
        for (int i = 0; i < CardEngine.allCards.length; i++) {
            PlayingCard c = new PlayingCard(i);
            CardView v = new CardView(root.getContext(), null, CardView.Type.CARD, ViewIds.card(i));
            v.setTag("engine_card");
            v.setScaleType(ImageView.ScaleType.FIT_XY);
            v.setVisibility(View.GONE);
            c.view = v;
            CardEngine.allCards[i] = c;
            root.addView(v);
        }
    }

    public void createVisualStacks(RelativeLayout root, int count) {
        // The views of the stacks being replaced leave the root, so no stale stack stays on show.
        if (CardEngine.allStacks != null) {
            for (CardStack old : CardEngine.allStacks) {
                if (old != null && old.view != null) root.removeView(old.view);
            }
        }
        stackCount = count;
        CardEngine.allStacks = new CardStack[stackCount];
        // Loaded before the loop, because setImage below uses CardStack.emptyStackImage.
        CardStack.loadStackBitmaps();
        for (int i = 0; i < stackCount; i++) {
            CardStack s = new CardStack(i);
            CardView v = new CardView(root.getContext(), null, CardView.Type.STACK, ViewIds.stack(i));
            v.setTag("engine_stack");
            v.setScaleType(ImageView.ScaleType.FIT_XY);
            s.view = v;
            s.setImage(CardStack.emptyStackImage);
            CardEngine.allStacks[i] = s;
            root.addView(v);
        }
    }

    /**
     * Derives the layout from the opponent count, e.g. 3 opponents: played 3, own 4, deck/draw 5,
     * six stacks in all; a count of 0 or less is treated as 1.
     */
    public void ensureVisualDeck(RelativeLayout root, int opponents) {
        int safeOpponents = Math.max(1, opponents);
        opponentCount = safeOpponents;
        playedStackIndex = safeOpponents;
        ownStackIndex = safeOpponents + 1;
        deckStackIndex = safeOpponents + 2;
        drawStackIndex = deckStackIndex;
        int neededStacks = safeOpponents + 3;

        // Only the first card is checked: views are rebuilt when they are missing or are attached
        // to a different root.
        boolean recreateCards = CardEngine.allCards == null
                || CardEngine.allCards.length == 0
                || CardEngine.allCards[0] == null
                || CardEngine.allCards[0].view == null
                || CardEngine.allCards[0].view.getParent() != root;

        // Stacks are also rebuilt when the needed count changes, e.g. when the number of opponents
        // changes.
        boolean recreateStacks = CardEngine.allStacks == null
                || CardEngine.allStacks.length != neededStacks
                || CardEngine.allStacks[0] == null
                || CardEngine.allStacks[0].view == null
                || CardEngine.allStacks[0].view.getParent() != root;

        if (recreateCards) createVisualCards(root);
        if (recreateStacks) createVisualStacks(root, neededStacks);
    }

    /**
     * Rank and suit are clamped to 1–13 and 1–4, then the card is found at (suit−1)×13 + rank−1,
     * e.g. rank 12, suit 3 gives slot 37; the same shared instance is returned each time and shown
     * face up.
     */
    public PlayingCard cardFor(int rank, int suit) {
        int safeSuit = Math.max(1, Math.min(4, suit));
        int safeRank = Math.max(1, Math.min(13, rank));
        PlayingCard c = CardEngine.allCards[((safeSuit - 1) * 13) + safeRank - 1];
        c.setRank(safeRank);
        c.setSuit(safeSuit);
        c.view.setVisibility(View.VISIBLE);
        c.showFace();
        return c;
    }

}
