package com.lanreza.kaman_reincarnated.core.request;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * T is the implementing type itself, so newInstance returns that same type.
 */
public interface DatabaseRecord<T extends DatabaseRecord>
{
    /**
     * This method is used when the object needs to be inserted into the db for the first time.
     */
    public String getInsertStatement();

    /**
     * Insert Objects should bind their values to the insert statement as they have not been added to the db yet, thus, they have no index column.
     *
     * @param statement - Statement to bind values to.
     */
    public void bindInsertValuesToStatement(SQLiteStatement statement);

    /**
     * This method is used when the object needs to be updated in the db, and needs its corresponding row to be updated.
     */
    public String getUpdateStatement();

    /**
     * Binds the object's values to the update statement.
     *
     * @param statement - Statement to bind values to.
     */
    public void bindUpdateValuesToStatement(SQLiteStatement statement);

    /**
     * Returns a new instance of the implementing type.
     */
    public T newInstance();

    public void extractDataFromCursor(Cursor cursor);

    /**
     * Row index in the database. Insert statements bind no index, and setIndexValue supplies it
     * afterwards.
     */
    public long getIndexValue();

    public void setIndexValue(long value);
}
