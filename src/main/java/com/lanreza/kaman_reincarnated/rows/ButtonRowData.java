/*
 * Holds a button row's title, shaped once at construction, and an optional display order. It can
 * be built directly or from a server view cell that carries a "title" param.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ahttpd.ModelHttpView;

public class ButtonRowData extends Row<ButtonRowData> {
    public String ButtonTitle;

    public ButtonRowData(final int id, final String buttonTitle) {
        super(id, R.layout.row_button);
        ButtonTitle = ArabicShaper.shape(buttonTitle);
    }

    public ButtonRowData(final int id, final String buttonTitle, int order) {
        super(id, R.layout.row_button);
        ButtonTitle = ArabicShaper.shape(buttonTitle);
        Order = order;
    }

    /**
     * Only the title is copied, so Order stays as first set.
     */
    @Override
    public void ApplyUpdatesFromRowData(ButtonRowData dataSource) {
        ButtonTitle = dataSource.ButtonTitle;
    }

    public static ButtonRowData FromHttpCell(ModelHttpView.Cell c)
    {
        ButtonRowData b = null;
        if (c.Params.containsKey("title"))
        {
            // Every cell-built button gets the same id, -10001, and the title value must be a
            // String or the cast throws.
            b = new ButtonRowData(-10001, (String)c.Params.get("title"));
            if(c.Params.containsKey("zorder"))
            {
                b.Order = (Integer)c.Params.get("zorder");
            }
        }

        // Null when the cell has no "title" key, so callers must check.
        return b;
    }
}
