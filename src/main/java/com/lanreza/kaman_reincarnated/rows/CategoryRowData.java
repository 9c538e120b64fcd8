/*
 * Holds a category and its badge count for a row_category row; an update copies both fields,
 * replacing them together.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.Category;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;

public class CategoryRowData extends Row<CategoryRowData> {
    public Category Category;
    /**
     * The row shows this as a badge only when it is above zero.
     */
    public int Badge;

    public CategoryRowData(final int id, final Category category, final int badge) {
        super(id, R.layout.row_category);
        Category = category;
        Badge = badge;
    }

    @Override
    public void ApplyUpdatesFromRowData(CategoryRowData dataSource) {
        Category = dataSource.Category;
        Badge = dataSource.Badge;
    }
}
