/*
 * Bundles four result lists, books, hierarchies, study maps and questions, into one value. The
 * constructor stores the given lists by reference without copying, so callers share them.
 */
package com.lanreza.kaman_reincarnated.results;

import com.lanreza.kaman_reincarnated.models.ModelBook;
import com.lanreza.kaman_reincarnated.models.ModelHierarchy;
import com.lanreza.kaman_reincarnated.models.ModelQuestion;
import com.lanreza.kaman_reincarnated.models.ModelStudyMap;

import java.util.List;

public class ContentResults {
    public List<ModelBook> books;
    public List<ModelHierarchy> hierarchies;
    public List<ModelStudyMap> studyMaps;
    public List<ModelQuestion> questions;

    public ContentResults(List<ModelBook> books, List<ModelHierarchy> hierarchies, List<ModelStudyMap> maps, List<ModelQuestion> questions) {
        this.books = books;
        this.hierarchies = hierarchies;
        this.studyMaps = maps;
        this.questions = questions;
    }
}
