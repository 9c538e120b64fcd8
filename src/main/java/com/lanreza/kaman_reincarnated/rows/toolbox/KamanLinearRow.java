/*
 * Presents a Row data source in a LinearLayout container. Giving it a row through
 * PrepareWithParams stores the row and draws at once. Later refreshes call UpdateRowFromDataSource
 * directly, which re-links the view to the row before the subclass renders, and detaching clears
 * the link.
 */
package com.lanreza.kaman_reincarnated.rows.toolbox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.RowPresenter;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;

public abstract class KamanLinearRow<T extends Row> extends LinearLayout implements RowPresenter {
    protected T DataSource;

    public KamanLinearRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KamanLinearRow(Context context) {
        super(context);
    }

    @Override
    public void PrepareWithParams(Row dataSource) {
        // The cast to T is unchecked because T erases to Row, so it cannot fail at this point.
        this.DataSource = (T)dataSource;
        this.UpdateRowFromDataSource();
    }

    @Override
    public void UpdateRowFromDataSource() {
        this.DataSource.setPresenterView(this);
        this._UpdateRowFromDataSource();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        this.DataSource.clearPresenterView();
    }

    @Override
    public T getDataSource() {
        return this.DataSource;
    }

    public abstract void _UpdateRowFromDataSource();
}
