/*
 * Ties a RelativeLayout container to a Row data source through RowPresenter. It stores the row,
 * links this view to it on each refresh via setPresenterView, and calls clearPresenterView when
 * the view leaves the window, so subclasses only implement _UpdateRowFromDataSource.
 */
package com.lanreza.kaman_reincarnated.rows.toolbox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.RowPresenter;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;

public abstract class KamanRelativeRow<T extends Row> extends RelativeLayout implements RowPresenter {
    protected T DataSource;

    public KamanRelativeRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KamanRelativeRow(Context context) {
        super(context);
    }

    @Override
    public void PrepareWithParams(Row dataSource) {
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

        // If the view is detached without ever having received a row, DataSource is still null and
        // this line throws.
        this.DataSource.clearPresenterView();
    }

    @Override
    public T getDataSource() {
        return this.DataSource;
    }

    public abstract void _UpdateRowFromDataSource();
}
