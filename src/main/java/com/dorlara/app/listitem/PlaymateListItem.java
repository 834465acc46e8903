/*
 * Holds one Playmate for a list entry. The constructor sets it and setPlaymate can replace it
 * later, and neither rejects null.
 */
package com.dorlara.app.listitem;

import com.dorlara.app.model.Playmate;

public class PlaymateListItem {
    private Playmate playmate;

    public PlaymateListItem(Playmate playmate) {
        this.playmate = playmate;
    }

    public Playmate getPlaymate() {
        return playmate;
    }

    public void setPlaymate(Playmate playmate) {
        this.playmate = playmate;
    }
}
