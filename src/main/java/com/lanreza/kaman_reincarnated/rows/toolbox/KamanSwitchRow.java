/*
 * Binds a SwitchCompat toggle to a Row data source. PrepareWithParams stores the row and refreshes
 * immediately; each refresh registers the switch with the row, then delegates drawing to
 * _UpdateRowFromDataSource, and detaching unregisters it.
 */
package com.lanreza.kaman_reincarnated.rows.toolbox;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.RowPresenter;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;

public abstract class KamanSwitchRow<T extends Row> extends SwitchCompat implements RowPresenter {
    protected T DataSource;

    public KamanSwitchRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KamanSwitchRow(Context context) {
        super(context);
    }

    @Override
    public void PrepareWithParams(Row dataSource) {
        // Unchecked cast: a Row that is not a T is only caught where subclass code uses T-specific
        // members.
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
        // Null until PrepareWithParams is called.
        return this.DataSource;
    }

    public abstract void _UpdateRowFromDataSource();
}
