/*
 * Browses the education hierarchy as a list of child hierarchies, either of a parent hierarchy or,
 * when none is set, of a book. On visibility it subscribes to Education messages, asks
 * EducationManager to load the matching hierarchies and becomes the swipe-refresh listener. Loaded
 * data arrives in onMessage for the LocalHierarchy target, which replaces the items; createItem
 * then keeps only those that belong to the parent or book and meet the publish state. Tapping
 * opens a StudyMapFragment for a leaf or a nested HierarchyFragment otherwise. A long press queues
 * an owned leaf for download or starts a bundle purchase. For loading and filtering, hierarchy
 * takes precedence over book.
 */
package com.lanreza.kaman_reincarnated.fragments.exam;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.lanreza.kaman_reincarnated.activity.toolbox.Labeled;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.SavedStateHolder;
import com.lanreza.kaman_reincarnated.core.actions.BundlePurchaseAction;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.events.SyncTarget;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.core.request.MessageListener;
import com.lanreza.kaman_reincarnated.education.EducationManager;
import com.lanreza.kaman_reincarnated.download.DownloadManager;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.PagedListFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelBook;
import com.lanreza.kaman_reincarnated.models.ModelHierarchy;
import com.lanreza.kaman_reincarnated.rows.HierarchyRowData;

import java.util.ArrayList;

public class HierarchyFragment extends PagedListFragment<ModelHierarchy, HierarchyRowData> implements SwipeRefreshLayout.OnRefreshListener, Labeled, MessageListener {

    public ModelHierarchy hierarchy = null;
    public ModelBook book = null;


    @Override
    public String getLabel() {
        // For a hierarchy titled "Algebra" the label is "Hierarchy Algebra"; with only a book it
        // is "Hierarchy Book " plus the book title, and with neither it is just "Hierarchy".
        return "Hierarchy" + (hierarchy != null ? " " + hierarchy.Title : book != null ? " Book " +book.Title : "");
    }

    @Override
    public void onVisibilityChanged(boolean selected)
    {
        scrollEnabled = false;
        // Added on each visibility change and removed in onPaused.
        EventBus.getInstance().addListener(SectionType.Education, this);

        if(hierarchy != null) {
            EducationManager.getInstance().loadChildHierarchies(hierarchy);
            setTitle(ArabicShaper.shape(hierarchy.Title), false);
        }
        else if(book != null)
        {
            EducationManager.getInstance().loadHierarchies(book);
            // A book without a title leaves the current title unchanged.
            if(book.Title != null)
                setTitle(ArabicShaper.shape(book.Title), false);
        }

        setForegroundColor(-1);
        getHostActivity().setRefreshListener((SwipeRefreshLayout.OnRefreshListener) this);

        super.onVisibilityChanged(selected);
    }

    @Override
    public void onRefresh() {
        // Pulling to refresh asks EducationManager to fetch the education data anew.
        EducationManager.getInstance().fetchEducation();
    }

    @Override
    public void onPaused() {
        EventBus.getInstance().removeListener(SectionType.Education, this);
        // Pausing also clears all Purchases listeners, not only ones added here.
        EventBus.getInstance().clearListeners(SectionType.Purchases);
    }

    @Override public void onRestoreState(Bundle savedInstanceState) {

        // The tag is read from the bundle rather than rebuilt, since it depends on whether a book
        // or a hierarchy was held at save time; getString gives null if the key is absent.
        String arg = savedInstanceState.getString("HierarchyFragment");
        if(SavedStateHolder.getInstance().restoreTag(arg)) {
            Object[] arr = SavedStateHolder.getInstance().restoreObjects(arg);
            hierarchy = (ModelHierarchy) arr[0];
            book = (ModelBook) arr[1];
        }
    }

    @Override public void onSaveState(Bundle outState) {

        String arg = "HierarchyFragment";
        // Book ID 7 gives "HierarchyFragmentB7" and hierarchy ID 12 gives "HierarchyFragmentH12";
        // here book wins if both are set, unlike in loading.
        if(book != null)
            arg += "B" + book.ID;
        else if (hierarchy != null)
            arg += "H" + hierarchy.ID;


        // Saved as hierarchy then book, matching indexes 0 and 1 read back in onRestoreState.
        SavedStateHolder.getInstance().saveTag(arg).addObject(hierarchy).addObject(book);
        outState.putString("HierarchyFragment", arg);
    }


    @Override public HierarchyRowData createItem(ModelHierarchy item)
    {
        // Null is returned for any item that fails the filter.
        HierarchyRowData hierarchyRowData = null;

        if(hierarchy != null) {
            // A row is made only for a direct child of the held hierarchy whose PublishStatus is
            // at least publishState.
            if(item.Parent_Id == hierarchy.ID && item.PublishStatus >= publishState)
                hierarchyRowData = new HierarchyRowData(item.ID, item, backgroundColor);
        }
        else {
            // Without a hierarchy, book must be set; items are kept only when their BookId matches
            // and they meet the same publish threshold.
            if(item.BookId == book.ID && item.PublishStatus >= publishState)
                hierarchyRowData = new HierarchyRowData(item.ID, item, backgroundColor);
        }

        return hierarchyRowData;
    }


    @Override
    public void bindItems(ArrayList<Row> rowdata, boolean refreshOnly) {

    }

    @Override
    public void onCellClick(Row r, View v, int col, int row) {

        // Row IDs are the hierarchy IDs given in createItem.
        ModelHierarchy hierarchy = itemsById.get(r.RowID);

        // IDs not found in itemsById do nothing.
        if(hierarchy != null) {
            if (hierarchy.isLeaf()) {
                StudyMapFragment fragment = new StudyMapFragment();
                fragment.hierarchy = hierarchy;
                // Colors are copied to the child screen so nested levels look the same.
                fragment.setBackgroundColor(getBackgroundColor()).setTitleColor(getTitleColor());
                getHostActivity().showFragment((ModeFragment) fragment, true);
            } else {
                HierarchyFragment fragment = new HierarchyFragment();
                fragment.hierarchy = hierarchy;
                fragment.setBackgroundColor(getBackgroundColor()).setTitleColor(getTitleColor());
                getHostActivity().showFragment((ModeFragment) fragment, true);
            }
        }
    }

    @Override
    public boolean onCellLongClick(Row r, View v, int col, int row)
    {
        if(r == null)
            return false;

        ModelHierarchy hierarchy = itemsById.get(r.RowID);

        // Only rows with a Bundle react. An owned non-leaf does nothing, yet true is still
        // returned for every non-null row.
        if(hierarchy != null && hierarchy.Bundle != null) {
            if (hierarchy.isOwned()) {
                if(hierarchy.isLeaf()) {
                    DownloadManager.getInstance().queueHierarchy(getActivity(), hierarchy);
                }
            } else {

                // Existing Purchases listeners are cleared before the purchase starts, and the
                // action gets no listener of its own.
                EventBus.getInstance().clearListeners(SectionType.Purchases);

                BundlePurchaseAction action = new BundlePurchaseAction(null, getActivity(), hierarchy.Bundle);
                action.listener = null;
                action.StartAction(null);
            }
        }

        return true;
    }


    @Override
    public void onMessage(SectionType type, int target, Object param)
    {
        // For this target, param is cast to an ArrayList of ModelHierarchy and replaces the
        // current items completely.
        if(type == SectionType.Education && target == SyncTarget.LocalHierarchy.getValue())
        {
            getItems().clear();
            addItems((ArrayList<ModelHierarchy>)param);
        }
    }

}
