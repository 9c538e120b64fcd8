/*
 * Binds a bare ViewGroup to a Row data source. Because ViewGroup is abstract, concrete subclasses
 * must lay out their own children as well as implement _UpdateRowFromDataSource. PrepareWithParams
 * stores the row and refreshes it, each refresh registers the view with the row first, and
 * detaching from the window unregisters it.
 */
package com.lanreza.kaman_reincarnated.rows.toolbox;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.RowPresenter;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;

public abstract class KamanViewGroupRow<T extends Row> extends ViewGroup implements RowPresenter {
    protected T DataSource;

    public KamanViewGroupRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KamanViewGroupRow(Context context) {
        super(context);
    }

    /**
     * Among these row bases only this one offers the three-argument constructor, which passes a
     * default style attribute through to ViewGroup.
     */
    public KamanViewGroupRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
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

        this.DataSource.clearPresenterView();
    }

    @Override
    public T getDataSource() {
        return this.DataSource;
    }

    public abstract void _UpdateRowFromDataSource();
}
