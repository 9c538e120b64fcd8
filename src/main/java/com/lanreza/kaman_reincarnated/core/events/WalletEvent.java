/*
 * Lists wallet fetch outcomes for balance, banks, transactions, purchases, charges and Charkhoone
 * charges, with consecutive integer codes 1 to 9 from getValue.
 */
package com.lanreza.kaman_reincarnated.core.events;

public enum WalletEvent {
    BalanceFetched(1),
    BalanceFetchFailed(2),
    BanksFetched(3),
    BankFetchedError(4),
    FetchedTransactions(5),
    FetchedPurchases(6),
    FetchedCharges(7),
    FetchFailed(8),
    CharkhooneChargesFetched(9),
    ;
    private int value;

    WalletEvent(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }
}
