/*
 * Models a study-map item (video, whitepaper or exam), filled by Gson, by CreateFromHashMap or
 * from a cursor row, and stored in the studymap table. Insert and update bind only the
 * server-supplied columns; local state such as LocalPath, VisitStatus, DownloadStatus, Flags and
 * VisitPercent is only read from the cursor. extractDataFromCursor also reads optional joined
 * columns and, when an offline SD serial is present, builds an OfflineResource and sets
 * isOfflineFound by comparing that serial with the device's SD card serial or storage UUID.
 */
package com.lanreza.kaman_reincarnated.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.lanreza.kaman_reincarnated.activity.Application;
import com.lanreza.kaman_reincarnated.core.OfflinePackageManager;
import com.lanreza.kaman_reincarnated.core.events.ContentType;
import com.lanreza.kaman_reincarnated.core.request.DatabaseRecord;

import java.util.HashMap;

public class ModelStudyMap extends ModelCore<ModelStudyMap> implements DatabaseRecord<ModelStudyMap>
{
    @SerializedName("hierarchy_id")
    public int HierarchyId;

    public int MyBookID;

    public int MyTopicID;

    public String MyTopicTitle;

    public boolean isClearNeededOnEndDisplay =false;


    /**
     * Set from the is_owned column and false when that column is absent.
     */
    public boolean isOwned;

    @SerializedName("type")
    public int Type;

    @SerializedName("book_id")
    public int BookId;

    @SerializedName("title")
    public String Title;

    @SerializedName("abstract")
    public String Abstract;

    @SerializedName("free_view")
    public int FreeView;

    @SerializedName("zorder")
    public int Order;

    @SerializedName("publish_status")
    public int PublishStatus;

    public int VisitStatus;

    public String LocalPath;

    public String BookTitle;
    public String BookColor;
    public int DownloadStatus;
    public int VisitPercent;

    private int ParsedColor=0;

    public int Flags;

    /**
     * Only the exact value 1 counts as free; any other value, such as 2, counts as not free.
     */
    public boolean isFreeView()
    {
        return FreeView==1;
    }

    public boolean isLocalAvailable()
    {
        // Both null and "" count as no local copy.
        return (LocalPath!=null && !LocalPath.isEmpty());
    }

    /**
     * A matched offline resource wins over a local path: when isOfflineFound is true this returns
     * false even if LocalPath is set.
     */
    public boolean shouldPlayFromLocal()
    {
        return !isOfflineFound && isLocalAvailable();
    }

    //Offline variables
    public boolean isOfflineFound;

    public String TemplateOfflinePath;

    public ModelBook ParentBook;

    public ModelHierarchy ParentHierarchy;

    public ModelOfflineResource OfflineResource;

    /**
     * While BookColor is null, this returns 0 without parsing. extractDataFromCursor replaces a
     * null color column with "444444", which gives 0xFF444444.
     */
    public
    int getBookColor()
    {
        if(ParsedColor==0 && BookColor!=null)
        {
            ParsedColor = Color.parseColor("#" + BookColor);
        }
        return ParsedColor;
    }

    /**
     * Any Type other than Video or WhitePaper, including unknown values, is labeled "Exam".
     */
    public
    String getContentTypeString()
    {
        return    Type==ContentType.Video.getValue() ? "Video" :
                  Type==ContentType.WhitePaper.getValue() ? "Whitepaper" :
                  "Exam";
    }

    /**
     * Copies the server fields and MyBookID, but leaves LocalPath, the visit and download state,
     * isOwned and the offline fields unchanged. It clears ParsedColor so the new BookColor is
     * parsed.
     */
    @Override
    public
    void ApplyUpdatesFromModel(ModelStudyMap Host)
    {
        ID=Host.ID;
        HierarchyId=Host.HierarchyId;
        BookId=Host.BookId;
        Title=Host.Title;
        Abstract=Host.Abstract;
        Type=Host.Type;
        Order=Host.Order;
        FreeView=Host.FreeView;
        PublishStatus=Host.PublishStatus;

        BookTitle=Host.BookTitle;
        BookColor=Host.BookColor;
        ParsedColor=0;

        MyBookID=Host.MyBookID;
    }

    @Override
    public ModelStudyMap newInstance() {
        return new ModelStudyMap();
    }

    @Override
    public String getInsertStatement() {
        return "INSERT INTO studymap (id,hierarchy_id,type,title,abstract,free_view,zorder,publish_status,book_id) VALUES(?,?,?,?,?,?,?,?,?);";
    }

    @Override
    public String getUpdateStatement() {
        return "UPDATE studymap SET hierarchy_id=?,type=?,title=?,abstract=?,free_view=?,zorder=?,publish_status=?,book_id=? WHERE id=?;";
    }

    /**
     * Positions follow the insert column list. Title and Abstract must be non-null, because
     * bindString rejects null.
     */
    @Override
    public void bindInsertValuesToStatement(SQLiteStatement Statement) {

        Statement.bindLong(1,ID);
        Statement.bindLong(2,HierarchyId);
        Statement.bindLong(3,Type);
        Statement.bindString(4,Title);
        Statement.bindString(5,Abstract);
        Statement.bindLong(6,FreeView);
        Statement.bindLong(7,Order);
        Statement.bindLong(8,PublishStatus);
        Statement.bindLong(9,BookId);
    }

    /**
     * ID is bound last because it fills the WHERE placeholder.
     */
    @Override
    public void bindUpdateValuesToStatement(SQLiteStatement Statement) {

        Statement.bindLong(1,HierarchyId);
        Statement.bindLong(2,Type);
        Statement.bindString(3,Title);
        Statement.bindString(4,Abstract);
        Statement.bindLong(5,FreeView);
        Statement.bindLong(6,Order);
        Statement.bindLong(7,PublishStatus);
        Statement.bindLong(8,BookId);
        Statement.bindLong(9,ID);
    }

    @Override
    public void extractDataFromCursor(Cursor Cursor)
    {
        // These columns must be present in the query, because a missing column gives index -1.
        ID=Cursor.getInt(Cursor.getColumnIndex("id"));
        HierarchyId=Cursor.getInt(Cursor.getColumnIndex("hierarchy_id"));
        BookId=Cursor.getInt(Cursor.getColumnIndex("book_id"));
        Type=Cursor.getInt(Cursor.getColumnIndex("type"));
        Title=Cursor.getString(Cursor.getColumnIndex("title"));
        Abstract=Cursor.getString(Cursor.getColumnIndex("abstract"));
        FreeView=Cursor.getInt(Cursor.getColumnIndex("free_view"));
        Order=Cursor.getInt(Cursor.getColumnIndex("zorder"));
        PublishStatus=Cursor.getInt(Cursor.getColumnIndex("publish_status"));
        LocalPath=Cursor.getString(Cursor.getColumnIndex("localpath"));
        VisitStatus=Cursor.getInt(Cursor.getColumnIndex("visit_status"));
        DownloadStatus=Cursor.getInt(Cursor.getColumnIndex("download_status"));
        Flags=Cursor.getInt(Cursor.getColumnIndex("flags"));
        VisitPercent=Cursor.getInt(Cursor.getColumnIndex("visit_percent"));

        // When is_owned is present, only the value 1 means owned; when the column is absent, the
        // flag is cleared.
        int MyBookID_index=Cursor.getColumnIndex("is_owned");
        if(MyBookID_index>=0)
        {
            isOwned= Cursor.getInt(MyBookID_index)==1;
        }
        else
            isOwned=false;

        // When my_book_id is absent, MyBookID keeps its earlier value; the same holds for the
        // color, book title and topic ID reads below.
        MyBookID_index=Cursor.getColumnIndex("my_book_id");
        if(MyBookID_index>=0)
        {
            MyBookID=Cursor.getInt(MyBookID_index);
        }

        int ptitle_index=Cursor.getColumnIndex("color");
        if(ptitle_index>=0)
        {
            BookColor=Cursor.getString(ptitle_index);
            if(BookColor==null)
                BookColor="444444";
        }

        int topic_title_index=Cursor.getColumnIndex("book_title");
        if(topic_title_index>=0)
        {
            BookTitle=Cursor.getString(topic_title_index);
            if(BookTitle==null)
                BookTitle="";
        }

        // When the column is present its value is stored even if it is null; when it is absent, an
        // existing title is kept and only a null one becomes "".
        int my_topic_title_index=Cursor.getColumnIndex("my_topic_title");
        if(my_topic_title_index>=0)
        {
            MyTopicTitle=Cursor.getString(my_topic_title_index);
        }
        else
        if(MyTopicTitle==null)
            MyTopicTitle="";

        int my_topic_id_index=Cursor.getColumnIndex("my_topic_id");
        if(my_topic_id_index>=0)
        {
            MyTopicID=Cursor.getInt(my_topic_id_index);
        }



        //Offline Resource
        if(Cursor.getColumnIndex("offline_sd_serial") > 0)
        {
            String serial = Cursor.getString(Cursor.getColumnIndex("offline_sd_serial"));
            if( serial != null && !serial.isEmpty())
            {
                OfflineResource = new ModelOfflineResource();
                OfflineResource.StudymapID = ID;
                OfflineResource.SDSerial = Cursor.getString(Cursor.getColumnIndex("offline_sd_serial"));
                OfflineResource.SDStoragePath = Cursor.getString(Cursor.getColumnIndex("offline_sd_path"));
                OfflineResource.Filename = Cursor.getString(Cursor.getColumnIndex("offline_sd_filename"));
                OfflineResource.FileOffset = Cursor.getLong(Cursor.getColumnIndex("offline_sd_offset"));
                OfflineResource.FileSize = Cursor.getLong(Cursor.getColumnIndex("offline_sd_size"));

                // A serial that matches either the SD card serial or the storage UUID counts as
                // found. On a mismatch the resource is still kept, but isOfflineFound stays false,
                // so shouldPlayFromLocal can still choose LocalPath.
                if(OfflineResource.SDSerial.equals(OfflinePackageManager.getSdCardSerial(Application.appContext)) ||
                        OfflineResource.SDSerial.equals(OfflinePackageManager.getStorageUuid(Application.appContext)))
                {
                    isOfflineFound = true;
                }
                else
                {
                    isOfflineFound = false;
                    Log.d("Nemo", "Offline sd mismatch");
                }
            }
            else
            {
                isOfflineFound = false;
                OfflineResource = null;
            }
        }
        else
        {
            isOfflineFound = false;
            OfflineResource = null;
        }
    }

    /**
     * The keys id, type, title, abstract, free_view, zorder and publish_status are required: a
     * missing key fails on unboxing or toString, and the int casts need Integer values.
     * hierarchy_id and book_id are optional and default to 0.
     */
    public static
    ModelStudyMap CreateFromHashMap(HashMap<String,Object> HashMapData)
    {
        ModelStudyMap StudyMap=new ModelStudyMap();
        StudyMap.ID=((int)HashMapData.get("id"));

        if(HashMapData.get("hierarchy_id")!=null)
            StudyMap.HierarchyId=(int)HashMapData.get("hierarchy_id");

        if(HashMapData.get("book_id")!=null)
            StudyMap.BookId=(int)HashMapData.get("book_id");

        StudyMap.Type=((int)HashMapData.get("type"));
        StudyMap.Title=(HashMapData.get("title")).toString();
        StudyMap.Abstract=(HashMapData.get("abstract")).toString();
        StudyMap.FreeView=((int)HashMapData.get("free_view"));
        StudyMap.Order=((int)HashMapData.get("zorder"));
        StudyMap.PublishStatus=((int)HashMapData.get("publish_status"));
        return StudyMap;
    }



}
