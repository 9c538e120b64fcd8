/*
 * Singleton repository that moves study map records between the server, the local database and the
 * views. refreshHierarchy syncs the server's study maps into the "studymap" table inside its
 * response transform, then dispatches the new and cached lists over EventBus with the
 * SyncedStudymap target. The local loaders read the table joined with offline, download and
 * hierarchy rows and dispatch with the LocalStudymap target. Only one network request is tracked
 * at a time, so a hierarchy refresh and a size fetch cancel each other. The update methods change
 * the in-memory model first and then queue an asynchronous SQL update.
 */
package com.lanreza.kaman_reincarnated.education;

import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.core.DatabaseManager;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.events.BookMarkFlag;
import com.lanreza.kaman_reincarnated.core.events.DownloadState;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.events.SyncTarget;
import com.lanreza.kaman_reincarnated.core.events.VisitStatus;
import com.lanreza.kaman_reincarnated.core.request.ResponseListener;
import com.lanreza.kaman_reincarnated.core.request.ResponseTransformer;
import com.lanreza.kaman_reincarnated.results.BundleContents;
import com.lanreza.kaman_reincarnated.results.QualityListener;
import com.lanreza.kaman_reincarnated.models.ModelBook;
import com.lanreza.kaman_reincarnated.models.ModelBundle;
import com.lanreza.kaman_reincarnated.models.ModelContainerRoot;
import com.lanreza.kaman_reincarnated.models.ModelDownload;
import com.lanreza.kaman_reincarnated.models.ModelError;
import com.lanreza.kaman_reincarnated.models.ModelHierarchy;
import com.lanreza.kaman_reincarnated.models.ModelQuality;
import com.lanreza.kaman_reincarnated.models.ModelStudyMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StudymapRepository {
    /**
     * Handle of the one tracked API request; setRequest cancels it whenever a newer request from
     * refreshHierarchy or fetchDownloadSizes replaces it.
     */
    private Object request;
    /**
     * Held weakly so the singleton does not keep a registered screen alive; a null field or a
     * cleared reference means quality results are silently dropped.
     */
    protected WeakReference<QualityListener> listener;

    /**
     * The holder class builds the instance on first access, so the lock only guards returning it.
     */
    public static synchronized StudymapRepository getInstance() {
        return InstanceHolderStudymapRepository.instance;
    }

    private StudymapRepository() {
    }

    /**
     * Set the quality listener for background responses
     * @param listener The listener
     */
    public void setListener(QualityListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    /**
     * Clear the quality listener if it is the given one
     * @param listener The listener
     */
    public void clearListener(QualityListener listener) {
        // Clears only when the given listener is the one registered, so a screen unregistering
        // late cannot drop a listener set by a newer screen.
        if(this.listener != null && this.listener.get() == listener){
            this.listener = null;
        }
    }

    /**
     * Replace the pending request, cancelling the previous one
     * @param req The request
     */
    private void setRequest(Object req){
        // Cancelling first means at most one of these requests delivers results to the listener or
        // the event bus.
        if(this.request != null){
            ApiClient.getInstance().cancelRequest(this.request);
        }
        this.request = req;
    }
    /**
     * Refresh the studymaps and the bundles
     * @param hierarchy the hierarchy
     */
    public void refreshHierarchy(ModelHierarchy hierarchy) {
        // The missing timestamp is written back into the hierarchy object itself, so hierarchy ID
        // 12 with no timestamp requests "/hierarchy/12/timestamp/0".
        if(hierarchy.Timestamp == null){
            hierarchy.Timestamp = "0";
        }

        String api = String.format(Locale.UK,"/hierarchy/%s/timestamp/%s",String.format(Locale.UK,"%d",hierarchy.ID),hierarchy.Timestamp);

        // The transformer's fields carry the sync results from transform to onComplete, which
        // dispatches them to the view.
        Object request = ApiClient.getInstance().fetchWithFallback(api, ModelContainerRoot.class,null, new ResponseTransformer<ModelContainerRoot>() {
            ArrayList<ModelStudyMap> studyMaps;
            ArrayList<ModelStudyMap> cachedStudyMaps;
            ModelBundle bundle;
            @Override
            public ModelContainerRoot transform(ModelContainerRoot result) {
                // When the response has no bundle, the field stays null and the dispatched
                // contents carry a null bundle.
                if(result.Bundle != null) {
                    bundle = result.Bundle;
                    // set the bundle
                    EducationManager.getInstance().setBundle(hierarchy, result.Bundle);
                }

                // The lists are created before the length check, so a response with no study maps
                // still dispatches two empty lists.
                studyMaps = new ArrayList<>();
                cachedStudyMaps = new ArrayList<>();
                // sync the studymap records
                if(result.StudyMaps.length > 0)
                    DatabaseManager.getInstance().syncRecordsBlocking("studymap",null,result.StudyMaps,studyMaps,cachedStudyMaps);

                return result;
            }
            @Override
            public void onComplete() {
                // The bundle contents helper class
                BundleContents bundleContents = new BundleContents();
                // Bundles the freshly synced records, the already cached ones and the bundle into
                // one event payload for the Education section.
                bundleContents.studyMaps = studyMaps;
                bundleContents.cachedStudyMaps = cachedStudyMaps;
                bundleContents.bundle = bundle;
                // Dispatch to the view
                EventBus.getInstance().dispatch(SectionType.Education, SyncTarget.SyncedStudymap.getValue(), bundleContents);
            }
        });

        // Save for cancel
        setRequest(request);
    }


    /**
     * Runs the same "studymap" sync as refreshHierarchy but asynchronously and without any event
     * dispatch; the pair of lists goes only to the callback, and a null callback discards them.
     */
    public void loadStudymaps(ModelStudyMap[] studyMaps, final DatabaseManager.ListPairCallback<ModelStudyMap> callback) {
        DatabaseManager.getInstance().syncRecordsAsync("studymap",null,studyMaps, new DatabaseManager.ListPairCallback<ModelStudyMap>() {
            @Override
            public void onResult(ArrayList<ModelStudyMap> results, ArrayList<ModelStudyMap> cached) {
                if (callback != null){
                    callback.onResult(results,cached);
                }
            }
        });
    }


    public void loadLocalStudymapsByHierarchy(final ModelHierarchy hierarchy) {
        // LEFT JOINs keep study maps that have no offline, download or hierarchy row, leaving
        // those columns null; rows come back sorted by zorder.
        final String q = String.format(Locale.UK,"SELECT studymap.id,studymap.title,studymap.zorder,studymap.hierarchy_id,studymap.book_id,studymap.abstract,studymap.type,studymap.free_view,studymap.localpath,studymap.flags,studymap.visit_status,studymap.visit_percent,downloads.status as download_status,downloads.studymap_id,studymap.publish_status,hierarchy.is_owned" +
                ", studymap_offline.offline_serial as offline_sd_serial, studymap_offline.offline_storage as offline_sd_path, studymap_offline.offset as offline_sd_offset, studymap_offline.filesize as offline_sd_size, studymap_offline.filename as offline_sd_filename" +
                " FROM studymap LEFT JOIN studymap_offline on studymap.id = studymap_offline.studymap_id" +
                " LEFT JOIN downloads ON studymap.id = downloads.studymap_id" +
                " LEFT JOIN hierarchy ON hierarchy.id = studymap.hierarchy_id" +
                " WHERE studymap.hierarchy_id = %s ORDER BY studymap.zorder",String.format(Locale.UK,"%d",hierarchy.ID));

        DatabaseManager.getInstance().queryListAsync(q, new ModelStudyMap(), new DatabaseManager.ListCallback<ModelStudyMap>() {
            @Override
            public void onResult(List<ModelStudyMap> results) {
                // set the parent hierarchy

                for(ModelStudyMap s :results){
                    // Parent links are not columns in the query, so they are reattached to every
                    // row after each load.
                    s.ParentHierarchy = hierarchy;
                    s.ParentBook = hierarchy.ParentBook;
                }

                // Broadcast to the view
                EventBus.getInstance().dispatch(SectionType.Education, SyncTarget.LocalStudymap.getValue(), results);
            }
        });
    }

    public void loadLocalStudymapsByBook(final ModelBook book) {

        // Unlike the hierarchy query there is no hierarchy join here, so is_owned is not selected
        // and ParentHierarchy stays unset.
        final String q = String.format(Locale.UK,"SELECT studymap.id,studymap.title,studymap.zorder,studymap.hierarchy_id,studymap.book_id,studymap.abstract,studymap.type,studymap.free_view,studymap.localpath,studymap.flags,studymap.visit_status,studymap.visit_percent,downloads.status as download_status,downloads.studymap_id,studymap.publish_status" +
                ",studymap_offline.offline_serial as offline_sd_serial, studymap_offline.offline_storage as offline_sd_path, studymap_offline.offset as offline_sd_offset, studymap_offline.filesize as offline_sd_size, studymap_offline.filename as offline_sd_filename" +
                " FROM studymap LEFT JOIN studymap_offline on studymap.id = studymap_offline.studymap_id" +
                " LEFT JOIN downloads ON studymap.id = downloads.studymap_id WHERE studymap.book_id = %s ORDER BY studymap.zorder",String.format(Locale.UK,"%d",book.ID));

        DatabaseManager.getInstance().queryListAsync(q, new ModelStudyMap(), new DatabaseManager.ListCallback<ModelStudyMap>() {
            @Override
            public void onResult(List<ModelStudyMap> results) {

                // Set the parent book
                for(ModelStudyMap s:results){
                    s.ParentBook = book;
                }

                // Broadcast to the view
                EventBus.getInstance().dispatch(SectionType.Education, SyncTarget.LocalStudymap.getValue(), results);
            }
        });
    }

    /**
     * Load qualities and their sizes for the studymap
     * @param studymap The studymap
     */
    public void fetchDownloadSizes(ModelStudyMap studymap) {
        // The api request
        String api = String.format(Locale.UK,"/video/%s/download/all/size",String.format(Locale.UK,"%d",studymap.ID));
        // Make the request
        Object request = ApiClient.getInstance().fetch(api,ModelQuality[].class, new ResponseListener() {
            @Override
            public void onResponseSuccess(Object response) {
                // The request was made with ModelQuality[].class, which is why the response can be
                // cast to that array type.
                ModelQuality[] qualities = (ModelQuality[]) response;
                notifyQualities(qualities);
            }

            public void notifyQualities(ModelQuality[] qualities) {
                // Checked again at response time because the listener may have been cleared or
                // collected while the request was running.
                if(listener != null && listener.get() != null){
                    listener.get().onQualities(qualities);
                }
            }

            @Override
            public void onResponseError(ModelError error) {
                // Errors go to the same weakly held listener and are dropped when no listener is
                // present.
                if(listener != null && listener.get() != null){
                    listener.get().onError(error);
                }
            }
        });

        // Save for cancel
        setRequest(request);
    }


    /**
     * DownloadStatus is set only on the in-memory model; the database update writes only
     * localpath.
     */
    public void updateDownloadStatus(ModelStudyMap studymap, ModelDownload download) {
        String q = null;
        // Set to downloaded
        if(download != null && download.isLocalAvailable()){
            // Doubling embedded quotes keeps the path inside the SQL string literal; a path a"b is
            // written as "a""b".
            studymap.LocalPath = download.LocalPath;
            studymap.DownloadStatus = DownloadState.Finished.getValue();
            // The update query
            q = String.format(Locale.UK,"UPDATE studymap SET localpath = \"%s\" WHERE id = %s",studymap.LocalPath.replace("\"","\"\""),String.format(Locale.UK,"%d",studymap.ID));
        }
        else{
            // A null download, or one whose file is not locally available, clears both the
            // in-memory path and the stored path.
            studymap.LocalPath = null;
            studymap.DownloadStatus = DownloadState.None.getValue();
            q = String.format(Locale.UK,"UPDATE studymap SET localpath = NULL WHERE id = %s",String.format(Locale.UK,"%d",studymap.ID));
        }

        DatabaseManager.getInstance().executeSqlAsync(q);
    }


    /**
     * Writes only the database row by id and leaves any in-memory model unchanged; a null path
     * stores NULL.
     */
    public void setLocalPath(long studymapId, String path) {
        String q = null;
        if(path != null){
            q = String.format(Locale.UK,"UPDATE studymap SET localpath =\"%s\" WHERE id = %s",path.replace("\"","\"\""),String.format(Locale.UK,"%d",studymapId));
        }
        else{
            q = String.format(Locale.UK,"UPDATE studymap SET localpath = NULL WHERE id = %s",String.format(Locale.UK,"%d",studymapId));
        }

        DatabaseManager.getInstance().executeSqlAsync(q);
    }


    /**
     * The in-memory status is set before the asynchronous write, so readers of the model see the
     * new status before the row changes.
     */
    public void setVisitStatus(ModelStudyMap s, int status) {
        String q = String.format(Locale.UK,"UPDATE studymap SET visit_status = %d WHERE id = %s",status,String.format(Locale.UK,"%d",s.ID));

        // set the value
        s.VisitStatus = status;
        // save in database
        DatabaseManager.getInstance().executeSqlAsync(q);
    }


    /**
     * Recording progress also marks the study map as visited, both in memory and in the same
     * UPDATE.
     */
    public void setVisitPercent(ModelStudyMap s, int percent) {
        // Update query
        String q = String.format(Locale.UK,"UPDATE studymap SET visit_status = %d, visit_percent = %d WHERE id = %s",VisitStatus.Visited.getValue(),percent,String.format(Locale.UK,"%d",s.ID));
        // Set values
        s.VisitPercent = percent;
        s.VisitStatus = VisitStatus.Visited.getValue();
        // Save in database
        DatabaseManager.getInstance().executeSqlAsync(q);
    }

    public void setBookmarked(ModelStudyMap s, boolean value) {
        if(value){
            // Only the bookmark bit changes: with bookmark bit b, Flags 0 becomes b when
            // bookmarking and returns to 0 when cleared, and any other set bits are kept.
            s.Flags |= BookMarkFlag.BookMarked.getValue();
        }
        else{
            s.Flags &= ~(BookMarkFlag.BookMarked.getValue());
        }
        // The query
        String q = String.format(Locale.UK,"UPDATE studymap SET flags = %s WHERE id = %s",String.format(Locale.UK,"%d",s.Flags),String.format(Locale.UK,"%d",s.ID));
        // Save in database
        DatabaseManager.getInstance().executeSqlAsync(q);

    }


    // Singleton instance
    static class InstanceHolderStudymapRepository {
        /**
         * Created once when the holder class is first loaded, which happens on the first
         * getInstance call.
         */
        static final StudymapRepository instance = new StudymapRepository();
    }
}
