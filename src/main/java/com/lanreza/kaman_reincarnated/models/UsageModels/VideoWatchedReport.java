/*
 * Describes a usage event for time spent on a video. The constructor packs the study map id,
 * seconds and percent watched into an EventData, and UpdateDataString turns that object into JSON
 * held in the inherited EventString.
 */
package com.lanreza.kaman_reincarnated.models.UsageModels;

import com.google.gson.annotations.SerializedName;
import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.models.ModelUsageEvent;

public class VideoWatchedReport extends ModelUsageEvent
{
    public VideoWatchedReport(long StudymapID, int Seconds, int Percent)
    {
        Data = new EventData(StudymapID, Seconds, Percent);
    }

    public EventData Data;

    /**
     * Re-serializes Data with the shared Gson instance, for example
     * {"seconds":120,"percent":40,"studymap_id":9}. Call it after changing Data, since nothing
     * here updates EventString on its own.
     */
    public void UpdateDataString()
    {
        EventString = ApiClient.getInstance().getGson().toJson(Data);
    }

    public class EventData
    {
        public EventData(long StudymapID, int Seconds, int Percent)
        {
            this.Seconds = Seconds;
            this.Percent = Percent;
            this.StudyMapID = StudymapID;
        }

        @SerializedName("seconds")
        public int Seconds;

        @SerializedName("percent")
        public int Percent;

        @SerializedName("studymap_id")
        public long StudyMapID;
    }
}
