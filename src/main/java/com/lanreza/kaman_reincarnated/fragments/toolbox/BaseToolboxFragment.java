package com.lanreza.kaman_reincarnated.fragments.toolbox;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import com.lanreza.kaman_reincarnated.activity.toolbox.ToolboxCallback;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.RecyclerFragment2;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.RowPresenter;

import java.util.ArrayList;

public abstract class BaseToolboxFragment extends RecyclerFragment2 implements AbsListView.OnScrollListener {

	protected ToolboxCallback activity;
	protected boolean scrollEnabled;
	protected ArrayList<ArrayList<Row>> sections = null;

	public BaseToolboxFragment() {
		scrollEnabled = true;
	}

	@Override
	public ArrayList<Row> getInitialItems() {
		return createItems();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	// tell the host whether the list is scrolled to its top
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// An empty list counts as at top. Otherwise the first child's top must be at or below the
		// list's top edge.
		int topRowVerticalPosition = (view == null || view.getChildCount() == 0) ? 0
				: view.getChildAt(0).getTop();
		boolean atTop = topRowVerticalPosition >= 0;

		// Skipped while detached, since getHostActivity would cache a null host.
		if (getActivity() != null) {
			// With scrolling disabled, the host is always told the list is not at top.
			getHostActivity().setRefreshEnabled(atTop && scrollEnabled);
		}
	}

	@Override
	public boolean loadPage(int pageIndex) {
		// Paging is not supported. Returning false means no page was loaded.
		return false;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// ///////////// View Events
	// ////////////////////////////////////////////////////////////////////////////////
	public void onCellClick(Row item, View v, int index, int z) {
	}

	@Override
	public void onVisibilityChanged(boolean visible) {

	}

	/**
	 * Called when this fragment is on top of the back stack again, so it registers its action bar
	 * state and listener as when it became visible. It stayed resumed under the fragments added over
	 * it, so it is first paused: the listeners it adds on becoming visible are then not added twice.
	 */
	public void onBackStackTop() {
		onPaused();
		onVisibilityChanged(true);
	}

	@Override
	public void onViewDestroyed() {
	}

	@Override
	public void onPaused() {
	}

	@Override
	public void onSaveState(Bundle bundle) {

	}

	@Override
	public void onRestoreState(Bundle bundle) {

	}

	public ArrayList<Row> getItems2() {
		return getItems();
	}

	public void refreshItems() {
		refreshLayout();
	}

	/**
	 * Caches the cast host. The hosting activity must implement ToolboxCallback, or this throws
	 * ClassCastException.
	 */
	public ToolboxCallback getHostActivity() {
		if (this.activity == null) {
			this.activity = (ToolboxCallback) getActivity();
		}

		return this.activity;
	}

	@Override
	public void onItemClick(RowPresenter v, Row item) {
		// Every RowPresenter passed in must be a View for this cast to work. Index and z are
		// always 0.
		onCellClick(item, (View) v,0,0);
	}

	@Override
	public boolean onItemLongClick(RowPresenter v, Row data) {
		return onCellLongClick(data, (View) v, 0, 0);
	}

	public boolean onCellLongClick(Row item, View v, int index, int z) {
		// false means the long click was not handled
		return false;
	}
}
