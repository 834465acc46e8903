package com.dorlara.app.model;

import java.io.Serializable;

/** The wallet's "deal of the day" promo; nothing reads its fields yet. */
public class WalletPromo implements Serializable {
}
