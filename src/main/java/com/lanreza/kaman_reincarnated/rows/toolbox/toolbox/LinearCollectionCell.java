/*
 * Base vertical LinearLayout cell that shows one Row and fills its content through a subclass
 * hook. PrepareWithParams stores the row and calls UpdateRowFromDataSource, which points the row
 * back at this view through a weak reference before running onUpdateRowFromDataSource.
 */
package com.lanreza.kaman_reincarnated.rows.toolbox.toolbox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.RowPresenter;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;

import java.lang.ref.WeakReference;

public abstract class LinearCollectionCell<T extends Row> extends LinearLayout implements RowPresenter<T> {

    protected T mDataSource;

    public LinearCollectionCell(Context context) {
        super(context);

        // This runs after the superclass constructor, so it overrides any orientation that came
        // from XML attributes in the second constructor too.
        setOrientation(LinearLayout.VERTICAL);
    }

    public LinearCollectionCell(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    public T getDataSource() {
        return mDataSource;
    }

    @Override
    public void PrepareWithParams(Row row) {

        mDataSource = (T) row;
        UpdateRowFromDataSource();
    }

    public abstract void onUpdateRowFromDataSource();

    @Override
    public void UpdateRowFromDataSource() {

        // mDataSource must already be set, which PrepareWithParams does. Refreshing again replaces
        // the row's reference with a new weak reference to this same cell.
        mDataSource.ViewRef = new WeakReference<RowPresenter>(this);
        onUpdateRowFromDataSource();
    }
}
