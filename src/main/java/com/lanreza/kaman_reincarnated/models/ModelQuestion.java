/*
 * Models one exam question, filled by Gson from JSON keys or from a database cursor row, and
 * written to the exam_questions table through positional insert and update statements. Cursor
 * reads take the question's own columns directly and optional joined columns (exam, study, book,
 * topic) through getSafeInt and getSafeString, which give 0 or "" when the query did not select
 * them. getPlaceholderStudyMap and getPlaceholderExam build parent objects from those joined
 * fields. A weak reference to a row view lets the model force a redraw without keeping the view
 * alive.
 */
package com.lanreza.kaman_reincarnated.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;

import com.google.gson.annotations.SerializedName;
import com.lanreza.kaman_reincarnated.core.events.ContentType;
import com.lanreza.kaman_reincarnated.core.request.DatabaseRecord;
import com.lanreza.kaman_reincarnated.rows.custom_views.ExamItemDetails;

import java.lang.ref.WeakReference;

public class ModelQuestion extends ModelCore<ModelQuestion> implements DatabaseRecord<ModelQuestion>
{
    @SerializedName("exam_id")
    public long ExamID;

    @SerializedName("tip_movie_id")
    public int TipVideoID;

    @SerializedName("tip_movie_time")
    public int TipVideoTime;

    @SerializedName("tip_wp_id")
    public int TipWhitePaperID;

    @SerializedName("tip_wp_page")
    public int TipWhitePaperPage;

    @SerializedName("answer")
    public int Answer;

    /**
     * Not mapped from JSON; it is read from the last_answer column and written as insert parameter
     * 13 and update parameter 11.
     */
    public int LastAnswer;

    @SerializedName("category")
    public int Category;

    @SerializedName("q_filename")
    public String QuestionFilename;

    @SerializedName("a_filename")
    public String AnswerFilename;

    @SerializedName("t_filename")
    public String TipFilename;

    @SerializedName("pivot")
    public ModelQuestionPivot Pivot;

    /**
     * Read from the badge column and written back with the other columns; JSON does not fill it.
     */
    public int Badge;

    public String ExamTitle;

    public int ExamType;

    public int ExamDuration;

    public long MyStudyID;

    public long MyBookID;

    public String BookTitle;

    public String BookColor;

    /**
     * Cache for getBookColor, where 0 means not parsed yet; a color that parses to 0 is parsed
     * again on every call.
     */
    private int ParsedColor=0;

    public String StudyAbstract;

    public String StudyTitle;

    public String TopicTitle;

    public String StudyLocalPath;

    public long MyTopicID;

    /**
     * Transient so Gson skips it, and weak so the model does not keep a discarded view alive.
     */
    private transient WeakReference<ExamItemDetails> ExamDetailsView;

    //this is to store view pointer in this object to enforce view invalidate
    public void SetPaintView(ExamItemDetails view)
    {
        ExamDetailsView=new WeakReference<ExamItemDetails>(view);
    }

    public void UpdateViewPaint()
    {
        // Does nothing if SetPaintView was never called or the view has been garbage-collected.
        if(ExamDetailsView!=null && ExamDetailsView.get()!=null)
            ExamDetailsView.get().invalidate();
    }




    /**
     * BookColor is stored without the leading '#', so "444444" becomes "#444444" and parses to
     * 0xFF444444; BookColor must be a valid hex color, because Color.parseColor throws on null, ""
     * or bad text.
     */
    public
    int getBookColor()
    {
        if(ParsedColor==0)
        {
            ParsedColor = Color.parseColor("#" + BookColor);
        }
        return ParsedColor;
    }

    /**
     * A zero ID means the question has no video tip; the same rule holds for the whitepaper tip
     * below.
     */
    public boolean hasTipVideo()
    {
        return TipVideoID !=0;
    }

    public boolean hasTipWhitePaper()
    {
        return TipWhitePaperID !=0;
    }


    /**
     * Pivot must be non-null; Gson sets it from "pivot", and extractDataFromCursor and
     * ApplyUpdatesFromModel always create it.
     */
    public int getOrder()
    {
        return Pivot.Order;
    }

    public boolean hasAnswer()
    {
        // A SQL NULL a_filename reads back as null, so a missing answer stays missing after a
        // round trip through the table.
        return AnswerFilename!=null;
    }

    public boolean hasTip()
    {
        return TipFilename!=null;
    }

    /**
     * Builds an Exam-typed StudyMap only from this question's joined study columns; it is not
     * loaded from the studymap table, so its other fields keep their defaults.
     */
    public
    ModelStudyMap getPlaceholderStudyMap()
    {
        ModelStudyMap studymap=new ModelStudyMap();
        studymap.ID=MyStudyID;
        studymap.Title=StudyTitle;
        studymap.Abstract=StudyAbstract;
        studymap.Type= ContentType.Exam.getValue();
        studymap.LocalPath=StudyLocalPath;
        return studymap;
    }

    /**
     * The exam holds only this question, so code that walks exam.Questions sees a single entry.
     */
    public
    ModelExam getPlaceholderExam()
    {
        ModelExam exam=new ModelExam();
        exam.ID=ExamID;
        exam.Type=ExamType;
        exam.Duration=ExamDuration;
        exam.Title=ExamTitle;
        exam.Questions=new ModelQuestion[1];
        exam.Questions[0]=this;
        return exam;
    }

    /**
     * Copies content fields from Host but keeps this object's ID, ExamID, LastAnswer, Badge and
     * MyTopicID. A new Pivot is created so the two objects never share one. Host.Pivot must be
     * non-null.
     */
    @Override
    public
    void ApplyUpdatesFromModel(ModelQuestion Host)
    {
        TipVideoID=Host.TipVideoID;
        TipVideoTime=Host.TipVideoTime;
        TipWhitePaperID=Host.TipWhitePaperID;
        TipWhitePaperPage=Host.TipWhitePaperPage;
        Answer=
        Host.Answer;
        Category=Host.Category;

        QuestionFilename=Host.QuestionFilename;
        AnswerFilename=Host.AnswerFilename;
        TipFilename=Host.TipFilename;
        Pivot=new ModelQuestionPivot();
        Pivot.Order=Host.Pivot.Order;

        ExamTitle=Host.ExamTitle;
        ExamDuration=Host.ExamDuration;
        ExamType=Host.ExamType;
        MyStudyID=Host.MyStudyID;

        MyBookID=Host.MyBookID;
        BookColor=Host.BookColor;
        // Reset so the next getBookColor parses the new BookColor and does not return the old
        // cached color.
        ParsedColor=0;
        BookTitle=Host.BookTitle;

        StudyAbstract=Host.StudyAbstract;
        StudyTitle=Host.StudyTitle;
        StudyLocalPath=Host.StudyLocalPath;
        TopicTitle=Host.TopicTitle;
    }

    @Override
    public ModelQuestion newInstance() {
        return new ModelQuestion();
    }

    @Override
    public void extractDataFromCursor(Cursor Cursor)
    {
        // These columns must be in every query, because getColumnIndex returns -1 for a missing
        // column and the read at -1 fails.
        ID=Cursor.getInt(Cursor.getColumnIndex("id"));
        ExamID=Cursor.getInt(Cursor.getColumnIndex("exam_id"));
        TipVideoID=Cursor.getInt(Cursor.getColumnIndex("t_movie"));
        TipVideoTime=Cursor.getInt(Cursor.getColumnIndex("t_movie_time"));
        TipWhitePaperID=Cursor.getInt(Cursor.getColumnIndex("t_wp"));
        TipWhitePaperPage=Cursor.getInt(Cursor.getColumnIndex("t_wp_page"));
        Answer=Cursor.getInt(Cursor.getColumnIndex("answer"));
        Category=Cursor.getInt(Cursor.getColumnIndex("category"));
        QuestionFilename=Cursor.getString(Cursor.getColumnIndex("q_filename"));
        AnswerFilename=Cursor.getString(Cursor.getColumnIndex("a_filename"));
        TipFilename=Cursor.getString(Cursor.getColumnIndex("t_filename"));
        Pivot=new ModelQuestionPivot();
        Pivot.Order=Cursor.getInt(Cursor.getColumnIndex("zorder"));
        Badge=Cursor.getInt(Cursor.getColumnIndex("badge"));
        LastAnswer=Cursor.getInt(Cursor.getColumnIndex("last_answer"));

        // Optional joined columns: when absent, ints become 0 and strings become "".
        ExamType=getSafeInt(Cursor,"my_exam_type");
        ExamDuration=getSafeInt(Cursor,"my_exam_duration");
        // Read as int and widened to long, so IDs above the int range would not be kept.
        MyStudyID=getSafeInt(Cursor,"study_id");

        MyBookID=getSafeInt(Cursor,"my_book_id");

        ExamTitle=getSafeString(Cursor,"exam_title");

        StudyTitle=getSafeString(Cursor,"study_title");
        StudyAbstract=getSafeString(Cursor,"study_abstract");

        BookColor=getSafeString(Cursor,"book_color");
        BookTitle=getSafeString(Cursor,"my_book_title");

        TopicTitle=getSafeString(Cursor,"my_topic_title");

        MyTopicID=getSafeInt(Cursor,"my_topic_id");

        StudyLocalPath=getSafeString(Cursor,"study_localpath");
    }

    /**
     * A missing column gives "", but a present column holding SQL NULL gives null.
     */
    protected
    String getSafeString(Cursor Cursor,String column_name){
        int column_index=Cursor.getColumnIndex(column_name);
        return (column_index>=0?Cursor.getString(column_index):"");
    }

    protected
    int getSafeInt(Cursor Cursor,String column_name){
        int column_index=Cursor.getColumnIndex(column_name);
        return (column_index>=0?Cursor.getInt(column_index):0);
    }

    /**
     * The parameter order must match the column list in getInsertStatement: id, exam_id, zorder,
     * answer, category, q_filename, t_filename, a_filename, then the tip, last_answer and badge
     * columns.
     */
    @Override
    public void bindInsertValuesToStatement(SQLiteStatement Statement) {
        Statement.bindLong(1, ID);
        Statement.bindLong(2, ExamID);
        Statement.bindLong(3, Pivot.Order);

        Statement.bindLong(4,Answer);
        Statement.bindLong(5,Category);
        // QuestionFilename must be non-null, because SQLiteStatement.bindString rejects null.
        Statement.bindString(6,QuestionFilename);

        // Optional filenames are bound as SQL NULL, so hasTip and hasAnswer stay false after the
        // row is read back.
        if(TipFilename!=null)
            Statement.bindString(7,TipFilename);
        else
            Statement.bindNull(7);

        if(AnswerFilename!=null)
            Statement.bindString(8,AnswerFilename);
        else
            Statement.bindNull(8);

        Statement.bindLong(9,TipVideoID);
        Statement.bindLong(10,TipVideoTime);
        Statement.bindLong(11,TipWhitePaperID);
        Statement.bindLong(12,TipWhitePaperPage);
        Statement.bindLong(13,LastAnswer);
        Statement.bindLong(14,Badge);

    }

    /**
     * Parameters 1 to 12 fill the SET list, and 13 and 14 fill the WHERE keys id and exam_id, in
     * the order of getUpdateStatement.
     */
    @Override
    public void bindUpdateValuesToStatement(SQLiteStatement Statement) {
        Statement.bindLong(1, Pivot.Order);

        Statement.bindLong(2,Answer);
        Statement.bindLong(3,Category);
        Statement.bindString(4,QuestionFilename);

        if(TipFilename!=null)
            Statement.bindString(5,TipFilename);
        else
            Statement.bindNull(5);

        if(AnswerFilename!=null)
            Statement.bindString(6,AnswerFilename);
        else
            Statement.bindNull(6);

        Statement.bindLong(7,TipVideoID);
        Statement.bindLong(8,TipVideoTime);
        Statement.bindLong(9,TipWhitePaperID);
        Statement.bindLong(10,TipWhitePaperPage);
        Statement.bindLong(11,LastAnswer);
        Statement.bindLong(12,Badge);

        Statement.bindLong(13, ID);
        Statement.bindLong(14, ExamID);
    }

    /**
     * Fourteen placeholders, matched one-to-one by bindInsertValuesToStatement.
     */
    @Override
    public String getInsertStatement() {
        return "INSERT INTO exam_questions (id,exam_id,zorder,answer,category,q_filename,t_filename " +
                ",a_filename,t_movie,t_movie_time,t_wp,t_wp_page, last_answer, badge) " +
                "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
    }

    @Override
    public String getUpdateStatement() {
        // A row matches only when both id and exam_id agree.
        return "UPDATE exam_questions SET zorder=?,answer=?,category=?,q_filename=?,t_filename=?," +
                "a_filename=?,t_movie=?,t_movie_time=?,t_wp=?,t_wp_page=?,last_answer=?,badge=? where id=? AND exam_id=?;";
    }
}
