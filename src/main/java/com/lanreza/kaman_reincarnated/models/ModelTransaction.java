/*
 * Models a transaction that Gson fills from JSON. getPersianDate converts the Created_at text
 * through PersianCalendar on first use and caches the result. The DatabaseRecord overrides have
 * empty bodies and return null statements, so this type reads nothing from a cursor and binds
 * nothing.
 */
package com.lanreza.kaman_reincarnated.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.annotations.SerializedName;
import com.lanreza.kaman_reincarnated.core.request.DatabaseRecord;
import com.lanreza.kaman_reincarnated.core.util.PersianCalendar;

public class ModelTransaction extends ModelCore<ModelTransaction> implements DatabaseRecord<ModelTransaction>
{
    @SerializedName("type")
    public int Type;

    @SerializedName("quantity")
    public String Quantity;

    @SerializedName("amount")
    public int Amount;

    @SerializedName("description")
    public String Description;

    @SerializedName("created_at")
    public String Created_at;

    /**
     * Null until the first getPersianDate call, which fills it; later changes to Created_at do not
     * refresh it.
     */
    protected String PersianCreatedAt;

    public String getPersianDate()
    {
        if(PersianCreatedAt==null)
        {
            // The conversion runs only while the cache is null, so repeated calls reuse the first
            // result.
            PersianCreatedAt=PersianCalendar.getInstance().dateTimeToPersianText(Created_at);
        }
        return PersianCreatedAt;
    }

    @Override
    public
    void ApplyUpdatesFromModel(ModelTransaction Host)
    {

    }

    @Override
    public
    ModelTransaction newInstance() {
        // Gives the generic record code a fresh empty instance to fill.
        return new ModelTransaction();
    }

    @Override
    public
    void extractDataFromCursor(Cursor Cursor) {

    }

    @Override
    public
    void bindInsertValuesToStatement(SQLiteStatement Statement) {

    }

    @Override
    public void bindUpdateValuesToStatement(SQLiteStatement Statement) {

    }

    @Override
    public String getInsertStatement() {
        return null;
    }

    @Override
    public String getUpdateStatement() {
        return null;
    }

}
