/*
 * Holds a shared, mutable fallback date-time string in SQL date-time form.
 */
package com.lanreza.kaman_reincarnated.core.util;

public class DateDefaults {
    public static String defaultDateTime="2017-10-15 00:00:00";
}
