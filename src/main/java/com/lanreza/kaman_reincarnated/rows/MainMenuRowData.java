/*
 * Holds the text, icon string, color and badge for one main menu row, and builds such a row from a
 * server cell's parameter map. FromHttpCell returns null unless all five expected keys are
 * present, so callers must check its result. ApplyUpdatesFromRowData copies only text, color and
 * icon into an existing row, so Badge and Order keep the values they were first given.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ahttpd.ModelHttpView;

public class MainMenuRowData extends Row<MainMenuRowData> {
    public String Data;
    public String Icon;
    public int Color, Badge;


    public MainMenuRowData(String data, String icon, int color, int badge, int order, int id) {
        super(id, MainMenuRow.class);
        Data = data;
        Color = color;
        Icon = icon;
        Order = order;
        Badge = badge;
    }


    @Override
    public void ApplyUpdatesFromRowData(MainMenuRowData newer) {
        Data = newer.Data;
        Color = newer.Color;
        Icon = newer.Icon;
    }


    /**
     * Parses the cell's params into a row: a color of "FF0000" becomes "#FF0000" for parseColor,
     * and an awesome value of "home" becomes "{home}". The badge and zorder values are cast to
     * Integer, so they must already be boxed ints in the map. Every row built here gets the id
     * -10001.
     */
    public static MainMenuRowData FromHttpCell(ModelHttpView.Cell cell) {
        MainMenuRowData rowData = null;

        if (cell.Params.containsKey("title") &&
                cell.Params.containsKey("color") &&
                cell.Params.containsKey("awesome") &&
                cell.Params.containsKey("badge") &&
                cell.Params.containsKey("zorder")) {

            // Color.parseColor throws IllegalArgumentException when the string is not a color it
            // recognizes, so a bad color value aborts the whole conversion.
            int color = android.graphics.Color.parseColor("#" + cell.Params.get("color"));
            rowData = new MainMenuRowData(
                    (String) cell.Params.get("title"),
                    "{" + cell.Params.get("awesome") + "}",
                    color, (Integer) cell.Params.get("badge"), (Integer) cell.Params.get("zorder"),
                    -10001
            );
        }

        return rowData;
    }
}
