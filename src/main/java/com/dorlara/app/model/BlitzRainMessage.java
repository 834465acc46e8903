package com.dorlara.app.model;

import java.io.Serializable;

/**
 * Serializable carrier pairing an untyped payload with Wallet data and a numeric value.
 */
public class BlitzRainMessage implements Serializable {
    /**
     * Being typed as Object, the payload must itself be serializable, or Java serialization of
     * this message throws NotSerializableException.
     */
    private Object blitzRainData;
    private Wallet walletData;
    private Double value = 0.0;

    public Object getBlitzRainData() {
        return this.blitzRainData;
    }

    public Double getValue() {
        // The value starts at 0.0, and a null stored through setValue is also read back as 0.0.
        return value == null ? 0.0 : value;
    }

    public Wallet getWalletData() {
        return walletData;
    }

    public void setBlitzRainData(Object blitzRainData) {
        this.blitzRainData = blitzRainData;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public void setWalletData(Wallet walletData) {
        this.walletData = walletData;
    }
}
