/*
 * Bank entry whose only mapped field is a title filled by Gson; it plugs into the ModelCore and
 * DatabaseRecord contracts.
 */
package com.lanreza.kaman_reincarnated.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.annotations.SerializedName;
import com.lanreza.kaman_reincarnated.core.request.DatabaseRecord;

public class ModelBank extends ModelCore<ModelBank> implements DatabaseRecord<ModelBank> {
    @SerializedName("title")
    public String Title;

    @Override
    public ModelBank newInstance() {
        return new ModelBank();
    }

    @Override
    public void extractDataFromCursor(Cursor c) {

    }

    @Override
    public String getInsertStatement() {
        return null;
    }

    @Override
    public String getUpdateStatement() {
        return null;
    }

    @Override
    public void bindInsertValuesToStatement(SQLiteStatement statement) {

    }

    @Override
    public void bindUpdateValuesToStatement(SQLiteStatement statement) {

    }

    @Override
    public void ApplyUpdatesFromModel(ModelBank modelData) {

    }
}
