/*
 * Holds one date header row of the wallet list: the constructor looks up the header_title text
 * view once, and bind only sets its text, so a recycled row reuses that lookup for each new title.
 */
package com.dorlara.app.wallet;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlara.app.R;

/** A date header of the wallet's transaction list ("Today", "05 Jan"). */
public class HeaderViewHolder extends RecyclerView.ViewHolder {

    private final TextView title;

    public HeaderViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.header_title);
    }

    public void bind(String headerTitle) {
        title.setText(headerTitle);
    }
}
