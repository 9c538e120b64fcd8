/*
 * Callbacks for one studymap, registered through addStudyMapListener. onDownloadStarted,
 * onDownloadProgress and onDownloadFinished arrive through the main-thread handler, and progress
 * is a fraction of the expected total.
 */
package com.lanreza.kaman_reincarnated.download;

import com.lanreza.kaman_reincarnated.models.ModelDownload;
import com.lanreza.kaman_reincarnated.models.ModelError;

public interface DownloadStatusListener {
    void onDownloadQueued(ModelDownload download);

    void onDownloadStarted(ModelDownload download);

    void onDownloadFailed(ModelDownload download, ModelError error);

    void onDownloadPaused(ModelDownload download);

    void onDownloadFinished(ModelDownload download);

    void onDownloadProgress(ModelDownload download, float progress);
}
