/*
 * Holds the display state of an editable bar item (text, image name, colours, enabled flag and one
 * content type per slot) and exposes it through the EditableItem getters. The text setters keep
 * each string in step with its content type: a null argument stores "" and marks the slot None.
 * Content types stay NoChange until their setter runs. The title colour and the foreground colour
 * share one field, so setting either one changes what both getters return. Every setter except
 * setEnabled returns the item, so calls can be chained.
 */
package com.lanreza.kaman_reincarnated.fragments.toolbox;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lanreza.kaman_reincarnated.activity.toolbox.EditableItem;
import com.lanreza.kaman_reincarnated.core.BitmapCache;

public abstract class BaseToolboxItem extends ModeFragment implements EditableItem {

	// item cosmetics
	protected String title;
	protected String imageName;
	protected String subtitle;
	protected String description;
	/**
	 * The bar's title and button colour (setTitleColor, setForegroundColor). Starts at -1 (white),
	 * like the bar's initial title colour.
	 */
	protected int iconResId;
	/**
	 * Starts at -1, and only setBadge changes it. The bar doesn't draw it.
	 */
	protected int badge;
	protected int backgroundColor = Color.BLACK;
	protected boolean enabled = true;

	// item display options
	protected ContentType titleType = ContentType.NoChange;
	/**
	 * Subtitle feeds the left slot and description feeds the right slot, as the getters below
	 * show.
	 */
	protected ContentType subtitleType = ContentType.NoChange;
	protected ContentType descriptionType = ContentType.NoChange;


	public BaseToolboxItem() {
		iconResId = -1;
		badge = -1;
	}

	@Override
	public String getTitle() {
		return this.title;
	}

	@Override
	public String getSubtitle() {
		return this.subtitle;
	}

	@Override
	public String getText() {
		return this.description;
	}

	/**
	 * Loads by imageName through the shared BitmapCache; imageName is set only by setTitle with
	 * isImage true.
	 */
	@Override
	public Bitmap getImage() {
		return BitmapCache.getInstance().loadBitmap(this.imageName);
	}

	@Override
	public int getForegroundColor() {
		return this.iconResId;
	}

	@Override
	public int getTitleColor() {
		return this.iconResId;
	}

	@Override
	public ContentType getCenterContent() {
		return this.titleType;
	}

	@Override
	public ContentType getLeftContent() {
		return this.subtitleType;
	}

	@Override
	public ContentType getRightContent() {
		return this.descriptionType;
	}

	/**
	 * Reports the flag that setEnabled sets, so it is true until setEnabled(false) is called.
	 */
	@Override
	public boolean isSelected() {
		return this.enabled;
	}

	@Override
	public int getBackgroundColor() {
		return this.backgroundColor;
	}

	@Override
	public ViewMode getViewMode() {
		return this.viewMode;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public BaseToolboxItem setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
		return this;
	}


	public BaseToolboxItem setIconResId(int iconResId) {

		this.iconResId = iconResId;
		return this;
	}

	public BaseToolboxItem setBadge(int badge) {

		this.badge = badge;
		return this;
	}

	public BaseToolboxItem setTitleColor(int titleColor) {
		return setIconResId(titleColor);
	}

	public BaseToolboxItem setForegroundColor(int foregroundColor) {
		return setIconResId(foregroundColor);
	}

	/**
	 * With isImage true the string is an image name, not text. For example, setTitle("logo", true)
	 * makes getTitle return "" and getImage load "logo". Passing null clears both the text and the
	 * image name.
	 */
	public BaseToolboxItem setTitle(String title, boolean isImage) {
		if (title != null) {
			if (!isImage) {
				this.imageName = null;
				this.title = title;
				this.titleType = ContentType.Text;
			} else {
				this.imageName = title;
				this.title = "";
				this.titleType = ContentType.Image;
			}
		} else {
			this.title = "";
			this.imageName = null;
			this.titleType = ContentType.None;
		}

		return this;
	}

	public BaseToolboxItem setSubtitle(String subtitle) {
		if (subtitle != null) {
			this.subtitle = subtitle;
			this.subtitleType = ContentType.Text;
		} else {
			this.subtitle = "";
			this.subtitleType = ContentType.None;
		}

		return this;
	}

	public BaseToolboxItem setDescription(String description) {
		if (description != null) {
			this.description = description;
			this.descriptionType = ContentType.Text;
		} else {
			this.description = "";
			this.descriptionType = ContentType.None;
		}

		return this;
	}
}
