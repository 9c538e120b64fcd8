/*
 * Renders a list screen described by the server. The route, title and tint come from the fragment
 * arguments, the view definition is fetched from "/view/android" plus the route, and
 * HttpViewResponseHandler turns it into rows. Until a result arrives the list shows a spinner;
 * showView stores the definition and rebuilds the rows, while onError stores the error and
 * rebuilds an error row instead. The cells map links rows to their cells so that clicks can be
 * routed back through the handler. Action bar callbacks are forwarded to the host activity.
 */
package com.lanreza.kaman_reincarnated.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.lanreza.kaman_reincarnated.activity.toolbox.ActionBarListener;
import com.lanreza.kaman_reincarnated.activity.toolbox.NemoActionBar;
import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.fragments.toolbox.HttpViewResponseHandler;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ItemList;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelError;
import com.lanreza.kaman_reincarnated.models.ahttpd.ModelHttpView;
import com.lanreza.kaman_reincarnated.rows.SimpleTextRowData;
import com.lanreza.kaman_reincarnated.rows.SpinnerRowData;

import java.util.ArrayList;
import java.util.HashMap;

public class HttpListViewFragment extends BookmarksFragment implements ActionBarListener, HttpViewResponseHandler.ViewCallback {
    private String route;
    private ModelHttpView httpView;
    private ModelError error;
    /**
     * Filled by buildCells and passed back to the handler on click and long-click, so it must stay
     * the same map between building the rows and handling touches.
     */
    private HashMap<Row, ModelHttpView.Cell> cells = new HashMap<>();

    /**
     * Must be called before the fragment is shown, since onVisibilityChanged reads these three
     * keys from the arguments.
     */
    public void prepareArguments(String route, String title, int tint) {
        Bundle bundle = new Bundle();
        bundle.putInt("tint", tint);
        bundle.putString("title", title);
        bundle.putString("route", route);
        setArguments(bundle);
    }


    @Override
    public void onVisibilityChanged(boolean visible) {
        Bundle arguments = getArguments();
        // Without arguments the previous route is kept. If none was ever set, no fetch happens.
        if (arguments != null) {
            route = arguments.getString("route");
            setTitle(arguments.getString("title"), false);
            setBackgroundColor(arguments.getInt("tint"));
        }
        setDescription(MainMenuFragment.iconChevronRight);
        setSubtitle(MainMenuFragment.iconThLarge);
        setBadge(-1);
        getHostActivity().setActionBarListener(this);
        getHostActivity().updateActionBar(this, visible);
        // The fetch runs only when called with visible false and a known route. Example: route
        // "/courses" requests "/view/android/courses".
        if (!visible && route != null) {
            ApiClient.getInstance().fetch("/view/android" + route, ModelHttpView.class, new HttpViewResponseHandler(this, "HttpListViewFragment"));
        }
        super.onVisibilityChanged(visible);
    }

    @Override
    public void onAttach(NemoActionBar actionBar) {
        getHostActivity().hideToolbox();
    }

    @Override
    public void onDetach(NemoActionBar actionBar) {
        getHostActivity().dismiss();
    }

    @Override
    public void onMenuButtonClick(NemoActionBar actionBar, String itemText) {
        getHostActivity().onActionBarIconClick(actionBar, itemText);
    }

    @Override
    public void onPaused() {
        super.onPaused();
    }

    @Override
    public void onCellClick(Row row, View v, int position, int count) {
        // Only rows with RowID -10001 are routed to the handler, together with the current view
        // and cell map. Every click still reaches the base class afterwards.
        if (row.RowID == -10001L) {
            HttpViewResponseHandler.touchCell(getHostActivity(), row, httpView, cells);
        }
        super.onCellClick(row, v, position, count);
    }

    @Override
    public boolean onCellLongClick(Row row, View v, int position, int count) {
        if (row.RowID == -10001L) {
            HttpViewResponseHandler.longTouchCell(getHostActivity(), row, httpView, cells);
        }
        return super.onCellLongClick(row, v, position, count);
    }

    @Override
    public boolean loadPage(int page) {
        if (httpView != null) {
        }
        return false;
    }

    @Override
    public ArrayList<Row> getInitialItems() {
        ArrayList<Row> rows;
        if (httpView != null) {
            // Pagination follows the definition's DataSource.Paginate, and hasMore always starts
            // true.
            paginationEnabled = httpView.DataSource.Paginate;
            hasMore = true;
            rows = new ArrayList<>();
            // Builds into a fresh list, with buildCells filling both the rows and the cells map.
            HttpViewResponseHandler.buildCells(rows, getHostActivity(), httpView, cells);
        } else {
            ItemList itemList = new ItemList();
            // No view and no error means the fetch is still pending, so a spinner row is shown.
            if (error == null) {
                itemList.appendItem(new SpinnerRowData(0));
            } else {
                // Wrapper.Message is preferred when non-empty, then Type. A wrapper with an empty
                // message and a null Type adds no row and leaves the list empty.
                if (error.Wrapper != null) {
                    if (error.Wrapper.Message != null && !error.Wrapper.Message.isEmpty()) {
                        itemList.appendItem(new SimpleTextRowData("[Error] " + error.Wrapper.Message, Gravity.CENTER, KamanResources.wrongColor, false));
                    } else if (error.Wrapper.Type != null) {
                        itemList.appendItem(new SimpleTextRowData("[Error Type] " + error.Wrapper.Type, Gravity.CENTER, KamanResources.wrongColor, false));
                    }
                } else {
                    itemList.appendItem(new SimpleTextRowData("خطای نا مشخصی روی داد!", Gravity.CENTER, KamanResources.wrongColor, false));
                }
            }
            rows = itemList.getItems();
        }

        return rows;
    }

    @Override
    public String getLabel() {
        return "HttpListViewFragment: " + (route != null ? route : "?");
    }

    @Override
    public void onMessage(SectionType sectionType, int status, Object object) {

    }

    @Override
    public void showView(ModelHttpView view) {
        httpView = view;
        // Rebuilds all rows from the new definition, resets paging, then refreshes the whole
        // range.
        setItems(getInitialItems());
        resetPaging();
        notifyRangeChanged(0, getItems().size());
    }

    @Override
    public void onError(ModelError error) {
        // Clearing the view makes getInitialItems take the error branch.
        httpView = null;
        this.error = error;
        setItems(getInitialItems());
        resetPaging();
        notifyRangeChanged(0, getItems().size());
    }

    @Override
    public ModeFragment getFragment() {
        return this;
    }
}
