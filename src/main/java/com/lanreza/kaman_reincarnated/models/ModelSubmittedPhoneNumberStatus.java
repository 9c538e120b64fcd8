/*
 * Gson fills the outer fields and the nested SubmitantUserModel from the response keys.
 */
package com.lanreza.kaman_reincarnated.models;

import com.google.gson.annotations.SerializedName;

/**
 * Holds who submitted a phone number into the system and that submitter's status.
 */

public class ModelSubmittedPhoneNumberStatus
{
    @SerializedName("id")
    public int ID;

    @SerializedName("submitant")
    public SubmitantUserModel Submitant;

    @SerializedName("user_id")
    public int UserID;

    @SerializedName("phone")
    public String PhoneNumber;

    /**
     * Holds the submitter's name, benefit and activation state, read from the nested "submitant"
     * object.
     */
    public class SubmitantUserModel
    {
        @SerializedName("active")
        public int Active;

        @SerializedName("firstname")
        public String Firstname;

        @SerializedName("lastname")
        public String Lastname;

        @SerializedName("benefit")
        public int BenefitRials;

        /**
         * Only the value 1 means active; 0 or any other value counts as inactive.
         */
        public boolean isActive()
        {
            return Active==1;
        }

    }
}
