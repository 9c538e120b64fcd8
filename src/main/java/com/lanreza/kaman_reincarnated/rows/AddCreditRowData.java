/*
 * Holds the add-credit row's gifts, its suggested and current amounts and its listener.
 * FromHttpCell builds the row from a server cell, and ForHttpValue reports the amount the row last
 * parsed.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelGift;
import com.lanreza.kaman_reincarnated.models.ahttpd.ModelHttpView;

import java.util.HashMap;

public class AddCreditRowData extends Row<AddCreditRowData>
{
    public ModelGift[] Gifts;
    public int SuggestedAmount;
    /**
     * Written by AddCreditRow.UpdateTextValues; it is 0 until then and after a failed parse.
     */
    public int CurrentAmount;
    public AddCreditRow.AddCreditRowEventListener Listener;

    public AddCreditRowData(final int id,
                            final int suggestedAmount,
                            final ModelGift[] gifts,
                            final AddCreditRow.AddCreditRowEventListener listener)
    {
        super(id, R.layout.row_add_credit);

        this.Gifts = gifts;
        this.SuggestedAmount = suggestedAmount;
        this.Listener = listener;

        // The row itself is made neither focusable nor clickable.
        isFocusable = isClickable = false;
    }

    /**
     * Same as the four-argument constructor, plus Order.
     */
    public AddCreditRowData(final int id,
                            final int suggestedAmount,
                            final ModelGift[] gifts,
                            final AddCreditRow.AddCreditRowEventListener listener,
                            final int order)
    {
        super(id, R.layout.row_add_credit);

        this.Gifts = gifts;
        this.SuggestedAmount = suggestedAmount;
        this.Listener = listener;

        isFocusable = isClickable = false;

        this.Order = order;
    }

    /**
     * Copies only SuggestedAmount and Gifts; CurrentAmount and Listener keep their values.
     */
    @Override
    public void ApplyUpdatesFromRowData(AddCreditRowData newData)
    {
        SuggestedAmount = newData.SuggestedAmount;
        Gifts = newData.Gifts;
    }

    /**
     * ایجاد بر پایه ورودی <b>HTTP CELL</b>
     */
    public static AddCreditRowData FromHttpCell(final ModelHttpView.Cell cell)
    {
        // Needs a "gifts" entry holding an Object array of maps, each turned into a gift by
        // ModelGift.CreateFromHashMap; without that entry the result stays null. Optional
        // "suggested" defaults to 0 and optional "zorder" sets Order, and both must be Integer or
        // the cast throws. The row always gets id -10001 and no listener.
        AddCreditRowData instance = null;

        if (cell.Params.containsKey("gifts"))
        {
            Object[] opGifts = (Object[]) cell.Params.get("gifts");
            ModelGift[] gifts = new ModelGift[opGifts.length];

            int gCounter = 0;
            for (Object gHashMap : opGifts)
                gifts[gCounter++] = ModelGift.CreateFromHashMap((HashMap) gHashMap);

            int suggested = 0;

            if (cell.Params.containsKey("suggested") == true)
                suggested = (Integer) cell.Params.get("suggested");

            instance = new AddCreditRowData(-10001, suggested, gifts, null);

            if (cell.Params.containsKey("zorder") == true)
                instance.Order = (Integer) cell.Params.get("zorder");
        }


        return instance;
    }

    /**
     * The default getter used by ExtractValueFromCell: it returns the last parsed amount as a
     * decimal string, or an empty string when the cell's row is not an AddCreditRowData.
     */
    public static String ForHttpValue(final ModelHttpView.Cell cell)
    {
        if (cell.DataSourceRef != null && cell.DataSourceRef instanceof AddCreditRowData)
            return String.valueOf(((AddCreditRowData) cell.DataSourceRef).CurrentAmount);

        return "";
    }
}
