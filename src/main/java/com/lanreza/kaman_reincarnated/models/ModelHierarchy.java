/*
 * Represents one node of a book's content tree and converts it between Gson JSON fields, a SQLite
 * hierarchy row, and the loose map read by CreateFromHashMap. extractDataFromCursor fills the
 * fields from a query row. The two bind methods write them back through the SQL from
 * getInsertStatement and getUpdateStatement. ApplyUpdatesFromModel copies a newer instance onto
 * this one. The optional bundle is flattened into bundle_id, bundle_title, bundle_tire,
 * bundle_owner and is_owned columns, where bundle_id 0 stands for no bundle.
 */
package com.lanreza.kaman_reincarnated.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;

import com.google.gson.annotations.SerializedName;
import com.lanreza.kaman_reincarnated.core.request.DatabaseRecord;

import java.util.ArrayList;
import java.util.HashMap;

public class ModelHierarchy extends ModelCore<ModelHierarchy> implements DatabaseRecord<ModelHierarchy> {
    @SerializedName("book_id")
    public int BookId;
    @SerializedName("parent_id")
    public int Parent_Id;
    @SerializedName("zorder")
    public int Order;
    @SerializedName("title")
    public String Title;
    @SerializedName("is_leaf")
    public int isLeaf;
    @SerializedName("bundle")
    public ModelBundle Bundle;
    @SerializedName("publish_status")
    public int PublishStatus;

    /**
     * Flags is read from the flags column and copied by ApplyUpdatesFromModel, but neither SQL
     * statement here writes it; Badge is only read from the badge column.
     */
    public int Flags;

    public int Badge;
    /**
     * MyBookID, BookColor and BookTitle are set by extractDataFromCursor only when the cursor has
     * my_book_id, color or book_title columns; otherwise they keep earlier values.
     */
    public int MyBookID;
    public String BookTitle;
    public String BookColor;
    public String Timestamp;
    public int VisitStatus;

    /**
     * ParentHierarchy, ParentBook and Children are not filled or copied by any method in this
     * class.
     */
    public ModelHierarchy ParentHierarchy;
    public ModelBook ParentBook;

    public ArrayList<ModelHierarchy> Children;

    public boolean isLeaf() {
        return isLeaf == 1;
    }
    public boolean isOwned() { return Bundle != null && Bundle.isOwned; }
    /**
     * With no bundle or no TireData these report false and an empty price label, so callers need
     * no null checks.
     */
    public boolean isBundleTirePresent() { return Bundle != null && Bundle.TireData != null; }
    public String getBundleTirePrice() {
        return Bundle != null && Bundle.TireData != null ? Bundle.TireData.Label : "";
    }

    /**
     * Cache for getBookColor: 0 means not parsed yet, and ApplyUpdatesFromModel resets it so a
     * changed BookColor is parsed again.
     */
    private int ParsedColor = 0;
    public int getBookColor() {
        if (ParsedColor == 0) {
            // BookColor is hex without the hash, so "444444" becomes "#444444" and parses to
            // opaque 0xFF444444. A null or malformed value makes parseColor throw
            // IllegalArgumentException.
            ParsedColor = Color.parseColor('#' + BookColor);
        }
        return ParsedColor;
    }

    @Override
    public void ApplyUpdatesFromModel(ModelHierarchy model) {
        BookId = model.BookId;
        Parent_Id = model.Parent_Id;
        Title = model.Title;
        Order = model.Order;
        isLeaf = model.isLeaf;
        Timestamp = model.Timestamp;
        VisitStatus = model.VisitStatus;
        PublishStatus = model.PublishStatus;

        if (model.Bundle != null) {
            Bundle = new ModelBundle();
            Bundle.ID = model.Bundle.ID;
            Bundle.Title = model.Bundle.Title;
            Bundle.isOwned = model.Bundle.isOwned;

            if (model.Bundle.OwnerData != null) {
                Bundle.OwnerData = new ModelOwner();
                // getFullName on the source may join its first and last name, so the copy holds
                // only the joined name.
                Bundle.OwnerData.setFullName(model.Bundle.OwnerData.getFullName());
            }
            else {
                Bundle.OwnerData = null;
            }

            if (model.Bundle.TireData != null) {
                Bundle.TireData = new ModelTire();
                Bundle.TireData.Label = model.Bundle.TireData.Label;
            }
            else {
                Bundle.TireData = null;
            }
        }
        else {
            Bundle = null;
        }

        MyBookID = model.MyBookID;
        BookTitle = model.BookTitle;
        BookColor = model.BookColor;
        ParsedColor = 0;
        Flags = model.Flags;
    }

    @Override
    public void extractDataFromCursor(Cursor cursor) {
        ID = cursor.getInt(cursor.getColumnIndex("id"));
        BookId = cursor.getInt(cursor.getColumnIndex("book_id"));
        Parent_Id = cursor.getInt(cursor.getColumnIndex("parent_id"));
        Title = cursor.getString(cursor.getColumnIndex("title"));
        Order = cursor.getInt(cursor.getColumnIndex("zorder"));
        isLeaf = cursor.getInt(cursor.getColumnIndex("is_leaf"));
        Timestamp = cursor.getString(cursor.getColumnIndex("updated_at"));
        VisitStatus = cursor.getInt(cursor.getColumnIndex("visit_status"));
        PublishStatus = cursor.getInt(cursor.getColumnIndex("publish_status"));
        Badge = cursor.getInt(cursor.getColumnIndex("badge"));
        Flags = cursor.getInt(cursor.getColumnIndex("flags"));

        int BundleID = cursor.getInt(cursor.getColumnIndex("bundle_id"));
        // A positive bundle_id means a bundle exists. The bind methods write 0 for a missing
        // bundle, so a null Bundle survives a save and reload, and a Bundle.ID of 0 or less would
        // read back as no bundle.
        if (BundleID > 0) {
            Bundle = new ModelBundle();
            Bundle.ID = BundleID;
            Bundle.Title = cursor.getString(cursor.getColumnIndex("bundle_title"));
            Bundle.isOwned = cursor.getInt(cursor.getColumnIndex("is_owned")) == 1;

            String tireLabel = cursor.getString(cursor.getColumnIndex("bundle_tire"));
            String OwnerName = cursor.getString(cursor.getColumnIndex("bundle_owner"));
            if (tireLabel != null) {
                Bundle.TireData = new ModelTire();
                Bundle.TireData.Label = tireLabel;
            }
            else {
                Bundle.TireData = null;
            }

            if (OwnerName != null) {
                Bundle.OwnerData = new ModelOwner();
                Bundle.OwnerData.setFullName(OwnerName);
            }
        }
        else {
            Bundle = null;
        }

        int MyBookIndex = cursor.getColumnIndex("my_book_id");
        if (MyBookIndex >= 0) {
            MyBookID = cursor.getInt(MyBookIndex);
        }

        int BookColorIndex  = cursor.getColumnIndex("color");
        if (BookColorIndex >= 0) {
            BookColor = cursor.getString(BookColorIndex);
            // A NULL color falls back to "444444" so getBookColor has a value to parse.
            if (BookColor == null)
                BookColor = "444444";
        }

        int BookTitleIndex = cursor.getColumnIndex("book_title");
        if (BookTitleIndex >= 0) {
            BookTitle = cursor.getString(BookTitleIndex);
            if (BookTitle == null)
                BookTitle = "";
        }
    }

    @Override
    public ModelHierarchy newInstance() {
        return new ModelHierarchy();
    }

    @Override
    public String getInsertStatement() {
        // The twelve placeholders follow this column list, which bindInsertValuesToStatement
        // matches index for index. updated_at, visit_status, badge and flags are not written here.
        return "INSERT INTO hierarchy(id,book_id,parent_id,title,zorder,is_leaf," +
                " bundle_id,bundle_title,bundle_tire,bundle_owner" +
                ",is_owned,publish_status) VALUES(?,?,?,?,?,?,?,?,?,?,?,?);";
    }

    @Override
    public String getUpdateStatement() {
        // Eleven SET placeholders are followed by id in the WHERE clause, so the bind method puts
        // ID last at index 12.
        return "UPDATE hierarchy SET book_id=?,parent_id=?," +
                "title=?,zorder=?,is_leaf=?," +
                "bundle_id=?,bundle_title=?,bundle_tire=?,"
                + "bundle_owner=?,is_owned=?," +
                " publish_status=? WHERE id=?;";
    }

    @Override
    public void bindInsertValuesToStatement(SQLiteStatement insertStatement) {
        insertStatement.bindLong(1, ID);
        insertStatement.bindLong(2, BookId);
        insertStatement.bindLong(3, Parent_Id);
        // Title must not be null, because bindString rejects null with IllegalArgumentException.
        // The nullable bundle texts below use bindNull instead.
        insertStatement.bindString(4, Title);
        insertStatement.bindLong(5, Order);
        insertStatement.bindLong(6, isLeaf);

        if (Bundle != null) {
            insertStatement.bindLong(7, Bundle.ID);
            if (Bundle.Title != null) {
                insertStatement.bindString(8, Bundle.Title);
            }
            else
            {
                insertStatement.bindNull(8);
            }

            if (Bundle.TireData != null) {
                insertStatement.bindString(9, Bundle.TireData.Label);
            }
            else
            {
                insertStatement.bindNull(9);
            }

            if (Bundle.OwnerData != null) {
                insertStatement.bindString(10, Bundle.OwnerData.getFullName());
            }
            else
            {
                insertStatement.bindNull(10);
            }

            insertStatement.bindLong(11, Bundle.isOwned ? 1 : 0);

        }
        else {
            // A missing bundle is stored as bundle_id 0, NULL texts and is_owned 0, which
            // extractDataFromCursor reads back as Bundle == null.
            insertStatement.bindLong(7, 0);
            insertStatement.bindNull(8);
            insertStatement.bindNull(9);
            insertStatement.bindNull(10);
            insertStatement.bindLong(11, 0);
        }

        insertStatement.bindLong(12, PublishStatus);
    }

    @Override
    public void bindUpdateValuesToStatement(SQLiteStatement updateStatement) {
        updateStatement.bindLong(1, BookId);
        updateStatement.bindLong(2, Parent_Id);
        updateStatement.bindString(3, Title);
        updateStatement.bindLong(4, Order);
        updateStatement.bindLong(5, isLeaf);

        if (Bundle != null) {
            updateStatement.bindLong(6, Bundle.ID);
            if (Bundle.Title != null) {
                updateStatement.bindString(7, Bundle.Title);
            }
            else
            {
                updateStatement.bindNull(7);
            }
            // Binding uses explicit indexes, so is_owned can be bound to placeholder 10 before 8
            // and 9 without effect on the result.
            updateStatement.bindLong(10, Bundle.isOwned ? 1 : 0);

            if (Bundle.TireData != null) {
                updateStatement.bindString(8, Bundle.TireData.Label);
            }
            else
            {
                updateStatement.bindNull(8);
            }

            if (Bundle.OwnerData != null) {
                updateStatement.bindString(9, Bundle.OwnerData.getFullName());
            }
            else
            {
                updateStatement.bindNull(9);
            }
        }
        else {
            updateStatement.bindLong(6, 0);
            updateStatement.bindNull(7);
            updateStatement.bindNull(8);
            updateStatement.bindNull(9);
            updateStatement.bindLong(10, 0);
        }

        updateStatement.bindLong(11, PublishStatus);
        updateStatement.bindLong(12, ID);
    }

    /**
     * Builds a node from a generic map. title, id, is_leaf, publish_status and zorder are
     * required: a missing key throws NullPointerException from toString or unboxing. book_id and
     * parent_id are optional and stay 0. Numbers must be boxed Integer values and owned must be a
     * Boolean, or the casts throw ClassCastException.
     */
    public static ModelHierarchy CreateFromHashMap(HashMap<String, Object> data) {
        ModelHierarchy hierarchyEntry = new ModelHierarchy();

        hierarchyEntry.Title = data.get("title").toString();
        hierarchyEntry.ID = (Integer)data.get("id");
        hierarchyEntry.isLeaf = (Integer)data.get("is_leaf");

        if (data.get("book_id") != null)
            hierarchyEntry.BookId = (Integer)data.get("book_id");

        if (data.get("parent_id") != null)
            hierarchyEntry.Parent_Id = (Integer)data.get("parent_id");

        hierarchyEntry.PublishStatus = (Integer)data.get("publish_status");

        hierarchyEntry.Order = (Integer)data.get("zorder");

        // Nested objects must be HashMap<String,Object>. Inside the bundle, tire and owner are
        // optional, while id, title and owned are required.
        if (data.get("bundle") != null) {
            HashMap<String, Object> bundleData = (HashMap<String, Object>)data.get("bundle");

            hierarchyEntry.Bundle = new ModelBundle();
            hierarchyEntry.Bundle.ID = (Integer)bundleData.get("id");
            hierarchyEntry.Bundle.Title = bundleData.get("title").toString();
            hierarchyEntry.Bundle.isOwned = (Boolean)bundleData.get("owned");

            if (bundleData.get("tire") != null) {
                HashMap<String, Object> tireData = (HashMap<String, Object>)bundleData.get("tire");

                hierarchyEntry.Bundle.TireData = new ModelTire();
                hierarchyEntry.Bundle.TireData.Label = tireData.get("label").toString();
            }

            if (bundleData.get("owner") != null) {
                HashMap<String, Object> ownerData = (HashMap<String, Object>)bundleData.get("owner");

                hierarchyEntry.Bundle.OwnerData = new ModelOwner();
                // Only the name parts are set here; FullName stays null until getFullName joins
                // them, so "A" and "B" give "A B".
                hierarchyEntry.Bundle.OwnerData.FirstName = ownerData.get("firstname").toString();
                hierarchyEntry.Bundle.OwnerData.LastName = ownerData.get("lastname").toString();
            }
        }

        return hierarchyEntry;
    }
}
