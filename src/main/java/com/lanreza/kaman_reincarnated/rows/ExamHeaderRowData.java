/*
 * Carries the single Category shown by an exam header row and binds it to the row_exam_header
 * layout; applying an update replaces that Category reference.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.Category;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;

public class ExamHeaderRowData extends Row<ExamHeaderRowData> {
    public Category Category;

    public ExamHeaderRowData(int id,Category category) {
        super(id, R.layout.row_exam_header);
        Category = category;
    }

    @Override
    public void ApplyUpdatesFromRowData(ExamHeaderRowData data) {
        Category = data.Category;
    }
}
