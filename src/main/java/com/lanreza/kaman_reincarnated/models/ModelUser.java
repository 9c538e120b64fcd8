/*
 * Holds a user profile deserialized by Gson, with optional nested parts for the student, teacher,
 * staff and partner roles; which role parts are non-null decides the user's role. Display helpers
 * derive role, year and field text from those parts. The HashMap builders turn the profile into
 * string key/value maps, and the create map is built on top of the update map. clone produces an
 * independent copy of the profile and its role parts, while UpdateFromRemote copies another
 * instance's values into this object in place.
 */
package com.lanreza.kaman_reincarnated.models;

import com.google.gson.annotations.SerializedName;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.core.util.Hashing;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class ModelUser implements Cloneable
{
    public enum ModelUserTypes
    {
        Student(1),
        Teacher(2),
        Staff(4);

        private int value;

        ModelUserTypes(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @SerializedName("id")
    public long ID;
    @SerializedName("email")
    public String ElectronicMail;
    @SerializedName("phone")
    public String PhoneNumber;
    /**
     * With no SerializedName, Gson uses the field name Password as the JSON key.
     */
    public String Password;
    @SerializedName("firstname")
    public String Firstname;
    @SerializedName("lastname")
    public String Lastname;
    @SerializedName("birthday")
    public String Birthday;
    @SerializedName("state")
    public String State;
    @SerializedName("city")
    public String City;
    @SerializedName("gender")
    public int Gender;
    /**
     * isSandbox() counts only the value 1 as true.
     */
    @SerializedName("isSandbox")
    public int isSandbox;

    @SerializedName("student")
    public ModelUserStudent Student;
    @SerializedName("teacher")
    public ModelUserTeacherData Teacher;
    @SerializedName("staff")
    public ModelUserStaff Staff;
    @SerializedName("parent_partner")
    public ModelUserPartner ParentPartner;
    @SerializedName("accesstoken")
    public ModelAccessToken AccessToken;
    @SerializedName("device")
    public ModelDevice Device;

    public boolean isSandbox() {
        return isSandbox == 1;
    }

    public boolean isStudent() {
        return Student != null;
    }

    public boolean isStaff() {
        return Staff != null;
    }

    public boolean isTeacher() {
        return Teacher != null;
    }

    /**
     * Teacher takes precedence over Staff, and Student is the fallback even when no role part is
     * set. A user with both Teacher and Staff reports Teacher.
     */
    public String getRole() {
        return isTeacher() ? "Teacher" : isStaff() ? "Staff" : "Student";
    }

    /**
     * A non-student gets the role text instead of a year. The student path converts Student.Year
     * through KamanResources.
     */
    public String getYear() {
        return isStudent() ? KamanResources.studyYearName(Student.Year) : getRole();
    }

    public String getField() {
        return isStudent() ? KamanResources.studyFieldName(Student.Field) : getRole();
    }

    /**
     * String.format prints a null name part as the text null.
     */
    public String getFullName() {
        return String.format("%s %s", Firstname,Lastname);
    }

    public boolean validateCreationParams() {
        return true;
    }

    public boolean valudateUpdatingParams() {
        return true;
    }

    /**
     * Starts from getUpdateHashMap and adds phone, email and the hashed password. If hashing
     * throws NoSuchAlgorithmException, the stack trace is printed and the map is returned without
     * a password key.
     */
    public HashMap<String,String> getCreateHashMap()
    {
        HashMap<String,String> map = this.getUpdateHashMap();
        map.put("phone", PhoneNumber);
        map.put("email",ElectronicMail);
        try {
            map.put("password", Hashing.hash(Password));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * All values are strings, with numbers passed through Integer.toString; Gender 2, for example,
     * becomes "2". Student is checked before Teacher here, the reverse of getRole, so a user with
     * both parts sends the study fields and no global_msg.
     */
    public HashMap<String,String> getUpdateHashMap()
    {
        HashMap<String,String> map = new HashMap<>();
        map.put("firstname",Firstname);
        map.put("lastname",Lastname);
        map.put("city",City);
        map.put("state",State);
        map.put("birthday",Birthday);
        map.put("gender", Integer.toString(Gender));
        if (isStudent())
        {
            map.put("study_year",Integer.toString(Student.Year));
            map.put("study_field",Integer.toString(Student.Field));
            map.put("study_exams",Integer.toString(Student.Exams));
        }
        else if (isTeacher())
        {
            map.put("global_msg",Teacher.GlobalMsg);
        }

        return map;
    }
    /**
     * Only students get entries, so for any other user the map is empty.
     */
    public HashMap<String,String> getUpdateProfileHashMap()
    {
        HashMap<String,String> map = new HashMap<>();
        if (isStudent())
        {
            map.put("study_year",Integer.toString(Student.Year));
            map.put("study_field",Integer.toString(Student.Field));
        }
        return map;
    }

    /**
     * Role parts are copied through their own clone methods, so changing them on the copy leaves
     * this user unchanged. Password, isSandbox, AccessToken and Device are not copied and stay at
     * their defaults in the result.
     */
    @Override
    public Object clone()
    {
        ModelUser res = new ModelUser();

        if (this.Student != null) {
            res.Student = (ModelUserStudent) this.Student.clone();
        }

        if (this.Teacher != null) {
            res.Teacher = (ModelUserTeacherData) this.Teacher.clone();
        }

        if (this.Staff != null) {
            res.Staff = (ModelUserStaff) this.Staff.clone();
        }

        if (this.ParentPartner != null) {
            res.ParentPartner = (ModelUserPartner) this.ParentPartner.clone();
        }

        res.ID = ID;
        res.ElectronicMail = ElectronicMail;
        res.PhoneNumber = PhoneNumber;
        res.Firstname = Firstname;
        res.Lastname = Lastname;
        res.Birthday = Birthday;
        res.State = State;
        res.City = City;
        res.Gender = Gender;


        return res;
    }

    /**
     * Top-level fields are overwritten from remote. For each role part that remote has, its values
     * are copied into this user's existing part, so that part must already be non-null here. Role
     * parts absent on remote keep their current values, and ParentPartner, AccessToken, Device,
     * Password and isSandbox are left untouched.
     */
    public void UpdateFromRemote(ModelUser remote)
    {
        this.ID = remote.ID;
        this.ElectronicMail = remote.ElectronicMail;
        this.PhoneNumber = remote.PhoneNumber;
        this.Firstname = remote.Firstname;
        this.Lastname = remote.Lastname;
        this.Gender = remote.Gender;
        this.Birthday = remote.Birthday;
        this.State = remote.State;
        this.City = remote.City;

        if (remote.Student != null ) {
            this.Student.Firstname = remote.Student.Firstname;
            this.Student.Lastname = remote.Student.Lastname;
            this.Student.State = remote.Student.State;
            this.Student.City = remote.Student.City;
            this.Student.Birthday = remote.Student.Birthday;
            this.Student.Year = remote.Student.Year;
            this.Student.Field = remote.Student.Field;
            this.Student.Gender = remote.Student.Gender;
            this.Student.Exams = remote.Student.Exams;
        }

        if (remote.Teacher != null) {
            this.Teacher.FirstName = remote.Teacher.FirstName;
            this.Teacher.LastName = remote.Teacher.LastName;
            this.Teacher.BriefDesc = remote.Teacher.BriefDesc;
            this.Teacher.GlobalMsg = remote.Teacher.GlobalMsg;
            this.Teacher.ViewField = remote.Teacher.ViewField;
            this.Teacher.ViewYear = remote.Teacher.ViewYear;
            this.Teacher.Order = remote.Teacher.Order;
        }

        if (remote.Staff != null) {
            this.Staff.LastName = remote.Staff.LastName;
            this.Staff.FirstName = remote.Staff.FirstName;
        }
    }

    /**
     * A non-static inner class, so each instance belongs to an enclosing ModelUser. clone creates
     * its copy under that same enclosing instance.
     */
    public class ModelUserPartner implements Cloneable
    {
        @SerializedName("phone")
        public String PhoneNumber;
        @SerializedName("firstname")
        public String Firstname;
        @SerializedName("lastname")
        public String Lastname;

        @Override
        protected Object clone()
        {
            ModelUserPartner m = new ModelUserPartner();
            m.PhoneNumber = PhoneNumber;
            m.Firstname = Firstname;
            m.Lastname = Lastname;
            return m;
        }
    }
}
