/*
 * Holds one Playmate for a list entry. No setter exists, so the reference can only be set in the
 * constructor.
 */
package com.dorlara.app.listitem;

import com.dorlara.app.model.Playmate;

public class PlaymateItem {
    private Playmate playmate;

    public PlaymateItem(Playmate playmate) {
        this.playmate = playmate;
    }

    public Playmate getPlaymate() {
        return playmate;
    }
}
