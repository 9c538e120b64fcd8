/*
 * Row data for a single image row, built from a URL, a bitmap or a drawable, or from a server cell
 * through FromHttpCell. Each constructor selects row_simple_image under id 0 with a white
 * background and no click handling.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ahttpd.ModelHttpView;

public class SimpleImageRowData extends Row<Row> {
    public String       ImageURL;
    public Bitmap       BitmapImage;
    public Drawable     DrawableImage;
    public int          BackgroundColor;

    public SimpleImageRowData(String imageUrl) {
        super(0, R.layout.row_simple_image);
        BackgroundColor = Color.WHITE;
        isClickable = false;
        BitmapImage = null;
        DrawableImage = null;
        ImageURL = imageUrl;
    }

    public SimpleImageRowData(Bitmap bitmap) {
        super(0, R.layout.row_simple_image);
        BackgroundColor = Color.WHITE;
        isClickable = false;
        BitmapImage = bitmap;
    }

    public SimpleImageRowData(Drawable drawable) {
        super(0, R.layout.row_simple_image);
        BackgroundColor = Color.WHITE;
        isClickable = false;
        BitmapImage = null;
        DrawableImage = drawable;
    }

    /**
     * Returns null when the cell has no url key. The other keys are optional. The clickable value
     * is read through its string form, so only a case-insensitive true enables clicks.
     * background_color is hex without the hash, so FF0000 becomes #FF0000. zorder must be an
     * Integer, or the cast throws.
     */
    public static SimpleImageRowData FromHttpCell(ModelHttpView.Cell cell) {
        SimpleImageRowData ret = null;

        if(cell.Params.containsKey("url")) {
            ret = new SimpleImageRowData((String) cell.Params.get("url"));

            if(cell.Params.containsKey("clickable"))
                ret.isClickable = Boolean.parseBoolean("" + cell.Params.get("clickable"));

            if(cell.Params.containsKey("background_color"))
                ret.BackgroundColor = Color.parseColor("#" + cell.Params.get("background_color"));

            if(cell.Params.containsKey("zorder"))
                ret.Order = (Integer)cell.Params.get("zorder");
        }

        return ret;
    }

    @Override
    public void ApplyUpdatesFromRowData(Row newData) {

    }
}
