/*
 * Holds a gift offer with a label, a minimum amount, an extra value and an isPercentage field,
 * filled by Gson or by CreateFromHashMap.
 */
package com.lanreza.kaman_reincarnated.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.annotations.SerializedName;
import com.lanreza.kaman_reincarnated.core.request.DatabaseRecord;

import java.util.HashMap;

public class ModelGift extends ModelCore<ModelGift> implements DatabaseRecord<ModelGift> {

    @SerializedName("extra_value")
    public int ExtraValue;

    @SerializedName("isPercentage")
    public int isPercentage;

    @SerializedName("label")
    public String Label;

    @SerializedName("min_amount")
    public int MinAmount;

    @Override
    public void ApplyUpdatesFromModel(ModelGift model) {

    }

    /**
     * Creates a new {@link ModelGift} instance from given hash map
     *
     * @param map the map containing initial values of new instance
     * @return a new instance of {@link ModelGift}
     */
    public static ModelGift CreateFromHashMap(HashMap<String, Object> map) {
        // Each value is cast straight to int, so the map must hold Integer boxes for id,
        // min_amount, extra_value and isPercentage: a Long or Double throws ClassCastException and
        // a missing key throws NullPointerException on unboxing. Label uses toString, so any
        // non-null value is accepted; the int id is widened into the long ID.
        ModelGift model = new ModelGift();
        model.ID = (int) map.get("id");
        model.Label = map.get("label").toString();
        model.MinAmount = (int) map.get("min_amount");
        model.ExtraValue = (int) map.get("extra_value");
        model.isPercentage = (int) map.get("isPercentage");
        return model;
    }

    //#region Data adapter

    @Override
    public ModelGift newInstance() {
        return new ModelGift();
    }

    @Override
    public void extractDataFromCursor(Cursor cur) {

    }

    @Override
    public void bindInsertValuesToStatement(SQLiteStatement statement) {

    }

    @Override
    public void bindUpdateValuesToStatement(SQLiteStatement statement) {

    }

    @Override
    public String getInsertStatement() {
        return null;
    }

    @Override
    public String getUpdateStatement() {
        return null;
    }

    //#endregion Data adapter
}
