/*
 * Coordinates offline downloads of study maps: it keeps one ModelDownload per studymap ID in
 * memory, mirrors its status and paths into the downloads table through asynchronous SQL, and runs
 * each transfer as a DownloadTask on a thread pool. enqueueStudyMap, queueHierarchy,
 * pauseStudyMap, resumeStudyMap and deleteStudyMap all go through lookupDownload, so callers and
 * running tasks share the same cached record. startDownload checks the server-reported size
 * against free space before submitting a task. The task then reports back through the
 * DownloadListener callbacks, which update the record and post most listener events to the main
 * thread. Two kinds of weakly held listeners exist: DownloadObserver for app-wide events, and
 * DownloadStatusListener registered per studymap. init must run before the other instance methods,
 * because it creates every collection, the handler and the executor.
 */
package com.lanreza.kaman_reincarnated.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.core.DatabaseManager;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.core.OfflineStorage;
import com.lanreza.kaman_reincarnated.core.WeakObjectRef;
import com.lanreza.kaman_reincarnated.education.StudymapRepository;
import com.lanreza.kaman_reincarnated.education.WeakListenerHolder;
import com.lanreza.kaman_reincarnated.core.request.ResponseListener;
import com.lanreza.kaman_reincarnated.core.util.DialogFactory;
import com.lanreza.kaman_reincarnated.core.events.DownloadState;
import com.lanreza.kaman_reincarnated.models.ModelDownload;
import com.lanreza.kaman_reincarnated.models.ModelDownloadSize;
import com.lanreza.kaman_reincarnated.models.ModelError;
import com.lanreza.kaman_reincarnated.models.ModelHierarchy;
import com.lanreza.kaman_reincarnated.models.ModelHierarchyDownload;
import com.lanreza.kaman_reincarnated.models.ModelStudyMap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implements DownloadListener so that each DownloadTask reports to this instance; those callbacks
 * run on the task's pool thread, not the main thread.
 */
public class DownloadManager extends WeakListenerHolder<ModelDownload> implements DownloadListener {
    protected Context context;
    /**
     * Per-studymap listener lists keyed by studymap ID; a list is created on first add and stays
     * in the map even after it is emptied.
     */
    protected HashMap<Long, ArrayList<WeakObjectRef<DownloadStatusListener>>> studyMapListeners;
    protected ArrayList<WeakObjectRef<DownloadObserver>> downloadListeners;
    protected ExecutorService executor;
    /**
     * The executor's own work queue; cancelTask removes entries from it directly, so it must
     * remain the queue passed to the executor.
     */
    protected LinkedBlockingQueue<Runnable> taskQueue;
    /**
     * Cache of records by studymap ID. Callers, tasks and listeners all work on these same
     * instances, so a change to Status, Downloader or Future made by one is seen by the others.
     * Entries are added by createDownload and lookupDownload and dropped only by deleteDownload.
     */
    protected HashMap<Long, ModelDownload> downloadsByStudyMap;
    /**
     * Read only when init builds the executor; changing it afterwards does not resize the pool.
     */
    protected int maxConcurrentDownloads = 5;
    /**
     * Bound to the main looper so that callbacks arriving on pool threads reach listeners on the
     * UI thread.
     */
    protected Handler mainHandler;
    /**
     * Only one progress dialog is tracked; queueHierarchy dismisses any previous one before
     * showing a new one.
     */
    protected AlertDialog progressDialog;

    /**
     * Constructor.
     */
    private DownloadManager() {
    }

    /**
     * Returns the single instance created by SingletonHolder; its fields stay null until init
     * runs.
     */
    public static synchronized DownloadManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Only the first call builds state; later calls just swap the context, so listeners, cache and
     * pool survive.
     */
    public void init(Context context) {
        if (this.context == null) {
            this.context = context;
            studyMapListeners = new HashMap<>();
            downloadListeners = new ArrayList<>();
            downloadsByStudyMap = new HashMap<>();
            mainHandler = new Handler(Looper.getMainLooper());
            taskQueue = new LinkedBlockingQueue<>();
            // With an unbounded LinkedBlockingQueue, ThreadPoolExecutor adds threads past its 3
            // core threads only when the queue refuses a task. So at most 3 downloads run
            // together, and later ones wait in taskQueue in submission order.
            executor = new ThreadPoolExecutor(3, maxConcurrentDownloads,
                    30L, TimeUnit.SECONDS,
                    taskQueue);
            // Set All Downloading to Paused
            String sql = String.format(Locale.UK, "UPDATE downloads SET status = %s WHERE status = %s",
                    String.format(Locale.UK, "%d", DownloadState.Paused.getValue()),
                    String.format(Locale.UK, "%d", DownloadState.Downloading.getValue()));
            // The pool was just created and holds no tasks, so any row still marked Downloading
            // from an earlier process is switched to Paused rather than shown as running.
            DatabaseManager.getInstance().executeSqlAsync(sql);
        } else {
            this.context = context;
        }
    }

    /**
     * Duplicates are filtered with WeakObjectRef.equals on a fresh wrapper, so the check matches
     * an existing entry only if that equals compares the wrapped listeners.
     */
    public void addStudyMapListener(long studyMapId, DownloadStatusListener listener) {
        ArrayList<WeakObjectRef<DownloadStatusListener>> listeners;
        if (studyMapListeners.containsKey(studyMapId))
            listeners = studyMapListeners.get(studyMapId);
        else {
            listeners = new ArrayList<>();
            studyMapListeners.put(studyMapId, listeners);
        }
        if (!listeners.contains(new WeakObjectRef<>(listener)))
            listeners.add(new WeakObjectRef<>(listener));
    }

    /**
     * Unknown IDs are ignored; removal uses the same wrapper equality, and an emptied list stays
     * in the map.
     */
    public void removeStudyMapListener(long studyMapId, DownloadStatusListener listener) {
        if (studyMapListeners.containsKey(studyMapId)) {
            ArrayList<WeakObjectRef<DownloadStatusListener>> listeners = studyMapListeners.get(studyMapId);
            listeners.remove(new WeakObjectRef<>(listener));
        }
    }

    /**
     * Observers are global and receive events for every studymap; the duplicate check follows the
     * same wrapper-equality rule.
     */
    public void addDownloadListener(DownloadObserver listener) {
        if (!downloadListeners.contains(new WeakObjectRef<>(listener)))
            downloadListeners.add(new WeakObjectRef<>(listener));
    }

    public void removeDownloadListener(DownloadObserver listener) {
        if (downloadListeners.contains(new WeakObjectRef<>(listener)))
            downloadListeners.remove(new WeakObjectRef<>(listener));
    }

    /**
     * Reads the whole table asynchronously. The result goes to the listener inherited from
     * WeakListenerHolder and is dropped if that listener is unset or has been collected.
     */
    public void loadDownloads() {
        String query = "Select * from " + "downloads" + ";";
        DatabaseManager.getInstance().queryListAsync(query, new ModelDownload(), new DatabaseManager.ListCallback<ModelDownload>() {
            @Override
            public void onResult(List<ModelDownload> items) {
                // Cached records are handed on instead of their rows, so a pause reaches the running task.
                for (int i = 0; i < items.size(); i++)
                    if (downloadsByStudyMap.containsKey(items.get(i).StudymapID))
                        items.set(i, downloadsByStudyMap.get(items.get(i).StudymapID));
                if (listener != null && listener.get() != null) {
                    listener.get().onItemsLoaded(items);
                }
            }
        });
    }

    /**
     * An existing record with a local copy yields onAlreadyFinished, and one in Downloading yields
     * onAlreadyDownloading, unless force is set. Otherwise title and quality are stored and the
     * record is queued. Because queueDownload passes force false, startDownload still reports
     * onAlreadyFinished or onAlreadyDownloading from Status even when force was true here.
     */
    public void enqueueStudyMap(final ModelStudyMap studymap, final String title, final String quality, final boolean force) {
        lookupDownload(studymap.ID, new DownloadLookupListener() {
            @Override
            public void onDownloadFound(ModelDownload download) {
                if (download.isLocalAvailable() && !force) {
                    // Local Available
                    for (WeakObjectRef<DownloadObserver> listener : downloadListeners) {
                        if (listener != null && listener.get() != null)
                            listener.get().onAlreadyFinished(download);
                    }
                } else if (download.Status == DownloadState.Downloading.getValue() && !force) {
                    for (WeakObjectRef<DownloadObserver> listener : downloadListeners) {
                        if (listener != null && listener.get() != null)
                            listener.get().onAlreadyDownloading(download);
                    }
                } else {
                    // Start Download
                    download.Quality = quality;
                    download.Title = title;
                    // Update Title and Quality
                    final String sql = String.format(Locale.UK, "UPDATE downloads SET title=\"%s\", quality=\"%s\" WHERE studymap_id = %s",
                            escapeSql(title),
                            escapeSql(quality),
                            String.format(Locale.UK, "%d", download.StudymapID));
                    // The update runs asynchronously; the in-memory Title and Quality set above
                    // are what the task and listeners see immediately.
                    DatabaseManager.getInstance().executeSqlAsync(sql);
                    queueDownload(download);
                }
            }

            @Override
            public void onDownloadNotFound() {
                // createDownload inserts and caches the record before it is queued, so later
                // lookups find it in memory.
                ModelDownload download = createDownload(studymap, title, quality);
                queueDownload(download);
            }
        });
    }

    /**
     * Queues every study map under a hierarchy node after the user picks a quality. It fetches the
     * node's size and quality list, splits its study maps by local availability, and shows the
     * quality dialog. It then restarts each existing record or enqueues a new one.
     */
    public void queueHierarchy(final Activity activity, ModelHierarchy node) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = DialogFactory.showProgressDialog(activity);
        // For node ID 42 this builds /hierarchy/42/download/all/size; the inner %d with Locale.UK
        // keeps the digits independent of the device locale.
        String method = String.format(Locale.UK, "/hierarchy/%s/download/all/size", String.format(Locale.UK, "%d", node.ID));
        ApiClient.getInstance().fetch(method, ModelHierarchyDownload.class, new ResponseListener() {
            @Override
            public void onResponseSuccess(Object responseObject) {
                final ModelHierarchyDownload download = (ModelHierarchyDownload) responseObject;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                StudymapRepository.getInstance().loadStudymaps(download.StudyMaps, new DatabaseManager.ListPairCallback<ModelStudyMap>() {
                    @Override
                    public void onResult(final ArrayList<ModelStudyMap> localAvailables, final ArrayList<ModelStudyMap> notLocalAvailables) {
                        DialogFactory.showFileQualityDialog(activity, download.Qualities, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the tapped row index into Qualities, so 1 picks the
                                // second quality key. The key is applied only to records created
                                // here; existing records restart with the quality they already
                                // hold.
                                final String quality = download.Qualities[which].QualityKey;
                                for (final ModelStudyMap studymap : localAvailables) {
                                    lookupDownload(studymap.ID, new DownloadLookupListener() {
                                        @Override
                                        public void onDownloadFound(ModelDownload download) {
                                            // Finished and Downloading records are skipped; any
                                            // other existing record is restarted with force, which
                                            // repeats the size check and replaces its task.
                                            if (download.Status == DownloadState.Finished.getValue() || download.Status == DownloadState.Downloading.getValue())
                                                return;
                                            startDownload(download, true);
                                        }

                                        @Override
                                        public void onDownloadNotFound() {
                                            enqueueStudyMap(studymap, KamanResources.studyMapTitle(studymap), quality, true);
                                        }
                                    });
                                }
                                // Handled exactly like the local-available list, so the split from
                                // loadStudymaps does not change the outcome here.
                                for (final ModelStudyMap studymap : notLocalAvailables) {
                                    lookupDownload(studymap.ID, new DownloadLookupListener() {
                                        @Override
                                        public void onDownloadFound(ModelDownload download) {
                                            if (download.Status == DownloadState.Finished.getValue() || download.Status == DownloadState.Downloading.getValue())
                                                return;
                                            startDownload(download, true);
                                        }

                                        @Override
                                        public void onDownloadNotFound() {
                                            enqueueStudyMap(studymap, KamanResources.studyMapTitle(studymap), quality, true);
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }

            // On failure the dialog is closed and nothing is queued; no listener is told.
            @Override
            public void onResponseError(ModelError error) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    /**
     * Records that cannot be found are ignored; a found record changes status only if its task
     * could be cancelled.
     */
    public void pauseStudyMap(ModelStudyMap studymap) {
        // Look up the record
        lookupDownload(studymap.ID, new DownloadLookupListener() {
            @Override
            public void onDownloadFound(ModelDownload download) {
                // Pause the download
                pauseDownload(download);
            }

            @Override
            public void onDownloadNotFound() {
                // Do Nothing!
            }
        });
    }

    /**
     * Restarts a found record's task whatever its current status; missing records are ignored.
     */
    public void resumeStudyMap(ModelStudyMap studymap) {
        // Look up the record
        lookupDownload(studymap.ID, new DownloadLookupListener() {
            @Override
            public void onDownloadFound(ModelDownload download) {
                // Resume the download
                resumeDownload(download);
            }

            @Override
            public void onDownloadNotFound() {
                // Do Nothing!
            }
        });
    }

    /**
     * The local file is deleted and the row reset is issued before the lookup, so observers get
     * onDownloadRemoved after the file is gone. Found and missing records both produce that event.
     */
    public void deleteStudyMap(final ModelStudyMap studyMap) {
        // Delete Local Copy
        OfflineStorage.getInstance().deleteLocalFile(studyMap.LocalPath, studyMap.Type);
        resetDownloadRecord(studyMap.ID);
        StudymapRepository.getInstance().updateDownloadStatus(studyMap, null);
        // Look up the record
        lookupDownload(studyMap.ID, new DownloadLookupListener() {
            @Override
            public void onDownloadFound(ModelDownload download) {
                // Delete the download
                deleteDownload(download);
                for (WeakObjectRef<DownloadObserver> listener : downloadListeners) {
                    if (listener != null && listener.get() != null)
                        listener.get().onDownloadRemoved(download.StudymapID);
                }
            }

            @Override
            public void onDownloadNotFound() {
                // Fire Event.
                for (WeakObjectRef<DownloadObserver> listener : downloadListeners) {
                    if (listener != null && listener.get() != null)
                        listener.get().onDownloadRemoved(studyMap.ID);
                }
            }
        });
    }

    // Doubles quotes so the value can sit inside a double-quoted SQL literal.
    private static String escapeSql(String value) {
        // For the input 5"x the result is 5""x. null is returned as is, and String.format then
        // writes the text null between the quotes.
        return value == null ? null : value.replace("\"", "\"\"");
    }

    /**
     * DownloadTask passes only the bare file name, which removeResumeFile resolves against the
     * downloads directory. A null path clears the column with SQL NULL instead of a quoted string.
     */
    public void updateResumePath(ModelDownload download, String path) {
        String key;
        if (path != null) {
            download.ResumeFilename = path;
            key = String.format(Locale.UK, "UPDATE downloads SET resume_path = \"%s\" WHERE studymap_id = %s",
                    escapeSql(path),
                    String.format(Locale.UK, "%d", download.StudymapID));
        } else {
            download.ResumeFilename = null;
            key = String.format(Locale.UK, "UPDATE downloads SET resume_path = NULL WHERE studymap_id = %s",
                    String.format(Locale.UK, "%d", download.StudymapID));
        }
        DatabaseManager.getInstance().executeSqlAsync(key);
    }

    /**
     * Memory is updated at once and the database later, so status checks such as those in
     * startDownload read the in-memory value.
     */
    public void updateStatus(ModelDownload download, DownloadState status) {
        download.Status = status.getValue();
        final String key = String.format(Locale.UK, "UPDATE downloads SET status = %s WHERE studymap_id = %s",
                String.format(Locale.UK, "%d", status.getValue()),
                String.format(Locale.UK, "%d", download.StudymapID));
        DatabaseManager.getInstance().executeSqlAsync(key);
    }

    public void updateLocalPath(ModelDownload download, String path) {
        download.LocalPath = path;
        final String key = String.format("UPDATE downloads SET file_path = \"%s\" WHERE studymap_id = %s",
                escapeSql(path),
                String.format(Locale.UK, "%d", download.StudymapID));
        DatabaseManager.getInstance().executeSqlAsync(key);
    }

    public void queueDownload(ModelDownload download) {
        startDownload(download, false);
    }

    /**
     * force skips the guard that turns a Downloading or Finished record into onAlreadyDownloading
     * or onAlreadyFinished. Past the guard, Queued status and events go out before the size
     * request. A record refused for lack of space, or whose size request fails, therefore keeps
     * the Queued status.
     */
    public void startDownload(final ModelDownload download, boolean force) {
        if (download.Status == DownloadState.Downloading.getValue() && !force) {
            // Fire Already Downloading Event
            for (WeakObjectRef<DownloadObserver> broadcaster : downloadListeners) {
                if (broadcaster != null && broadcaster.get() != null)
                    broadcaster.get().onAlreadyDownloading(download);
            }
        } else if (download.Status == DownloadState.Finished.getValue() && !force) {
            // Fire Already Finished Event
            for (WeakObjectRef<DownloadObserver> broadcaster : downloadListeners) {
                if (broadcaster != null && broadcaster.get() != null)
                    broadcaster.get().onAlreadyFinished(download);
            }
        } else {
            // Set Status to Queued
            updateStatus(download, DownloadState.Queued);
            // Fire Event to StudyMap
            ArrayList<WeakObjectRef<DownloadStatusListener>> listeners = studyMapListeners.get(download.StudymapID);
            if (listeners != null) {
                for (WeakObjectRef<DownloadStatusListener> listener : listeners) {
                    if (listener != null && listener.get() != null)
                        listener.get().onDownloadQueued(download);
                }
            }
            // Fire Download Queued
            for (WeakObjectRef<DownloadObserver> broadcaster : downloadListeners) {
                if (broadcaster != null && broadcaster.get() != null)
                    broadcaster.get().onDownloadQueued(download);
            }

            // A task is created only after the size endpoint answers.
            ApiClient.getInstance().fetch(download.getDownloadSizeMethod(), ModelDownloadSize.class, new ResponseListener() {
                @Override
                public void onResponseSuccess(Object responseObject) {
                    ModelDownloadSize size = (ModelDownloadSize) responseObject;
                    onDownloadSizeLoaded(size);
                }

                public void onDownloadSizeLoaded(ModelDownloadSize size) {
                    long freeSpaceBytes = OfflineStorage.getInstance().getFreeSpace();
                    // If Size is 500,000,000 and free space is 300,000,000, onInsufficientStorage
                    // gets both numbers and no task starts; equal values pass.
                    if (size.Size > freeSpaceBytes) {
                        // Not enough space
                        for (WeakObjectRef<DownloadObserver> broadcaster : downloadListeners) {
                            if (broadcaster != null && broadcaster.get() != null)
                                broadcaster.get().onInsufficientStorage(download, size.Size, freeSpaceBytes);
                        }
                    } else {
                        // Start Download
                        // Delete any previous resume file
                        if (download.isResumeAvailable()) {
                            // A forced or repeated start begins from scratch: the old partial file
                            // is deleted and its name cleared in memory before the new task is
                            // built.
                            File f = OfflineStorage.getInstance().getResumeFile(download);
                            f.delete();
                            download.ResumeFilename = null;
                        }
                        // Cancel Any Previous Task
                        cancelTask(download);
                        // Create a Download Task
                        new DownloadTask(download, DownloadManager.this);
                        // The DownloadTask constructor stores itself in download.Downloader, so
                        // the new object need not be kept; the Future from submit is kept so
                        // cancelTask can interrupt it.
                        download.Future = executor.submit(download.Downloader);
                    }
                }

                // A failed size request reaches both observers and the study-map listeners, unlike
                // errors from a running task.
                @Override
                public void onResponseError(ModelError error) {
                    // Fire Download Error
                    for (WeakObjectRef<DownloadObserver> broadcaster : downloadListeners) {
                        if (broadcaster != null && broadcaster.get() != null)
                            broadcaster.get().onDownloadError(download, error);
                    }
                    ArrayList<WeakObjectRef<DownloadStatusListener>> listeners = studyMapListeners.get(download.StudymapID);
                    if (listeners != null) {
                        for (WeakObjectRef<DownloadStatusListener> listener : listeners) {
                            if (listener != null && listener.get() != null)
                                listener.get().onDownloadFailed(download, error);
                        }
                    }
                }
            });
        }
    }

    /**
     * A pause is recorded only when Future.cancel reports success; a finished or never-submitted
     * task leaves status and listeners untouched. The interrupted task returns without a final
     * event and keeps its partial file for resumeDownload.
     */
    public void pauseDownload(ModelDownload download) {
        // Cancel Task
        boolean canceled = cancelTask(download);
        if (canceled) {
            // Set Status to paused
            updateStatus(download, DownloadState.Paused);
            // Fire Event to StudyMap
            ArrayList<WeakObjectRef<DownloadStatusListener>> listeners = studyMapListeners.get(download.StudymapID);
            if (listeners != null) {
                for (WeakObjectRef<DownloadStatusListener> listener : listeners) {
                    if (listener != null && listener.get() != null)
                        listener.get().onDownloadPaused(download);
                }
            }
        }
    }

    /**
     * Unlike startDownload, this makes no size or free-space check and keeps the resume file, so
     * DownloadTask can continue it with a Range request.
     */
    public void resumeDownload(final ModelDownload download) {
        cancelTask(download);
        // Set Status to Queued
        updateStatus(download, DownloadState.Queued);
        // Fire Event to StudyMap
        ArrayList<WeakObjectRef<DownloadStatusListener>> listeners = studyMapListeners.get(download.StudymapID);
        if (listeners != null) {
            for (WeakObjectRef<DownloadStatusListener> listener : listeners) {
                if (listener != null && listener.get() != null)
                    listener.get().onDownloadQueued(download);
            }
        }
        // Create a Download Task
        new DownloadTask(download, this);
        download.Future = executor.submit(download.Downloader);
    }

    /**
     * Only memory and the resume file are touched; deleteStudyMap resets the row separately
     * through resetDownloadRecord. Dropping the cache entry makes the next lookup read the row
     * again.
     */
    public void deleteDownload(ModelDownload download) {
        // Pause if it is running
        cancelTask(download);
        // Remove from downloadsByStudyMap
        downloadsByStudyMap.remove(download.StudymapID);
        // Delete Resume File
        if (download.isResumeAvailable()) {
            File temp = OfflineStorage.getInstance().getResumeFile(download);
            temp.delete();
        }
        download.ResumeFilename = null;
        download.LocalPath = null;
    }

    /**
     * Clears both paths and sets status None but keeps the row, so title, quality and etag remain.
     */
    protected void resetDownloadRecord(long studymapId) {
        final String sql = String.format(Locale.UK, "UPDATE downloads SET file_path=NULL,resume_path=NULL,status=%s WHERE studymap_id = %s",
                String.format(Locale.UK, "%d", DownloadState.None.getValue()),
                String.format(Locale.UK, "%d", studymapId));
        DatabaseManager.getInstance().executeSqlAsync(sql);
    }

    /**
     * The cache entry is added at once while the insert finishes asynchronously, so lookups right
     * after this find the record in memory.
     */
    protected ModelDownload createDownload(ModelStudyMap studyMap, String title, String quality) {
        ModelDownload download = new ModelDownload(studyMap, title, quality);
        DatabaseManager.getInstance().insertRecordAsync(download);
        downloadsByStudyMap.put(studyMap.ID, download);
        return download;
    }

    /**
     * A cached record is answered synchronously on the calling thread. Otherwise the row is
     * queried asynchronously and cached before the callback, so callers cannot assume the callback
     * has or has not run when this returns.
     */
    public void lookupDownload(final long studyMapId, final DownloadLookupListener listener) {
        if (downloadsByStudyMap.containsKey(studyMapId)) {
            listener.onDownloadFound(downloadsByStudyMap.get(studyMapId));
        } else {
            final String key = String.format("SELECT * FROM downloads WHERE studymap_id = %s", String.format(Locale.UK, "%d", studyMapId));
            DatabaseManager.getInstance().queryOneAsync(key, new ModelDownload(), new DatabaseManager.ItemCallback<ModelDownload>() {
                @Override
                public void onResult(ModelDownload result) {
                    if (result != null) {
                        downloadsByStudyMap.put(studyMapId, result);
                        listener.onDownloadFound(result);
                    } else {
                        listener.onDownloadNotFound();
                    }
                }
            });
        }
    }

    /**
     * Returns the result of Future.cancel(true), so true means the task was stopped before
     * finishing. With no Future, it only tries to remove the task from the queue and returns
     * false. Downloader and Future are cleared whenever a task existed, so a second call returns
     * false.
     */
    protected boolean cancelTask(ModelDownload download) {
        boolean mayInterruptIfRunning = false;
        if (download.Downloader != null) {
            if (download.Future != null) {
                mayInterruptIfRunning = download.Future.cancel(true);
            } else {
                taskQueue.remove(download.Downloader);
            }
            download.Downloader = null;
            download.Future = null;
        }
        return mayInterruptIfRunning;
    }

    /**
     * DownloadTask calls this at the start of run on its pool thread; status becomes Downloading,
     * and onDownloadStarted is posted to the main thread.
     */
    @Override
    public void onDownloadPaused2(final ModelDownload download) {
        updateStatus(download, DownloadState.Downloading);
        // Fire Event to StudyMap
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<WeakObjectRef<DownloadStatusListener>> listeners = studyMapListeners.get(download.StudymapID);
                if (listeners != null) {
                    for (WeakObjectRef<DownloadStatusListener> listener : listeners) {
                        if (listener != null && listener.get() != null)
                            listener.get().onDownloadStarted(download);
                    }
                }
            }
        });
    }

    /**
     * Called once per buffer chunk. The status is written only if neither Downloading nor Paused,
     * so the database is not updated on every chunk. progress2 is bytes on disk over the expected
     * total.
     */
    @Override
    public void onDownloadProgress2(final ModelDownload download, final float progress2) {
        // Update the Download Record to Downloading State
        if (download.Status != DownloadState.Downloading.getValue()
                && download.Status != DownloadState.Paused.getValue())
            updateStatus(download, DownloadState.Downloading);
        // Fire Event to StudyMap
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // One Runnable is posted per chunk, so a 10,000,000-byte file read in chunks of up
                // to 8192 bytes posts at least 1,221 updates.
                ArrayList<WeakObjectRef<DownloadStatusListener>> listeners = studyMapListeners.get(download.StudymapID);
                if (listeners != null) {
                    for (WeakObjectRef<DownloadStatusListener> listener : listeners) {
                        if (listener != null && listener.get() != null)
                            listener.get().onDownloadProgress(download, progress2);
                    }
                }
            }
        });
    }

    /**
     * Runs before the body is read whenever the response has an Etag header; DownloadTask later
     * sends this value as If-Range when resuming.
     */
    @Override
    public void onDownloadComplete(ModelDownload download, String etag) {
        // Update Record with Etag
        download.ETag = etag;
        final String sql = String.format("UPDATE downloads SET etag=\"%s\" WHERE studymap_id = %s",
                escapeSql(etag),
                String.format(Locale.UK, "%d", download.StudymapID));
        DatabaseManager.getInstance().executeSqlAsync(sql);
    }

    /**
     * DownloadTask calls this after all bytes have arrived. Finished is written before
     * OfflineStorage.completeDownload runs and is replaced by None if that step fails.
     */
    @Override
    public void onDownloadResumed(final ModelDownload download) {
        // Set to Finished
        updateStatus(download, DownloadState.Finished);
        // Do Post Download Processing
        boolean result = OfflineStorage.getInstance().completeDownload(download);
        // download.LocalPath, as it stands after completeDownload, is saved to the row and the
        // repository before the main-thread events fire.
        if (result) {
            // Update LocalPath on Record
            updateLocalPath(download, download.LocalPath);
            // Update Local Path on Repository
            StudymapRepository.getInstance().setLocalPath(download.StudymapID, download.LocalPath);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Fire Event
                    for (WeakObjectRef<DownloadObserver> broadcaster : downloadListeners) {
                        if (broadcaster != null && broadcaster.get() != null)
                            broadcaster.get().onDownloadFinished(download);
                    }
                    // Fire Event to StudyMap
                    ArrayList<WeakObjectRef<DownloadStatusListener>> listeners = studyMapListeners.get(download.StudymapID);
                    if (listeners != null) {
                        for (WeakObjectRef<DownloadStatusListener> listener : listeners) {
                            if (listener != null && listener.get() != null)
                                listener.get().onDownloadFinished(download);
                        }
                    }
                }
            });
        } else {
            // A failed save resets status to None and reports only to observers, not to study-map
            // listeners.
            updateStatus(download, DownloadState.None);
            // Fire Error Event
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (WeakObjectRef<DownloadObserver> broadcaster : downloadListeners) {
                        if (broadcaster != null && broadcaster.get() != null)
                            broadcaster.get().onDownloadError(download, new ModelError("Could not save downloaded file", 0, "Internal Error"));
                    }
                }
            });
        }
    }

    /**
     * Task errors reset status to None and reach only DownloadObserver instances; study-map
     * listeners hear onDownloadFailed only from a failed size request in startDownload.
     */
    @Override
    public void onDownloadError(final ModelDownload download, final ModelError error) {
        updateStatus(download, DownloadState.None);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Fire Download Error
                for (WeakObjectRef<DownloadObserver> broadcaster : downloadListeners) {
                    if (broadcaster != null && broadcaster.get() != null)
                        broadcaster.get().onDownloadError(download, error);
                }
            }
        });
    }

    /**
     * Callbacks may arrive synchronously from the cache or later from a database query.
     */
    public interface DownloadLookupListener {
        void onDownloadFound(ModelDownload download);

        void onDownloadNotFound();
    }

    /**
     * SingletonHolder
     */
    private static class SingletonHolder {
        /**
         * Built when SingletonHolder is first used, which is the first getInstance call; class
         * initialization makes this construction happen once across threads.
         */
        public static DownloadManager instance = new DownloadManager();
    }
}
