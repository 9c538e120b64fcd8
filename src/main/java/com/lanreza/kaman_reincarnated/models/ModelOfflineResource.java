/*
 * Records one study map's file on offline storage, with its offset, size, file name, serial and
 * storage path, and saves it to studymap_offline. The study map id serves as the record's index
 * value. Updates reuse the insert path, with the same INSERT OR REPLACE text and the same
 * bindings, so saving an existing id replaces the whole row rather than patching its columns.
 */
package com.lanreza.kaman_reincarnated.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.annotations.SerializedName;
import com.lanreza.kaman_reincarnated.core.request.DatabaseRecord;

public class ModelOfflineResource implements DatabaseRecord<ModelOfflineResource> {

    /**
     * Gson accepts either studymap_id or study_id for this field; the same holds for filesize and
     * size below.
     */
    @SerializedName(value = "studymap_id", alternate = "study_id")
    public long StudymapID;

    @SerializedName("offset")
    public long FileOffset;

    @SerializedName(value = "filesize", alternate = "size")
    public long FileSize;

    @SerializedName("filename")
    public String Filename;

    @SerializedName("offline_serial")
    public String SDSerial;

    @SerializedName("offline_storage")
    public String SDStoragePath;

    @Override
    public ModelOfflineResource newInstance() {
        return new ModelOfflineResource();
    }

    @Override
    public long getIndexValue() {
        return StudymapID;
    }

    @Override
    public void setIndexValue(long indexValue) {
        StudymapID = indexValue;
    }

    @Override
    public void extractDataFromCursor(Cursor cursor) {
        StudymapID = cursor.getLong(cursor.getColumnIndex("studymap_id"));
        FileOffset = cursor.getLong(cursor.getColumnIndex("offset"));
        FileSize = cursor.getLong(cursor.getColumnIndex("filesize"));
        Filename = cursor.getString(cursor.getColumnIndex("filename"));
        SDSerial = cursor.getString(cursor.getColumnIndex("offline_serial"));
        SDStoragePath = cursor.getString(cursor.getColumnIndex("offline_storage"));

    }

    @Override
    public void bindInsertValuesToStatement(SQLiteStatement insertStatement) {
        // Indexes 1 to 6 follow the column list of getInsertStatement. Filename, SDSerial and
        // SDStoragePath must be non-null, because bindString rejects null.
        insertStatement.bindLong(1, StudymapID);
        insertStatement.bindLong(2, FileOffset);
        insertStatement.bindLong(3, FileSize);
        insertStatement.bindString(4, Filename);
        insertStatement.bindString(5, SDSerial);
        insertStatement.bindString(6, SDStoragePath);
    }

    @Override
    public void bindUpdateValuesToStatement(SQLiteStatement updateStatement) {
        bindInsertValuesToStatement(updateStatement);
    }

    @Override
    public String getInsertStatement() {
        return "INSERT OR REPLACE INTO studymap_offline(studymap_id, " +
                "offset, filesize, filename" +
                ", offline_serial, offline_storage) VALUES(?, ?, ?, ?, ?, ?)";
    }

    @Override
    public String getUpdateStatement() {
        // Same statement as the insert, which fits bindUpdateValuesToStatement reusing the insert
        // bindings.
        return getInsertStatement();
    }
}
