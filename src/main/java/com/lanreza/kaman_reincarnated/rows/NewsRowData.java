/*
 * Data for a news row. It keeps the feed model and computes the shaped title and Persian date once
 * in the constructor, so the view only copies strings. ApplyUpdatesFromRowData copies all four
 * fields from the newer data.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelNews;

public class NewsRowData extends Row<NewsRowData> {
    public ModelNews TargetFeed;
    public String Title, PersianDate;
    public int TintColor;



    public NewsRowData(long nid, ModelNews feed, int tintColor) {
        super(nid, R.layout.row_news);
        TargetFeed = feed;
        // Shaping happens only here. If the feed's Title changes later, Title does not follow
        // until newer data is applied.
        Title = ArabicShaper.shape(TargetFeed.Title);
        PersianDate = ArabicShaper.shape(feed.getPersianDate());
        TintColor = tintColor;
    }


    @Override
    public void ApplyUpdatesFromRowData(NewsRowData newer) {
        TargetFeed = newer.TargetFeed;
        Title = newer.Title;
        PersianDate = newer.PersianDate;
        TintColor = newer.TintColor;
    }
}
