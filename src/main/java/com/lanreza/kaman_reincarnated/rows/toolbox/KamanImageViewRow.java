/*
 * Connects an ImageView to a Row data source through the RowPresenter calls. PrepareWithParams
 * stores the row and triggers UpdateRowFromDataSource, which links this view to the row and then
 * hands drawing to the subclass's _UpdateRowFromDataSource; onDetachedFromWindow removes the link.
 */
package com.lanreza.kaman_reincarnated.rows.toolbox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.RowPresenter;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;

public abstract class KamanImageViewRow<T extends Row> extends ImageView implements RowPresenter {
    protected T DataSource;

    public KamanImageViewRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KamanImageViewRow(Context context) {
        super(context);
    }

    @Override
    public void PrepareWithParams(Row dataSource) {
        this.DataSource = (T)dataSource;
        this.UpdateRowFromDataSource();
    }

    @Override
    public void UpdateRowFromDataSource() {
        // Every refresh repeats setPresenterView, so a view that is reattached and refreshed is
        // registered again after the clear in onDetachedFromWindow.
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
