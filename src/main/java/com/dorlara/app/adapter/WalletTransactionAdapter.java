/*
 * Shows wallet history as section headers mixed with transaction rows in one RecyclerView. Callers
 * hand a prepared list to submitList, which copies it and refreshes every row. Each item's
 * getViewType selects the holder type, and binding passes the header title or the transaction to
 * the matching holder.
 */
package com.dorlara.app.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlara.app.R;
import com.dorlara.app.wallet.HeaderViewHolder;
import com.dorlara.app.wallet.TransactionViewHolder;
import com.dorlara.app.wallet.items.TransactionHeaderItem;
import com.dorlara.app.wallet.items.TransactionRowItem;
import com.dorlara.app.wallet.items.WalletListItem;

import java.util.ArrayList;
import java.util.List;

public class WalletTransactionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<WalletListItem> items = new ArrayList<>();

    /**
     * Replaces the contents rather than the list reference, so later changes to the caller's list
     * have no effect, and null empties the adapter; notifyDataSetChanged redraws every row because
     * no diff is computed.
     */
    public void submitList(List<WalletListItem> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // View type 0 is a section header
        if (viewType == 0) {
            return new HeaderViewHolder(inflater.inflate(R.layout.list_row_header, parent, false));
        }
        // Any view type other than 0 gets a transaction row.
        return new TransactionViewHolder(inflater.inflate(R.layout.list_row_transaction, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        WalletListItem item = items.get(position);
        // Both the holder type and the item type must match; a mismatched pair leaves the recycled
        // row unbound.
        if (holder instanceof HeaderViewHolder && item instanceof TransactionHeaderItem) {
            ((HeaderViewHolder) holder).bind(((TransactionHeaderItem) item).getHeaderTitle());
        }
        if (holder instanceof TransactionViewHolder && item instanceof TransactionRowItem) {
            ((TransactionViewHolder) holder).bind(((TransactionRowItem) item).getTransaction());
        }
    }
}
