/*
 * Lists the offline books found on the device and lets the user rescan storage, pick a storage
 * folder, or clear the current books. getInitialItems builds the rows from the current state. With
 * no book list, it asks EducationManager for one (scanning first when a refresh was requested) and
 * shows a spinner. The list arrives through onMessage, which stores it and calls reload. An empty
 * list triggers a package scan whose onFinished sets offlineMode and asks for the books again; if
 * the list is still empty, a help view is fetched from the server and its rows are added through
 * HttpViewResponseHandler.
 */
package com.lanreza.kaman_reincarnated.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.lanreza.kaman_reincarnated.activity.toolbox.ActionBarListener;
import com.lanreza.kaman_reincarnated.activity.toolbox.ActivityResultListener;
import com.lanreza.kaman_reincarnated.activity.toolbox.Labeled;
import com.lanreza.kaman_reincarnated.activity.toolbox.NemoActionBar;
import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.core.OfflinePackageManager;
import com.lanreza.kaman_reincarnated.core.WeakObjectRef;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.events.SyncTarget;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.core.request.MessageListener;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.education.EducationManager;
import com.lanreza.kaman_reincarnated.fragments.exam.HierarchyFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.BaseToolboxFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.HttpViewResponseHandler;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.RowPresenter;
import com.lanreza.kaman_reincarnated.models.ModelBook;
import com.lanreza.kaman_reincarnated.models.ModelError;
import com.lanreza.kaman_reincarnated.models.ahttpd.ModelHttpView;
import com.lanreza.kaman_reincarnated.rows.BookRowData;
import com.lanreza.kaman_reincarnated.rows.ButtonRowData;
import com.lanreza.kaman_reincarnated.rows.SimpleTextRowData;
import com.lanreza.kaman_reincarnated.rows.SpinnerRowData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The scan callback, the book list message and the help view response all return to this object,
 * so each of them ends up changing what getInitialItems builds.
 */
public class OfflineBooksFragment extends BaseToolboxFragment implements ActionBarListener, Labeled, MessageListener, OfflinePackageManager.OnScanFinishedListener, HttpViewResponseHandler.ViewCallback {
    /**
     * Links each row built from the help view to its cell; buildCells fills it and touchCell reads
     * it when such a row is tapped.
     */
    private HashMap<Row, ModelHttpView.Cell> cells = new HashMap<Row, ModelHttpView.Cell>();

    /**
     * Null means no list has arrived yet and getInitialItems requests one; an empty list means the
     * load found no offline books.
     */
    private ArrayList<ModelBook> books;

    /**
     * True once a scan has finished; with an empty list it selects the help rows instead of
     * starting another scan. getInitialItems clears it whenever it requests a new list.
     */
    private boolean offlineMode = false;
    /**
     * Help view shown when no offline books exist; null until fetched and after a failed fetch.
     */
    private ModelHttpView httpView;
    private boolean loaded = false;
    /**
     * Set by the rescan and clear buttons so that the next rebuild scans storage before reloading
     * books; that rebuild consumes it.
     */
    private boolean refreshRequested = false;

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Sets the title, icons and colors of this screen's action bar entry before the host is
        // asked to redraw it.
        setTitle("آفلاین", false);
        setDescription(MainMenuFragment.iconChevronRight);
        setSubtitle(MainMenuFragment.iconThLarge);
        setBackgroundColor(Color.WHITE);
        setIconResId(Color.DKGRAY);
        setBadge(Color.WHITE);

        getHostActivity().setActionBarListener(this);
        getHostActivity().updateActionBar(this, visible);
        super.onVisibilityChanged(visible);

        EventBus.getInstance().addListener(SectionType.Education, this);
    }

    @Override
    public void onViewDestroyed() {
        // Pairs with addListener in onVisibilityChanged once the screen is left. Not on pause, so a
        // list that arrives while the folder picker is open still reaches the screen.
        EventBus.getInstance().removeListener(SectionType.Education, this);
    }

    @Override
    public ArrayList<Row> getInitialItems() {
        ArrayList<Row> result = new ArrayList<Row>();



        if (books == null) {

            // A refresh scans first. onFinished then loads the list.
            if (refreshRequested) {
                // Reset so that only onFinished of this scan can switch an empty list to the help
                // rows.
                offlineMode = false;
                refreshRequested = false;
                OfflinePackageManager.getInstance().scanOfflinePackages(new WeakObjectRef(this));

                result.add(new SpinnerRowData(0));
                return result;
            }
            // load list ofline
            offlineMode = false;
            // The list comes back through onMessage with SyncTarget.LocalOfflines, which stores it
            // in books and rebuilds.
            EducationManager.getInstance().reloadBooks();
            result.add(new SpinnerRowData(0));
        } else {

            // Row IDs 2, 3 and 4 are matched in onItemClick, which maps each ID to its action.
            result.add(new ButtonRowData(2, ArabicShaper.shape("جستجوی مجدد برای فایل های آفلاین")));

            // The folder picker uses ACTION_OPEN_DOCUMENT_TREE, which exists from API 21, so the
            // button is left out on older versions.
            if (Build.VERSION.SDK_INT >= 21) {
                result.add(new ButtonRowData(3, ArabicShaper.shape("انتخاب مسیرِ SDCard")).withOrder(40));
            }

            // Clearing the stored books is offered only to logged-in staff users.
            if (AccountManager.getInstance().isLoggedIn() && AccountManager.getInstance().getUser().isStaff()) {
                result.add(new ButtonRowData(4, ArabicShaper.shape("پاک کردن کتاب های فعلی")));
            }

            if (books.size() > 0) {
                for (ModelBook book : books) {
                    result.add(new BookRowData(book, false));
                }
            } else {
                if (offlineMode) {
                    // Fetches the help view once. onViewLoaded or onError rebuilds with loaded
                    // set, and that rebuild skips the fetch.
                    if (!loaded) {
                        ApiClient.getInstance().fetch("/view/android/offline_not_found", ModelHttpView.class, new HttpViewResponseHandler(this, "OfflineBooksFragment"));
                    } else {
                        // Clearing the flag here means a later rebuild with an empty list fetches
                        // the help view again.
                        loaded = false;
                    }
                    result.add(new SimpleTextRowData(ArabicShaper.shape("حافظه ای برای نمایش فایلها به صورت افلاین پیدا نشد"), 17, -1, false).withOrder(10));
                    result.add(new SimpleTextRowData(ArabicShaper.shape("برای دریافت حافظه های افلاین نمونه و استفاده از نرم افزار بدون نیاز به اینترنت به سایت آکادمی نمونه مراجعه کنید: academy.example")).withOrder(20));

                    // buildCells adds the help view's rows to the same list and records each one
                    // in cells for later taps.
                    HttpViewResponseHandler.buildCells(result, getHostActivity(), httpView, cells);
                } else {
                    // No scan has run for this empty list yet, so scan. onFinished sets
                    // offlineMode and loads the list again.
                    loaded = false;
                    result.add(new SpinnerRowData(0));
                    OfflinePackageManager.getInstance().scanOfflinePackages(new WeakObjectRef(this));
                }
            }
        }

        return result;
    }

    @Override
    public void onItemClick(RowPresenter presenter, Row row) {
        // Book rows open the book's hierarchy screen, tinted with the book's color.
        if (row instanceof BookRowData) {
            ModelBook book = ((BookRowData) row).Book;

            HierarchyFragment frag = new HierarchyFragment();
            frag.setIconResId(book.getColor()).setBadge(Color.WHITE);
            frag.book = book;
            getHostActivity().showFragment(frag, true);
        }
        else if (row.RowID == 1) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://academy.example"));
            getActivity().startActivity(browserIntent);

        } else if (row.RowID == 2) {
            // Dropping books with refreshRequested set makes the rebuild scan storage first and
            // then reload the list.
            books = null;
            refreshRequested = true;
            reload();
        } else if (row.RowID == 3) {
            if (Build.VERSION.SDK_INT >= 21) {
                Intent subIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                subIntent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                subIntent.putExtra("android.content.extra.FANCY", true);
                subIntent.putExtra("android.content.extra.SHOW_FILESIZE", true);

                // resolveActivity returns null when no app handles the picker intent, in which
                // case a toast is shown instead.
                if (subIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    getHostActivity().setResultListener(subIntent, new ActivityResultListener() {
                        @Override
                        public void onResult(int requestCode, Intent data) {
                            // Runs when the picker returns; packages are imported only for an OK
                            // result that carries data.
                            if (requestCode == Activity.RESULT_OK && data != null) {
                                Uri treeUri = data.getData();
                                int takeFlags = data.getFlags();
                                // Keeps only the read and write grant bits, the flags
                                // takePersistableUriPermission accepts; for example,
                                // read|write|persistable becomes read|write.
                                takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                                if (Build.VERSION.SDK_INT >= 19) {
                                    // Persisting the grant keeps access to the chosen folder
                                    // across restarts; the call exists from API 19.
                                    getActivity().getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                                }
                                // Imports from the chosen folder, passing this fragment the same
                                // way the scan calls do.
                                OfflinePackageManager.getInstance().importPackagesFromUri(treeUri, new WeakObjectRef(OfflineBooksFragment.this));
                            }
                        }
                    });
                } else {
                    Toast.makeText(getContext(), "برنامه مسیریابی روی دستگاه شما پیدا نشد", Toast.LENGTH_LONG).show();
                }
            }
        } else if (row.RowID == 4) {
            // Same rebuild as the rescan button, done after the stored study map is cleared.
            books = null;
            refreshRequested = true;
            OfflinePackageManager.getInstance().clearOfflineStudymap();
            reload();
        } else if (row.RowID == -10001) {
            // Rows built from the help view carry this ID, and the cells map leads back to the
            // tapped cell.
            HttpViewResponseHandler.touchCell(getHostActivity(), row, httpView, cells);
        }
    }

    @Override
    public void onFinished() {
        // A finished scan marks the screen as scanned and asks for the list again; if it is still
        // empty, getInitialItems shows the help rows instead of scanning once more.
        offlineMode = true;
        EducationManager.getInstance().reloadBooks();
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
    public void onMenuButtonClick(NemoActionBar bar, String icon) {
        // the offline icon on this fragment's own bar is ignored
        if (!icon.equals("{fa-hdd-o}") || bar.getTitle() == null || !bar.getTitle().equals("آفلاین")) {
            // Every other icon, and this icon on any other bar, goes to the host activity's
            // handler.
            getHostActivity().onActionBarIconClick(bar, icon);
        }
    }

    @Override
    public void showView(ModelHttpView view) {
        // Stores the help view and rebuilds the whole list, resetting paging and redrawing every
        // row.
        loaded = true;
        httpView = view;
        setItems(getInitialItems());
        resetPaging();
        notifyRangeChanged(0, getItems().size());
    }

    @Override
    public void onError(ModelError error) {
        // On failure the rows are rebuilt without server cells; loaded still stops that rebuild
        // from fetching again.
        loaded = true;
        httpView = null;
        setItems(getInitialItems());
        resetPaging();
        notifyRangeChanged(0, getItems().size());
    }

    @Override
    public ModeFragment getFragment() {
        return this;
    }

    @Override
    public String getLabel() {
        return "Offline Books";
    }

    @Override
    public void onMessage(SectionType section, int msg, Object itemData) {
        // Only the education section's LocalOfflines message carries the book list; the payload is
        // cast to it and the rows are rebuilt.
        if (section == SectionType.Education && msg == SyncTarget.LocalOfflines.getValue()) {
            books = (ArrayList<ModelBook>) itemData;
            reload();
        }
    }
}
