/*
 * Holds teachers in a plain list and a cached list.
 */
package com.lanreza.kaman_reincarnated.results;

import com.lanreza.kaman_reincarnated.models.ModelUserTeacher;

import java.util.List;

public class TeacherLists {
    public List<ModelUserTeacher> teachers;
    public List<ModelUserTeacher> cachedTeachers;
}
