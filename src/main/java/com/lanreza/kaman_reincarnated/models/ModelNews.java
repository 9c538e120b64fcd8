/*
 * Holds one news item for the news table and derives a Persian date string and an archived flag
 * from created_at. isArchived computes the flag once and caches it: an item still marked New for
 * ten days or more is archived, and its visit status is lowered to Unvisited. Both bind methods
 * call isArchived first, so that change is written to the database. extractDataFromCursor treats a
 * stored Unvisited status as already archived.
 */
package com.lanreza.kaman_reincarnated.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.annotations.SerializedName;
import com.lanreza.kaman_reincarnated.core.events.VisitStatus;
import com.lanreza.kaman_reincarnated.core.request.DatabaseRecord;
import com.lanreza.kaman_reincarnated.core.util.PersianCalendar;

import java.util.Calendar;
import java.util.Date;

public class ModelNews extends ModelCore<ModelNews>
    implements DatabaseRecord<ModelNews> {

    @SerializedName("title")
    public String Title;

    @SerializedName("view_field")
    public int ViewField;

    @SerializedName("view_year")
    public int ViewYear;

    @SerializedName("view_gender")
    public int ViewGender;

    /**
     * The JSON key is view_exam, but the column it is read from and written to is view_exams.
     */
    @SerializedName("view_exam")
    public int ViewExam;

    @SerializedName("created_at")
    public String CreateTime;

    public int FeedVisitStatus;
    /**
     * 24 h × 60 min × 60 s × 1000 ms. isArchived multiplies it by 10, giving an archive threshold
     * of 864,000,000 ms.
     */
    public static final long FullDayInMillis = 86400000;

    protected boolean isArchived;

    public String getPersianDate() {
        // Converted on the first call and cached in PersianCreatedAt for later calls.
        if (PersianCreatedAt == null) {
            PersianCreatedAt = PersianCalendar.getInstance().dateTimeToPersianText(CreateTime);
        }

        return PersianCreatedAt;
    }

    public boolean isArchived() {
        if (isArchivedCalculated)
            return isArchived;

        isArchivedCalculated = true;

        // Only items still New are aged. For any other status the flag stays as cached or
        // defaulted, which is false unless extractDataFromCursor set it for Unvisited.
        if (FeedVisitStatus == VisitStatus.New.getValue()) {
            Date dateTime = PersianCalendar.getInstance().parseDateTime(CreateTime);

            Calendar calendarTime = Calendar.getInstance();
            calendarTime.setTime(dateTime);

            Calendar calendarNow = Calendar.getInstance();
            calendarNow.setTime(new Date());

            long diff = calendarNow.getTimeInMillis() - calendarTime.getTimeInMillis();

            // Example: an item created 12 days ago gives a diff of about 1,036,800,000 ms, which
            // is at least 864,000,000, so it is archived. One created 9 days ago gives 777,600,000
            // and stays current.
            if (diff >= FullDayInMillis * 10) {
                isArchived = true;
                FeedVisitStatus = VisitStatus.Unvisited.getValue();
            }
            else
                isArchived = false;
        }

        return isArchived;
    }

    protected boolean isArchivedCalculated = false;

    protected String PersianCreatedAt;

    @Override
    public void extractDataFromCursor(Cursor cursor) {
        ID = cursor.getInt(cursor.getColumnIndex("id"));
        Title = cursor.getString(cursor.getColumnIndex("title"));
        ViewField = cursor.getInt(cursor.getColumnIndex("view_field"));
        ViewYear = cursor.getInt(cursor.getColumnIndex("view_year"));
        ViewGender = cursor.getInt(cursor.getColumnIndex("view_gender"));
        ViewExam = cursor.getInt(cursor.getColumnIndex("view_exams"));
        CreateTime = cursor.getString(cursor.getColumnIndex("created_at"));
        FeedVisitStatus = cursor.getInt(cursor.getColumnIndex("visit_status"));

        // A stored Unvisited status is taken as archived without parsing the date, which matches
        // the status isArchived writes when it archives.
        if (FeedVisitStatus == VisitStatus.Unvisited.getValue()) {
            isArchived = true;
            isArchivedCalculated = true;
        }
    }

    @Override
    public ModelNews newInstance() {
        return new ModelNews();
    }

    @Override
    public String getInsertStatement() {
        return "INSERT INTO `news`(`id`, `title`, `" +
                "view_field`, `view_year`, `view_gender`, `"
                + "view_exams`, `created_at`, `visit_status`) VALUES (?,?,?,?,?,?,?,?)";
    }

    @Override
    public String getUpdateStatement() {
        return "UPDATE `news` SET `title`=?,`" +
                "view_field`=?,`view_year`=?,`view_gender" +
                "`=?,`view_exams`=?,`created_at`=?, `visit_status" +
                "`=? WHERE id=?";
    }

    @Override
    public void bindInsertValuesToStatement(SQLiteStatement stmt) {
        // Called for its side effect: it may lower FeedVisitStatus before that value is bound at
        // index 8. Title and CreateTime must be non-null, because bindString rejects null.
        isArchived();

        stmt.bindLong(1, ID);
        stmt.bindString(2, Title);
        stmt.bindLong(3, ViewField);
        stmt.bindLong(4, ViewYear);
        stmt.bindLong(5, ViewGender);
        stmt.bindLong(6, ViewExam);
        stmt.bindString(7, CreateTime);
        stmt.bindLong(8, FeedVisitStatus);
    }

    @Override
    public void bindUpdateValuesToStatement(SQLiteStatement stmt) {
        isArchived();

        stmt.bindString(1, Title);
        stmt.bindLong(2, ViewField);
        stmt.bindLong(3, ViewYear);
        stmt.bindLong(4, ViewGender);
        stmt.bindLong(5, ViewExam);
        stmt.bindString(6, CreateTime);
        stmt.bindLong(7, FeedVisitStatus);
        stmt.bindLong(8, ID);
    }

    @Override
    public void ApplyUpdatesFromModel(ModelNews model) {
        ID = model.ID;
        Title = model.Title;
        ViewField = model.ViewField;
        ViewYear = model.ViewYear;
        ViewGender = model.ViewGender;
        ViewExam = model.ViewExam;
        CreateTime = model.CreateTime;
    }
}
