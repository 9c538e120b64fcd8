/*
 * Records one app usage event and maps it both to the usage_events SQLite table and, through its
 * Gson field names, to JSON. The static factories set EventType from a UsageEventType code and
 * fill EventValue, plus EventString for exams. The object is written with getInsertStatement and
 * bindInsertValuesToStatement, changed with getUpdateStatement and bindUpdateValuesToStatement,
 * and read back with extractDataFromCursor. Each bind method only lines up with the SQL from its
 * matching getter, because the placeholder positions are fixed by that text.
 */
package com.lanreza.kaman_reincarnated.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.annotations.SerializedName;
import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.core.request.DatabaseRecord;
import com.lanreza.kaman_reincarnated.models.UsageModels.DocumentWatchedReport;
import com.lanreza.kaman_reincarnated.models.UsageModels.VideoWatchedReport;

import java.util.HashMap;

public class ModelUsageEvent implements DatabaseRecord<ModelUsageEvent>
{
    /**
     * EventType holds these integer codes. Renumbering a constant would stop it matching rows
     * already stored under the old number.
     */
    public enum UsageEventType
    {
        AppOpened(1),
        WatchedVideo(2),
        WatchedPaper(3),
        ExamFinished(4),
        VisitedNewsID(5);

        private int value;

        UsageEventType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @SerializedName("id")
    public long ID;
    @SerializedName("event_type")
    public int EventType;
    @SerializedName("event_value")
    public long EventValue;
    @SerializedName("event_flags")
    public int EventFlags;
    @SerializedName("event_string")
    public String EventString;
    @SerializedName("description")
    public String Description;
    @SerializedName("updated_at")
    public String UpdatedAt;
    @SerializedName("created_at")
    public String CreatedAt;

    @Override
    public ModelUsageEvent newInstance() {
        return new ModelUsageEvent();
    }

    @Override
    public long getIndexValue() {
        return 0L;
    }

    /**
     * ID is the value bindUpdateValuesToStatement puts into the WHERE placeholder.
     */
    @Override
    public void setIndexValue(long value) {
        this.ID = value;
    }

    /**
     * Every named column must be in the cursor's projection, since getColumnIndex returns -1 for a
     * missing column and reading index -1 throws.
     */
    @Override
    public void extractDataFromCursor(Cursor cursor)
    {
        ID = cursor.getInt(cursor.getColumnIndex("id"));
        EventType = cursor.getInt(cursor.getColumnIndex("event_type"));
        EventValue = cursor.getInt(cursor.getColumnIndex("event_value"));
        EventFlags = cursor.getInt(cursor.getColumnIndex("event_flags"));
        EventString = cursor.getString(cursor.getColumnIndex("event_string"));
        Description = cursor.getString(cursor.getColumnIndex("description"));
        CreatedAt = cursor.getString(cursor.getColumnIndex("created_at"));
        UpdatedAt = cursor.getString(cursor.getColumnIndex("updated_at"));
    }

    /**
     * Positions 1 to 5 follow the column list in getInsertStatement: type, value, string, flags,
     * description. ID is not bound here. A null string is bound as SQL NULL so that every position
     * still gets a value.
     */
    @Override
    public void bindInsertValuesToStatement(SQLiteStatement statement) {
        statement.bindLong(1,EventType);
        statement.bindLong(2,EventValue);
        if (EventString != null)
            statement.bindString(3,EventString);
        else
            statement.bindNull(3);

        statement.bindLong(4,EventFlags);
        if (Description != null)
            statement.bindString(5,Description);
        else
            statement.bindNull(5);
    }

    /**
     * EventType is not bound, so an update can never change an event's kind. ID goes last, at
     * position 5, to fill the WHERE placeholder.
     */
    @Override
    public void bindUpdateValuesToStatement(SQLiteStatement statement) {
        statement.bindLong(1,EventValue);
        if (EventString != null)
            statement.bindString(2,EventString);
        else
            statement.bindNull(2);

        statement.bindLong(3,EventFlags);
        if (Description != null)
            statement.bindString(4,Description);
        else
            statement.bindNull(4);
        statement.bindLong(5,ID);
    }

    @Override
    public String getInsertStatement() {
        return "INSERT INTO usage_events(event_type, event_value, event_string, event_flags, description) VALUES(?,?,?,?,?)";
    }

    @Override
    public String getUpdateStatement() {
        return "UPDATE usage_events SET event_value = ?, event_string = ?, event_flags = ?, description = ? WHERE ID = ?";
    }

    /**
     * The report is built from the ID and the seconds range, then given code 2 and the video ID
     * before UpdateDataString runs. For example, videoID 7 with 30 and 90 yields EventType 2 and
     * EventValue 7.
     */
    public static VideoWatchedReport CreateWatchedVideo(long videoID, int startSeconds,int endSeconds)
    {
        VideoWatchedReport e = new VideoWatchedReport(videoID,startSeconds,endSeconds);
        e.EventType = UsageEventType.WatchedVideo.getValue();
        e.EventValue = videoID;
        e.UpdateDataString();
        return e;
    }

    /**
     * Follows the same steps as CreateWatchedVideo, but with code 3 and the paper ID.
     */
    public static DocumentWatchedReport CreateWatchedPaper(long paperID, int startSeconds, int endSeconds)
    {
        DocumentWatchedReport e = new DocumentWatchedReport(paperID,startSeconds,endSeconds);
        e.EventType = UsageEventType.WatchedPaper.getValue();
        e.EventValue = paperID;
        e.UpdateDataString();
        return e;
    }

    /**
     * The shared ApiClient Gson serializes the result map into EventString, and Long keys become
     * JSON strings. For example, a map holding 12 mapped to 3 is stored as {"12":3}.
     */
    public static ModelUsageEvent CreateExamResult(long examID, HashMap<Long, Integer> result)
    {
        ModelUsageEvent e = new ModelUsageEvent();
        e.EventType = UsageEventType.ExamFinished.getValue();
        e.EventValue = examID;
        e.EventString = ApiClient.getInstance().getGson().toJson(result);
        return e;
    }

    /**
     * Only the type code is set. EventValue and EventFlags stay 0 and both strings stay null,
     * which the insert binds as 0 and NULL.
     */
    public static ModelUsageEvent CreateAppOpened()
    {
        ModelUsageEvent e = new ModelUsageEvent();
        e.EventType = UsageEventType.AppOpened.getValue();
        return e;
    }

    public static ModelUsageEvent CreateVisitedNewsID(long newsID)
    {
        ModelUsageEvent e = new ModelUsageEvent();
        e.EventType = UsageEventType.VisitedNewsID.getValue();
        e.EventValue = newsID;
        return e;
    }
}
