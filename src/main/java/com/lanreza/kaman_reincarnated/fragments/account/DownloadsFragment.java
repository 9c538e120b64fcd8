package com.lanreza.kaman_reincarnated.fragments.account;

import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.lanreza.kaman_reincarnated.activity.toolbox.ActionBarListener;
import com.lanreza.kaman_reincarnated.activity.toolbox.Labeled;
import com.lanreza.kaman_reincarnated.activity.toolbox.NemoActionBar;
import com.lanreza.kaman_reincarnated.core.SavedStateHolder;
import com.lanreza.kaman_reincarnated.core.actions.MapDownloadAction;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.core.util.DialogFactory;
import com.lanreza.kaman_reincarnated.education.ListListener;
import com.lanreza.kaman_reincarnated.download.DownloadManager;
import com.lanreza.kaman_reincarnated.download.DownloadObserver;
import com.lanreza.kaman_reincarnated.fragments.toolbox.BaseToolboxFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelDownload;
import com.lanreza.kaman_reincarnated.models.ModelError;
import com.lanreza.kaman_reincarnated.rows.DownloadRow;
import com.lanreza.kaman_reincarnated.rows.DownloadRowData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <p>Asks download manager for download status to show it to the user as rows.</p>
 */
public class DownloadsFragment extends BaseToolboxFragment implements DownloadObserver, ListListener<ModelDownload>, ActionBarListener, Labeled,
        DownloadRow.DownloadRowEventListener {
    /**
     * Keyed by StudymapID, the same value each row gets as its RowID, so a download can be matched
     * to its row. onDownloadQueued checks this map so one map gets only one row, and removeRow
     * only acts on IDs found here.
     */
    protected HashMap<Long, ModelDownload> downloadsById = new HashMap<>();

    @Override
    public String getLabel() {
        return "Downloads";
    }

    /**
     * Runs each time the screen becomes visible. The listeners registered here are removed in
     * onPaused, so the two methods must stay paired or callbacks would pile up.
     */
    @Override
    public void onVisibilityChanged(boolean isVisible) {
        scrollEnabled = false;
        setTitle(ArabicShaper.shape("مدیریت دانلود ها"), false);
        setSubtitle("{fa-chevron-left}");
        setDescription((String) null);
        setIconResId(Color.DKGRAY);
        setBadge(-1);
        setBackgroundColor(Color.WHITE);
        getHostActivity().setActionBarListener(this);
        getHostActivity().updateActionBar(this, isVisible);
        // Both listeners are registered before loadDownloads below, because the list is filled
        // through the onItemsLoaded callback.
        DownloadManager.getInstance().setListener(this);
        DownloadManager.getInstance().addDownloadListener(this);
        DownloadManager.getInstance().loadDownloads(); // This will fill the list.
        // Set to true while this screen is shown and back to false in onPaused.
        SavedStateHolder.getInstance().restored = true;
    }

    @Override
    public void onPaused() {
        DownloadManager.getInstance().removeListener(this);
        DownloadManager.getInstance().removeDownloadListener(this);
        SavedStateHolder.getInstance().restored = false;
    }

    @Override
    public void onCellClick(Row clicked, View v, int section, int row) {

    }

    /**
     * The action bar attach callback acts as the back button here. At the root it opens
     * ProfileSettingsFragment; otherwise it pops this fragment.
     */
    @Override
    public void onAttach(NemoActionBar actionBar) {
        if (!getHostActivity().canPop()) {
            getHostActivity().showFragment(new ProfileSettingsFragment(), 1, false);
        } else {
            getHostActivity().dismiss();
        }
    }

    @Override
    public void onDetach(NemoActionBar actionBar) {

    }

    @Override
    public void onMenuButtonClick(NemoActionBar actionBar, String str) {

    }

    /**
     * Resume the download that the user clicked on.
     *
     * @param row          The download row view the user clicked on.
     * @param downloadData The data that was bound inside that row.
     */
    @Override
    public void onRequestedResume(DownloadRow row, DownloadRowData downloadData) {
        DownloadManager.getInstance().resumeDownload(downloadData.Download);
    }

    /**
     * Pause the download that the user clicked on.
     *
     * @param row          The download row view the user clicked on.
     * @param downloadData The data that was bound inside that row.
     */
    @Override
    public void onRequestedPause(DownloadRow row, DownloadRowData downloadData) {
        DownloadManager.getInstance().pauseDownload(downloadData.Download);
    }

    /**
     * Restart the download that the user clicked on.
     *
     * @param row          The download row view the user clicked on.
     * @param downloadData The data that was bound inside that row.
     */
    @Override
    public void onRequestedRestart(DownloadRow row, DownloadRowData downloadData) {
        MapDownloadAction action = new MapDownloadAction(null, getActivity(),
                downloadData.Download, false);
        action.StartAction(null);
    }

    @Override
    public void onItemsLoaded(List<ModelDownload> all) {
        // Restore all previous downloads as rows.
        ArrayList<Row> list = getItems2();
        list.clear();
        downloadsById.clear();
        // Each loaded download is appended as a row and recorded in downloadsById, with StudymapID
        // as both the row ID and the map key.
        for (ModelDownload download : all) {
            list.add(new DownloadRowData(download.StudymapID, this, download));
            downloadsById.put(download.StudymapID, download);
        }
        refreshItems();
    }

    @Override
    public void onFinished() {

    }

    @Override
    public void onDownloadFinished(ModelDownload downloaded) {

    }

    @Override
    public void onAlreadyFinished(final ModelDownload download) {
        // Inform user the download is already complete, and ask if they want to re download.
        Log.d("Nemo", "onDownloadAlreadyCompleted: " + download.Title);
        DialogFactory.showRedownloadDialog(getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any button other than the negative one, including a neutral one, restarts the
                // download with startDownload(download, true).
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    // Nothing to do when the user declines.
                } else {
                    // Download it again.
                    DownloadManager.getInstance().startDownload(download, true);
                }
            }
        });
    }

    @Override
    public void onInsufficientStorage(ModelDownload download, long freeSpace, long requiredSpace) {
        // Inform the user there isn't enough free space to download this map.
        // And remove the download from the list.
        Log.d("Nemo", "onDownloadHasNotEnoughFreeSpace: " + download.Title);
        DialogFactory.showInsufficientSpaceDialog(getActivity(), requiredSpace, freeSpace);
        // Drops the row after the dialog is shown. removeRow does nothing when the download was
        // never listed.
        removeRow(download);
    }

    @Override
    public void onAlreadyDownloading(final ModelDownload download) {
        // Inform user the download is already running, and ask if he wants to restart it.
        Log.d("Nemo", "onDownloadAlreadyStarted: " + download.Title);
        DialogFactory.showResumeDownloadDialog(getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    // Nothing to do when the user declines.
                } else {
                    // Restart the download.
                    DownloadManager.getInstance().startDownload(download, true);
                }
            }
        });
    }

    @Override
    public void onDownloadError(ModelDownload download, ModelError error) {
        Log.d("Nemo", "onDownloadFailed: " + error.getMessage());
        DialogFactory.showErrorDialog(getActivity(), error);
        removeRow(download);
    }

    /**
     * Only the first queue event for a given StudymapID adds a row. Later ones for the same ID are
     * ignored.
     */
    @Override
    public void onDownloadQueued(ModelDownload queuedDownload) {
        // Add this download to the list.
        if (!downloadsById.containsKey(queuedDownload.StudymapID)) {
            getItems2().add(new DownloadRowData(queuedDownload.StudymapID, this, queuedDownload));
            downloadsById.put(queuedDownload.StudymapID, queuedDownload);
            refreshItems();
        }
    }

    @Override
    public void onDownloadRemoved(long StudyMapID) {
        // An ID that was never shown gives null here, so the removal is ignored.
        ModelDownload download = downloadsById.get(StudyMapID);
        if (download != null) {
            removeRow(download);
        }
    }

    /**
     * Returns early unless the ID is in downloadsById. It removes only the first row whose RowID
     * matches and then breaks, so the list is not changed while the loop goes on. Null rows are
     * skipped. The list is refreshed even when no row matched.
     */
    protected void removeRow(ModelDownload download) {
        if (!downloadsById.containsKey(download.StudymapID))
            return;
        ArrayList<Row> list = getItems2();
        for (Row r : list) {
            if (r != null && r.RowID == download.StudymapID) {
                list.remove(r);
                downloadsById.remove(download.StudymapID);
                break;
            }
        }
        refreshItems();
    }
}
