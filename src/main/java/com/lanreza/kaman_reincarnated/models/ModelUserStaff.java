/*
 * Staff role part of a user: two name fields mapped by Gson, plus a field-by-field copy used by
 * ModelUser.clone.
 */
package com.lanreza.kaman_reincarnated.models;

import com.google.gson.annotations.SerializedName;

public class ModelUserStaff implements Cloneable
{
    @SerializedName("firstname")
    public String FirstName;
    @SerializedName("lastname")
    public String LastName;

    @Override
    public Object clone()
    {
        ModelUserStaff user = new ModelUserStaff();
        user.FirstName = this.FirstName;
        user.LastName = this.LastName;
        return user;
    }
}
