/*
 * Represents one book that can be built three ways: by Gson from JSON, from a SQLite cursor row of
 * the books table, or from a nested HashMap. It writes itself back through an insert or update
 * statement whose bound values must follow the column order in the SQL text. A bundle is kept as a
 * nested object in memory but flattened into five columns when stored, with a bundle_id of 0
 * meaning no bundle. The color string is parsed lazily and cached in ParsedColor, which
 * ApplyUpdatesFromModel clears when it copies new data.
 */
package com.lanreza.kaman_reincarnated.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.annotations.SerializedName;
import com.lanreza.kaman_reincarnated.core.request.DatabaseRecord;

import java.util.HashMap;

public class ModelBook extends ModelCore<ModelBook> implements DatabaseRecord<ModelBook> {
    @SerializedName("title")
    public String Title;

    @SerializedName("category")
    public int Category;

    @SerializedName("year")
    public int Year;

    @SerializedName("field")
    public int Field;

    @SerializedName("color")
    public String Color;

    @SerializedName("gender")
    public int Gender;

    @SerializedName("zorder")
    public int Order;

    @SerializedName("publish_status")
    public int PublishStatus;

    @SerializedName("flags")
    public int Flags;

    @SerializedName("bundle")
    public ModelBundle Bundle;

    /**
     * These two timestamps, VisitStatus and Badge have no Gson mapping; they are filled from the
     * cursor and are not written by the insert or update statements.
     */
    public String HierarchyTimestamp;
    public String StudyMapsTimestamp;

    public int VisitStatus;
    public int Badge;

    /**
     * Zero means not parsed yet, so a color that parses to exactly 0 is parsed again on every
     * call, giving the same value.
     */
    private int ParsedColor = 0;

    public int getColor() {
        // Adds the leading '#', so a stored 'FF8800' parses to opaque 0xFFFF8800; a null or
        // malformed Color makes parseColor throw IllegalArgumentException.
        if(ParsedColor == 0)
            ParsedColor = android.graphics.Color.parseColor("#" + Color);

        return ParsedColor;
    }

    @Override
    public void extractDataFromCursor(Cursor c) {
        // The cursor must carry every column named below, including visit_status, badge,
        // updated_at and studymap_at, which the insert statement does not write.
        ID = c.getInt(c.getColumnIndex("id"));
        Title = c.getString(c.getColumnIndex("title"));
        Year = c.getInt(c.getColumnIndex("year"));
        Field = c.getInt(c.getColumnIndex("field"));
        Category = c.getInt(c.getColumnIndex("category"));
        Gender = c.getInt(c.getColumnIndex("gender"));
        Color = c.getString(c.getColumnIndex("color"));
        Order = c.getInt(c.getColumnIndex("zorder"));
        HierarchyTimestamp = c.getString(c.getColumnIndex("updated_at"));
        VisitStatus = c.getInt(c.getColumnIndex("visit_status"));
        PublishStatus = c.getInt(c.getColumnIndex("publish_status"));
        StudyMapsTimestamp = c.getString(c.getColumnIndex("studymap_at"));
        Flags = c.getInt(c.getColumnIndex("flags"));
        Badge = c.getInt(c.getColumnIndex("badge"));

        int bundleID = c.getInt(c.getColumnIndex("bundle_id"));
        // A bundle_id of 0 or less means no bundle: the bundle columns are skipped and Bundle
        // becomes null, which matches the 0 that is bound when saving a book without one.
        if (bundleID <= 0) {
            Bundle = null;
            return;
        }

        Bundle = new ModelBundle();
        Bundle.ID = bundleID;
        Bundle.Title = c.getString(c.getColumnIndex("bundle_title"));
        Bundle.isOwned = c.getInt(c.getColumnIndex("is_owned")) == 1;

        // Tire and owner are stored only as a label and a full-name string; a null column leaves
        // the matching object null.
        String bundleTire = c.getString(c.getColumnIndex("bundle_tire"));
        String bundleOwner = c.getString(c.getColumnIndex("bundle_owner"));
        if (bundleTire != null) {
            Bundle.TireData = new ModelTire();
            Bundle.TireData.Label = bundleTire;
        } else {
            Bundle.TireData = null;
        }

        if (bundleOwner != null) {
            Bundle.OwnerData = new ModelOwner();
            Bundle.OwnerData.setFullName(bundleOwner);
        } else {
            Bundle.OwnerData = null;
        }
    }

    @Override
    public ModelBook newInstance() {
        return new ModelBook();
    }

    @Override
    public String getInsertStatement() {
        // Fifteen placeholders in this column order; bindInsertValuesToStatement fills them by
        // position, so the two must change together.
        return "INSERT INTO books(id,title,category,year,field,color,zorder,gender,publish_status,flags,bundle_id,bundle_title,bundle_tire,bundle_owner,is_owned) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
    }

    @Override
    public void bindInsertValuesToStatement(SQLiteStatement statement) {
        statement.bindLong(1, ID);
        // bindString throws on null, so Title and Color must be set before inserting.
        statement.bindString(2, Title);
        statement.bindLong(3, Category);
        statement.bindLong(4, Year);
        statement.bindLong(5, Field);
        statement.bindString(6, Color);
        statement.bindLong(7, Order);
        statement.bindLong(8, Gender);
        statement.bindLong(9, PublishStatus);
        statement.bindLong(10, Flags);

        if (Bundle != null) {
            statement.bindLong(11, Bundle.ID);

            if (Bundle.Title != null) {
                statement.bindString(12, Bundle.Title);
            } else {
                statement.bindNull(12);
            }

            if (Bundle.TireData != null) {
                statement.bindString(13, Bundle.TireData.Label);
            } else {
                statement.bindNull(13);
            }

            if (Bundle.OwnerData != null) {
                statement.bindString(14, Bundle.OwnerData.getFullName());
            } else {
                statement.bindNull(14);
            }

            statement.bindLong(15, Bundle.isOwned ? 1 : 0);
        } else {
            // With no bundle, id 0 and nulls are stored, which extractDataFromCursor reads back as
            // a null Bundle; is_owned always holds 1 or 0.
            statement.bindLong(11, 0);
            statement.bindNull(12);
            statement.bindNull(13);
            statement.bindNull(14);
            statement.bindLong(15, 0);
        }
    }

    @Override
    public String getUpdateStatement() {
        // Same fields as the insert minus id, which moves to the WHERE clause, so every index here
        // is one lower than in the insert.
        return "UPDATE books SET title=?,category=?,year=?,field=?,color=?,zorder=?,gender=?,publish_status=?,flags=?,bundle_id=?,bundle_title=?,bundle_tire=?,bundle_owner=?,is_owned=? WHERE id=?;";
    }

    @Override
    public void bindUpdateValuesToStatement(SQLiteStatement statement) {
        statement.bindString(1, Title);
        statement.bindLong(2, Category);
        statement.bindLong(3, Year);
        statement.bindLong(4, Field);
        statement.bindString(5, Color);
        statement.bindLong(6, Order);
        statement.bindLong(7, Gender);
        statement.bindLong(8, PublishStatus);
        statement.bindLong(9, Flags);

        if (Bundle != null) {
            statement.bindLong(10, Bundle.ID);

            if (Bundle.Title != null) {
                statement.bindString(11, Bundle.Title);
            } else {
                statement.bindNull(11);
            }

            if (Bundle.TireData != null) {
                statement.bindString(12, Bundle.TireData.Label);
            } else {
                statement.bindNull(12);
            }

            if (Bundle.OwnerData != null) {
                statement.bindString(13, Bundle.OwnerData.getFullName());
            } else {
                statement.bindNull(13);
            }

            statement.bindLong(14, Bundle.isOwned ? 1 : 0);
        } else {
            statement.bindLong(10, 0);
            statement.bindNull(11);
            statement.bindNull(12);
            statement.bindNull(13);
            statement.bindLong(14, 0);
        }

        // id is bound last because it fills the WHERE placeholder.
        statement.bindLong(15, ID);
    }

    @Override
    public void ApplyUpdatesFromModel(ModelBook rowData) {
        // Copies field by field; VisitStatus and Badge keep their current values because they are
        // not copied.
        ID = rowData.ID;
        Title = rowData.Title;
        Year = rowData.Year;
        Field = rowData.Field;
        Category = rowData.Category;
        Gender = rowData.Gender;
        Color = rowData.Color;
        // Clears the cached color so getColor parses the new Color string.
        ParsedColor = 0;
        Order = rowData.Order;
        PublishStatus = rowData.PublishStatus;
        HierarchyTimestamp = rowData.HierarchyTimestamp;
        StudyMapsTimestamp = rowData.StudyMapsTimestamp;
        Flags = rowData.Flags;

        // The bundle and its owner and tire are rebuilt as new objects, so later edits to
        // rowData's bundle objects do not reach this book.
        if (rowData.Bundle != null) {
            Bundle = new ModelBundle();
            Bundle.ID = rowData.Bundle.ID;
            Bundle.Title = rowData.Bundle.Title;
            Bundle.isOwned = rowData.Bundle.isOwned;

            if (rowData.Bundle.OwnerData != null) {
                Bundle.OwnerData = new ModelOwner();
                Bundle.OwnerData.setFullName(rowData.Bundle.OwnerData.getFullName());
            } else {
                Bundle.OwnerData = null;
            }

            if (rowData.Bundle.TireData != null) {
                Bundle.TireData = new ModelTire();
                Bundle.TireData.Label = rowData.Bundle.TireData.Label;
            } else {
                Bundle.TireData = null;
            }
        } else {
            Bundle = null;
        }
    }

    /**
     * Each numeric value must be a boxed Integer, since the (int) cast on an Object unboxes only
     * an Integer; a Long or Double throws ClassCastException, and a missing required key throws
     * NullPointerException.
     */
    public static ModelBook CreateFromHashMap(HashMap<String, Object> hashMap) {
        ModelBook book = new ModelBook();
        book.ID = (int)hashMap.get("id");
        book.Title = hashMap.get("title").toString();
        book.Year = (int)hashMap.get("year");
        book.Field = (int)hashMap.get("field");
        book.Gender = (int)hashMap.get("gender");
        book.Category = (int)hashMap.get("category");
        book.Color = hashMap.get("color").toString();
        book.Order = (int)hashMap.get("zorder");
        book.PublishStatus = (int)hashMap.get("publish_status");
        book.Flags = (int)hashMap.get("flags");

        // bundle is a nested map; only id, owned, the owner names and the tire label are read, and
        // owner and tire stay null when absent.
        if (hashMap.get("bundle") != null) {
            HashMap<String, Object> bundleData = (HashMap<String, Object>) hashMap.get("bundle");
            book.Bundle = new ModelBundle();
            book.Bundle.ID = (int)bundleData.get("id");
            book.Bundle.isOwned = (boolean) bundleData.get("owned");

            if (bundleData.get("owner") != null) {
                HashMap<String, Object> bundleOwner = (HashMap<String, Object>) bundleData.get("owner");
                book.Bundle.OwnerData = new ModelOwner();
                // Owner names are taken from firstname and lastname, so both keys must be present
                // whenever owner is.
                book.Bundle.OwnerData.FirstName = bundleOwner.get("firstname").toString();
                book.Bundle.OwnerData.LastName= bundleOwner.get("lastname").toString();
            }

            if (bundleData.get("tire") != null) {
                HashMap<String, Object> bundleTire = (HashMap<String, Object>) bundleData.get("tire");
                book.Bundle.TireData = new ModelTire();
                book.Bundle.TireData.Label = bundleTire.get("label").toString();
            }

        }

        return book;
    }
}
