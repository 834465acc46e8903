package com.dorlara.app.engine;

/**
 * Background music of the solitaire engine. The card table plays none.
 */
public class MusicPlayer {
    /**
     * Both calls do nothing, so they may come in any order.
     */
    public void play()  {}
    public void stop()  {}
}
