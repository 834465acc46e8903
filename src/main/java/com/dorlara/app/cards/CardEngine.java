/*
 * Process-wide static hub of the solitaire engine: it holds the shared managers, the global card
 * and stack arrays, mode flags and the central card-move routine. init loads image resources,
 * registers games and creates settings once; initManagers then builds every manager against a
 * GameManager and wires two ActionTimers for win checks and state saves. moveCards records score
 * and history, turns over or relocates each card, lays out the target stacks, raises the cards and
 * may schedule a save. init or initManagers must run before isRTL, getCardFace or any move, since
 * those read settings, scoreManager, moveHistory and saveTimer.
 */
package com.dorlara.app.cards;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.dorlara.app.activity.GameManager;
import com.dorlara.app.engine.ActionTimer;
import com.dorlara.app.engine.AutoComplete;
import com.dorlara.app.engine.AutoMove;
import com.dorlara.app.engine.CardAnimator;
import com.dorlara.app.engine.CardDealer;
import com.dorlara.app.engine.DealEngine;
import com.dorlara.app.engine.DragTracker;
import com.dorlara.app.engine.EnsureMovability;
import com.dorlara.app.engine.GameRegistry;
import com.dorlara.app.engine.GameSettings;
import com.dorlara.app.engine.GameTimer;
import com.dorlara.app.engine.HighlightManager;
import com.dorlara.app.engine.HintEngine;
import com.dorlara.app.engine.MoveHistory;
import com.dorlara.app.engine.MusicPlayer;
import com.dorlara.app.engine.ScoreManager;
import com.dorlara.app.engine.SoundManager;
import com.dorlara.app.games.GameEngine;

import java.util.ArrayList;
import java.util.Random;

public abstract class CardEngine {

    public static CardAnimator animController;
    public static SoundManager soundManager;
    public static MoveHistory moveHistory;
    public static CardDealer dealer;
    public static AutoMove autoMove;
    public static ScoreManager scoreManager;
    public static GameSettings settings;
    public static CardAnimator animator;
    public static SoundManager soundPlayer;
    public static SoundManager cardSounds;
    public static GameEngine gameEngine;
    public static GameTimer timer;
    public static AutoComplete autoComplete;
    public static HintEngine hintEngine;
    public static DealEngine dealEngine;
    public static EnsureMovability ensureMovability;
    /**
     * Unlike the managers built in initManagers, these exist from class load.
     */
    public static DragTracker dragTracker = new DragTracker();
    public static ActionTimer winCheckTimer, saveTimer;

    /**
     * moveCards takes its own recordMode parameter, which shadows this field inside it.
     */
    public static int recordMode = 0;
    public static boolean stopUiUpdates = false;
    /** Set while the solitaire engine works on its own; the card table never sets it. */
    public static boolean busy = false;
    public static boolean debugEnabled = false;

    private static Toast toastInstance;

    public static String EXTRA_GAME = "game";
    public static String EXTRA_DIALOG_WON = "dialogWon";

    /**
     * allCards is indexed by card index and allStacks by stack id; CardMove resolves its stored
     * numbers through them.
     */
    public static PlayingCard[] allCards;
    public static CardStack[] allStacks;

    public static GameRegistry gameRegistry = new GameRegistry();
    public static CardImageFactory imageFactory = new CardImageFactory();
    public static HighlightManager highlightManager = new HighlightManager();
    public static MusicPlayer musicPlayer = new MusicPlayer();

    /**
     * Returns a fresh, unseeded Random on each call.
     */
    public static Random newRandom() {
        return new Random();
    }

    public static boolean isRTL() {
        return settings.isRtl();
    }

    /**
     * The list must be non-empty, since get(0) throws on an empty list.
     */
    public static int minInList(ArrayList<Integer> list) {
        int min = list.get(0);
        for (int i : list) {
            if (i < min) {
                min = i;
            }
        }
        return min;
    }

    public static int minInt(int a, int b) {
        return a < b ? a : b;
    }

    public static int maxInt(int a, int b) {
        return a > b ? a : b;
    }

    public static float minFloat(float a, float b) {
        return a < b ? a : b;
    }

    public static float maxFloat(float a, float b) {
        return a > b ? a : b;
    }

    /**
     * cards and stacks are parallel lists: stacks.get(i) is the target of cards.get(i), so both
     * must have the same size. recordMode 0 records score and history, 1 records a backward score move
     * without history, 3 stores the cards in reverse order in history, and 4 schedules a state
     * save afterwards. stopUiUpdates suppresses all recording and that save.
     */
    public static void moveCards(ArrayList<PlayingCard> cards, ArrayList<CardStack> stacks, int recordMode) {
        // Recording runs before any card changes stack, so at this point each card's getStack()
        // still reports its source. Modes other than 0, 1 and 3 record nothing here.
        if (!stopUiUpdates) {
            if (recordMode == 1) {
                scoreManager.recordMoveBackward(cards, stacks);
            } else if (recordMode == 0) {
                scoreManager.recordMoveForward(cards, stacks);
                moveHistory.addEntry(cards);
            } else if (recordMode == 3) {
                ArrayList<PlayingCard> reversedCards = new ArrayList<>();
                for (int i = 0; i < cards.size(); i++) {
                    reversedCards.add(cards.get(cards.size() - 1 - i));
                }
                moveHistory.addEntry(reversedCards);
                scoreManager.recordMoveForward(cards, stacks);
            }
        }
        // A card whose current stack already equals its target is turned over instead of moved,
        // e.g. moveCard(card, card.getStack()) flips it in place.
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getStack() == stacks.get(i)) {
                cards.get(i).toggleFace();
            }
        }
        // Each moved card is detached from its old stack before being added, so it is never held
        // by two stacks.
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getStack() != stacks.get(i)) {
                cards.get(i).detach();
                stacks.get(i).addCard(cards.get(i));
            }
        }
        // Layout runs once per list entry, then the cards are raised in list order so the last
        // card ends up on top.
        int numStacks = stacks.size();
        for (int i = 0; i < numStacks; i++) {
            stacks.get(i).layoutCards();
        }
        int numCards = cards.size();
        for (int i = 0; i < numCards; i++) {
            cards.get(i).bringToFront();
        }
        if (recordMode == 4 && !stopUiUpdates) {
            saveTimer.scheduleDelayed();
        }
    }

    public static void moveCardsToStack(ArrayList<PlayingCard> cards, CardStack targetStack) {
        moveCardsToStackWithMode(cards, targetStack, 0);
    }

    /**
     * Builds the parallel target list moveCards needs: three cards and target t give [t, t, t].
     */
    public static void moveCardsToStackWithMode(ArrayList<PlayingCard> cards, CardStack targetStack, int recordMode) {
        ArrayList<CardStack> targetStacks = new ArrayList<>();
        for (int i = 0; i < cards.size(); i++) {
            targetStacks.add(targetStack);
        }
        moveCards(cards, targetStacks, recordMode);
    }

    public static void moveCard(PlayingCard card, CardStack targetStack) {
        moveCardWithMode(card, targetStack, 0);
    }

    public static void moveCardWithMode(PlayingCard card, CardStack targetStack, int recordMode) {
        ArrayList<PlayingCard> cards = new ArrayList<>();
        cards.add(card);
        ArrayList<CardStack> targetStacks = new ArrayList<>();
        targetStacks.add(targetStack);
        moveCards(cards, targetStacks, recordMode);
    }

    /**
     * Every step is guarded, so repeated calls keep the existing factory resources, registry and
     * settings; settings keep the context of the first call.
     */
    public static void init(Context context) {
        if (!imageFactory.isReady()) {
            imageFactory.setResources(context.getResources());
        }
        if (gameRegistry.getGameCount() == 0) {
            gameRegistry.registerGames();
        }
        if (settings == null) {
            settings = new GameSettings(context);
        }
    }

    public static void initManagers(GameManager gameManager) {
        // GameManager is passed as the Context for init; the managers below are recreated on every
        // call, replacing earlier instances.
        init(gameManager);
        moveHistory = new MoveHistory(gameManager);
        autoMove = new AutoMove(gameManager);
        hintEngine = new HintEngine(gameManager);
        scoreManager = new ScoreManager(gameManager);
        dealer = new CardDealer(gameManager);
        // animController and animator are the same instance. Likewise soundPlayer, cardSounds
        // and soundManager below share one SoundManager.
        animController = animator = new CardAnimator(gameManager);
        autoComplete = new AutoComplete(gameManager);
        timer = new GameTimer(gameManager);
        soundPlayer = cardSounds = soundManager = new SoundManager(gameManager);
        dealEngine = new DealEngine(gameManager);
        ensureMovability = new EnsureMovability();
        // Reports a delay while the dealer is animating, and the win check runs only if a dealer
        // exists.
        winCheckTimer = new ActionTimer(gameManager,  new ActionTimer.ActionCallback() {
            public boolean shouldDelay() {
                return dealer != null && dealer.isAnimating();
            }

            public void onReady() {
                if (dealer != null) {
                    dealer.checkWinCondition();
                }
            }
        });
        saveTimer = new ActionTimer(gameManager,  new ActionTimer.ActionCallback() {
            public void onReady() {
                if (dealer != null) {
                    dealer.saveState();
                }
            }

            public boolean shouldDelay() {
                return false;
            }
        });
    }

    /**
     * Reuses one Toast so repeated messages replace the text instead of queueing.
     */
    public static void showToast(String message, Context context) {
        // The Toast is built with the first call's context; later calls only change its text.
        if (toastInstance == null) {
            toastInstance = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        } else {
            toastInstance.setText(message);
        }
        toastInstance.show();
    }

    /**
     * GONE views are left untouched, and
     * showPendingCardViews only restores INVISIBLE ones, so the two calls undo each other.
     */
    public static void hideVisibleCardViews() {
        if (allCards != null) {
            for (PlayingCard card : allCards) {
                if (card != null && card.view != null && card.view.getVisibility() == View.VISIBLE) {
                    card.view.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    public static void showPendingCardViews() {
        if (allCards != null) {
            for (PlayingCard card : allCards) {
                if (card != null && card.view != null && card.view.getVisibility() == View.INVISIBLE) {
                    card.view.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
