/*
 * Data for a non-clickable text row laid out with row_label, built either directly or from a
 * server cell's label param. The three-argument constructor also sets the sort order.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ahttpd.ModelHttpView;

public class LabelRowData extends Row<LabelRowData> {

    public String LabelString;

    public LabelRowData(int id, String labelString) {
        super(id, R.layout.row_label);

        LabelString = labelString;
        this.isClickable = false;
    }

    public LabelRowData(int id, String labelString, int order) {
        super(id, R.layout.row_label);

        LabelString = labelString;
        this.isClickable = false;
        this.Order = order;
    }

    @Override
    public void ApplyUpdatesFromRowData(LabelRowData sender) {
        LabelString = sender.LabelString;
    }

    public static LabelRowData FromHttpCell(ModelHttpView.Cell cell) {
        if (!cell.Params.containsKey("label"))
            return null;

        Object snap = cell.Params.get("label");

        // The label value is cast to String, so a non-string param throws ClassCastException;
        // every label built from a server cell shares id -10001.
        LabelRowData d = new LabelRowData(-10001, (String)snap);

        if (cell.Params.containsKey("zorder"))
        {
            // zorder must be a boxed Integer for this cast to succeed.
            d.Order = (int) cell.Params.get("zorder");
        }

        return d;
    }
}
