/*
 * Gson target for a messaging event with short JSON keys: c is the code, t and f the To and From
 * persons, whose d and i map to device and user id.
 */
package com.lanreza.kaman_reincarnated.models;

import com.google.gson.annotations.SerializedName;

public class ModelMessageServiceEvent {
    @SerializedName("c")
    public int Code;

    @SerializedName("t")
    public ModelMessageServicePerson To;

    @SerializedName("f")
    public ModelMessageServicePerson From;

    public class ModelMessageServicePerson {
        @SerializedName("d")
        public int DeviceID;

        @SerializedName("i")
        public int UserID;

        @SerializedName("name")
        public String Name;
    }
}
