package com.lanreza.kaman_reincarnated.activity.toolbox;

import android.graphics.Bitmap;

import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment;

/**
 * Items interface for the right/left panel overlay
 */
public interface EditableItem
{
    /**
     * Kind of control in each of the left, center and right slots, as returned by getLeftContent,
     * getCenterContent and getRightContent. NoChange is a separate value from None, so code that
     * switches on a slot needs a case for each.
     */
    enum ContentType
    {
        None,
        Text,
        Image,
        NoChange
    }

    /**
     * If the item is selected
     * @return if the item is selected
     */
    boolean isSelected();

    /**
     * Get the view mode
     * @return Get the ViewMode enum for the item
     */
    ModeFragment.ViewMode getViewMode();

    /**
     * Overlay text
     * @return text
     */
    String getText();

    /**
     * Get title of item
     */
    String getTitle();

    /**
     * Get text for subitem
     */
    String getSubtitle();

    /**
     * Get image bitmap for display
     * @return Bitmap image
     */
    Bitmap getImage();

    /**
     * Get background color for overlay
     * @return  background color
     */
    int getBackgroundColor();

    /**
     * Get title color for overlay
     * @return title color
     */
    int getTitleColor();

    /**
     * Get foreground (button) color for overlay
     * @return foreground color
     */
    int getForegroundColor();

    /**
     * Right UI control type
     * @return  UI type
     */
    ContentType getRightContent();

    /**
     * Center UI control type
     * @return UI type
     */
    ContentType getCenterContent();

    /**
     * Left UI control type
     * @return UI type
     */
    ContentType getLeftContent();
}
