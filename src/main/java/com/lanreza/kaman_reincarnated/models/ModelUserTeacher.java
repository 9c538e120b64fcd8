/*
 * A teacher listing entry that combines the nested ModelUserTeacherData profile with counters and
 * relation flags, stored in a local teachers table and mapped by Gson. Rows are read by calling
 * extractDataFromCursor on an object from newInstance, which creates the nested Teacher that the
 * read writes into. Inserts and updates bind values in the order set by the SQL from the matching
 * getter. ApplyUpdatesFromModel copies a received model into an existing one, replacing the nested
 * profile and relations objects rather than editing them.
 */
package com.lanreza.kaman_reincarnated.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.annotations.SerializedName;
import com.lanreza.kaman_reincarnated.core.request.DatabaseRecord;

public class ModelUserTeacher extends ModelCore<ModelUserTeacher> implements DatabaseRecord<ModelUserTeacher>
{
    @SerializedName("teacher")
    public ModelUserTeacherData Teacher;
    @SerializedName("badge")
    public int Badge;
    @SerializedName("relations")
    public ModelRelations Relations;
    @SerializedName("likes")
    public int Likes;
    @SerializedName("followers")
    public int Followers;
    @SerializedName("liked")
    public boolean Liked;
    @SerializedName("followed")
    public boolean Followed;

    /**
     * With no SerializedName, Gson uses the key Avatar. The field is read from the avatar column,
     * but neither insert nor update writes it.
     */
    public String Avatar;

    /**
     * Teacher must be non-null, or this throws.
     */
    public String getFullName() {
        return Teacher.FirstName + " " + Teacher.LastName;
    }

    /**
     * Teacher has to exist before extractDataFromCursor runs, because that method writes into it
     * without creating it.
     */
    @Override
    public ModelUserTeacher newInstance() {
        ModelUserTeacher t = new ModelUserTeacher();
        t.Teacher = new ModelUserTeacherData();
        t.Relations = new ModelRelations();
        return t;
    }

    /**
     * Every listed column must be in the cursor. liked and followed are stored as 0 or 1, and only
     * 1 reads as true. zorder is the column behind Teacher.Order. Relations is not stored, so it
     * is reset to an empty object.
     */
    @Override
    public void extractDataFromCursor(Cursor cursor) {
        this.ID = cursor.getInt(cursor.getColumnIndex("id"));
        Teacher.FirstName = cursor.getString(cursor.getColumnIndex("firstname"));
        Teacher.LastName = cursor.getString(cursor.getColumnIndex("lastname"));
        Teacher.BriefDesc = cursor.getString(cursor.getColumnIndex("brief_desc"));
        Teacher.GlobalMsg = cursor.getString(cursor.getColumnIndex("global_msg"));
        Teacher.ViewField = cursor.getInt(cursor.getColumnIndex("view_field"));
        Teacher.ViewYear = cursor.getInt(cursor.getColumnIndex("view_year"));
        Teacher.Order = cursor.getInt(cursor.getColumnIndex("zorder"));
        Avatar = cursor.getString(cursor.getColumnIndex("avatar"));
        Badge = cursor.getInt(cursor.getColumnIndex("badge"));
        Likes = cursor.getInt(cursor.getColumnIndex("likes"));
        Followers = cursor.getInt(cursor.getColumnIndex("followers"));
        Liked = cursor.getInt(cursor.getColumnIndex("liked")) == 1;
        Followed = cursor.getInt(cursor.getColumnIndex("followed")) == 1;
        Relations = new ModelRelations();
    }

    @Override
    public String getInsertStatement() {
        return "INSERT INTO teachers(id, firstname, lastname, brief_desc, global_msg, view_field, view_year, badge, zorder, likes, followers, liked, followed) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    /**
     * Positions follow the column list in getInsertStatement, with ID first. FirstName and
     * LastName must be non-null, since SQLiteStatement.bindString rejects null. A null BriefDesc
     * or GlobalMsg is written as an empty string, and the field itself is set to "" so the object
     * matches the stored row.
     */
    @Override
    public void bindInsertValuesToStatement(SQLiteStatement statement)
    {
        statement.bindLong(1,this.ID);
        statement.bindString(2,Teacher.FirstName);
        statement.bindString(3,Teacher.LastName);
        if (Teacher.BriefDesc != null)
            statement.bindString(4,Teacher.BriefDesc);
        else
        {
            statement.bindString(4,"");
            Teacher.BriefDesc = "";
        }

        if (Teacher.GlobalMsg != null)
            statement.bindString(5,Teacher.GlobalMsg);
        else
        {
            statement.bindString(5,"");
            Teacher.GlobalMsg = "";
        }

        statement.bindLong(6,Teacher.ViewField);
        statement.bindLong(7,Teacher.ViewYear);
        statement.bindLong(8,Badge);
        statement.bindLong(9,Teacher.Order);
        statement.bindLong(10,Likes);
        statement.bindLong(11,Followers);
        statement.bindLong(12,Liked ? 1 : 0);
        statement.bindLong(13,Followed ? 1 : 0);
    }

    @Override
    public String getUpdateStatement() {
        return "UPDATE teachers SET firstname=?, lastname=?, brief_desc=?, global_msg=?, view_field=?, view_year=?, badge=?, zorder=?, likes=?, followers=?, liked=?, followed=? WHERE id = ?";
    }

    /**
     * Binds the same values as the insert, shifted down by one because ID moves to the last
     * position for the WHERE clause. Badge, for example, is position 8 on insert and 7 here.
     */
    @Override
    public void bindUpdateValuesToStatement(SQLiteStatement statement) {
        statement.bindString(1,Teacher.FirstName);
        statement.bindString(2,Teacher.LastName);
        if (Teacher.BriefDesc != null)
            statement.bindString(3,Teacher.BriefDesc);
        else {
            statement.bindString(3,"");
            Teacher.BriefDesc = "";
        }
        if (Teacher.GlobalMsg != null)
            statement.bindString(4,Teacher.GlobalMsg);
        else
        {
            statement.bindString(4,"");
            Teacher.GlobalMsg = "";
        }
        statement.bindLong(5,Teacher.ViewField);
        statement.bindLong(6,Teacher.ViewYear);
        statement.bindLong(7,Badge);
        statement.bindLong(8,Teacher.Order);
        statement.bindLong(9,Likes);
        statement.bindLong(10,Followers);
        statement.bindLong(11,Liked ? 1 : 0);
        statement.bindLong(12,Followed ? 1 : 0);

        statement.bindLong(13,this.ID);
    }

    /**
     * A new ModelUserTeacherData is built rather than reusing updatedModel.Teacher, so the two
     * models share no profile object; updatedModel.Teacher must be non-null. When the update has
     * no Relations, Followed and Liked are set to 0.
     */
    @Override
    public void ApplyUpdatesFromModel(ModelUserTeacher updatedModel)
    {
        this.ID = updatedModel.ID;
        this.Teacher = new ModelUserTeacherData();
        Teacher.FirstName = updatedModel.Teacher.FirstName;
        Teacher.LastName = updatedModel.Teacher.LastName;
        Teacher.BriefDesc = updatedModel.Teacher.BriefDesc;
        Teacher.GlobalMsg = updatedModel.Teacher.GlobalMsg;
        Teacher.ViewField = updatedModel.Teacher.ViewField;
        Teacher.ViewYear = updatedModel.Teacher.ViewYear;
        Teacher.Order = updatedModel.Teacher.Order;
        if (updatedModel.Relations != null)
        {
            this.Relations = new ModelRelations();
            this.Relations.Followed = updatedModel.Relations.Followed;
            this.Relations.Liked = updatedModel.Relations.Liked;
        }
        else
        {
            this.Relations =  new ModelRelations();
            this.Relations.Followed = 0;
            this.Relations.Liked = 0;
        }
        this.Likes = updatedModel.Likes;
        this.Followers = updatedModel.Followers;
        this.Liked = updatedModel.Liked;
        this.Followed = updatedModel.Followed;
        this.Badge += updatedModel.Badge;
    }
}
