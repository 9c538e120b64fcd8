/*
 * Gson root pairing a bundle and an updated_at string with arrays of hierarchies and study maps.
 */
package com.lanreza.kaman_reincarnated.models;

import com.google.gson.annotations.SerializedName;

public class ModelContainerRoot {
    @SerializedName("bundle")
    public ModelBundle Bundle;

    @SerializedName("updated_at")
    public String UpdateAt;

    @SerializedName("hierarchy")
    public ModelHierarchy[] Hierarchies;

    @SerializedName("studymap")
    public ModelStudyMap[] StudyMaps;
}
