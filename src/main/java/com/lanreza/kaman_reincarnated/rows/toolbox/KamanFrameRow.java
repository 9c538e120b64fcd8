/*
 * Lets a FrameLayout container present a Row data source, so subclasses only implement
 * _UpdateRowFromDataSource. Setting a row stores it and refreshes at once; each refresh first
 * registers this view with the row, and leaving the window clears that link.
 */
package com.lanreza.kaman_reincarnated.rows.toolbox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.RowPresenter;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;

public abstract class KamanFrameRow<T extends Row> extends FrameLayout implements RowPresenter {
    protected T DataSource;

    public KamanFrameRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KamanFrameRow(Context context) {
        super(context);
    }

    @Override
    public void PrepareWithParams(Row dataSource) {
        // Unchecked cast: a mismatched Row subtype is stored here without error.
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
        // Returns null until PrepareWithParams has run.
        return this.DataSource;
    }

    public abstract void _UpdateRowFromDataSource();
}
