/*
 * App-wide download events that DownloadManager delivers to every registered observer;
 * onInsufficientStorage receives the required size and the free space reported by
 * OfflineStorage.getFreeSpace.
 */
package com.lanreza.kaman_reincarnated.download;

import com.lanreza.kaman_reincarnated.models.ModelDownload;
import com.lanreza.kaman_reincarnated.models.ModelError;

public interface DownloadObserver {
    void onDownloadQueued(ModelDownload download);

    void onAlreadyDownloading(ModelDownload download);

    void onAlreadyFinished(ModelDownload download);

    void onDownloadError(ModelDownload download, ModelError error);

    void onInsufficientStorage(ModelDownload download, long required, long free);

    void onDownloadFinished(ModelDownload download);

    void onDownloadRemoved(long studymapId);
}
