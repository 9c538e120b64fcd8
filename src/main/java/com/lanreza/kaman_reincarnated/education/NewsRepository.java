/*
 * Keeps the news table in step with the server and reads filtered news back for the user's
 * profile. fetchNews asks the server for news since a stored cursor, merges the rows in a
 * ResponseTransformer, advances the cursor and dispatches both result lists as Synced. Only the
 * latest fetch is kept; an earlier one is cancelled. loadLocalNews and countLocalNews build the
 * same profile filter from AccountManager and dispatch a page of rows or an unread count on the
 * EventBus. The cursor lives in path and is saved to AppSettings under "news".
 */
package com.lanreza.kaman_reincarnated.education;

import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.core.AppSettings;
import com.lanreza.kaman_reincarnated.core.DatabaseManager;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.events.CountSyncState;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.events.VisitStatus;
import com.lanreza.kaman_reincarnated.core.request.ResponseTransformer;
import com.lanreza.kaman_reincarnated.results.NewsLists;
import com.lanreza.kaman_reincarnated.models.ModelNews;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NewsRepository {

	/**
	 * Handle from the last fetchWithFallback call, kept so the next fetch can cancel it.
	 */
	private Object pendingRequest;
	private String path;

	private NewsRepository() {
		// Restores the saved cursor so the first fetch continues from the last stored sync time.
		path = AppSettings.getInstance().getTimestamp("news");
	}

	public static synchronized NewsRepository getInstance() {
		return InstanceHolder.INSTANCE;
	}

	private void replacePendingRequest(Object request) {
		// The new request has already been started when this runs, so only the earlier one is
		// cancelled.
		if (pendingRequest != null) {
			ApiClient.getInstance().cancelRequest(pendingRequest);
		}

		pendingRequest = request;
	}

	/**
	 * Writes the field and the stored setting together so the two do not drift apart.
	 */
	private void setPath(String path) {
		this.path = path;
		AppSettings.getInstance().setTimestamp("news", this.path);
	}

	public void fetchNews() {
		final String requestPath = String.format(Locale.UK, "/news/%s", path);

		// No listener is passed, so results reach subscribers only through the event sent in
		// onComplete.
		Object request = ApiClient.getInstance().fetchWithFallback(requestPath, ModelNews[].class, null, new ResponseTransformer<ModelNews[]>() {
			ArrayList<ModelNews> news;
			ArrayList<ModelNews> cachedNews;

			public ModelNews[] transform(ModelNews[] response) {
				// The cursor moves to the server's last sync time after the rows are stored, so
				// the next fetch asks only for newer news.
				String syncTime = ApiClient.getInstance().lastSyncTime;
				news = new ArrayList<>();
				cachedNews = new ArrayList<>();

				// Fills news and cachedNews with the rows the merge produced; onComplete reads
				// them, so they stay null until this has run.
				DatabaseManager.getInstance().syncRecordsBlocking("news", null, response, news, cachedNews);
				setPath(syncTime);

				return response;
			}

			public void onComplete() {
				NewsLists lists = new NewsLists();
				lists.news = news;
				lists.cachedNews = cachedNews;

				EventBus.getInstance().dispatch(SectionType.News, CountSyncState.Synced.getValue(), lists);
			}
		});

		replacePendingRequest(request);
	}

	public void loadLocalNews(int page) {
		AccountManager am = AccountManager.getInstance();
		// Each view column is a bit mask matched against the profile value: year 4 matches a row
		// with view_year 6, since 6 & 4 is 4. A view_exams or view_field of 0 matches everyone,
		// but a 0 year or gender matches no one. Pages hold 50 rows, so page 1 gives LIMIT 50,50.
		String sql = String.format(Locale.UK, "SELECT * FROM news " +
				"WHERE (view_year & %s ) != 0 " +
				"AND (view_gender & %s) != 0 " +
				"AND ((view_exams & %s) != 0 OR view_exams = 0) " +
				"AND ((view_field & %s) != 0 OR view_field = 0) " +
				"ORDER BY id DESC LIMIT %s,%s",
				String.format(Locale.UK, "%d", am.getProfileYear()),
				String.format(Locale.UK, "%d", am.getGender()),
				String.format(Locale.UK, "%d", am.getExams()),
				String.format(Locale.UK, "%d", am.getProfileField()),
				String.format(Locale.UK, "%d", (page * 50)),
				String.format(Locale.UK, "%d", 50)
		);

		DatabaseManager.getInstance().queryListAsync(sql, new ModelNews(), new DatabaseManager.ListCallback<ModelNews>() {
			public void onResult(List<ModelNews> result) {
				EventBus.getInstance().dispatch(SectionType.News, CountSyncState.Local.getValue(), result);
			}
		});
	}

	public void countLocalNews() {
		AccountManager am = AccountManager.getInstance();
		// Uses the same profile filter as loadLocalNews, narrowed to rows with visit_status 0
		// whose created_at is at most 10 days before now, measured as a Julian day difference.
		String sql = String.format(Locale.UK, "SELECT count(*) as counter FROM news " +
		 "WHERE (view_year & %s) != 0 " +
		 "AND (view_gender & %s) != 0 " +
		 "AND ((view_exams & %s) != 0 OR view_exams = 0) " +
		 "AND ((view_field & %s) != 0 OR view_field = 0) " +
		 "AND visit_status = 0 AND (julianday('now') - julianday(created_at) <= %s)",
		 String.format(Locale.UK, "%d", am.getProfileYear()),
		 String.format(Locale.UK, "%d", am.getGender()),
		 String.format(Locale.UK, "%d", am.getExams()),
		 String.format(Locale.UK, "%d", am.getProfileField()),
		 String.format(Locale.UK, "%d", 10)
		);

		DatabaseManager.getInstance().queryIntAsync(sql, "counter", new DatabaseManager.IntCallback() {
			@Override
			public void onResult(int result) {
				EventBus.getInstance().dispatch(SectionType.News, CountSyncState.LocalCount.getValue(), result);
			}
		});
	}

	public void updateVisitStatus(ModelNews feed, VisitStatus status) {
		// The model is changed first, so the caller sees the new status without reading the row
		// again.
		feed.FeedVisitStatus = status.getValue();

		String sql = String.format(Locale.UK, "UPDATE news SET visit_status = %s WHERE id = %s",
				String.format(Locale.UK, "%d", feed.FeedVisitStatus),
				String.format(Locale.UK, "%d", feed.ID));

		DatabaseManager.getInstance().executeSqlAsync(sql);
	}

	static class InstanceHolder {
		static final NewsRepository INSTANCE = new NewsRepository();
	}
}
