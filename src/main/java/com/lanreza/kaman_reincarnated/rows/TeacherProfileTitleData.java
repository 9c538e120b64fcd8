/*
 * Row data wrapping one teacher for the profile header layout, with the fixed ID -1 and a row that
 * is neither clickable nor focusable.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelUserTeacher;

public class TeacherProfileTitleData extends Row<TeacherProfileTitleData> {
       /**
        * Read by TeacherProfileTitle, which passes it to UpdateDetails on each update.
        */
       public ModelUserTeacher Teacher ;

       public TeacherProfileTitleData(ModelUserTeacher teacher)
       {
            super(-1 , R.layout.view_teacher_profile_title);
            isClickable = false ;
            isFocusable = false ;

            Teacher   = teacher ;
       }

    @Override
    public void ApplyUpdatesFromRowData(TeacherProfileTitleData newData) {
        /* does nothing */
    }
}
