package com.dorlara.app.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dorlara.app.activity.GameManager;

/**
 * Ticks the solitaire engine's game clock. The card table's clocks are GameManager's own turn and
 * full-game timers, so a tick changes nothing.
 */
public class TimerHandler extends Handler {
    public TimerHandler(GameManager gameManager) {
        // Ticks land on the main looper and are dropped, whichever thread sends them.
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message message) {}
}
