/*
 * Shows a three-option segmented control with fixed labels, tinted from its data. Clicking a
 * segment writes its index, 0 to 2, into the bound data's SelectedIndex and then notifies the
 * data's listener with this row and that data. _UpdateRowFromDataSource reads SelectedIndex back
 * to check the matching button, so the choice survives rebinding.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLinearRow;

import info.hoang8f.android.segmented.SegmentedGroup;

public class NewsSegmentsRow extends KamanLinearRow<NewsSegmentsRowData> {
    private SegmentedGroup SegmentedGroupView;
    /**
     * Holds exactly three buttons, in the order of the three layout ids. SelectedIndex must stay
     * within 0 to 2, or binding throws ArrayIndexOutOfBoundsException.
     */
    private RadioButton[] Segments;


    public NewsSegmentsRow(Context context) {
        super(context);
    }

    public NewsSegmentsRow(Context context, AttributeSet set) {
        super(context, set);
    }

    @Override
    public void _UpdateRowFromDataSource() {
        SegmentedGroupView.check(
                Segments[DataSource.SelectedIndex].getId());
        SegmentedGroupView.setTintColor(DataSource.TintColor, Color.WHITE);
    }

    @Override
    public void GrabChildren() {
        // The array is created here, so GrabChildren must run before any bind, or Segments is
        // still null.
        Segments = new RadioButton[3];
        SegmentedGroupView = (SegmentedGroup) findViewById(R.id.nc_news_row_segmented);
        Segments[0] = (RadioButton) findViewById(R.id.nc_news_row_segmented_1);
        Segments[1] = (RadioButton) findViewById(R.id.nc_news_row_segmented_2);
        Segments[2] = (RadioButton) findViewById(R.id.nc_news_row_segmented_3);
        Segments[0].setText(ArabicShaper.shape("تازه"));
        Segments[1].setText(ArabicShaper.shape("خوانده شده"));
        Segments[2].setText(ArabicShaper.shape("بایگانی"));

        // Each button gets its own listener, and the index is derived from the clicked view's id.
        for (int i = 0; i < 3; i++) {
            Segments[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getId() == R.id.nc_news_row_segmented_1) {
                        DataSource.SelectedIndex = 0;

                    } else if (view.getId() == R.id.nc_news_row_segmented_2) {
                        DataSource.SelectedIndex = 1;
                    } else {
                        // Any id other than the first two maps to index 2, the third segment.
                        DataSource.SelectedIndex = 2;
                    }

                    // SelectedIndex is written before the callback, so the listener already sees
                    // the new choice.
                    if (DataSource.Listener != null) {
                        DataSource.Listener.onCheckedChanged(NewsSegmentsRow.this, DataSource);
                    }
                }
            });
        }
    }
}
