/*
 * Queues a study map or an existing download record. It first sends the user through a login
 * prompt unless they are signed in or the map is free to view. When the prompt succeeds, it calls
 * StartAction again with itself as the child, which re-runs the check and then queues.
 */
package com.lanreza.kaman_reincarnated.core.actions;

import android.content.Context;

import com.lanreza.kaman_reincarnated.download.DownloadManager;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.models.ModelDownload;
import com.lanreza.kaman_reincarnated.models.ModelStudyMap;

public class MapDownloadAction extends Action {

	protected ModelDownload download;
	protected ModelStudyMap studyMap;
	
	protected String quality, title;
	protected boolean autoStart;
	
	public MapDownloadAction(Action parent, Context context, ModelStudyMap studyMap, String quality, String title, boolean autoStart) {
		super(parent, context);
		this.quality = quality;
		this.studyMap = studyMap;
		this.title = title;
		this.autoStart = autoStart;
	}
	
	/**
	 * Copies quality and title out of the record, so download must not be null here.
	 */
	public MapDownloadAction(Action parent, Context context, ModelDownload download, boolean autoStart) {
		super(parent, context);
		this.download = download;		
		this.quality = download.Quality;
		this.title = download.Title;
		this.autoStart = autoStart;
	}

	@Override
	public void StartAction(Action child) {
		
		// An instance built from a download record has no studyMap, so it always needs a signed-in
		// user.
		if (!AccountManager.getInstance().isLoggedIn() && (studyMap == null || !studyMap.isFreeView())) {
			ChildAction = new LoginPromptAction(this, Context);
			ChildAction.StartAction(null);
		} else {
			if (studyMap != null) {
				DownloadManager.getInstance().enqueueStudyMap(studyMap, title, quality, autoStart);
			} else {
				DownloadManager.getInstance().queueDownload(download);
			}
		}
		
	}

	@Override
	public void Canceled(Action child) {
		ChildAction = null;
		ParentAction = null;
	}
	
}
