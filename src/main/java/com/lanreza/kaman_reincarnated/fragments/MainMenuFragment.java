/*
 * Builds the dashboard menu from string-array resources and merges in rows from a server-described
 * view that is fetched each time visibility changes. Becoming visible registers for Education,
 * News and Teachers events and starts their fetches. getInitialItems then asks each repository for
 * a badge count, and onMessage writes each answer onto its row and redraws it; a Synced event asks
 * for a fresh count instead. showView and onError both store the view, or null, and rebuild the
 * list through getInitialItems. Taps on the fixed rows open the section fragment for that index,
 * styled from the static colors and titles arrays.
 */
package com.lanreza.kaman_reincarnated.fragments;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.activity.toolbox.ActionBarListener;
import com.lanreza.kaman_reincarnated.activity.toolbox.EditableItem;
import com.lanreza.kaman_reincarnated.activity.toolbox.Labeled;
import com.lanreza.kaman_reincarnated.activity.toolbox.NemoActionBar;
import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.OfflinePackageManager;
import com.lanreza.kaman_reincarnated.core.events.CountSyncState;
import com.lanreza.kaman_reincarnated.core.events.ProfileDataRequest;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.events.SyncTarget;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.core.request.MessageListener;
import com.lanreza.kaman_reincarnated.core.util.DialogFactory;
import com.lanreza.kaman_reincarnated.education.EducationManager;
import com.lanreza.kaman_reincarnated.education.NewsRepository;
import com.lanreza.kaman_reincarnated.education.TeacherRepository;
import com.lanreza.kaman_reincarnated.fragments.exam.BookListFragment;
import com.lanreza.kaman_reincarnated.fragments.exam.LibraryFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.BaseToolboxFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.BaseToolboxItem;
import com.lanreza.kaman_reincarnated.fragments.toolbox.HttpViewResponseHandler;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelError;
import com.lanreza.kaman_reincarnated.models.ahttpd.ModelHttpView;
import com.lanreza.kaman_reincarnated.rows.MainMenuRowData;

import java.util.ArrayList;
import java.util.HashMap;

public class MainMenuFragment extends BaseToolboxFragment implements ActionBarListener, Labeled, MessageListener, OfflinePackageManager.OnScanFinishedListener, HttpViewResponseHandler.ViewCallback {
    /**
     * Static and shared by every instance; getInitialItems refills these arrays, and onCellClick
     * indexes colors and titles by row id, so they must be built before any tap.
     */
    public static int[] colors;
    public static int[] badges;
    public static String[] titles;
    public static int defaultRowIndex = 1;
    private MainMenuRowData newsRow;
    private MainMenuRowData teachersRow;
    private MainMenuRowData educationRow;
    private AlertDialog dialog;
    private ModelHttpView httpView;
    /**
     * Links rows made from the server view to their cells; buildCells fills it and touchCell reads
     * it when such a row is tapped.
     */
    private HashMap<Row, ModelHttpView.Cell> cells = new HashMap<>();
    /**
     * These icon markup strings are also read by NewsFragment for its own action bar.
     */
    public static String iconThLarge = "{fa-th-large}";
    public static String iconChevronRight = "{fa-chevron-right}";

    @Override
    public String getLabel() {
        return "MainMenu";
    }

    @Override
    public void onVisibilityChanged(boolean visible) {

        scrollEnabled = false;
        // Listeners are added on each visibility change and removed in onPaused; the three fetches
        // below report back through onMessage.
        EventBus.getInstance().addListener(SectionType.Education, this);
        EventBus.getInstance().addListener(SectionType.News, this);
        EventBus.getInstance().addListener(SectionType.Teachers, this);
        EducationManager.getInstance().fetchEducation();
        NewsRepository.getInstance().fetchNews();
        TeacherRepository.getInstance().fetchTeachers();

        setTitle("actionbar_logo", true);
        this.setDescription("{fa-hdd-o}");
        setSubtitle(iconThLarge);
        // -1 is the ARGB value 0xFFFFFFFF, which is white.
        this.setBackgroundColor(-1);
        this.setTitleColor(Color.BLACK);
        this.setForegroundColor(Color.DKGRAY);
        this.getHostActivity().setActionBarListener((ActionBarListener) this);

        this.getHostActivity().updateActionBar((EditableItem) this, visible);
        // The startup check runs only when it is enabled, not yet marked done, and the fragment is
        // visible.
        if (this.getHostActivity().isStartupCheckEnabled() && !this.getHostActivity().isStartupCheckDone() && visible) {
            this.getHostActivity().runStartupCheck();
        }

        ApiClient client = ApiClient.getInstance();
        // The reply lands in showView on success or onError on failure, and both rebuild the
        // whole list.
        client.fetch("/view/android/mainmenu", ModelHttpView.class, new HttpViewResponseHandler(this, "MainMenuFragment"));

    }

    @Override
    public void onPaused() {
        EventBus.getInstance().removeListener(SectionType.News, this);
        EventBus.getInstance().removeListener(SectionType.Education, this);
        EventBus.getInstance().removeListener(SectionType.Teachers, this);
    }

    @Override
    public ArrayList<Row> getInitialItems() {

        String[] items = getResources().getStringArray(R.array.dashboard);
        String[] dashboardColors = getResources().getStringArray(R.array.DashboardColor);
        String[] mainMenuIcons = getResources().getStringArray(R.array.MainMenuIcons);
        ArrayList<Row> rowItems = new ArrayList<>();

        // The static arrays are sized from the color resource and replaced on every call, so each
        // rebuild starts with all badges at zero.
        colors = new int[dashboardColors.length];
        titles = new String[dashboardColors.length];
        badges = new int[dashboardColors.length];
        for (int i = 0; i < items.length; i++) {
            colors[i] = Color.parseColor(dashboardColors[i]);
            titles[i] = ArabicShaper.shape(items[i]);
            badges[i] = 0;
            // The fifth argument grows in steps of ten, so index 0 gives 10 and index 3 gives 40.
            rowItems.add(new MainMenuRowData(titles[i], mainMenuIcons[i], colors[i], badges[i], (i + 1) * 10, i));
        }
        // Rows at positions 3, 0 and 4 are kept so that onMessage can update their badges without
        // searching the list. The dashboard array must therefore have at least five entries.
        newsRow = (MainMenuRowData) rowItems.get(3);
        educationRow = (MainMenuRowData) rowItems.get(0);
        teachersRow = (MainMenuRowData) rowItems.get(4);

        // This also runs with httpView null after onError, so the fixed rows are rebuilt either
        // way.
        HttpViewResponseHandler.buildCells(rowItems, getHostActivity(), httpView, cells);

        // Counts are requested only after the row fields are assigned, so the replies that reach
        // onMessage find the rows set.
        EducationManager.getInstance().loadBooksBadgeCount();
        NewsRepository.getInstance().countLocalNews();
        TeacherRepository.getInstance().countBadges();
        return rowItems;
    }

    @Override
    public void onCellClick(Row row, View arg1, int arg2, int arg3) {
        // RowID is narrowed to int. Ids 0 to 5 index colors and titles, and any other id besides
        // -10001 matches no case, so the tap does nothing.
        int id = (int) row.RowID;
        switch (id) {
            case -10001: {
                // Row built from the server-provided view
                HttpViewResponseHandler.touchCell(getHostActivity(), row, httpView, cells);

                break;
            }
            case 0:
                BaseToolboxItem bookList = new BookListFragment();
                // A title color of -1 is white.
                bookList.setTitleColor(-1).setBackgroundColor(colors[id]).setTitle(titles[id], false);
                getHostActivity().showFragment(bookList);
                break;
            case 1:
                BaseToolboxItem bookmarks = new BookmarksFragment();
                bookmarks.setTitleColor(-1).setBackgroundColor(colors[id]).setTitle(titles[id], false);
                getHostActivity().showFragment(bookmarks);
                break;
            case 2:

                LibraryFragment library = new LibraryFragment();
                library.setTitle(titles[id], false).setBackgroundColor(colors[id]).setTitleColor(-1);
                getHostActivity().showFragment((ModeFragment) library);
                break;
            case 3:
                NewsFragment news = new NewsFragment();
                news.setTitleColor(-1).setBackgroundColor(colors[id]).setTitle(titles[id], false);
                getHostActivity().showFragment((ModeFragment) news);
                break;
            case 4:
                TeacherContactsFragment teachers = new TeacherContactsFragment();
                teachers.setTitle(titles[id], false).setBackgroundColor(colors[id]).setTitleColor(-1);
                getHostActivity().showFragment((ModeFragment) teachers);
                break;
            case 5:
                AboutFragment about = new AboutFragment();
                about.setTitle(titles[id], false).setBackgroundColor(colors[id]).setTitleColor(-1);
                getHostActivity().showFragment((ModeFragment) about);
                break;
        }

    }

    @Override
    public void onAttach(NemoActionBar actionBar) {
        getHostActivity().hideToolbox();
    }

    @Override
    public void onDetach(NemoActionBar actionBar) {
        // Detaching the action bar from the menu opens the offline books list.
        getHostActivity().showFragment((ModeFragment) new OfflineBooksFragment(), true);
    }

    @Override
    public void onMenuButtonClick(NemoActionBar actionBar, String tag) {
        // Every tag except the home icon is passed on to the host activity; a home tap is ignored
        // here.
        if (!tag.equals("{fa-home}")) {
            this.getHostActivity().onActionBarIconClick(actionBar, tag);
        }
    }

    @Override
    public void onFinished() {
        // Runs when the offline package scan ends. Any open dialog is closed first, then the
        // website dialog is shown if no offline packages exist, otherwise the offline books
        // dialog.
        if (dialog != null)
            dialog.dismiss();
        if (!OfflinePackageManager.getInstance().hasOfflinePackages()) {
            DialogFactory.showWebsiteDialog(getActivity());
        } else {
            DialogFactory.showOfflineBooksDialog(getActivity());
        }
    }

    @Override
    public void onMessage(SectionType section, int messageType, Object data) {
        // All three sections follow one pattern. A Synced message asks the repository for a new
        // count. The count message carries the badge as an Integer in data, which is unboxed onto
        // the row and redrawn if a view is bound. The null checks cover counts that arrive before
        // getInitialItems has assigned the row.
        if (section == SectionType.News) {
            if (messageType == CountSyncState.Synced.getValue()) {
                NewsRepository.getInstance().countLocalNews();
            } else if (messageType == CountSyncState.LocalCount.getValue() && newsRow != null) {
                newsRow.Badge = (int) data;
                if (newsRow.isPresenterViewAvailable()) {
                    newsRow.getPresenterView().UpdateRowFromDataSource();
                }
            }
        } else if (section == SectionType.Education) {
            if (messageType == SyncTarget.Synced.getValue()) {
                EducationManager.getInstance().loadBooksBadgeCount();
            } else if (messageType == SyncTarget.LocalBooksBadge.getValue() && educationRow != null) {
                educationRow.Badge = (int) data;
                if (educationRow.isPresenterViewAvailable()) {
                    educationRow.getPresenterView().UpdateRowFromDataSource();
                }
            }
        } else if (section == SectionType.Teachers) {
            if (messageType == ProfileDataRequest.Synced.getValue()) {
                TeacherRepository.getInstance().countBadges();
            } else if (messageType == ProfileDataRequest.Badge.getValue() && teachersRow != null) {
                teachersRow.Badge = (int) data;
                if (teachersRow.isPresenterViewAvailable()) {
                    teachersRow.getPresenterView().UpdateRowFromDataSource();
                }
            }
        }
    }

    @Override
    public void showView(ModelHttpView view) {

        httpView = view;
        // Rebuilding every row lets buildCells read the new view; the paging reset and the notify
        // over the full range then redraw the list.
        setItems(getInitialItems());
        {
            this.resetPaging();
            this.notifyRangeChanged(0, this.getItems().size());
        }

    }

    @Override
    public void onError(ModelError error) {

        // With the view cleared, no server-provided rows are built.
        httpView = null;
        setItems(getInitialItems());
        {
            this.resetPaging();
            this.notifyRangeChanged(0, this.getItems().size());
        }

    }

    @Override
    public ModeFragment getFragment() {
        return this;
    }
}
