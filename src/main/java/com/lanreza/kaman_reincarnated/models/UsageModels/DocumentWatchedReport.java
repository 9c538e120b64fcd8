/*
 * Describes a usage event for time spent on a document page. The constructor packs the study map
 * id, seconds and page into an EventData, and UpdateDataString turns that object into JSON held in
 * the inherited EventString.
 */
package com.lanreza.kaman_reincarnated.models.UsageModels;

import com.google.gson.annotations.SerializedName;
import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.models.ModelUsageEvent;

public class DocumentWatchedReport extends ModelUsageEvent
{
    public DocumentWatchedReport(long StudymapID, int Seconds, int Page)
    {
        Data = new EventData(StudymapID, Seconds, Page);
    }

    public EventData Data;

    /**
     * Re-serializes Data with the shared Gson instance, for example
     * {"seconds":30,"page":4,"studymap_id":9}. Call it after changing Data, since nothing here
     * updates EventString on its own.
     */
    public void UpdateDataString()
    {
        EventString = ApiClient.getInstance().getGson().toJson(Data);
    }

    public class EventData
    {
        public EventData(long StudymapID, int Seconds, int Page)
        {
            this.Seconds = Seconds;
            this.Page = Page;
            this.StudyMapID = StudymapID;
        }

        @SerializedName("seconds")
        public int Seconds;

        @SerializedName("page")
        public int Page;

        @SerializedName("studymap_id")
        public long StudyMapID;
    }
}
