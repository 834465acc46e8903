/*
 * A list header row carrying a title; setting the title also derives its unique id, and it always
 * reports view type 0.
 */
package com.dorlara.app.wallet.items;

public class TransactionHeaderItem extends WalletListItem {
    private String headerTitle;

    public String getHeaderTitle() {
        return headerTitle;
    }

    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;

        setUniqueId("HeaderItem:" + headerTitle);
    }

    @Override
    public int getViewType() {
        return 0;
    }
}
