/*
 * Contract for a view that binds to a Row and refreshes itself from it.
 */
package com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox;

public interface RowPresenter<T extends Row> {
	void PrepareWithParams(Row r);
	T getDataSource();
	void UpdateRowFromDataSource();
	void GrabChildren();
}
