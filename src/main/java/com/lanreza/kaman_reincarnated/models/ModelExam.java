/*
 * Holds one exam and its questions as delivered in JSON, and stores its metadata, without the
 * questions, in the local exams table. CollectCategoriesInfo groups the loaded questions by
 * category into ExamCategoriesInfo entries ordered by where each category first appears; it needs
 * Questions set first and caches its result in CategoriesInfo. The bind methods fill SQL
 * parameters in the column order of the matching statement strings.
 */
package com.lanreza.kaman_reincarnated.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.annotations.SerializedName;
import com.lanreza.kaman_reincarnated.core.request.DatabaseRecord;
import com.lanreza.kaman_reincarnated.core.Category;
import com.lanreza.kaman_reincarnated.core.KamanResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ModelExam extends ModelCore<ModelExam> implements DatabaseRecord<ModelExam> {

    @SerializedName("title")
    public String Title;

    @SerializedName("updated_at")
    public String TimeStamp;

    @SerializedName("duration")
    public int Duration;

    @SerializedName("type")
    public int Type;

    @SerializedName("studymap_id")
    public int StudyMapID;

    @SerializedName("questions")
    public ModelQuestion[] Questions;

    @SerializedName("options")
    public int Options;

    /**
     * Info on categories of questions within this exam
     */
    public List<ExamCategoriesInfo> CategoriesInfo;

    public HashMap<Long, Integer> LastAnswersMap;

    public int ViewCounter;

    /**
     * Bit 0 of Options switches the selection display off: for example Options 2 gives true and
     * Options 3 gives false.
     */
    public boolean needsSelectionDisplay() {
        return (Options & 0x1) == 0;
    }

    @Override
    public void ApplyUpdatesFromModel(ModelExam model) {
        // Copies the server-side metadata only; Questions, Options and the local ViewCounter keep
        // their current values.
        ID = model.ID;
        StudyMapID = model.StudyMapID;
        Title = model.Title;
        Type = model.Type;
        Duration = model.Duration;
        TimeStamp = model.TimeStamp;
    }

    /**
     * To collect info of categories of questions of this exam
     */
    public void CollectCategoriesInfo() {
        // Built once; a later change to Questions is not reflected unless CategoriesInfo is reset
        // to null. Questions must be non-null here.
        if (CategoriesInfo == null) {
            HashMap<Integer, ExamCategoriesInfo> categoriesMap = new HashMap<>();
            int index = 0;
            for (ModelQuestion question : Questions) {
                // Each category gets one entry, created at its first question and counted up for
                // each later one; e.g. categories 3,3,5,3 give category 3 starting at 0 with 3
                // questions and category 5 starting at 2 with 1. A category's questions need not
                // be contiguous, so start plus count is not a range.
                if (categoriesMap.containsKey(question.Category)) {
                    categoriesMap.get(question.Category).add();
                } else {
                    categoriesMap.put(question.Category, new ExamCategoriesInfo(question.Category, index));
                }
                index++;
            }
            CategoriesInfo = new ArrayList<>(categoriesMap.values());
            // HashMap iteration order is unspecified, so entries are sorted by first question
            // index; the subtraction cannot overflow since both values are non-negative array
            // positions.
            Collections.sort(CategoriesInfo, new Comparator<ExamCategoriesInfo>() {
                @Override
                public int compare(ExamCategoriesInfo lhs, ExamCategoriesInfo rhs) {
                    return lhs.StartCategoryIndex - rhs.StartCategoryIndex;
                }
            });
        }
    }

    /**
     * Gets an index of given question in this exam
     *
     * @return index of question in exam, or 0 when not found
     */
    public int getQuestionIndex(ModelQuestion question) {
        int index = 0;
        // Matches by reference, so an equal but distinct question object is not found.
        for (; index < Questions.length; ++index)
            if (question == Questions[index])
                return index;
        return 0;
    }

    public class ExamCategoriesInfo {

        /**
         * Category
         */
        public Category Category;

        /**
         * Index of first member question of this category starting from zero
         */
        public int StartCategoryIndex;

        /**
         * Number of questions in this category
         */
        public int CategoryQuestionsCount;

        public ExamCategoriesInfo(int category, int start) {
            StartCategoryIndex = start;
            // The Category object is looked up by the question's category id in
            // KamanResources.categories.
            Category = KamanResources.categories.get(category);
            CategoryQuestionsCount = 1;
        }

        public void add() {
            ++CategoryQuestionsCount;
        }
    }

    //#region Data adapter

    @Override
    public ModelExam newInstance() {
        return new ModelExam();
    }

    @Override
    public void extractDataFromCursor(Cursor cur) {
        ID = cur.getInt(cur.getColumnIndex("id"));
        StudyMapID = cur.getInt(cur.getColumnIndex("studymap_id"));
        Title = cur.getString(cur.getColumnIndex("title"));
        Type = cur.getInt(cur.getColumnIndex("type"));
        Duration = cur.getInt(cur.getColumnIndex("duration"));
        TimeStamp = cur.getString(cur.getColumnIndex("updated_at"));
        ViewCounter = cur.getInt(cur.getColumnIndex("view_counter"));
        Options = cur.getInt(cur.getColumnIndex("options"));
    }

    /**
     * INSERT OR REPLACE overwrites any existing row with the same id. Duration is bound as a
     * double; Title and TimeStamp must be non-null because bindString rejects null.
     */
    @Override
    public void bindInsertValuesToStatement(SQLiteStatement statement) {
        statement.bindLong(1, ID);
        statement.bindLong(2, StudyMapID);
        statement.bindLong(3, Type);
        statement.bindDouble(4, Duration);
        statement.bindLong(5, ViewCounter);
        statement.bindString(6, Title);
        statement.bindString(7, TimeStamp);
        statement.bindLong(8, Options);
    }

    @Override
    public void bindUpdateValuesToStatement(SQLiteStatement statement) {
        statement.bindLong(1, StudyMapID);
        statement.bindLong(2, Type);
        statement.bindDouble(3, Duration);
        statement.bindLong(4, ViewCounter);
        statement.bindString(5, Title);
        statement.bindString(6, TimeStamp);
        statement.bindLong(7, Options);
        // ID is the last parameter because it fills the WHERE clause.
        statement.bindLong(8, ID);
    }

    @Override
    public String getInsertStatement() {
        return "INSERT OR REPLACE INTO exams(id,studymap_id,type,duration,view_counter,title,updated_at,options) VALUES(?,?,?,?,?,?,?,?)";
    }

    @Override
    public String getUpdateStatement() {
        return "UPDATE exams SET studymap_id=?,type=?,duration=?,view_counter=?,title=?,updated_at=?,options=? WHERE id=?";
    }

    //#endregion Data adapter
}
