package com.lanreza.kaman_reincarnated.models;

import com.google.gson.annotations.SerializedName;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;

/**
 * Base for models keyed by a long ID. getIndexValue and setIndexValue read and write that ID.
 */
public abstract class ModelCore<T> {

    @SerializedName("id")
    public long ID;

    /**
     * Row data attached to this model
     */
    public Row ViewDataSource;

    public long getIndexValue() {
        return ID;
    }

    public void setIndexValue(long indexValue) {
        ID = indexValue;
    }

    /**
     * Copies values of given model into current model instance
     */
    public abstract void ApplyUpdatesFromModel(T model);
}
