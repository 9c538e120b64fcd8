/*
 * Shows a news item's title and date, and colors its background by the feed's visit status.
 * GrabChildren must run before _UpdateRowFromDataSource, which writes into the views it finds. The
 * text is already shaped by NewsRowData, so it is set unchanged.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.core.events.VisitStatus;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLinearRow;

public class NewsRow extends KamanLinearRow<NewsRowData> {
    private TextView TitleView, DateView;

    public NewsRow(Context context) {
        super(context);
    }

    public NewsRow(Context context, AttributeSet set) {
        super(context, set);
    }

    @Override
    public void GrabChildren() {
        TitleView = (TextView) findViewById(R.id.nc_news_row_title);
        DateView = (TextView) findViewById(R.id.nc_news_row_date);
    }

    @Override
    public void _UpdateRowFromDataSource() {
        TitleView.setText(DataSource.Title);
        DateView.setText(DataSource.PersianDate);

        // Items whose status equals VisitStatus.Old get the light-gray and dark-gray pair. Every
        // other status gets white paired with the data's tint color.
        if (DataSource.TargetFeed.FeedVisitStatus == VisitStatus.Old.getValue()) {
            KamanResources.setStateBackground(this, Color.LTGRAY, Color.DKGRAY);
        } else {
            KamanResources.setStateBackground(this, Color.WHITE, DataSource.TintColor);
        }
    }
}
