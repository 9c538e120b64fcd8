/*
 * Lets the user pick one value from a list for a title/value row. The "spinner" items become the
 * choices, and the row's current value selects the starting choice. The picked value is written
 * back to the row and redrawn. Both "spinner" and "title" are required.
 */
package com.lanreza.kaman_reincarnated.models.ahttpd;

import android.support.v4.app.FragmentActivity;

import com.lanreza.kaman_reincarnated.activity.toolbox.ToolboxCallback;
import com.lanreza.kaman_reincarnated.core.util.DialogFactory;
import com.lanreza.kaman_reincarnated.rows.TitleValueRowData;
import com.lanreza.kaman_reincarnated.rows.custom_views.NemoPickerDialog;

import java.util.HashMap;
import java.util.List;

public class ActionPick implements ModelHttpView.HttpViewAction
{
    @Override
    public void onPerformAction(ToolboxCallback activity, ModelHttpView activity_data, ModelHttpView.Cell cell, HashMap<String, Object> params, HashMap<String, Object> hookEventParams)
    {
        if (!params.containsKey("spinner") || !params.containsKey("title")) return;

        // "spinner" must be an Object array, and each item is shown by its toString.
        Object[] spinnerItems = (Object[]) params.get("spinner");
        String[] choices = new String[spinnerItems.length];
        int preset = 0;
        for (int i = 0; i < spinnerItems.length; i++)
        {
            choices[i] = spinnerItems[i].toString();
        }
        // The preset is the first choice equal to the row's current value. It stays 0 when the
        // cell is not a TitleValueRowData or nothing matches; for example, value "B" among "A",
        // "B", "C" gives 1.
        if (cell.DataSourceRef instanceof TitleValueRowData)
        {
            TitleValueRowData row = (TitleValueRowData) cell.DataSourceRef;
            for (int i = 0; i < choices.length; i++)
            {
                if (choices[i].equals(row.Value))
                {
                    preset = i;
                    break;
                }
            }
        }

        DialogFactory.showSingleChoicePicker((FragmentActivity) activity.getActivity(), params.get("title").toString(), choices, preset, new NemoPickerDialog.NemoPickerListener()
        {
            @Override
            public void onPickerChanged(List<String> newVal, List<Integer> indeces)
            {
                if (cell.DataSourceRef != null && cell.DataSourceRef instanceof TitleValueRowData)
                {
                    TitleValueRowData row = (TitleValueRowData) cell.DataSourceRef;
                    // Only the first picked value is used, and the view is redrawn only while the
                    // row has a presenter view.
                    row.Value = newVal.get(0);
                    if (row.isPresenterViewAvailable())
                        row.getPresenterView().UpdateRowFromDataSource();
                }
            }
        });
    }
}
