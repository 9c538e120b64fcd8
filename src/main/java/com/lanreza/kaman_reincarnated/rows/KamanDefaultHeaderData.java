/*
 * Data for a header row shown by KamanDefaultHeader: a shaped title, background and font colours,
 * and a shadow flag. Header rows use id -1 and are neither focusable nor clickable. FromHttpCell
 * builds one from a server cell and applies the optional color, font_color, zorder and shadow
 * params over the defaults.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ahttpd.ModelHttpView;
import com.lanreza.kaman_reincarnated.rows.toolbox.toolbox.NemoStyles;

public class KamanDefaultHeaderData extends Row<KamanDefaultHeaderData> {

    public String Title;
    public int Color;
    /**
     * Defaults to the separator text colour until a font_color param overrides it.
     */
    public int FontColor = NemoStyles.SeparatorTextColor;
    public boolean hasShadow = true;

    public KamanDefaultHeaderData(String title) {
        super(-1L, KamanDefaultHeader.class);
        Title = ArabicShaper.shape(title);
        Color = NemoStyles.SeparatorBackgroundColor;
        this.isFocusable = false;
        this.isClickable = false;
    }

    public KamanDefaultHeaderData(String title, int color) {
        super(-1L, KamanDefaultHeader.class);
        Title = ArabicShaper.shape(title);
        Color = color;
        this.isFocusable = false;
        this.isClickable = false;
    }

    @Override
    public void ApplyUpdatesFromRowData(KamanDefaultHeaderData sender) {

    }

    public static KamanDefaultHeaderData FromHttpCell(ModelHttpView.Cell cell) {
        // A cell without a title produces no header.
        if (!cell.Params.containsKey("title"))
            return null;

        KamanDefaultHeaderData d = new KamanDefaultHeaderData(cell.Params.get("title").toString());

        if (cell.Params.containsKey("color"))
        {
            // Colour params hold hex digits without the #; parseColor throws on text it cannot
            // parse.
            d.Color = android.graphics.Color.parseColor("#" + cell.Params.get("color"));
        }

        if (cell.Params.containsKey("zorder"))
        {
            d.Order = (int) cell.Params.get("zorder");
        }

        if (cell.Params.containsKey("font_color"))
        {
            d.FontColor = android.graphics.Color.parseColor("#" + cell.Params.get("font_color"));
        }

        if (cell.Params.containsKey("shadow"))
        {
            // Concatenating with an empty string turns any value, even null, into text; only
            // "true", ignoring case, gives true.
            d.hasShadow = Boolean.parseBoolean("" + cell.Params.get("shadow"));
        }

        return d;
    }
}
