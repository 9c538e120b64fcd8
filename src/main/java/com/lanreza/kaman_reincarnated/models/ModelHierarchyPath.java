/*
 * Insert-only record for the hierarchy_path table, where each row links a parent node id to a
 * child node id with a depth. Only getInsertStatement and bindInsertValuesToStatement do work.
 * Reading, updating and getIndexValue throw IllegalStateException, and setIndexValue ignores its
 * argument.
 */
package com.lanreza.kaman_reincarnated.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.annotations.SerializedName;
import com.lanreza.kaman_reincarnated.core.request.DatabaseRecord;

public class ModelHierarchyPath implements DatabaseRecord<ModelHierarchyPath> {
    @SerializedName("child")
    public int Child;

    @SerializedName("parent")
    public int Parent;

    @SerializedName("depth")
    public int Depth;

    @Override
    public ModelHierarchyPath newInstance() {
        return new ModelHierarchyPath();
    }

    @Override
    public long getIndexValue() {
        throw new IllegalStateException("Never update hierarchy path!");
    }

    @Override
    public void setIndexValue(long indexValue) {

    }

    @Override
    public void extractDataFromCursor(Cursor cursor) {
        throw new IllegalStateException("Never update hierarchy path!");
    }

    @Override
    public void bindInsertValuesToStatement(SQLiteStatement insertStatement) {
        // Binds in the order parent, child, depth to match the SQL column list, not the order the
        // fields are declared.
        insertStatement.bindLong(1, Parent);
        insertStatement.bindLong(2, Child);
        insertStatement.bindLong(3, Depth);
    }

    @Override
    public void bindUpdateValuesToStatement(SQLiteStatement updateStatement) {
        throw new IllegalStateException("Never update hierarchy path!");
    }

    @Override
    public String getInsertStatement() {
        // OR REPLACE makes a row that conflicts with a table constraint replace the old row
        // instead of failing the insert.
        return "INSERT OR REPLACE INTO hierarchy_path(parent, " +
                "child, depth) VALUES(?,?,?)";
    }

    @Override
    public String getUpdateStatement() {
        throw new IllegalStateException("Never update hierarchy path!");
    }
}
