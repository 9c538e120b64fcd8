/*
 * Mutable holder of three strings (title, subtitle, icon name) set by the constructor and passed
 * in lists to ItemsCallback.
 */
package com.lanreza.kaman_reincarnated.activity.toolbox;

public class ToolboxItem {
    public String title;
    public String subtitle;
    public String iconName;

    public ToolboxItem(String title, String subtitle, String iconName) {
        this.title = title;
        this.subtitle = subtitle;
        this.iconName = iconName;
    }
}
