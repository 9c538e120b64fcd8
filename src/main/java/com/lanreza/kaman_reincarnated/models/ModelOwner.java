/*
 * Owner name whose full name is either set directly or built lazily from its parts.
 */
package com.lanreza.kaman_reincarnated.models;

import com.google.gson.annotations.SerializedName;

public class ModelOwner {
    @SerializedName("firstname")
    public String FirstName;

    @SerializedName("lastname")
    public String LastName;

    protected String FullName;

    public String getFullName() {
        // An empty or unset FullName is rebuilt, so "A" and "B" give "A B". A null part appears as
        // the text "null".
        if (FullName == null || FullName.equals("")) {
            FullName = FirstName +  " " + LastName;
        }

        return FullName;
    }

    public void setFullName(String fullname) {
        FullName = fullname;
    }
}
