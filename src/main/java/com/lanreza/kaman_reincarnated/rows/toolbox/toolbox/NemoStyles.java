/*
 * Holds shared colors and pixel sizes for buttons, links, status messages, edit fields, navigation
 * bars and separators as static fields. The fields are static, but they are filled by the instance
 * method init, which is reached through the single lazily created instance from getInstance.
 * Callers therefore run getInstance().init(context) before reading any field. Until then every
 * field reads 0, and each later init call overwrites every value.
 */
package com.lanreza.kaman_reincarnated.rows.toolbox.toolbox;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

import com.lanreza.kaman_reincarnated.R;

public class NemoStyles {

    /**
     * Color fields hold packed ARGB ints as returned by ContextCompat.getColor, not resource ids.
     */
    public static int ButtonBackgroundColor;
    public static int ButtonTextColor;
    public static int ButtonBackgroundSelectedColor;
    public static int ButtonBackgroundShadowColor;
    public static int ButtonTextSelectedColor;
    public static int ButtonBackgroundDisabledColor;
    public static int ButtonTextDisabledColor;

    public static int HyperLinkTextColor;
    public static int HyperLinkTextSelectedColor;
    public static int HyperLinkTextDisabledColor;

    public static int ColorFailed;
    public static int ColorSuccess;
    public static int ColorInfo;
    public static int ColorWarning;

    public static int EditTextValueColor;
    public static int EditTextPlaceholderColor;
    public static int EditTextSubStringColor;
    public static int EditTextAwesomeIconColor;
    public static int EditTextAwesomeIconShadowColor;
    public static int EditTextShapeNormalColor;
    public static int EditTextShapeFocusedColor;
    public static int EditTextShapeActiveColor;
    public static int EditTextBackgroundColor;

    public static int ColorWhite;
    public static int ColorBlack;
    public static int ColorClear;
    public static int ColorDarkGray;

    public static int NavigationItemsColor;
    public static int NavigationBackgroundColor;
    public static int NavigationTitleTextColor;

    public static int DividerColor;
    public static int SeparatorBackgroundColor;
    public static int SeparatorTextColor;

    /**
     * Sizes are in pixels from Resources.getDimension, already scaled for the display density.
     * Most are text sizes, but NavigationDefaultHeightPX is a bar height.
     */
    public static float SeparatorTextSizePX;
    public static float EditTextValueSizePX;
    public static float EditTextSubTitleSizePX;
    public static float EditTextAwesomeIconSizePX;
    public static float ButtonTextSizePX;
    public static float ButtonIconSizePX;
    public static float NavigationDefaultHeightPX;
    public static float NavigationTitleTextSizePX;
    public static float NavigationItemsSizePX;

    /**
     * Being private, the constructor leaves the instance in DefaultColorsHolder as the only one.
     */
    private NemoStyles() {

    }

    /**
     * Holder idiom: the JVM initializes this nested class, and so creates INSTANCE, on the first
     * getInstance call. Class initialization guarantees that creation happens only once.
     */
    static class DefaultColorsHolder {
        static final NemoStyles INSTANCE = new NemoStyles();
    }

    /**
     * The holder's class initialization already yields a single instance. The synchronized lock
     * adds serialization of callers on top of it.
     */
    public static synchronized NemoStyles getInstance() {
        return DefaultColorsHolder.INSTANCE;
    }

    /**
     * The Context must resolve this app's resources, because any color or dimension id it cannot
     * find makes ContextCompat.getColor or getDimension throw Resources.NotFoundException and
     * leaves the remaining fields at their earlier values.
     */
    public void init(Context c) {

        // colors
        ButtonBackgroundColor = ContextCompat.getColor(c, R.color.nemoui_cells_button_background);
        ButtonBackgroundSelectedColor = ContextCompat.getColor(c, R.color.nemoui_cells_button_background_selected);
        ButtonBackgroundShadowColor = ContextCompat.getColor(c, R.color.nemoui_cells_button_background_shadow);
        ButtonBackgroundDisabledColor = ContextCompat.getColor(c, R.color.nemoui_cells_button_background_disabled);
        ButtonTextColor = ContextCompat.getColor(c, R.color.nemoui_cells_button_text_color);
        ButtonTextSelectedColor = ContextCompat.getColor(c, R.color.nemoui_cells_button_text_selected_color);
        ButtonTextDisabledColor = ContextCompat.getColor(c, R.color.nemoui_cells_button_text_disabled_color);

        HyperLinkTextColor = ContextCompat.getColor(c, R.color.nemoui_cells_link_text_color);
        HyperLinkTextSelectedColor = ContextCompat.getColor(c, R.color.nemoui_cells_link_text_selected_color);
        HyperLinkTextDisabledColor = ContextCompat.getColor(c, R.color.nemoui_cells_link_text_disabled_color);

        ColorFailed = ContextCompat.getColor(c, R.color.nemoui_fail_color);
        ColorSuccess = ContextCompat.getColor(c, R.color.nemoui_success_color);
        ColorInfo = ContextCompat.getColor(c, R.color.nemoui_info_color);
        ColorWarning = ContextCompat.getColor(c, R.color.nemoui_warning_color);

        EditTextValueColor = ContextCompat.getColor(c, R.color.nemoui_cells_edit_text_color);
        EditTextPlaceholderColor = ContextCompat.getColor(c, R.color.nemoui_cells_edit_text_hint_color);
        EditTextSubStringColor = ContextCompat.getColor(c, R.color.nemoui_cells_edit_text_sub_color);
        EditTextAwesomeIconColor = ContextCompat.getColor(c, R.color.nemoui_cells_edit_text_awesome_color);
        EditTextAwesomeIconShadowColor = ContextCompat.getColor(c, R.color.nemoui_cells_edit_text_awesome_shadow_color);
        EditTextBackgroundColor = ContextCompat.getColor(c, R.color.nemoui_cells_edit_text_background);
        EditTextShapeNormalColor = ContextCompat.getColor(c, R.color.nemoui_cells_edit_text_shape_normal);
        EditTextShapeFocusedColor =  ContextCompat.getColor(c, R.color.nemoui_cells_edit_text_shape_focused);
        EditTextShapeActiveColor = ContextCompat.getColor(c, R.color.nemoui_cells_edit_text_shape_active);

        // White and black come from the platform resources, not the app's, so app resources do not
        // affect them.
        ColorWhite = ContextCompat.getColor(c, android.R.color.white);
        ColorBlack = ContextCompat.getColor(c, android.R.color.black);
        // Color.alpha(0) takes the alpha byte of the int 0, giving 0. As an ARGB color that is
        // fully transparent.
        ColorClear = Color.alpha(0);
        // This is a framework constant, not a resource, so it stays the same whatever the
        // Context's resources hold.
        ColorDarkGray = Color.GRAY;

        NavigationItemsColor = ContextCompat.getColor(c, R.color.nemoui_navigation_item_color);
        NavigationBackgroundColor = ContextCompat.getColor(c, R.color.nemoui_navigation_background_color);
        NavigationTitleTextColor = ContextCompat.getColor(c, R.color.nemoui_navigation_title_color);

        DividerColor = ContextCompat.getColor(c, R.color.nemoui_separator_divider_color);
        SeparatorBackgroundColor = ContextCompat.getColor(c, R.color.nemoui_separator_background_color);
        SeparatorTextColor = ContextCompat.getColor(c, R.color.nemoui_separator_text_color);

        // sizes
        SeparatorTextSizePX = c.getResources().getDimension(R.dimen.nemoui_separator_text_size);
        EditTextValueSizePX = c.getResources().getDimension(R.dimen.nemoui_cells_edit_text_size);
        EditTextSubTitleSizePX = c.getResources().getDimension(R.dimen.nemoui_cells_edit_text_subtitle_size);
        EditTextAwesomeIconSizePX = c.getResources().getDimension(R.dimen.nemoui_cells_edit_text_awesome_icon_size);
        ButtonTextSizePX = c.getResources().getDimension(R.dimen.nemoui_cells_button_text_size);
        ButtonIconSizePX = c.getResources().getDimension(R.dimen.nemoui_cells_button_icon_size);

        // Floats are returned unrounded, so code that needs whole pixels for layout converts them
        // itself.
        NavigationDefaultHeightPX = c.getResources().getDimension(R.dimen.nemoui_navigationbar_default_height);
        NavigationTitleTextSizePX = c.getResources().getDimension(R.dimen.nemoui_navigationbar_default_title_size);
        NavigationItemsSizePX = c.getResources().getDimension(R.dimen.nemoui_navigationbar_default_item_size);
    }
}
