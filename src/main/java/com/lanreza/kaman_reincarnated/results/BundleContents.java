/*
 * Groups a bundle with its study maps, kept in a plain list and a cached list.
 */
package com.lanreza.kaman_reincarnated.results;

import com.lanreza.kaman_reincarnated.models.ModelBundle;
import com.lanreza.kaman_reincarnated.models.ModelStudyMap;

import java.util.ArrayList;

public class BundleContents {
    public ArrayList<ModelStudyMap> studyMaps;
    public ArrayList<ModelStudyMap> cachedStudyMaps;
    public ModelBundle bundle;
}
