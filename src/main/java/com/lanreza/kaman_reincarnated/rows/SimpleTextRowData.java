/*
 * Row data for a single text row on the row_simple_text layout under id -1. It holds the shaped
 * text, its gravity, the badge fill color and the text color that SimpleTextRow reads. Rows built
 * in code are not clickable unless the four-argument constructor says so, while rows from
 * FromHttpCell always are.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.graphics.Color;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ahttpd.ModelHttpView;

public class SimpleTextRowData extends Row<SimpleTextRowData> {
    public String Text;
    public int Gravity;
    /**
     * -1 is the plain-white default that SimpleTextRow tests for; a server color of FFFFFFFF
     * parses to the same value and is treated the same way.
     */
    public int WellColor = -1;
    public int TextColor = Color.BLACK;

    public SimpleTextRowData(String text) {
        super(-1, R.layout.row_simple_text);
        // Text is shaped once here, so ApplyUpdatesFromRowData copies the already shaped text from
        // the new data without shaping it again.
        this.Text = ArabicShaper.shape(text);
        Gravity = android.view.Gravity.RIGHT | android.view.Gravity.CENTER_VERTICAL;
        WellColor = -1;
        isClickable = false;
    }

    public SimpleTextRowData(String text, int gravity) {
        super(-1, R.layout.row_simple_text);
        this.Text = ArabicShaper.shape(text);
        this.Gravity = gravity;
        WellColor = -1;
        isClickable = false;
    }

    public SimpleTextRowData(String text, int gravity, int wellColor, boolean isClickable) {
        super(-1, R.layout.row_simple_text);
        this.Text = ArabicShaper.shape(text);
        this.Gravity = gravity;
        this.WellColor = wellColor;
        this.isClickable = isClickable;
    }

    @Override
    public void ApplyUpdatesFromRowData(SimpleTextRowData newData) {
        this.Text = newData.Text;
    }

    /**
     * Returns null unless label, gravity and color are all present. gravity must be an Integer for
     * the cast to work, and colors are hex without the hash. font_color and zorder are optional.
     */
    public static SimpleTextRowData FromHttpCell(ModelHttpView.Cell cell) {
        SimpleTextRowData ret = null;

        if(cell.Params.containsKey("label") && cell.Params.containsKey("gravity") && cell.Params.containsKey("color")) {
            int color = Color.parseColor("#" + cell.Params.get("color"));
            ret = new SimpleTextRowData((String)cell.Params.get("label"), (int)cell.Params.get("gravity"), color, true);

            if(cell.Params.containsKey("font_color"))
                ret.TextColor = Color.parseColor("#" + cell.Params.get("font_color"));

            if(cell.Params.containsKey("zorder"))
                ret.Order = (Integer)cell.Params.get("zorder");
        }

        return ret;
    }
}
