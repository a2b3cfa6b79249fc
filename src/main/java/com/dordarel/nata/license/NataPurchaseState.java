/*
 * Maps integer purchase states to named constants, each printing as its label and number.
 */
package com.dordarel.nata.license;

public enum NataPurchaseState {

    PURCHASED (0,"Purchased"),
    CANCELED  (1,"Canceled"),
    REFUNDED  (2,"Refunded"),
    UNKNOWN   (-1,"Unknown");

    private String display;
    private int value;

    NataPurchaseState(int value, String display) {
        this.value = value;
        this.display = display;
    }

    /**
     * Linear search over the constants, e.g. 2 gives REFUNDED, and 7 gives UNKNOWN.
     */
    public static NataPurchaseState parse(int state) {
        for (NataPurchaseState nataState : values()) {
            if (state == nataState.value) {
                return nataState;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        // Prints e.g. "Canceled(1)".
        return display + "(" + value + ")";
    }
}
