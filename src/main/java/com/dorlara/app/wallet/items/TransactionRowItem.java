package com.dorlara.app.wallet.items;

import com.dorlara.app.model.Transaction;

/** One transaction row of the wallet's list. */
public class TransactionRowItem extends WalletListItem {
    private Transaction transaction;

    public Transaction getTransaction() {
        return transaction;
    }

    public void setTransaction(Transaction transaction) {
        // A null transaction leaves the id "TransactionItem:" with nothing after it, and every
        // such row shares it.
        this.transaction = transaction;

        // Follows TransactionHeaderItem: the unique id comes from what the row shows.
        setUniqueId("TransactionItem:" + (transaction == null ? "" : transaction.getUuid()));
    }

    /** Any type but 0, which the adapter keeps for headers. */
    @Override
    public int getViewType() {
        return 1;
    }
}
