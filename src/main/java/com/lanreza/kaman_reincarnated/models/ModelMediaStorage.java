/*
 * Read-only view of a media storage row: extractDataFromCursor fills the key, file name and type
 * from media_key, media_filename and media_type. The write side does nothing: the bind methods are
 * empty, the SQL text is null and the index value is 0.
 */
package com.lanreza.kaman_reincarnated.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.lanreza.kaman_reincarnated.core.request.DatabaseRecord;

public class ModelMediaStorage implements DatabaseRecord<ModelMediaStorage> {
    public String Key;
    public String Filename;
    public int Type;

    @Override
    public ModelMediaStorage newInstance() {
        return new ModelMediaStorage();
    }

    @Override
    public long getIndexValue() {
        return 0;
    }

    @Override
    public void setIndexValue(long indexValue) {

    }

    @Override
    public void extractDataFromCursor(Cursor cursor) {
        Key = cursor.getString(cursor.getColumnIndex("media_key"));
        Filename = cursor.getString(cursor.getColumnIndex("media_filename"));
        Type = cursor.getInt(cursor.getColumnIndex("media_type"));
    }

    @Override
    public void bindInsertValuesToStatement(SQLiteStatement insertStatement) {

    }

    @Override
    public void bindUpdateValuesToStatement(SQLiteStatement updateStatement) {

    }

    @Override
    public String getInsertStatement() {
        // Null SQL text means this record supplies no insert or update statement of its own.
        return null;
    }

    @Override
    public String getUpdateStatement() {
        return null;
    }
}
