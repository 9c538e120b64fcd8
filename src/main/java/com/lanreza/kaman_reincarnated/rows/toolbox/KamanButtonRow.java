/*
 * Binds a TextView to a Row data source. PrepareWithParams stores the row and refreshes it; each
 * refresh re-registers this view with the row before the subclass's _UpdateRowFromDataSource draws
 * it, and detaching from the window unregisters it.
 */
package com.lanreza.kaman_reincarnated.rows.toolbox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.RowPresenter;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;

public abstract class KamanButtonRow<T extends Row> extends TextView implements RowPresenter {
    public T DataSource;

    public KamanButtonRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KamanButtonRow(Context context) {
        super(context);
    }

    @Override
    public void PrepareWithParams(Row dataSource) {
        // The generic cast is unchecked, so a Row of the wrong subtype passes here and only fails
        // where subclass code uses it as T.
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

    public abstract void _UpdateRowFromDataSource();
}
