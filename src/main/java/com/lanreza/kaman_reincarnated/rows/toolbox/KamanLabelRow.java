/*
 * Binds a TextView used for labels to a Row data source. The view registers itself with the row on
 * every refresh and unregisters when it leaves the window, and subclasses supply only
 * _UpdateRowFromDataSource, which runs after registration.
 */
package com.lanreza.kaman_reincarnated.rows.toolbox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.RowPresenter;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;

public abstract class KamanLabelRow<T extends Row> extends TextView implements RowPresenter {
    protected T DataSource;

    public KamanLabelRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KamanLabelRow(Context context) {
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

        // DataSource must already be set by PrepareWithParams, otherwise this dereference throws
        // NullPointerException.
        this.DataSource.clearPresenterView();
    }

    @Override
    public T getDataSource() {
        return this.DataSource;
    }

    /**
     * Called after setPresenterView on every refresh, so DataSource is non-null whenever it runs.
     */
    public abstract void _UpdateRowFromDataSource();
}
