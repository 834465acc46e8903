/*
 * Callback interface that reports a Playmate together with whether it is now selected.
 */
package com.dorlara.app.interfaces;

import com.dorlara.app.model.Playmate;

public interface PlaymateSelectionListener {
    void onPlaymateSelectionChanged(Playmate playmate, boolean selected);
}
