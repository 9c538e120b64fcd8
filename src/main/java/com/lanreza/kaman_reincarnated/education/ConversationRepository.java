/*
 * Serves conversation lists from the local database first, then refreshes them from the server,
 * and sends text or image messages. Each load method runs an asynchronous SQL query and dispatches
 * the local rows on the EventBus as Local. On page 0 it also asks the server for rows past a
 * timestamp, merges them into the conversations table inside a ResponseTransformer, and dispatches
 * the changed rows as Synced. Sending builds a request path from the login state and posts it. It
 * then reports MessageSent or MessageSentFailed together with the local placeholder that the send
 * method returned at once.
 */
package com.lanreza.kaman_reincarnated.education;

import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.core.DatabaseManager;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.events.ConversationFlag;
import com.lanreza.kaman_reincarnated.core.events.MessageStatus;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.request.ResponseListener;
import com.lanreza.kaman_reincarnated.core.request.ResponseTransformer;
import com.lanreza.kaman_reincarnated.results.ConversationLoad;
import com.lanreza.kaman_reincarnated.results.ConversationSendState;
import com.lanreza.kaman_reincarnated.models.ModelConversation;
import com.lanreza.kaman_reincarnated.models.ModelDevice;
import com.lanreza.kaman_reincarnated.models.ModelError;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ConversationRepository {

	/**
	 * Private, so the only instance is the one held by InstanceHolder.
	 */
	private ConversationRepository() {
	}

	/**
	 * The holder class is initialised on first use, so INSTANCE is created the first time this is
	 * called.
	 */
	public static synchronized ConversationRepository getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public void loadInbox(final long receiverId, final int page) {
		// Ten rows per page, written as "offset, count" for the LIMIT clause: page 2 gives "20,
		// 10", which is rows 21 to 30.
		final String limiter = String.format(Locale.UK, "%d, %d", (page * 10), 10);

		// Selects inbox rows for this receiver that have the Global flag bit set, bit 4 clear and
		// reply_id 0, newest id first.
		String sql = String.format(Locale.UK, "SELECT * FROM conversations WHERE receiver_id = %d AND (flags & 4) = 0 " +
				"AND (flags & %d) != 0 AND reply_id = 0 ORDER BY id DESC LIMIT %s",
				receiverId,
				ConversationFlag.Global.getValue(),
				limiter);

		DatabaseManager.getInstance().queryListAsync(sql, new ModelConversation(), new DatabaseManager.ListCallback<ModelConversation>() {
			public void onResult(List<ModelConversation> result) {
				// Only the first page triggers a server sync; later pages come from the database
				// alone.
				if (page == 0) {
					// With ORDER BY id DESC the first row is the newest, so its timestamp goes
					// into the path; with no local rows a fixed all-zero timestamp is sent.
					String CreatedAt = result.size() > 0 ? result.get(0).CreatedAt : "0000-00-00 00:00:00";
					String syncUrl = String.format(Locale.UK, "/conversation/%d/global/%d/timestamp/%s", AccountManager.getInstance().getUser().ID, receiverId, CreatedAt);

					ApiClient.getInstance().fetchWithFallback(syncUrl, ModelConversation[].class, new ResponseListener<ModelConversation[]>() {
						// Nothing is needed here: the rows are stored in transform below and the
						// event goes out from onComplete.
						public void onResponseSuccess(ModelConversation[] response) {
						// run in transformer
						}

						public void onResponseError(ModelError error) {
							EventBus.getInstance().dispatch(SectionType.Conversation, MessageStatus.SyncFailed.getValue(), error);
						}
					}, new ResponseTransformer<ModelConversation[]>() {
						// Filled by transform and read by onComplete, so they stay null until
						// transform has run.
						ArrayList<ModelConversation> inserted;
						ArrayList<ModelConversation> updated;

						public ModelConversation[] transform(ModelConversation[] response) {
							inserted = new ArrayList<ModelConversation>();
							updated = new ArrayList<ModelConversation>();

							// Merges the server rows into the conversations table and fills
							// inserted and updated with what changed.
							DatabaseManager.getInstance().syncRecordsBlocking("conversations", null, response, inserted, updated);

							return response;
						}

						public void onComplete() {
							EventBus.getInstance().dispatch(SectionType.Conversation,
									MessageStatus.Synced.getValue(),
									ConversationLoad.createNewer(inserted, updated, receiverId));
						}
					});
				}

				// Sent at once rather than after the sync, which runs asynchronously, so listeners
				// can receive Local before Synced.
				EventBus.getInstance().dispatch(SectionType.Conversation,
						MessageStatus.Local.getValue(),
						ConversationLoad.createNewer(result, page, receiverId));
			}
		});
	}

	public void syncConversations(final long partnerId, final int page) {
		String syncUrl;
		String sql;

		final String limiter = String.format(Locale.UK, "%d, %d", (page * 10), 10);

		// A logged-in user sees the private thread between their ID and the partner. Otherwise the
		// thread is matched by this device's UID on either side, and partnerId is not used in the
		// query.
		if (AccountManager.getInstance().isLoggedIn()) {
			long UserID = AccountManager.getInstance().getUser().ID;

			sql = String.format(Locale.UK, "SELECT * FROM conversations WHERE ((sender_id = %d AND receiver_id = %d) OR (receiver_id = %d AND sender_id = %d)) " +
					"AND (flags & %d) != 0 AND (flags & 4) = 0 ORDER BY id DESC LIMIT %s",
					UserID,
					partnerId,
					UserID,
					partnerId,
					ConversationFlag.Private.getValue(),
					limiter);

			// Ends with a slash so the timestamp can be appended once the local rows are known.
			syncUrl = String.format(Locale.UK, "/conversation/%d/with/%d/timestamp/", UserID, partnerId);
		} else {
			ModelDevice device = ModelDevice.getOfflineDevice();

			sql = String.format(Locale.UK, "SELECT * FROM conversations WHERE (sender_device_uid = '%s' OR receiver_device_uid = '%s') " +
					"AND (flags & %d) != 0 AND (flags & 4) = 0 ORDER BY id DESC LIMIT %s",
					device.DeviceUID,
					device.DeviceUID,
					ConversationFlag.Private.getValue(),
					limiter);

			syncUrl = String.format(Locale.UK, "/conversation/anonymous/%s/all/timestamp/", device.DeviceUID);
		}

		// Copied to a final variable so the anonymous callback can read it.
		final String basePath = syncUrl;

		DatabaseManager.getInstance().queryListAsync(sql, new ModelConversation(), new DatabaseManager.ListCallback<ModelConversation>() {
			public void onResult(List<ModelConversation> result) {
				if (page == 0) {
					// Unlike loadInbox, this takes the last row of the page, which is the oldest
					// of at most ten. Its timestamp, not the newest one, is appended to the path.
					String CreatedAt = result.size() > 0 ? result.get(result.size() - 1).CreatedAt : "0000-00-00 00:00:00";
					String timestampUrl = String.format(Locale.UK,"%s%s", basePath, CreatedAt);

					ApiClient.getInstance().fetchWithFallback(timestampUrl, ModelConversation[].class, new ResponseListener<ModelConversation[]>() {
						public void onResponseSuccess(ModelConversation[] response) {
						// run in transformer
						}

						public void onResponseError(ModelError error) {
							EventBus.getInstance().dispatch(SectionType.Conversation, MessageStatus.SyncFailed.getValue(), error);
						}
					}, new ResponseTransformer<ModelConversation[]>() {
						ArrayList<ModelConversation> inserted;
						ArrayList<ModelConversation> updated;

						public ModelConversation[] transform(ModelConversation[] response) {
							inserted = new ArrayList<ModelConversation>();
							updated = new ArrayList<ModelConversation>();

							DatabaseManager.getInstance().syncRecordsBlocking("conversations", null, response, inserted, updated);

							return response;
						}

						public void onComplete() {
							EventBus.getInstance().dispatch(SectionType.Conversation,
									MessageStatus.Synced.getValue(),
									ConversationLoad.createRefresh(inserted, updated, partnerId));
						}
					});
				}

				EventBus.getInstance().dispatch(SectionType.Conversation,
						MessageStatus.Local.getValue(),
						ConversationLoad.createRefresh(result, page, partnerId));
			}
		});
	}

	public ModelConversation sendMessage(final String message, final long partnerId, final boolean isGlobal) {
		// Local placeholder returned to the caller before the request finishes; the send events
		// pair it with the server's copy or with the error.
		final ModelConversation conversation = new ModelConversation(message);
		// Both send methods pass a null anonymous ID, so the path here always contains "/to/"
		// followed by partnerId.
		final String requestPath = buildConversationPath(null, partnerId, isGlobal);

		// The listener is raw, so the response arrives as Object and is cast to ModelConversation.
		ApiClient.getInstance().post(requestPath, buildMessageParams(message, false), ModelConversation.class, new ResponseListener() {
			public void onResponseSuccess(Object response) {
				onMessageSent((ModelConversation) response);
			}

			public void onMessageSent(ModelConversation response) {
				EventBus.getInstance().dispatch(SectionType.Conversation, MessageStatus.MessageSent.getValue(), new ConversationSendState(response, conversation));
			}

			public void onResponseError(ModelError error) {
				EventBus.getInstance().dispatch(SectionType.Conversation, MessageStatus.MessageSentFailed.getValue(), new ConversationSendState(conversation, error));
			}
		});

		return conversation;
	}

	public ModelConversation sendImage(File file, final long partnerId, final boolean isGlobal) {
		// Built with the boolean constructor instead of a message text.
		final ModelConversation conversation = new ModelConversation(true);
		final String requestPath = buildConversationPath(null, partnerId, isGlobal);

		// The file and the form fields are handed to downloadFile. The message field is an empty
		// string and the flags carry the Image value.
		ApiClient.getInstance().downloadFile(requestPath, file, ModelConversation.class, buildMessageParams("", true), new ResponseListener() {
			public void onResponseSuccess(Object response) {
				onMessageSent((ModelConversation) response);
			}

			public void onMessageSent(ModelConversation response) {
				EventBus.getInstance().dispatch(SectionType.Conversation, MessageStatus.MessageSent.getValue(), new ConversationSendState(response, conversation));
			}

			public void onResponseError(ModelError error) {
				EventBus.getInstance().dispatch(SectionType.Conversation, MessageStatus.MessageSentFailed.getValue(), new ConversationSendState(conversation, error));
			}
		});

		return conversation;
	}

	/**
	 * Example: logged in as user 7 with partner 12 and isGlobal true gives
	 * "/conversation/7/to/12/global". Logged out with device UID abc gives
	 * "/conversation/anonymous/abc/to/12", because mode 1 drops the global or private suffix.
	 */
	private String buildConversationPath(String anonymousId, long partnerId, boolean isGlobal) {
		String format, format2;
		int mode = 0;

		if (AccountManager.getInstance().isLoggedIn()) {
			// User mode
			format = String.format(Locale.UK, "%s%d",
					"/conversation/",
					AccountManager.getInstance().getUser().ID);
		} else {
			mode = 1;
			format = String.format(Locale.UK, "%sanonymous/%s",
					"/conversation/",
					ModelDevice.getOfflineDevice().DeviceUID);
		}

		// An anonymous partner also switches to mode 1, so no suffix is added even for a logged-in
		// user.
		if (anonymousId != null) {
			// With anonymous
			format2 = String.format(Locale.UK, "%s/anonymous/%s",
					format,
					anonymousId);
			mode = 1;
		} else {
			// With a user
			format2 = String.format(Locale.UK, "%s/to/%d",
					format,
					partnerId);
		}

		if (mode == 0) {
			if (isGlobal) {
				// Global
				format = String.format(Locale.UK, "%s/global", format2);
			} else {
				format = String.format(Locale.UK, "%s/private", format2);
			}
		} else {
			format = format2;
		}

		return format;
	}

	private HashMap<String, String> buildMessageParams(String message, boolean isImage) {
		HashMap<String, String> params = new HashMap<String, String>();

		// A null message leaves the field out, while an empty one is still sent.
		if (message != null)
			params.put("message", message);

		// Flags are sent as text: the Image flag value for images, "0" otherwise.
		if (isImage)
			params.put("flags", String.valueOf(ConversationFlag.Image.getValue()));
		else
			params.put("flags", "0");

		return params;
	}

	static class InstanceHolder {
		static final ConversationRepository INSTANCE = new ConversationRepository();
	}
}
