/*
 * Row data holding one teacher for the row_teacher layout, shown by TeacherRow. Updates from new
 * data replace only the teacher reference and keep the ID given here.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelUserTeacher;

public class TeacherRowData extends Row<TeacherRowData> {

    public ModelUserTeacher Teacher;

    public TeacherRowData(long ID , ModelUserTeacher Teacher) {
        super(ID, R.layout.row_teacher);
        this.Teacher = Teacher ;
    }

    @Override
    public void ApplyUpdatesFromRowData(TeacherRowData newData) {
           this.Teacher = newData.Teacher ;
    }
}
