/*
 * Coin counts of the purchasable packs, plus a zero amount meaning no pack.
 */
package com.dordarel.nata.smscoins;

public enum NataSmsCoinsAmountEnum {

    NATA_50_SMS(50),
    NATA_100_SMS(100),
    NATA_200_SMS(200),
    NATA_NONE_SMS(0);

    private final int amount;

    NataSmsCoinsAmountEnum(final int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }
}
