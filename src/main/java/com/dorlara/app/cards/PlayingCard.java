/*
 * Models one playing card: its index fixes a suit and a rank, and it holds face-up, selected and
 * highlight flags, a link to its CardStack and the CardView that draws it. All cards share a
 * static table of face bitmaps and one back bitmap, which reloadCardFaces and reloadCardBacks fill
 * from CardEngine.imageFactory and CardEngine.settings, so those must run before showFace or
 * showBack draws anything. While CardEngine.stopUiUpdates is set, flags still change but view
 * updates are skipped.
 */
package com.dorlara.app.cards;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;

import java.util.ArrayList;
import java.util.List;

public class PlayingCard {
    private static Bitmap[] cardFaceBitmaps = new Bitmap[52];
    public static Bitmap cardBackBitmap;
    private PointF savedPosition = new PointF();
    private CardStack stack;

    public CardView view;

    private boolean highlighted = false;
    private boolean locked = false;
    private boolean faceUp;
    private boolean selected;

    private int zoneIndex;
    private int orderIndex;
    private int cardIndex;
    private int suit;
    private int rank;

    /**
     * For a non-negative index, suit runs 1 to 4 and rank 1 to 13. For example, index 27 gives
     * suit 27 / 13 + 1 = 3 and rank 27 % 13 + 1 = 2, and index 60 wraps through % 52 to suit 1,
     * rank 9, the same as index 8.
     */
    public PlayingCard(int index) {
        cardIndex = index;
        suit = (index%52)/13 + 1;
        rank = index%13 + 1;
    }

    public static void reloadCardBacks() {
        cardBackBitmap = CardEngine.imageFactory.getCardBack(CardEngine.settings.getCardBackColumn(), CardEngine.settings.getCardBackRow());
        if (CardEngine.allCards != null) {
            for (PlayingCard card : CardEngine.allCards) {
                // Only face-down cards get the back image. Face-up cards keep their face.
                if (!card.isFaceUp()) {
                    card.showBack();
                }
            }
        }
    }

    public static void reloadCardFaces() {
        // The table has four blocks of 13, one per suit. When settings.isFourColorCards() is true,
        // block 0 is read from image row 1 and block 3 from row 5; otherwise they come from rows 0
        // and 4. Blocks 1 and 2 always use rows 2 and 3.
        int firstSuitRow = 1;
        boolean fourColor =CardEngine.settings.isFourColorCards();

        if (!fourColor) {
            firstSuitRow = 0;
        }

        for (int i = 0; i < 13; i++) {
            cardFaceBitmaps[i] = CardEngine.imageFactory.getCardFace(i, firstSuitRow);
            cardFaceBitmaps[i + 13] = CardEngine.imageFactory.getCardFace(i, 2);
            cardFaceBitmaps[i + 2 * 13] = CardEngine.imageFactory.getCardFace(i, 3);
            cardFaceBitmaps[i + 3 * 13] = CardEngine.imageFactory.getCardFace(i,(fourColor? 5 : 4));
        }
        if (CardEngine.allCards != null) {
            for (PlayingCard card : CardEngine.allCards) {
                // This is the counterpart of reloadCardBacks. Only face-up cards are given a face
                // image.
                if (card.isFaceUp()) {
                    card.showFace();
                }
            }
        }
    }

    public static void syncVisibilityState() {
        // Each card gets one state, in allCards order: 0 is face down, 1 is face up and 2 is
        // selected, which wins over the face flag. CardEngine.allCards must be set before this
        // runs.
        ArrayList<Integer> visibilityState = new ArrayList<>(CardEngine.allCards.length);
        for (PlayingCard card : CardEngine.allCards) {
            int state = card.faceUp ? 1 : 0;
            if (card.selected)
                state = 2;
            visibilityState.add(state);
        }
        CardEngine.settings.saveCardVisibility(visibilityState);
    }

    public void setOrderIndex(int index) {
        orderIndex = index;
    }

    public void setImage(Bitmap bmp) {
        if (CardEngine.stopUiUpdates)
            return;
        view.setImageBitmap(bmp);
    }

    /**
     * A red tint at alpha 32 in SRC_ATOP mode colours only the card's own opaque pixels, and
     * clearing first drops any earlier filter.
     */
    public void applyHighlight() {
        if (highlighted || locked)
            return;
        view.clearColorFilter();
        view.setColorFilter(Color.argb(32, 255, 0, 0), PorterDuff.Mode.SRC_ATOP);
        highlighted = true;
    }

    public void moveTo(float x, float y) {
        // A selected card is placed at once by teleportTo, so its view already sits at (x, y) and
        // the equality check below returns without starting an animation.
        if (selected) {
            teleportTo(x, y);
        }
        if (CardEngine.stopUiUpdates || (view.getX() == x && view.getY() == y))
            return;
        CardEngine.animController.animateMoveAbsolute(this, x, y);
    }

    public void teleportTo(float x, float y) {
        if (CardEngine.stopUiUpdates)
            return;
        view.bringToFront();
        view.setX(x);
        view.setY(y);
    }

    public void setStack(CardStack stack) {
        this.stack = stack;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setSuit(int suit) {
        this.suit = suit;
    }

    //Can the card go to that stack?
    public boolean canMoveTo(CardStack dest) {
        if (CardEngine.settings.isFreeDrag()) {
            return true;
        }

        // The game engine's canPlaceCard must always agree. The card and the destination's top
        // card must also be face up, with an empty destination allowed, unless auto-complete is
        // running, which skips those face checks.
        if (((this.isFaceUp() && (dest.size() == 0 || dest.topCard().isFaceUp())) || CardEngine.autoComplete.isRunning()) && CardEngine.gameEngine.canPlaceCard(dest, this))
            return true;

        return false;
    }

    public void bringToFront() {
        if (CardEngine.stopUiUpdates)
            return;
        view.bringToFront();
    }

    /**
     * Flips the faceUp flag. The image is only swapped when UI updates are allowed.
     */
    public void toggleFace() {
        if (isFaceUp())
            setFaceDown();
        else
            setFaceUp();
    }

    public void setFaceDown() {
        // The flag is set before the stopUiUpdates check, so the model stays correct even when the
        // image is not swapped; setFaceUp works the same way.
        faceUp = false;
        if (CardEngine.stopUiUpdates)
            return;
        showBack();
    }

    public void setFaceUp() {
        faceUp = true;
        if (CardEngine.stopUiUpdates)
            return;
        showFace();
    }

    /**
     * Flips the faceUp flag and records the move with the score manager in the matching
     * direction. Only the branch that sets the flag also records the card in moveHistory.
     */
    public void flipAnimated() {
        if (isFaceUp()) {
            faceUp = false;
            CardEngine.scoreManager.recordMoveBackwardSingle(this, getStack());
            if (!CardEngine.stopUiUpdates) {
                CardEngine.animController.animateToMiddle(this, false);
            }
        } else {
            faceUp = true;
            CardEngine.scoreManager.recordMoveForwardSingle(this, getStack());
            CardEngine.moveHistory.recordFlippedCard(this);
            if (!CardEngine.stopUiUpdates) {
                CardEngine.animController.animateToMiddle(this, true);
            }
        }
    }

    public int getSuit() {
        return suit;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public int getCardIndex() {
        return cardIndex;
    }

    public int getIndexInStack() {
        return getStack().indexOf(this);
    }

    public CardStack getStack() {
        return stack;
    }

    public int getStackId() {
        return stack.getId();
    }

    public int getRank() {
        return rank;
    }

    public int getZoneIndex() {
        return zoneIndex;
    }

    public float getViewX() {
        return view.getX();
    }

    public float getViewY() {
        return view.getY();
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isFaceUp() {
        return faceUp;
    }

    public void detach() {
        if (stack != null) {
            stack.removeCard(this);
            stack = null;
        }
    }

    public void clearHighlight() {
		if (highlighted) {
			view.clearColorFilter();
			highlighted = false;
		}
	}

    /**
     * Puts the view back where the last savePosition call found it, or at (0, 0) if none was made.
     * Unlike teleportTo, it does not check stopUiUpdates.
     */
    public void restorePosition() {
        view.setX(savedPosition.x);
        view.setY(savedPosition.y);
    }

    public void savePosition() {
        savedPosition.x = view.getX();
        savedPosition.y = view.getY();
    }

    public void showBack() {
        setImage(cardBackBitmap);
    }

    public void showFace() {
        // For example, suit 3 and rank 2 give (3 - 1) * 13 + 2 - 1 = 27. setSuit, setSuitValue and
        // setRank change which face is drawn here, but not cardIndex.
        setImage(cardFaceBitmaps[(suit - 1) * 13 + rank - 1]);
    }

    public void setSuitValue(int suit) {
        this.suit = suit;
    }
}
