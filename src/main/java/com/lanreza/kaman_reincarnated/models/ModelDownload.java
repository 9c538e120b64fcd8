/*
 * Tracks one queued download of a study map item: which item and quality, its state, and where the
 * file lives locally or can be resumed from. getDownloadMethod turns the item's content type and
 * ID into the server path, and getDownloadSizeMethod appends /size to it. Rows in the downloads
 * table are keyed by StudymapID, which getIndexValue returns. Downloader and Future hold the
 * running work in memory only and appear in no SQL statement.
 */
package com.lanreza.kaman_reincarnated.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.lanreza.kaman_reincarnated.download.DownloadTask;
import com.lanreza.kaman_reincarnated.core.events.ContentType;
import com.lanreza.kaman_reincarnated.core.events.DownloadState;
import com.lanreza.kaman_reincarnated.core.request.DatabaseRecord;

import java.util.Locale;
import java.util.concurrent.Future;

public class ModelDownload implements DatabaseRecord<ModelDownload> {

    public long StudymapID;

    public int StudymapType;

    public String Title;

    public String Quality;

    public String ETag;

    /**
     * Holds a DownloadState value; both constructors start it at Queued.
     */
    public int Status;

    public ModelStudyMap StudyMap;

    public DownloadTask Downloader;

    /**
     * Filename used for resuming the download
     */
    public String ResumeFilename;

    /**
     * Local path to downloaded file
     */
    public String LocalPath;

    public Future Future;

    public ModelDownload() {

    }

    public ModelDownload(ModelStudyMap studyMap, String title, String quality) {
        StudymapID = studyMap.ID;
        StudymapType = studyMap.Type;
        Quality = quality;
        Title = title;
        Status = DownloadState.Queued.getValue();
    }

    /**
     * Same as the three-argument constructor with quality fixed to "mid".
     */
    public ModelDownload(ModelStudyMap studyMap, String title) {
        StudymapID = studyMap.ID;
        StudymapType = studyMap.Type;
        Quality = "mid";
        Title = title;
        Status = DownloadState.Queued.getValue();
    }

    /**
     * A null or an empty path both mean no local file; isResumeAvailable applies the same rule to
     * ResumeFilename.
     */
    public boolean isLocalAvailable() {
        return (LocalPath != null && !LocalPath.isEmpty());
    }

    public boolean isResumeAvailable() {
        return (ResumeFilename != null && !ResumeFilename.isEmpty());
    }

    /**
     * Gets http method resource for size of requested file
     */
    public String getDownloadSizeMethod() {
        // For a video with StudymapID 42 and quality "mid" this gives
        // "/video/42/download/mid/size".
        return getDownloadMethod() + "/size";
    }

    /**
     * Gets http method resource for downloading this media
     */
    public String getDownloadMethod() {
        // Whitepapers and exams use their own paths without quality, e.g. ID 42 gives
        // "/document/42/download" or "/exam/42/download"; any other type is treated as a video and
        // includes Quality.
        if (StudymapType == ContentType.WhitePaper.getValue())
            return String.format(Locale.UK, "/document/%s/download", String.format(Locale.UK, "%s", StudymapID));
        if (StudymapType == ContentType.Exam.getValue())
            return String.format(Locale.UK, "/exam/%s/download", String.format(Locale.UK, "%s", StudymapID));
        return String.format(Locale.UK, "/video/%s/download/%s", String.format(Locale.UK, "%s", StudymapID), Quality);
    }

    //#region ModelDownload database adapter

    @Override
    public ModelDownload newInstance() {
        return new ModelDownload();
    }

    @Override
    public long getIndexValue() {
        return StudymapID;
    }

    @Override
    public void setIndexValue(long indexValue) {
    }

    /**
     * Also reads resume_path and file_path, which the insert statement never writes, so a freshly
     * inserted row returns whatever those columns hold by default.
     */
    @Override
    public void extractDataFromCursor(Cursor cur) {
        StudymapID = cur.getInt(cur.getColumnIndex("studymap_id"));
        StudymapType = cur.getInt(cur.getColumnIndex("studymap_type"));
        Title = cur.getString(cur.getColumnIndex("title"));
        Quality = cur.getString(cur.getColumnIndex("quality"));
        ResumeFilename = cur.getString(cur.getColumnIndex("resume_path"));
        LocalPath = cur.getString(cur.getColumnIndex("file_path"));
        Status = cur.getInt(cur.getColumnIndex("status"));
        ETag = cur.getString(cur.getColumnIndex("etag"));
    }

    /**
     * Positions 1 to 6 follow the column list of getInsertStatement; a null Title, Quality or ETag
     * is stored as SQL NULL instead of being passed to bindString, which rejects null.
     */
    @Override
    public void bindInsertValuesToStatement(SQLiteStatement statement) {
        statement.bindLong(1, StudymapID);
        statement.bindLong(2, StudymapType);

        if (Title != null)
            statement.bindString(3, Title);
        else
            statement.bindNull(3);

        if (Quality != null)
            statement.bindString(4, Quality);
        else
            statement.bindNull(4);

        statement.bindLong(5, Status);

        if (ETag == null)
            statement.bindNull(6);
        else
            statement.bindString(6, ETag);
    }

    @Override
    public void bindUpdateValuesToStatement(SQLiteStatement statement) {

    }

    @Override
    public String getInsertStatement() {
        return "INSERT INTO downloads(studymap_id, studymap_type, title, quality, status, etag) VALUES(?, ?, ?, ?, ?, ?);";
    }

    @Override
    public String getUpdateStatement() {
        return null;
    }

    //#endregion
}
