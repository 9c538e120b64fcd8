/*
 * Base FrameLayout cell that shows one Row and fills its own content through a subclass hook.
 * PrepareWithParams stores the row as the data source and calls UpdateRowFromDataSource, which
 * links the row back to this view before onUpdateRowFromDataSource runs, so subclass code always
 * sees an attached row.
 */
package com.lanreza.kaman_reincarnated.rows.toolbox.toolbox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.RowPresenter;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;

import java.lang.ref.WeakReference;

public abstract class FrameCollectionCell<T extends Row> extends FrameLayout implements RowPresenter<T> {

    protected T mDataSource;

    public FrameCollectionCell(Context context) {
        super(context);
    }

    public FrameCollectionCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public T getDataSource() {
        return mDataSource;
    }

    @Override
    public void PrepareWithParams(Row row) {

        // The cast is unchecked because of type erasure, so a Row of the wrong type passes here
        // and only fails where subclass code uses it as T.
        mDataSource = (T) row;
        UpdateRowFromDataSource();
    }

    public abstract void onUpdateRowFromDataSource();

    @Override
    public void UpdateRowFromDataSource() {

        // The weak reference lets the row reach its current view without keeping that view alive;
        // binding the row to another cell replaces the link. This needs mDataSource set, so
        // PrepareWithParams must come first.
        mDataSource.ViewRef = new WeakReference<RowPresenter>(this);
        onUpdateRowFromDataSource();
    }
}
