/*
 * Resumes a study map, but puts a login prompt in front unless the user is signed in or the map is
 * free to view; a successful login re-enters StartAction and resumes.
 */
package com.lanreza.kaman_reincarnated.core.actions;

import android.content.Context;

import com.lanreza.kaman_reincarnated.download.DownloadManager;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.models.ModelDownload;
import com.lanreza.kaman_reincarnated.models.ModelStudyMap;

public class StudyMapViewAction extends Action {

	protected ModelDownload download;
	protected ModelStudyMap studyMap;	

	public StudyMapViewAction(Action parent, Context context, ModelStudyMap studyMap) {
		super(parent, context);
		this.studyMap = studyMap;
	}

	@Override
	public void StartAction(Action child) {
		
		if (!AccountManager.getInstance().isLoggedIn() && (studyMap == null || !studyMap.isFreeView())) {
			ChildAction = new LoginPromptAction(this, Context);
			ChildAction.StartAction(null);
		} else {
			if (download != null) {
				DownloadManager.getInstance().resumeDownload(download);
			} else {
				DownloadManager.getInstance().resumeStudyMap(studyMap);
			}
		}
		
	}

	@Override
	public void Canceled(Action child) {
		// Drops both links and notifies no parent, so a declined login simply ends the view
		// request.
		ChildAction = null;
		ParentAction = null;
	}
	
}
