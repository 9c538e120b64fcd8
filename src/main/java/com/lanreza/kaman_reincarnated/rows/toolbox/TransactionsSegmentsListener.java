/*
 * Declares a single callback, onCheckedChanged, that takes a TransactionsTypeRow together with a
 * TransactionsTypeRowData.
 */
package com.lanreza.kaman_reincarnated.rows.toolbox;

import com.lanreza.kaman_reincarnated.rows.TransactionsTypeRow;
import com.lanreza.kaman_reincarnated.rows.TransactionsTypeRowData;

public interface TransactionsSegmentsListener {
    void onCheckedChanged(TransactionsTypeRow row, TransactionsTypeRowData data);
}
