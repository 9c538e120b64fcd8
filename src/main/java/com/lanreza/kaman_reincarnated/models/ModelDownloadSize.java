package com.lanreza.kaman_reincarnated.models;

import com.google.gson.annotations.SerializedName;

/**
 * A serialization class representing size of some downloadable media
 */
public class ModelDownloadSize {

    /**
     * Held as a long so that sizes beyond the int range fit.
     */
    @SerializedName("size")
    public long Size;
}
