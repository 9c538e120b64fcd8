/*
 * Gson-mapped response with a success flag read from the key "success", plus message, code and
 * verb.
 */
package com.lanreza.kaman_reincarnated.models;

import com.google.gson.annotations.SerializedName;

public class ModelSuccessVerb
{
    @SerializedName("success")
    public boolean Status;

    @SerializedName("message")
    public String Message;

    @SerializedName("code")
    public int Code;

    @SerializedName("verb")
    public String Verb;
}
