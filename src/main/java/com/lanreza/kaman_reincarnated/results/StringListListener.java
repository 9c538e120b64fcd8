/*
 * Callback that receives one list of strings as its result.
 */
package com.lanreza.kaman_reincarnated.results;

import java.util.ArrayList;

public interface StringListListener {
    void onResult(ArrayList<String> results);
}
