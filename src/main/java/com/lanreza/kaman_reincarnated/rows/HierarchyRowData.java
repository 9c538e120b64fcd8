/*
 * Holds the data for one hierarchy row laid out with row_hierarchy: the target hierarchy model, a
 * display title passed through ArabicShaper, a style colour and a swipe flag. Rows are built
 * either directly by the constructors or from a server view cell by FromHttpCell, which reads the
 * hierarchy snapshot and hex colour and turns swiping off. ApplyUpdatesFromRowData copies another
 * row's values into this one in place.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.graphics.Color;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelHierarchy;
import com.lanreza.kaman_reincarnated.models.ahttpd.ModelHttpView;

import java.util.HashMap;

public class HierarchyRowData extends Row<HierarchyRowData> {

    public ModelHierarchy TargetHierarchy;
    public String Title;

    public int StyleColor;
    public boolean SwipeEnabled = true;

    public HierarchyRowData(long id, ModelHierarchy targetHierarchy, int styleColor) {
        super(id, R.layout.row_hierarchy);
        TargetHierarchy = targetHierarchy;
        StyleColor = styleColor;
        // Title is shaped once here, so it only changes when it is reassigned, as
        // ApplyUpdatesFromRowData does.
        Title = ArabicShaper.shape(TargetHierarchy.Title);
    }

    public HierarchyRowData(long id, ModelHierarchy targetHierarchy, int styleColor, String charValue) {
        super(id, R.layout.row_hierarchy);
        TargetHierarchy = targetHierarchy;
        StyleColor = styleColor;
        // Appends charValue in parentheses before shaping; for example, the title Books with
        // charValue 12 becomes "Books (12)".
        Title = ArabicShaper.shape(String.format("%s (%s)", TargetHierarchy.Title, charValue));
    }

    @Override
    public void ApplyUpdatesFromRowData(HierarchyRowData sender) {
        // SwipeEnabled is not copied, so a row keeps its own swipe setting across updates.
        TargetHierarchy = sender.TargetHierarchy;
        Title = sender.Title;
        StyleColor = sender.StyleColor;
    }

    public static HierarchyRowData FromHttpCell(ModelHttpView.Cell cell) {
        // Both keys must be present; if either is missing, the result is null rather than a row.
        if (!cell.Params.containsKey("hierarchy") || !cell.Params.containsKey("color"))
            return null;

        HashMap snap = (HashMap) cell.Params.get("hierarchy");
        // The colour param holds hex digits without the leading #, so "FF8800" becomes #FF8800;
        // Color.parseColor throws IllegalArgumentException on text it cannot parse.
        int color = Color.parseColor("#" + cell.Params.get("color"));

        if (snap != null) {
            ModelHierarchy targetHierarchy = ModelHierarchy.CreateFromHashMap(snap);
            // The hierarchy's own ID becomes the row id.
            HierarchyRowData d = new HierarchyRowData(targetHierarchy.ID, targetHierarchy, color);
            d.SwipeEnabled = false;

            if (cell.Params.containsKey("zorder"))
            {
                // The cast needs zorder stored as an Integer; any other boxed type throws
                // ClassCastException.
                d.Order = (int) cell.Params.get("zorder");
            }

            return d;
        }

        return null;
    }
}
