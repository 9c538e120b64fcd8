/*
 * Pairs a book category with a badge count read from a cursor; the id in the category column is
 * resolved through KamanResources.categories, and newInstance yields an empty instance.
 */
package com.lanreza.kaman_reincarnated.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.lanreza.kaman_reincarnated.core.Category;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.core.request.DatabaseRecord;

public class ModelBookCategory extends ModelCore<ModelBookCategory> implements DatabaseRecord<ModelBookCategory> {
    public Category Category;
    public int Badge;

    @Override
    public ModelBookCategory newInstance() {
        return new ModelBookCategory();
    }

    @Override
    public void extractDataFromCursor(Cursor c) {
        int categoryID = c.getInt(c.getColumnIndex("category"));
        Badge = c.getInt(c.getColumnIndex("badge"));

        // The Category object comes from the shared KamanResources.categories lookup rather than
        // from the cursor, so it reflects whatever that lookup holds for this id.
        Category = KamanResources.categories.get(categoryID);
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
    public void ApplyUpdatesFromModel(ModelBookCategory modelData) {

    }
}
