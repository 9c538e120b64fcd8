/*
 * Gson container for an education listing response: a total content count plus arrays of
 * hierarchies, the hierarchy path, books and study maps.
 */
package com.lanreza.kaman_reincarnated.models;

import com.google.gson.annotations.SerializedName;

public class ModelEducation {

    @SerializedName("total")
    public int TotalContentCount;

    @SerializedName("hierarchies")
    public ModelHierarchy[] Hierarchies;

    @SerializedName("hierarchy_path")
    public ModelHierarchyPath[] HierarchyPath;

    @SerializedName("books")
    public ModelBook[] Books;

    @SerializedName("studymaps")
    public ModelStudyMap[] Studymaps;
}
