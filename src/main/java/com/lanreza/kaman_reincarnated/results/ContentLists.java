/*
 * Carries hierarchies, books and study maps, each in two lists, one plain and one cached; every
 * field starts null.
 */
package com.lanreza.kaman_reincarnated.results;

import com.lanreza.kaman_reincarnated.models.ModelBook;
import com.lanreza.kaman_reincarnated.models.ModelHierarchy;
import com.lanreza.kaman_reincarnated.models.ModelStudyMap;

import java.util.ArrayList;

public class ContentLists {
    public ArrayList<ModelHierarchy> hierarchies;
    public ArrayList<ModelHierarchy> cachedHierarchies;
    public ArrayList<ModelBook> books;
    public ArrayList<ModelBook> cachedBooks;
    public ArrayList<ModelStudyMap> studyMaps;
    public ArrayList<ModelStudyMap> cachedStudyMaps;
}
