/*
 * Container that Gson fills from JSON with arrays of quality options and study maps.
 */
package com.lanreza.kaman_reincarnated.models;

import com.google.gson.annotations.SerializedName;

public class ModelHierarchyDownload {
    @SerializedName("qualities")
    public ModelQuality[] Qualities;

    @SerializedName("studymaps")
    public ModelStudyMap[] StudyMaps;
}
