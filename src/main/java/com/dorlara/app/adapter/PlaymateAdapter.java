/*
 * Displays PlaymateListItem rows in the generic row layout, passing each bind to
 * PlaymateViewHolder along with the stored context and selection listener. The adapter owns its
 * list: submitList copies the given items into it, and null leaves it empty.
 */
package com.dorlara.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlara.app.R;
import com.dorlara.app.adapter.viewholder.PlaymateViewHolder;
import com.dorlara.app.interfaces.PlaymateSelectionListener;
import com.dorlara.app.listitem.PlaymateListItem;

import java.util.ArrayList;
import java.util.List;

public class PlaymateAdapter extends RecyclerView.Adapter<PlaymateViewHolder> {
    private final Context context;
    private final PlaymateSelectionListener listener;
    private final List<PlaymateListItem> items = new ArrayList<>();

    public PlaymateAdapter(Context context, PlaymateSelectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Replaces every item and signals one whole-list change rather than per-row updates.
     */
    public void submitList(List<PlaymateListItem> newItems) {
        items.clear();

        if (newItems != null) {
            items.addAll(newItems);
        }

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PlaymateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflation uses the parent's context, while binding gets the context given to the
        // constructor.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_generic_activity, parent, false);

        return new PlaymateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PlaymateViewHolder holder, int position) {
        holder.bind(context, items.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
