package com.dorlara.app.cards;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * One pile on the table: its cards bottom to top, where it sits (viewX, viewY, in the table's
 * coordinates) and how it fans. Cards spread from the origin in the spread direction, each
 * spacing = min(defaultSpacing, (spreadLimit - origin) / (size + 1)) further, so a stack whose
 * limit is origin + overlap * (count + 1) spreads by exactly overlap, and a fuller stack closes up.
 */
public class CardStack {

    /**
     * NONE stacks every card on the origin with zero spacing.
     */
    public enum SpreadDirection { RIGHT, LEFT, DOWN, UP, NONE }

    /** The image of an empty stack, cut from the stack sheet by loadStackBitmaps. */
    public static Bitmap emptyStackImage;

    public CardView view;
    public final List<PlayingCard> cards = new ArrayList<>();

    private final int id;
    private SpreadDirection spreadDirection = SpreadDirection.RIGHT;
    private float defaultSpacing;
    private int spreadLimit;
    private float viewX;
    private float viewY;
    private int cardWidth;
    private int cardHeight;

    public CardStack(int id) {
        this.id = id;
    }

    public static void loadStackBitmaps() {
        if (CardEngine.imageFactory.isReady()) {
            emptyStackImage = CardEngine.imageFactory.getStackBackground(0, 0);
        }
    }

    public int getId() {
        return id;
    }

    public void setSpreadDirection(SpreadDirection direction) {
        // A null direction is stored as NONE.
        spreadDirection = direction == null ? SpreadDirection.NONE : direction;
    }

    public void setDefaultSpacing(float spacing) {
        defaultSpacing = spacing;
    }

    public void setSpreadLimit(int limit) {
        spreadLimit = limit;
    }

    public int getSpreadLimit() {
        return spreadLimit;
    }

    public void setViewX(float x) {
        viewX = x;
    }

    public float getViewX() {
        return viewX;
    }

    public void setViewY(float y) {
        viewY = y;
    }

    public float getViewY() {
        return viewY;
    }

    public void setCardWidth(int width) {
        cardWidth = width;
    }

    public void setCardHeight(int height) {
        cardHeight = height;
    }

    public int getCardHeight() {
        return cardHeight;
    }

    public void setImage(Bitmap bitmap) {
        if (view != null && bitmap != null) {
            view.setImageBitmap(bitmap);
        }
    }

    /** The spacing between neighbouring cards for the current size; a limit of 0 means none. */
    private float spacing() {
        if (spreadDirection == SpreadDirection.NONE) return 0f;
        // A limit of 0 means no limit: the default spacing holds at any size.
        if (spreadLimit == 0) return defaultSpacing;
        // Room is the distance from the origin to the limit in the spread direction. With viewX
        // 100, limit 400 and default 40, 5 cards give 300 / 6 = 50, so 40 is used. 9 cards give
        // 300 / 10 = 30. A limit behind the origin clamps to 0.
        float room;
        switch (spreadDirection) {
            case LEFT: room = viewX - spreadLimit; break;
            case DOWN: room = spreadLimit - viewY; break;
            case UP: room = viewY - spreadLimit; break;
            default: room = spreadLimit - viewX; break;
        }
        return Math.max(0f, Math.min(defaultSpacing, room / (cards.size() + 1)));
    }

    /** Where the card in the given slot (0 = bottom) sits. */
    public PointF getPositionFor(int slot) {
        // Spacing depends on the current size, so positions shift as cards are added or removed.
        float offset = slot * spacing();
        switch (spreadDirection) {
            case LEFT: return new PointF(viewX - offset, viewY);
            case DOWN: return new PointF(viewX, viewY + offset);
            case UP: return new PointF(viewX, viewY - offset);
            default: return new PointF(viewX + offset, viewY);
        }
    }

    /** A new rectangle around the base and every card, in table coordinates. */
    public RectF getBounds() {
        // An empty stack counts as one card, so the bounds always cover the base. Five cards at
        // spacing 30 reach 4 * 30 = 120 beyond one card's size.
        float extent = (Math.max(cards.size(), 1) - 1) * spacing();
        switch (spreadDirection) {
            case LEFT: return new RectF(viewX - extent, viewY, viewX + cardWidth, viewY + cardHeight);
            case DOWN: return new RectF(viewX, viewY, viewX + cardWidth, viewY + extent + cardHeight);
            case UP: return new RectF(viewX, viewY - extent, viewX + cardWidth, viewY + cardHeight);
            default: return new RectF(viewX, viewY, viewX + extent + cardWidth, viewY + cardHeight);
        }
    }

    /** Puts the base and every card in place at once, cards raised in list order. */
    public void layoutCardsInstant() {
        placeBase();
        for (int i = 0; i < cards.size(); i++) {
            PlayingCard card = cards.get(i);
            PointF position = getPositionFor(i);
            // The order index is set even without a view, so the model stays numbered 0..size-1.
            card.setOrderIndex(i);
            if (card.view == null) continue;
            // Ending any tracked animation first keeps a pending destination from overwriting this
            // position later.
            card.view.stopAnimationTracking();
            card.teleportTo(position.x, position.y);
        }
    }

    /** Moves every card to its place with an animation; the view lands there when it ends. */
    public void layoutCards() {
        placeBase();
        for (int i = 0; i < cards.size(); i++) {
            PlayingCard card = cards.get(i);
            PointF position = getPositionFor(i);
            card.setOrderIndex(i);
            if (card.view == null) continue;
            card.view.stopAnimationTracking();
            // Raising cards in list order leaves the top card drawn last.
            card.bringToFront();
            card.moveTo(position.x, position.y);
        }
    }

    private void placeBase() {
        // The base view is left where it is when there is no view or while
        // CardEngine.stopUiUpdates is set.
        if (view == null || CardEngine.stopUiUpdates) return;
        view.setX(viewX);
        view.setY(viewY);
    }

    /** Puts the card on top; its face is left as it is. */
    public void addCard(PlayingCard card) {
        cards.add(card);
        card.setStack(this);
        // A new card takes the top slot, size - 1.
        card.setOrderIndex(cards.size() - 1);
    }

    public void removeCard(PlayingCard card) {
        cards.remove(card);
        // The back-reference is cleared only if the card still points here, so a card already
        // moved to another stack keeps that stack.
        if (card.getStack() == this) {
            card.setStack(null);
        }
        // Renumbering keeps the indices 0..size-1 after a removal from the middle.
        for (int i = 0; i < cards.size(); i++) {
            cards.get(i).setOrderIndex(i);
        }
    }

    /** Takes the card out of the list only: no relayout, no reindexing. */
    public void removeCardSilently(PlayingCard card) {
        // The card's stack and the other cards' indices are left as they are; the caller must set
        // them.
        cards.remove(card);
    }

    public void clear() {
        for (PlayingCard card : cards) {
            if (card.getStack() == this) {
                card.setStack(null);
            }
        }
        cards.clear();
    }

    public int size() {
        return cards.size();
    }

    public int indexOf(PlayingCard card) {
        return cards.indexOf(card);
    }

    public PlayingCard getCardAt(int index) {
        return cards.get(index);
    }

    public PlayingCard topCard() {
        return cards.isEmpty() ? null : cards.get(cards.size() - 1);
    }

    /** Mirrors the stack across the table's width (right-to-left layouts). */
    public void mirrorLayout(RelativeLayout root) {
        // With width 1080, viewX 100 and card width 150, the new viewX is 830. UP and DOWN keep
        // their direction. Mirroring twice restores the layout.
        viewX = root.getWidth() - viewX - cardWidth;
        if (spreadDirection == SpreadDirection.RIGHT) spreadDirection = SpreadDirection.LEFT;
        else if (spreadDirection == SpreadDirection.LEFT) spreadDirection = SpreadDirection.RIGHT;
        if (spreadLimit != 0) spreadLimit = root.getWidth() - spreadLimit;
    }

    public void updateSideImage() {
        setImage(emptyStackImage);
    }

    public void saveCardOrder() {
        ArrayList<Integer> indices = new ArrayList<>();
        for (PlayingCard card : cards) {
            indices.add(card.getCardIndex());
        }
        // Card indices are saved bottom to top under this stack's id.
        CardEngine.settings.saveStack(indices, id);
    }
}
