/*
 * Lists purchase outcomes with integer codes: price fetch and purchase results use 1 to 4, and the
 * Charkhoone verify and consume results use 5 to 8.
 */
package com.lanreza.kaman_reincarnated.core.events;

public enum PurchaseEvent {
    PriceFetched(1),
    PriceFetchFailed(2),
    Purchased(3),
    PurchaseFailed(4),

    CharkhoonePurchaseVerifySuccess(5),
    CharkhoonePurchaseVerifyFailed(6),
    CharkhoonePurchaseConsumeSuccess(7),
    CharkhoonePurchaseConsumeFailed(8),
    ;
    private int value;

    PurchaseEvent(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }
}
