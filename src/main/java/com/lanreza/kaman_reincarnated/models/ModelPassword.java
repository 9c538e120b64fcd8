/*
 * Gson target holding an id and the expires_at text as received.
 */
package com.lanreza.kaman_reincarnated.models;

import com.google.gson.annotations.SerializedName;

public class ModelPassword {

    @SerializedName("id")
    public int ID;

    @SerializedName("expires_at")
    public String ExpiresAt;

}
