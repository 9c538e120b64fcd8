/*
 * Gson target for one quality choice: its key, display label and size as a long.
 */
package com.lanreza.kaman_reincarnated.models;

import com.google.gson.annotations.SerializedName;

public class ModelQuality {

    @SerializedName("quality")
    public String QualityKey;

    @SerializedName("label")
    public String Label;

    @SerializedName("size")
    public long Size;

}
