/*
 * Single-method callback that answers a yes or no question through check().
 */
package com.lanreza.kaman_reincarnated.activity.toolbox;

public interface ConditionCheck {
    boolean check();
}
