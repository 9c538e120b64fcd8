/*
 * Presents a Row data source in an EditText. PrepareWithParams must run first, since the refresh
 * and detach paths dereference DataSource. Each refresh hands this view to the row through
 * setPresenterView and then lets the subclass fill in its content, and detaching from the window
 * calls clearPresenterView.
 */
package com.lanreza.kaman_reincarnated.rows.toolbox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.RowPresenter;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;

public abstract class KamanEditTextRow<T extends Row> extends EditText implements RowPresenter {
    protected T DataSource;

    public KamanEditTextRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KamanEditTextRow(Context context) {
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

        // Throws NullPointerException if the view is detached before PrepareWithParams has ever
        // set DataSource.
        this.DataSource.clearPresenterView();
    }

    @Override
    public T getDataSource() {
        return this.DataSource;
    }

    public abstract void _UpdateRowFromDataSource();
}
