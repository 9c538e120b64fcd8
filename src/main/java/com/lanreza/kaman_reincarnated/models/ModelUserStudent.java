/*
 * Student role part of a user, holding name, location, birthday, gender and the integer study
 * year, field and exams codes, all mapped by Gson. ModelUser reads and writes these fields
 * directly and copies the object through clone.
 */
package com.lanreza.kaman_reincarnated.models;

import com.google.gson.annotations.SerializedName;
import com.lanreza.kaman_reincarnated.core.KamanResources;

public class ModelUserStudent implements Cloneable
{
    @SerializedName("firstname")
    public String Firstname;
    @SerializedName("lastname")
    public String Lastname;
    @SerializedName("city")
    public String City;
    @SerializedName("state")
    public String State;
    @SerializedName("birthday")
    public String Birthday;
    @SerializedName("study_year")
    public int Year;
    @SerializedName("study_field")
    public int Field;
    @SerializedName("gender")
    public int Gender;
    @SerializedName("study_exams")
    public int Exams;

    /**
     * Plain concatenation, so a null part appears as the text null.
     */
    public String getFullName() {
        return Firstname + " " + Lastname;
    }

    public boolean isStudyYearWithField()
    {
        return KamanResources.isValidOptionCount(Year);
    }

    /**
     * The method is protected, but ModelUser can call it because both are in the same package.
     * Every field is copied.
     */
    @Override
    protected Object clone()
    {
        ModelUserStudent student = new ModelUserStudent();

        student.Firstname = this.Firstname;
        student.Lastname = this.Lastname;
        student.City = this.City;
        student.State = this.State;
        student.Birthday = this.Birthday;
        student.Year = this.Year;
        student.Field = this.Field;
        student.Gender = this.Gender;
        student.Exams = this.Exams;

        return student;
    }
}
