package com.lanreza.kaman_reincarnated.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped priced entry with an ID, a label and a price held as a long.
 */
public class ModelTire
{
    @SerializedName("id")
    public int ID;

    @SerializedName("label")
    public String Label;

    @SerializedName("price")
    public long Price;
}
