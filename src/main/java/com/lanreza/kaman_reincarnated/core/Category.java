package com.lanreza.kaman_reincarnated.core;

/**
 * A book category, built by KamanResources.loadCategories from R.array.CategoryTitles and
 * R.array.CategoryColors. Title and Name hold the same text as title, Color the same value as color.
 */
public class Category {
    public int id;
    public String title;
    public String Title;
    public String Name;
    public int color;
    public int Color;

    public Category(int id, String title, int color) {
        this.id = id;
        this.title = this.Title = this.Name = title;
        this.color = this.Color = color;
    }
}
