/*
 * Teacher profile fields used by both ModelUser and ModelUserTeacher: names, a brief description,
 * a global message and integer view year, view field and order values. Its Gson keys match the
 * teachers table column names. clone copies every field into a new object, so ModelUser.clone gets
 * an independent copy.
 */
package com.lanreza.kaman_reincarnated.models;

import com.google.gson.annotations.SerializedName;

public class ModelUserTeacherData implements Cloneable
{

    @SerializedName("firstname")
    public String FirstName;
    @SerializedName("lastname")
    public String LastName;
    @SerializedName("brief_desc")
    public String BriefDesc;
    @SerializedName("global_msg")
    public String GlobalMsg;
    @SerializedName("view_year")
    public int ViewYear;
    @SerializedName("view_field")
    public int ViewField;
    @SerializedName("zorder")
    public int Order;

    @Override
    public Object clone()
    {
        ModelUserTeacherData data = new ModelUserTeacherData();

        data.FirstName = this.FirstName;
        data.LastName = this.LastName;
        data.BriefDesc = this.BriefDesc;
        data.GlobalMsg = this.GlobalMsg;
        data.ViewField = this.ViewField;
        data.ViewYear = this.ViewYear;
        data.Order = this.Order;

        return data;
    }
}
