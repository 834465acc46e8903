/*
 * Holds game clock values, a start time, a shown time kept across pauses, an end time and a
 * running flag, and sends message 0 to its TimerHandler on start and resume. pause and stop only
 * clear the flag, pause first saving times through CardEngine.settings unless UI updates are
 * stopped.
 */
package com.dorlara.app.engine;

import com.dorlara.app.activity.GameManager;
import com.dorlara.app.cards.CardEngine;

public class GameTimer {
    public TimerHandler handler;

    private long startTime;
    private boolean running;
    private long shownTime;
    private long endTime;

    public long getDisplayTime() {
        long displayTime = shownTime;
        // A zero shown time falls back to startTime, so right after start the value from
        // setStartTime is shown.
        if (displayTime == 0) {
            displayTime = startTime;
        }
        return displayTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        return running;
    }

    public GameTimer(GameManager gameManager) {
        this.handler = new TimerHandler(gameManager);
    }

    public void resume() {
        running = true;
        // With a stored end time of 5000 and a limit of 2000, endTime becomes now plus 3000.
        endTime = (System.currentTimeMillis() + CardEngine.settings.getTimerEndTime()) - CardEngine.settings.getTimerLimit();

        shownTime = CardEngine.settings.getTimerShownTime();
        handler.sendEmptyMessage(0);
    }

    public void start() {
        running = true;
        CardEngine.settings.saveTimerStartedAt(System.currentTimeMillis());
        CardEngine.settings.saveTimerPausedAt(System.currentTimeMillis());
        CardEngine.settings.saveTimerShownTime(0);
        shownTime = 0;
        endTime = System.currentTimeMillis();
        handler.sendEmptyMessage(0);
    }

    public void pause() {
        if (CardEngine.stopUiUpdates) {
            return;
        }
        // This reads the shared CardEngine.timer before running is set to false below, so a
        // running timer saves its shown time.
        if (CardEngine.timer.isRunning()) {
            CardEngine.settings.saveTimerShownTime(shownTime);
        } else {
            CardEngine.settings.saveTimerPausedAt(System.currentTimeMillis());
            // A stopped timer saves the pause moment and stores endTime under the started-at key.
            CardEngine.settings.saveTimerStartedAt(endTime);
        }
        running = false;

    }


    public void setStartTime(long date) {
        startTime = date;

    }
    public void resetShownTime() {
        shownTime = startTime;
    }

    public void stop() {
        running = false;
    }

    // The solitaire engine's move clock; the card table's clocks are GameManager's own.
    public boolean isStopped()        { return !running; }
    /**
     * Only shownTime is cleared; running and endTime keep their values.
     */
    public void reset()               { shownTime = 0; }
    public void beginMove()           {}
    public void endMove(boolean won)  {}
}
