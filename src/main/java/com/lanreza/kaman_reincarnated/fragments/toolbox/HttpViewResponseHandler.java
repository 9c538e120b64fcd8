/*
 * Passes a server-described view response to a ViewCallback, but only if the callback still
 * exists, its fragment is added, and the model names the same fragment class as this handler.
 * Errors reach onError under the same liveness check. The static helpers turn a ModelHttpView's
 * cells into rows: buildCells fills the row list and a row-to-cell map, and touchCell and
 * longTouchCell later look up that map to run the cell's touch hooks.
 */
package com.lanreza.kaman_reincarnated.fragments.toolbox;

import com.lanreza.kaman_reincarnated.activity.toolbox.ToolboxCallback;
import com.lanreza.kaman_reincarnated.core.request.ResponseListener;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelError;
import com.lanreza.kaman_reincarnated.models.ahttpd.ModelHttpView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class HttpViewResponseHandler implements ResponseListener {

	/**
	 * Held through a WeakReference, so a pending response does not keep the callback reachable;
	 * get() returns null once it is collected, and both response paths then drop the result.
	 */
	protected WeakReference<ViewCallback> listener;
	/**
	 * Compared with the model's FragmentClassName. For example, a handler built with "A" ignores a
	 * model naming "B".
	 */
	protected String fragmentClassName;

	public interface ViewCallback {
		public void showView(final ModelHttpView model);
		void onError(final ModelError e);
		ModeFragment getFragment();
	}


	public HttpViewResponseHandler(final ViewCallback listener, String className) {
		this.listener = new WeakReference<ViewCallback>(listener);
		this.fragmentClassName = className;
	}

	@Override
	public void onResponseSuccess(final Object response) {
		// A null response gets through the cast and is then dropped by deliverView's checks.
		final ModelHttpView model = (ModelHttpView) response;
		deliverView(model);
	}

	public void deliverView(final ModelHttpView model) {

		// not interested anymore. return
		if (this.listener == null
				|| this.listener.get() == null
				|| model == null
				|| model.FragmentClassName == null
				|| !listener.get().getFragment().isAdded()) {
			return;
		}

		if (model.FragmentClassName.equals(this.fragmentClassName)) {
			listener.get().showView(model);
		}
	}

	@Override
	public void onResponseError(final ModelError e) {

		// not interested anymore. return
		if (this.listener == null
				|| this.listener.get() == null
				|| !listener.get().getFragment().isAdded()) {
			return;
		}

		final ViewCallback mainActivity = this.listener.get();

		mainActivity.onError(e);
	}


	public static void touchCell(final ToolboxCallback host,
			final Row item,
			final ModelHttpView modelHttpView,
			final HashMap<Row, ModelHttpView.Cell> dataSourceCell) {
		// Nothing runs when the map is null, has no entry for the row, or the cell lacks hooks or
		// a touch action. The action gets null as its last argument.
		if (dataSourceCell != null && dataSourceCell.containsKey(item)) {
			final ModelHttpView.Cell cell = dataSourceCell.get(item);
			if (cell == null || cell.Hooks == null || cell.Hooks.onCellTouched == null) {
				return;
			}

			cell.Hooks.onCellTouched.PerformAction(host, modelHttpView, cell, null);
		}
	}

	public static void longTouchCell(final ToolboxCallback host,
			final Row item,
			final ModelHttpView modelHttpView,
			final HashMap<Row, ModelHttpView.Cell> dataSourceCell) {

		// map & data source must have cell
		if (dataSourceCell != null && dataSourceCell.containsKey(item)) {
			final ModelHttpView.Cell cell = dataSourceCell.get(item);
			if (cell == null || cell.Hooks == null || cell.Hooks.onCellLongTouched == null) {
				return;
			}

			cell.Hooks.onCellLongTouched.PerformAction(host, modelHttpView, cell, null);
		}
	}

	public static void buildCells(final ArrayList<Row> dataSourceItems,
			final ToolboxCallback host,
			final ModelHttpView modelHttpView,
			final HashMap<Row, ModelHttpView.Cell> dataSourceCell) {
		if (modelHttpView != null) {
			try {
				// Clearing drops the mappings from an earlier build, but dataSourceItems is not
				// cleared, so new rows are appended to whatever it already holds.
				dataSourceCell.clear();
				for (final ModelHttpView.Cell viewCell : modelHttpView.DataSource.Cells) {
					// An exception from one cell is printed and only that cell is skipped. An
					// exception outside this loop, such as a missing DataSource, ends the build
					// and keeps the rows added so far.
					try {
						// create a row from cell
						final Row item = viewCell.CreateDataSource();

						// skip cells that produce no row
						if (item != null) {
							ModelHttpView.Cell.ConnectHooks(item, modelHttpView, host, viewCell);

							// bind row data to its creator view cell to identify the corresponding
							// hooks.
							dataSourceCell.put(item, viewCell);
							dataSourceItems.add(item);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Runs even when modelHttpView is null, which re-sorts the existing rows. The sort is
		// ascending by Order and stable, so rows with Orders 3, 1, 1 end up as 1, 1, 3, and the
		// two rows with Order 1 keep their relative order.
		Collections.sort(dataSourceItems, new Comparator<Row>() {

			@Override
			public int compare(Row arg0, Row arg1) {
				return compareByOrder(arg0, arg1);
			}

			public int compareByOrder(Row arg0, Row arg1) {
				if (arg0.Order > arg1.Order)
					return 1;
				else if (arg0.Order < arg1.Order)
					return -1;
				else
					return 0;
			}
		});
	}


}
