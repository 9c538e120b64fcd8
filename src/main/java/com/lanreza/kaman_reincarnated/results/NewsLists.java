/*
 * Holds news items in a plain list and a cached list.
 */
package com.lanreza.kaman_reincarnated.results;

import com.lanreza.kaman_reincarnated.models.ModelNews;

import java.util.ArrayList;

public class NewsLists {
    public ArrayList<ModelNews> news;
    public ArrayList<ModelNews> cachedNews;
}
