/*
 * Holds app-wide colors and pixel sizes as static fields and provides helpers that give a view a
 * pressed and an unpressed color. Every field reads 0 until init loads it from resources, so init
 * must run with a Context before any cell reads the fields. Each later call overwrites every
 * value.
 */
package com.lanreza.kaman_reincarnated.rows.toolbox.toolbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.lanreza.kaman_reincarnated.R;

public class KamanStyles {

    public static int MainMenuTextColor;
    public static int MainMenuTextColorSelected;

    public static int NavigationLightsItemColor;
    public static int NavigationLightItemSelectedColor;
    public static int NavigationSettingsBackgroundColor;

    public static int TeachersRowSelColor;

    public static float ActionBarTitleSizePX;
    public static float ActionBarIconTextSizePX;

    public static float MainMenuTextSizePX;
    public static float MainMenuBadgeTextSizePX;
    public static float MainMenuIconTextSizePX;
    public static float MainMenuSubTextSizePX;


    /**
     * getDimension returns pixels already scaled for the display density, which is why the size
     * fields end in PX. A resource id that cannot be resolved throws Resources.NotFoundException.
     */
    public static void init(Context c) {

        // colors
        MainMenuTextColor = ContextCompat.getColor(c, R.color.kaman_main_menu_text_color);
        MainMenuTextColorSelected = ContextCompat.getColor(c, R.color.kaman_main_menu_text_color_selected);
        NavigationSettingsBackgroundColor = ContextCompat.getColor(c, R.color.kaman_navigation_settings_background_color);
        NavigationLightsItemColor = ContextCompat.getColor(c, R.color.kaman_navigation_light_item_color);
        NavigationLightItemSelectedColor = ContextCompat.getColor(c, R.color.kaman_navigation_light_item_selected_color);
        TeachersRowSelColor = ContextCompat.getColor(c, R.color.teachers_profile_color);

        // sizes
        ActionBarTitleSizePX = c.getResources().getDimension(R.dimen.text_actionbar_title_size);
        ActionBarIconTextSizePX = c.getResources().getDimension(R.dimen.kaman_main_bar_icon_text_size);

        MainMenuTextSizePX = c.getResources().getDimension(R.dimen.kaman_main_menu_text_size);
        MainMenuBadgeTextSizePX = c.getResources().getDimension(R.dimen.kaman_main_menu_badge_text_size);
        MainMenuIconTextSizePX = c.getResources().getDimension(R.dimen.kaman_main_menu_icon_text_size);
        MainMenuSubTextSizePX = c.getResources().getDimension(R.dimen.kaman_main_menu_sub_text_size);

    }



    /**
     * ColorStateList uses the first state set that matches. The two sets are pressed and not
     * pressed, so together they cover every view state: a pressed view gets colorSelected and any
     * other view gets colorDefault.
     */
    public static void setViewTextStateColor(TextView view, int colorSelected, int colorDefault) {

        ColorStateList stateList = new ColorStateList(
                new int[][]{
                        new int[]{ android.R.attr.state_pressed},
                        new int[]{-android.R.attr.state_pressed}
                },
                new int[]{
                        colorSelected,
                        colorDefault,
                }
        );

        view.setTextColor(stateList);
    }

    public static void setBackgroundStateColor(View view, int colorSelected, int colorDefault) {

        // StateListDrawable also picks the first matching entry, so the pressed entry is added
        // before the not-pressed one. Each state gets its own solid ColorDrawable.
        StateListDrawable sld = new StateListDrawable();

        sld.addState(new int[]{ android.R.attr.state_pressed }, new ColorDrawable(colorSelected));
        sld.addState(new int[]{ -android.R.attr.state_pressed }, new ColorDrawable(colorDefault));

        // setBackground exists from API 16, but this branch takes it only above 16, so API 16 and
        // lower go through setBackgroundDrawable.
        if (Build.VERSION.SDK_INT > 16) {
            view.setBackground(sld);
        } else {
            view.setBackgroundDrawable(sld);
        }
    }
}
