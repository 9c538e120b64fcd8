/*
 * Callback that receives a list of loaded items and a completion signal.
 */
package com.lanreza.kaman_reincarnated.education;

import java.util.List;

public interface ListListener<T> {
    void onItemsLoaded(List<T> items);
    void onFinished();
}
