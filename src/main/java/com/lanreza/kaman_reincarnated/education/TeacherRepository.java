package com.lanreza.kaman_reincarnated.education;

import android.util.Log;

import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.core.AppSettings;
import com.lanreza.kaman_reincarnated.core.DatabaseManager;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.events.ProfileDataRequest;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.request.ResponseListener;
import com.lanreza.kaman_reincarnated.core.request.ResponseTransformer;
import com.lanreza.kaman_reincarnated.results.TeacherLists;
import com.lanreza.kaman_reincarnated.models.ModelError;
import com.lanreza.kaman_reincarnated.models.ModelSuccessVerb;
import com.lanreza.kaman_reincarnated.models.ModelUserTeacher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Singleton for the teacher list. The last sync timestamp is kept as filter and persisted in
 * AppSettings under "teachers".
 */
public class TeacherRepository {

	// The last sync timestamp
	private String filter;
	// The current request
	private Object request;

	// Get the singleton instance
	public static synchronized TeacherRepository getInstance()
	{
		return InstanceHolder.instance;
	}

	private TeacherRepository() {
		// Resumes from the persisted timestamp, so a restart does not start the filter over.
		this.filter = AppSettings.getInstance().getTimestamp("teachers");
	}

	/**
	 * Keeps the field and the stored setting in step, so the next fetch and the next launch use
	 * the same value.
	 */
	private void setFilter(String filter)
	{
		this.filter = filter;
		AppSettings.getInstance().setTimestamp("teachers",this.filter);
	}
	private void setRequest(Object req){
		if(this.request != null){
			ApiClient.getInstance().cancelRequest(this.request);
		}
		this.request = req;
	}


	/**
	 * Fetch the teacher list from the server and sync it into the local cache
	 */
	public void fetchTeachers() {
		// The API to load teachers from
		String api = String.format(Locale.UK,"/teacher/filter/%s", filter);
		// Request the teachers from api
		Object request = ApiClient.getInstance().fetchWithFallback(api, ModelUserTeacher[].class,null, new ResponseTransformer<ModelUserTeacher[]>() {
			ArrayList<ModelUserTeacher> teachers;
			ArrayList<ModelUserTeacher> cachedTeachers;
			// The new timestamp is saved after the records are synced into the database.
			@Override
			public ModelUserTeacher[] transform(ModelUserTeacher[] result) {
				// Read the last sync time
				String syncTime = ApiClient.getInstance().lastSyncTime;

				// lists to put new and old results in
				teachers = new ArrayList<>();
				cachedTeachers = new ArrayList<>();
				// Synchronise the teachers
				DatabaseManager.getInstance().syncRecordsBlocking("teachers",null,result,teachers,cachedTeachers);
				// Set the last sync time
				setFilter(syncTime);
				return result;
			}

			@Override
			public void onComplete() {
				// Contents helper class
				TeacherLists lists = new TeacherLists();
				lists.cachedTeachers = cachedTeachers;
				lists.teachers = teachers;
				// Send to the viewmodel
				EventBus.getInstance().dispatch(SectionType.Teachers, ProfileDataRequest.Synced.getValue(), lists);
			}
		});

		// Save for cancel
		setRequest(request);
	}

	/**
	 * Load local teachers from the cache
	 */
	public void loadLocalTeachers() {
		// Query to load the cache
		String q = String.format(Locale.UK, "SELECT * FROM teachers where (view_year & %s) != 0 AND (view_field & %s) != 0 ORDER BY zorder ASC",
				String.format(Locale.UK,"%d", AccountManager.getInstance().getProfileYear()),
				String.format(Locale.UK,"%d", AccountManager.getInstance().getProfileField()));
		// Fire off the query
		DatabaseManager.getInstance().queryListAsync(q, new ModelUserTeacher(), new DatabaseManager.ListCallback<ModelUserTeacher>() {
			// Rows come from the query above: teachers whose view_year and view_field bitmasks
			// share at least one bit with the profile year and field, in ascending zorder.
			@Override
			public void onResult(List<ModelUserTeacher> results) {
				EventBus.getInstance().dispatch(SectionType.Teachers,ProfileDataRequest.Local.getValue(),results);
			}
		});
	}


	/**
	 * Sum the badge counters of the teachers matching the profile
	 */
	public void countBadges() {
		// The query to fetch the badge count
		String q = String.format(Locale.UK,"SELECT sum(badge) as counter FROM teachers where (view_year & %s) != 0 AND (view_field & %s) != 0",
				String.format(Locale.UK,"%d", AccountManager.getInstance().getProfileYear()),
				String.format(Locale.UK,"%d", AccountManager.getInstance().getProfileField()));

		// Uses the same year and field mask filter as loadLocalTeachers, so the badge total covers
		// exactly the listed teachers.
		DatabaseManager.getInstance().queryIntAsync(q, "counter", new DatabaseManager.IntCallback() {
			@Override
			public void onResult(int count) {
				EventBus.getInstance().dispatch(SectionType.Teachers,ProfileDataRequest.Badge.getValue(),count);
			}
		});
	}
	/**
	 * Set the user->teacher like status
	 * @param teacher The teacher
	 * @param status true to like, false to unlike
	 */
	public void setLiked(ModelUserTeacher teacher, boolean status) {
		// Build api
		String action = status ? "/like/" : "/unlike/";
		// User 7 liking teacher 12 gives "/student/7/like/12".
		String api = String.format(Locale.UK, "/student/%s%s%s", String.format(Locale.UK, "%d", AccountManager.getInstance().getUser().ID),action,String.format(Locale.UK,"%d",teacher.ID));
		// Send the request
		ApiClient.getInstance().post(api,null,ModelSuccessVerb.class, new ResponseListener() {
			@Override
			public void onResponseSuccess(Object obj) {
				handleSuccess((ModelSuccessVerb)obj);
			}
			// The Liked flag and the stored record change only after the server confirms.
			public void handleSuccess(ModelSuccessVerb response) {
				// Update status
				teacher.Relations.Liked = status ? 1 : 0;
				// Update database
				DatabaseManager.getInstance().updateRecordBlocking(teacher);

				EventBus.getInstance().dispatch(SectionType.Teachers,ProfileDataRequest.ToggleLike.getValue(), teacher);
			}

			@Override
			public void onResponseError(ModelError error) {
				Log.e("Nemo", String.format(Locale.UK,"Failed updating teacher like status: %s",error.getMessage()));
				// The same ToggleLike event is sent on failure with the teacher unchanged, so the
				// view gets the unchanged state back.
				EventBus.getInstance().dispatch(SectionType.Teachers,ProfileDataRequest.ToggleLike.getValue(), teacher);
			}
		});
	}

	static class InstanceHolder
	{
		/**
		 * Holder idiom: created on first access to getInstance.
		 */
		public static TeacherRepository instance = new TeacherRepository();
	}
}
