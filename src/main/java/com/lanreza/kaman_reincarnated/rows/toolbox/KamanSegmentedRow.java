/*
 * Binds a SegmentedGroup from the segmented-control library to a Row data source.
 * PrepareWithParams stores the row, every refresh registers this group with the row before the
 * subclass's _UpdateRowFromDataSource updates it, and detaching from the window unregisters it.
 */
package com.lanreza.kaman_reincarnated.rows.toolbox;

import android.content.Context;
import android.util.AttributeSet;

import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.RowPresenter;

import info.hoang8f.android.segmented.SegmentedGroup;

public abstract class KamanSegmentedRow<T extends Row> extends SegmentedGroup implements RowPresenter {
    protected T DataSource;

    public KamanSegmentedRow(Context context) {
        super(context);
    }

    public KamanSegmentedRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void PrepareWithParams(Row dataSource) {
        this.DataSource = (T)dataSource;
        this.UpdateRowFromDataSource();
    }

    @Override
    public void UpdateRowFromDataSource() {
        // Registration comes before the subclass update and runs again on each call, so refreshing
        // after a reattach links the group back to its row.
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
