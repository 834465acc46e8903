package com.dorlara.app.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The view of one card or of a stack's base. A move animation only translates the drawing, so the
 * destination handed to moveAfterAnimation is where the view is put when the animation ends.
 */
public class CardView extends AppCompatImageView {

    public enum Type { CARD, STACK }

    private final Type type;
    private boolean animating;
    private boolean hasDestination;
    private float destinationX;
    private float destinationY;
    // A view that is not drawn (hidden, off screen) never ends its animation by itself, so the end
    // is also posted for when the animation's time is up.
    private final Runnable endWhenDue = this::finishAnimation;

    public CardView(Context context, AttributeSet attrs, Type type, int id) {
        super(context, attrs);
        this.type = type;
        setId(id);
    }

    public Type getType() {
        return type;
    }

    public boolean isAnimating() {
        return animating;
    }

    /** Records where the view goes once the animation about to start ends. */
    public void moveAfterAnimation(float x, float y) {
        destinationX = x;
        destinationY = y;
        hasDestination = true;
    }

    @Override
    public void startAnimation(Animation animation) {
        super.startAnimation(animation);
        // The flag is set here as well as in onAnimationStart, because a view that is not drawn
        // never gets that callback.
        animating = true;
        // Dropping the end posted for an earlier animation keeps it from cutting this one short.
        removeCallbacks(endWhenDue);
        // The extra 50 ms lets a drawn view normally end through onAnimationEnd first. The later
        // call then finds nothing left to do.
        postDelayed(endWhenDue, animation.getStartOffset() + animation.getDuration() + 50);
    }

    @Override
    protected void onAnimationStart() {
        super.onAnimationStart();
        animating = true;
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        finishAnimation();
    }

    /** Cancels a running animation and puts the view at its destination, so a drag starts there. */
    public void stopAnimationTracking() {
        // This also applies a destination recorded for an animation that never started.
        if (animating || hasDestination) {
            finishAnimation();
        }
    }

    private void finishAnimation() {
        removeCallbacks(endWhenDue);
        animating = false;
        // Clearing the animation before setting X and Y keeps its translation from being added to
        // the new position.
        if (getAnimation() != null) {
            clearAnimation();
        }
        if (hasDestination) {
            // The flag is cleared first, so the destination is applied once.
            hasDestination = false;
            setX(destinationX);
            setY(destinationY);
        }
    }
}
