/*
 * Callbacks for one download, each naming the ModelDownload concerned: progress, error, completion
 * with the saved path, pause and resume.
 */
package com.lanreza.kaman_reincarnated.download;

import com.lanreza.kaman_reincarnated.models.ModelDownload;
import com.lanreza.kaman_reincarnated.models.ModelError;

public interface DownloadListener {
    void onDownloadProgress2(ModelDownload remoteFile, float progress);

    void onDownloadError(ModelDownload remoteFile, ModelError error);

    void onDownloadComplete(ModelDownload remoteFile, String path);

    void onDownloadPaused2(ModelDownload remoteFile);

    void onDownloadResumed(ModelDownload remoteFile);
}
