package com.lanreza.kaman_reincarnated.education;

import com.google.gson.Gson;
import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.core.AppSettings;
import com.lanreza.kaman_reincarnated.core.DatabaseManager;
import com.lanreza.kaman_reincarnated.core.request.ResponseListener;
import com.lanreza.kaman_reincarnated.results.StringListListener;
import com.lanreza.kaman_reincarnated.models.ModelDevice;
import com.lanreza.kaman_reincarnated.models.ModelError;
import com.lanreza.kaman_reincarnated.models.ModelSuccessVerb;
import com.lanreza.kaman_reincarnated.models.ModelUsageEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Stores usage events locally and uploads them to the server in batches of 10, deleting each batch
 * once it is accepted.
 */
public class UsageEventRepository {
	// Singleton instance
	public static synchronized UsageEventRepository getInstance() {
		return UsageEventRepository.InstanceHolder.instance;
	}
	private UsageEventRepository(){
	}


	/**
	 * Record a usage event
	 *
	 * @param event The event
	 */
	public void saveEvent(ModelUsageEvent event) {
		// Always tries to sync after storing.
		saveEventAndSync(event, true);
	}

	/**
	 * Record a usage event and sync
	 *
	 * @param event   The event
	 * @param doSync  whether to sync
	 */
	public void saveEventAndSync(ModelUsageEvent event, boolean doSync) {
		// insert or update the record
		if(event.ID == 0) {
			// An ID of 0 marks an event not yet stored, so it is inserted; any other ID updates
			// the existing row.
			DatabaseManager.getInstance().insertRecordAsync(event);
		} else {
			DatabaseManager.getInstance().updateRecordAsync(event);
		}

		// Try sending data to server
		if (doSync) {
			// Counts every stored event, not only this user's. Uploading starts only at 10 or
			// more, so smaller backlogs wait for a later save.
			DatabaseManager.getInstance().queryIntAsync("SELECT count(*) as total_events FROM usage_events", "total_events", new DatabaseManager.IntCallback() {
				@Override
				public void onResult(int result) {
					// Send if total events reaches threshold
					if (result >= 10) {
						// Upload pending events
						syncPendingEvents();
					}
				}
			});
		}
	}
	/**
	 * Sync pending usage events for the current user or device if user is not logged in
	 */
	public void syncPendingEvents() {
		// User is logged in
		if (AccountManager.getInstance().isLoggedIn()) {
			// Logged-in users upload under both user and device.
			syncUserDeviceEvents(AccountManager.getInstance().getUser().ID, ModelDevice.getOfflineDevice().ID);
		}
		// Not logged in and not ever authenticated, try syncing the offline device
		else if (!AppSettings.getInstance().isEverAuthenticated()) {
			// Logged out after having authenticated before: nothing is uploaded and events stay in
			// the table.
			syncDeviceEvents(ModelDevice.getOfflineDevice().ID);
		}
	}

	private void syncDeviceEvents(int deviceId) {
		uploadDeviceBatch(deviceId);
	}


	/**
	 * Sync events for the current logged in user and on the current device
	 *
	 * @param userId   The user id
	 * @param deviceId The device id
	 */
	private void syncUserDeviceEvents(long userId, long deviceId) {
		uploadUserBatch(userId, deviceId);
	}


	/**
	 * Each round reads the newest 10 rows, posts them, deletes the ones sent and recurses; it ends
	 * when the table is empty or a post gets no success response.
	 */
	private void uploadDeviceBatch(final int deviceId) {
		// Send top 10 items (iteratively)
		String events = "SELECT * FROM usage_events ORDER BY id DESC LIMIT 10";
		// Query the data
		DatabaseManager.getInstance().queryListAsync(events, new ModelUsageEvent(), new DatabaseManager.ListCallback<ModelUsageEvent>() {
			@Override
			public void onResult(List<ModelUsageEvent> results) {
				if (results.size() > 0) {
					// build the device path
					String path = String.format(Locale.UK, "/usage/device/%s/batch", (deviceId <= 0) ? ModelDevice.getOfflineDevice().DeviceUID : String.format(Locale.UK, "%d", deviceId));
					// Post the events
					postBatch(path, results, new StringListListener() {
						@Override
						public void onResult(ArrayList<String> syncedIds) {
							StringBuilder eventsStr = new StringBuilder();
							// Build id list
							int count = 0;
							// Comma-joins the ids with no trailing comma: ["31","30","29"] gives
							// "31,30,29".
							for (String fileId : syncedIds) {
								eventsStr.append(fileId);
								++count;
								if (count < syncedIds.size()) {
									eventsStr.append(",");
								}
							}

							// Delete syncedIds from local db
							String q = "DELETE FROM usage_events WHERE id IN (" + eventsStr.toString() + ")";
							// Blocking, so the rows are gone before the next round queries;
							// otherwise the same events would be sent again.
							DatabaseManager.getInstance().executeSqlBlocking(q);

							// Schedule next batch once response is processed
							uploadDeviceBatch(deviceId);
						}
					});
				}
			}
		});
	}

	/**
	 * Same loop as uploadDeviceBatch, with the user id also in the path.
	 */
	private void uploadUserBatch(final long userId, final long deviceId) {
		// Send top 10 items (iteratively)
		String events = "SELECT * FROM usage_events ORDER BY id DESC LIMIT 10 ";
		// Query the data
		DatabaseManager.getInstance().queryListAsync(events, new ModelUsageEvent(), new DatabaseManager.ListCallback<ModelUsageEvent>() {
			@Override
			public void onResult(List<ModelUsageEvent> results) {
				if (results.size() > 0) {
					// build the user and device path
					String path = String.format(Locale.UK, "/usage/user/%s/device/%s/batch",
							String.format(Locale.UK, "%d", userId),
							(deviceId <= 0) ? ModelDevice.getOfflineDevice().DeviceUID : String.format(Locale.UK, "%d", deviceId));
					// Post the events
					postBatch(path, results, new StringListListener() {
						@Override
						public void onResult(ArrayList<String> syncedIds) {
							StringBuilder eventsStr = new StringBuilder();
							// Build id list
							int count = 0;
							for (String fileId : syncedIds) {
								eventsStr.append(fileId);
								++count;
								if (count < syncedIds.size()) {
									eventsStr.append(",");
								}
							}

							// Delete syncedIds from local db
							String q = "DELETE FROM usage_events WHERE id IN (" + eventsStr.toString() + ")";
							DatabaseManager.getInstance().executeSqlBlocking(q);

							// Schedule next batch once response is processed
							uploadUserBatch(userId, deviceId);
						}
					});
				}
			}
		});
	}

	/**
	 * Post a batch of event data to the server
	 *
	 * @param api The api endpoint
	 * @param data The event data
	 * @param listener Receives the ids of the sent events on success
	 */
	private void postBatch(String api, List<ModelUsageEvent> data, final StringListListener listener) {
		// The ids are gathered before the request, so the listener gets exactly the ids posted in
		// this batch.
		ArrayList<String> syncedIds = new ArrayList<>();
		HashMap<String, String> map = new HashMap<>();

		Gson gson = ApiClient.getInstance().getGson();

		// Keys are numbered from 1: three events give "event-1", "event-2" and "event-3", plus
		// "agent".
		int i = 1;
		for (ModelUsageEvent event : data) {
			// Convert event to json
			String json = gson.toJson(event);
			map.put("event-" + i, json);
			syncedIds.add(event.ID + "");
			i++;
		}
		// Add user agent
		map.put("agent", ApiClient.getInstance().userAgent);

		// the complete handler
		ApiClient.getInstance().get(api, map, ModelSuccessVerb.class, new ResponseListener() {
			@Override
			public void onResponseSuccess(Object obj) {
				handleSuccess((ModelSuccessVerb) obj);
			}

			public void handleSuccess(ModelSuccessVerb response) {
				listener.onResult(syncedIds);
			}

			// The listener is not called on error, so the upload loop stops and the events stay
			// stored for a later sync.
			@Override
			public void onResponseError(ModelError error) {
			}
		});


	}

	static class InstanceHolder {
		/**
		 * Holder idiom: built once, on first getInstance.
		 */
		static final UsageEventRepository instance = new UsageEventRepository();
	}
}
