/*
 * Base class for wallet list rows: each subclass supplies a view type and sets its string ids, and
 * the list assigns positions later through setPositions. Equality and hashing use only the exact
 * class, the unique id and the view type, so positions and the secondary id never affect them.
 */
package com.dorlara.app.wallet.items;

import java.util.Objects;

public abstract class WalletListItem {
    private int position = 0;
    private int sectionPosition = 0;
    protected String uniqueId = "";
    protected String secondaryId = "";

    public abstract int getViewType();

    public String getUniqueId() {
        return uniqueId;
    }

    public int getPosition() {
        return position;
    }

    public int getSectionPosition() {
        return sectionPosition;
    }

    public String getSecondaryId() {
        return secondaryId;
    }

    protected void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    protected void setSecondaryId(String secondaryId) {
        this.secondaryId = secondaryId;
    }

    public void setPositions(int position, int sectionPosition) {
        this.position = position;
        this.sectionPosition = sectionPosition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        WalletListItem that = (WalletListItem) o;

        // Besides a matching class, the view type must also match; hashCode mixes the same two
        // fields so equal items hash alike.
        return Objects.equals(uniqueId, that.uniqueId) && (getViewType() == that.getViewType());
    }

    @Override
    public int hashCode() {
        return Objects.hash(uniqueId, getViewType());
    }
}
