/*
 * Drives card motion for the game screen through two Android animation systems. View animations
 * (TranslateAnimation and XML fades) move cards with distance-based durations, and inflated
 * AnimatorSets turn cards through the middle. Several methods start a chain in which an inner
 * listener starts the next step when one ends, such as slot move, then fade out, then fade in at
 * the saved position. gatherCardsToCenter and PhaseCallback share the phase field and phaseTimer
 * to run a two-step sequence: pull unselected cards to the centre, then after a timer tick send
 * them just outside the layout edges.
 */
package com.dorlara.app.engine;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.graphics.PointF;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import com.dorlara.app.R;
import com.dorlara.app.activity.GameManager;
import com.dorlara.app.cards.CardEngine;
import com.dorlara.app.cards.CardStack;
import com.dorlara.app.cards.CardView;
import com.dorlara.app.cards.PlayingCard;

import java.util.Random;

/**
 * Orchestrates deal and gather animations.
 */
public class CardAnimator {
    /**
     * Divisor for move durations, read once from settings at construction; a later settings change
     * is not seen by this instance.
     */
    private float speed;
    private GameManager gameManager;
    /**
     * Step of the gather-and-scatter sequence: 1 means the next timer tick scatters cards, and any
     * other value means the sequence ends on that tick.
     */
    int phase = 1;
    /**
     * Timer whose ticks run PhaseCallback.onReady; it is scheduled by gatherCardsToCenter and
     * again by the callback itself.
     */
    public ActionTimer phaseTimer;

    public CardAnimator(GameManager gameManager) {
        this.speed = CardEngine.settings.getAnimationSpeed();
        this.gameManager = gameManager;
        this.phaseTimer = new ActionTimer(gameManager, new PhaseCallback());
    }

    /**
     * Plays card_from_middle on the card view. FromMiddleListener switches the card to face or
     * back as soon as the animator starts. ToMiddleListener also calls this when card_to_middle
     * ends.
     */
    public void animateFromMiddle(PlayingCard card, boolean faceUp) {
        AnimatorSet animatorSet = (AnimatorSet) AnimatorInflater
                .loadAnimator(this.gameManager, R.animator.card_from_middle);
        animatorSet.addListener(new FromMiddleListener(faceUp, card));
        animatorSet.setTarget(card.view);
        animatorSet.start();
    }

    /**
     * FadeOutListener hides the view when this ends and then starts animateFadeIn, so a fade-in
     * always follows.
     */
    public void animateFadeOut(PlayingCard card) {
        Animation animation = AnimationUtils.loadAnimation(this.gameManager.getApplicationContext(),
                R.anim.card_fade_out);
        animation.setAnimationListener(new FadeOutListener(card));
        card.view.startAnimation(animation);
    }

    /**
     * FadeInListener restores the card's saved position and makes it visible as this starts, which
     * ends the chain begun by animateMoveToSlot.
     */
    public void animateFadeIn(PlayingCard card) {
        final Animation animation = AnimationUtils.loadAnimation(this.gameManager.getApplicationContext(),
                R.anim.card_fade_in);
        animation.setAnimationListener(new FadeInListener(card));
        card.view.startAnimation(animation);
    }

    /**
     * Moves a card to a stack slot, then fades it out and back in at the position saved here, so
     * the card ends where it started. savePosition must run before the move because the fade-in
     * restores it. TranslateAnimation only draws the view shifted, so MoveToSlotListener writes
     * the real x and y at the end.
     */
    public void animateMoveToSlot(final PlayingCard card, final int slotIndex, final CardStack stack) {
        card.bringToFront();
        card.savePosition();
        PointF target = stack.getPositionFor(slotIndex);
        float deltaX = target.x - card.view.getX();
        float deltaY = target.y - card.view.getY();
        // Straight-line distance in pixels, truncated to int, from the card's current top-left
        // corner to the slot's.
        int distance = (int) Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, deltaX, 0.0f, deltaY);
        try {
            // Duration is the distance in card widths times 100 ms, divided by speed. For example,
            // 300 px with a 100 px card at speed 1.5 gives 300*100/100 = 300, then 300/1.5 = 200
            // ms. The int division throws ArithmeticException when the view width is zero, which
            // falls back to 100 ms.
            translateAnimation.setDuration((long) (((distance * 100) / card.view.getWidth()) / this.speed));
        } catch (ArithmeticException e) {
            translateAnimation.setDuration(100L);
            Log.e("Animate moveCard()", e.toString());
        }
        translateAnimation.setAnimationListener(new MoveToSlotListener(stack, slotIndex, card));
        card.view.startAnimation(translateAnimation);
    }

    /**
     * Returns true as soon as any card view reports it is animating; a null card array counts as
     * idle.
     */
    public boolean hasActiveCardAnimation() {
        PlayingCard[] cards = CardEngine.allCards;
        if (cards != null) {
            for (PlayingCard card : cards) {
                if (card.view.isAnimating()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isAnimating() {
        return hasActiveCardAnimation();
    }

    /**
     * Plays card_to_middle on the card. ToMiddleListener starts animateFromMiddle when it ends, so
     * the two animators run back to back with the same faceUp value.
     */
    public void animateToMiddle(PlayingCard card, boolean faceUp) {
        AnimatorSet animatorSet = (AnimatorSet) AnimatorInflater
                .loadAnimator(this.gameManager, R.animator.card_to_middle);
        animatorSet.addListener(new ToMiddleListener(card, faceUp));
        animatorSet.setTarget(card.view);
        animatorSet.start();
    }

    /**
     * Slides the card to an absolute layout position. moveAfterAnimation receives the target
     * before the animation starts. The duration uses the same formula and 100 ms fallback as
     * animateMoveToSlot.
     */
    public void animateMoveAbsolute(PlayingCard card, float x, float y) {
        CardView cardView = card.view;
        int distance = (int) Math.sqrt(Math.pow(x - cardView.getX(), 2.0d) +
                Math.pow(y - cardView.getY(), 2.0d));
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, x - cardView.getX(), 0.0f,
                y - cardView.getY());
        try {
            translateAnimation.setDuration((long) (((distance * 100) / card.view.getWidth()) / this.speed));
        } catch (ArithmeticException e) {
            translateAnimation.setDuration(100L);
            Log.e("Animate moveCard()", e.toString());
        }
        translateAnimation.setFillEnabled(true);
        cardView.moveAfterAnimation(x, y);
        cardView.startAnimation(translateAnimation);
    }

    /**
     * Same slide as animateMoveAbsolute, but a selected card is left in place. The duration is not
     * divided by speed, and the fallback is 200 ms: 300 px with a 100 px card takes 300 ms at any
     * speed setting.
     */
    public void animateMoveAbsoluteNoSelect(PlayingCard card, float x, float y) {
        CardView cardView = card.view;
        if (card.isSelected()) {
            return;
        }
        int distance = (int) Math.sqrt(Math.pow(x - cardView.getX(), 2.0d) +
                Math.pow(y - cardView.getY(), 2.0d));
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, x - cardView.getX(), 0.0f,
                y - cardView.getY());
        try {
            translateAnimation.setDuration((distance * 100) / card.view.getWidth());
        } catch (ArithmeticException e) {
            translateAnimation.setDuration(200L);
            Log.e("Animate moveCard()", e.toString());
        }
        translateAnimation.setFillEnabled(true);
        cardView.moveAfterAnimation(x, y);
        cardView.startAnimation(translateAnimation);
    }

    /**
     * Calls stopAnimationTracking on every card view; cancelAnimations routes here.
     */
    public void stopAllAnimations() {
        for (PlayingCard card : CardEngine.allCards) {
            card.view.stopAnimationTracking();
        }
    }

    public void animateMoveToStackEnd(PlayingCard card, CardStack stack) {
        // A slot index equal to the stack size is the slot one past the current top card; for
        // example, a stack of 4 cards targets slot 4.
        animateMoveToSlot(card, stack.size(), stack);
    }

    public void cancelAnimations() {
        stopAllAnimations();
    }

    /**
     * ButtonFadeInListener makes the auto-complete button visible when this fade starts.
     */
    public void animateButtonFadeIn() {
        Animation animation = AnimationUtils.loadAnimation(this.gameManager.getApplicationContext(),
                R.anim.button_fade_in);
        animation.setAnimationListener(new ButtonFadeInListener());
        this.gameManager.autoCompleteButton.startAnimation(animation);
    }

    /**
     * First step of the gather-and-scatter sequence. Every unselected card slides to the layout
     * centre, the gather sound plays, and the phase timer is scheduled so PhaseCallback scatters
     * the cards on its next tick.
     */
    public void gatherCardsToCenter() {
        float targetX;
        float targetY;
        if (CardEngine.allCards.length > 0) {
            // Subtracting half the first card's size puts each card's centre on the layout centre.
            // For example, a 1080x1920 layout with a 100x150 card gives 540-50 = 490 and 960-75 =
            // 885. Every card uses the first card's size.
            targetX = (this.gameManager.mainGameLayout.getWidth() / 2) - (CardEngine.allCards[0].view.getWidth() / 2);
            targetY = (this.gameManager.mainGameLayout.getHeight() / 2) - (CardEngine.allCards[0].view.getHeight() / 2);
        } else {
            // With no cards the plain centre is used and the loop does nothing, but the sound and
            // the timer still run.
            targetX = this.gameManager.mainGameLayout.getWidth() / 2;
            targetY = this.gameManager.mainGameLayout.getHeight() / 2;
        }
        for (PlayingCard card : CardEngine.allCards) {
            animateMoveAbsoluteNoSelect(card, targetX, targetY);
        }
        CardEngine.cardSounds.onCardsGathered();
        this.phaseTimer.scheduleDelayed();
    }

    /**
     * Computes one target per card just outside the layout, then slides each unselected card to
     * its target. Targets fill the right edge top to bottom, then the bottom edge left to right,
     * then the left edge and the top edge, and then restart at the right edge, so a large deck
     * wraps round more than once.
     */
    public void dealCardsToEdge() {
        Random random = new Random();
        int width = CardEngine.allCards.length > 0 ? CardEngine.allCards[0].view.getWidth() : 0;
        int height = CardEngine.allCards.length > 0 ? CardEngine.allCards[0].view.getHeight() : 0;
        PointF[] targets = new PointF[CardEngine.allCards.length];
        // Walks the edges in order: right, bottom, left, top
        int offset = 0;
        // Side 0 is the right wall. Its branch is the third one, which takes every value other
        // than 1, 2 and 3.
        int side = 0;
        for (int i = 0; i < CardEngine.allCards.length; i++) {
            if (side == 1) {
                // Bottom wall
                targets[i] = new PointF(offset, this.gameManager.mainGameLayout.getHeight() + height);
                if ((offset += width) >= this.gameManager.mainGameLayout.getWidth()) {
                    offset = random.nextInt(width);
                    side = 2; // Left wall
                }
            } else if (side == 2) {
                // Left wall
                targets[i] = new PointF(-width, offset);
                if ((offset += height) >= this.gameManager.mainGameLayout.getHeight()) {
                    offset = random.nextInt(height);
                    side = 3; // Top wall
                }
            } else if (side != 3) {
                // Right wall
                targets[i] = new PointF(this.gameManager.mainGameLayout.getWidth(), offset);
                if ((offset += height) >= this.gameManager.mainGameLayout.getHeight()) {
                    // Take a layout 1000 px high with a 150 px card. The right wall gets offsets
                    // 0, 150, ..., 900 (seven cards). After the seventh card the offset reaches
                    // 1050, so the bottom wall starts at a random x from 0 to 149.
                    offset = random.nextInt(height);
                    side = 1; // Bottom wall
                }
            } else {
                // Top wall
                targets[i] = new PointF(offset, -height);
                if ((offset += width) >= this.gameManager.mainGameLayout.getWidth()) {
                    offset = random.nextInt(width);
                    side = 0;
                }
            }
        }
        for (int i = 0; i < CardEngine.allCards.length; i++) {
            animateMoveAbsoluteNoSelect(CardEngine.allCards[i], targets[i].x, targets[i].y);
        }
    }

    // Hooks that do nothing in this class:
    public void onDealFinished(boolean playerActedThisGame) {}
    public void onDealInstant() {}
    public void onSaveState() {}
    public void onShuffleAndDeal() {}
    public void onGameWon() {}
    public void onWinStart() {}

    /**
     * Links the two turning animators: when card_to_middle ends, card_from_middle starts for the
     * same card and faceUp value.
     */
    class ToMiddleListener implements Animator.AnimatorListener {
        final PlayingCard card;
        final boolean faceUp;

        ToMiddleListener(PlayingCard card, boolean faceUp) {
            this.card = card;
            this.faceUp = faceUp;
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }

        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            CardAnimator.this.animateFromMiddle(this.card, this.faceUp);
        }
    }

    /**
     * Handles each phaseTimer tick. In phase 1 it scatters the cards, sets phase 2 and schedules
     * another tick. In any other phase it resets to 1 and calls gameManager.doNothing, which ends
     * the sequence.
     */
    class PhaseCallback implements ActionTimer.ActionCallback {

        @Override
        public boolean shouldDelay() {
            return false;
        }

        PhaseCallback() {
        }

        @Override
        public void onReady() {
            if (CardAnimator.this.phase == 1) {
                CardAnimator.this.dealCardsToEdge();
                CardAnimator.this.phase = 2;
                CardAnimator.this.phaseTimer.scheduleDelayed();
                return;
            }
            CardAnimator.this.phase = 1;
            CardAnimator.this.gameManager.doNothing();
        }
    }

    /**
     * Ends a slot move by writing the slot's coordinates to the view, since the translate
     * animation does not move it, and then starts the fade-out step.
     */
    class MoveToSlotListener implements Animation.AnimationListener {
        final PlayingCard card;
        final int slotIndex;
        final CardStack stack;

        MoveToSlotListener(CardStack stack, int slotIndex, PlayingCard card) {
            this.stack = stack;
            this.slotIndex = slotIndex;
            this.card = card;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The slot position is read again here instead of reused from the start, so it
            // reflects the stack as it is when the move ends.
            PointF target = this.stack.getPositionFor(this.slotIndex);
            this.card.view.setX(target.x);
            this.card.view.setY(target.y);
            CardAnimator.this.animateFadeOut(this.card);
        }
    }

    /**
     * Chooses the shown side as card_from_middle starts; the other callbacks do nothing.
     */
    class FromMiddleListener implements Animator.AnimatorListener {
        final PlayingCard card;
        final boolean faceUp;

        FromMiddleListener(boolean faceUp, PlayingCard card) {
            this.faceUp = faceUp;
            this.card = card;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }

        @Override
        public void onAnimationStart(Animator animator) {
            if (this.faceUp) {
                this.card.showFace();
            } else {
                this.card.showBack();
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }
    }

    class FadeOutListener implements Animation.AnimationListener {
        final PlayingCard card;

        FadeOutListener(PlayingCard card) {
            this.card = card;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The view stays hidden from the end of the fade-out until the fade-in starts.
            this.card.view.setVisibility(View.INVISIBLE);
            CardAnimator.this.animateFadeIn(this.card);
        }
    }

    class FadeInListener implements Animation.AnimationListener {
        final PlayingCard card;

        FadeInListener(PlayingCard card) {
            this.card = card;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // Moves the card back to the position saved by animateMoveToSlot before showing it, so
            // it reappears where the move began.
            this.card.restorePosition();
            this.card.view.setVisibility(View.VISIBLE);
        }
    }

    class ButtonFadeInListener implements Animation.AnimationListener {
        ButtonFadeInListener() {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // The button is made visible as its fade-in starts, so the fade itself can be seen.
            CardAnimator.this.gameManager.autoCompleteButton.setVisibility(View.VISIBLE);
        }
    }
}
