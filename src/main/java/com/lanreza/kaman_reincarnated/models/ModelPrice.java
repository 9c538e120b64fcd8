/*
 * Gson target for a price: integer amount, display label and integer balance.
 */
package com.lanreza.kaman_reincarnated.models;

import com.google.gson.annotations.SerializedName;

public class ModelPrice {
    @SerializedName("price")
    public int Price;

    @SerializedName("label")
    public String Label;

    @SerializedName("balance")
    public int Balance;
}
