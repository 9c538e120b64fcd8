/*
 * Database callback for a room's conversation list that dispatches the local rows and, on the
 * first page, syncs newer rows from the server. Its page and receiverId fields must be set before
 * it is passed to a query, and both events are built with ConversationLoad.createOlder.
 */
package com.lanreza.kaman_reincarnated.education;

import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.core.DatabaseManager;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.events.MessageStatus;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.request.ResponseListener;
import com.lanreza.kaman_reincarnated.core.request.ResponseTransformer;
import com.lanreza.kaman_reincarnated.results.ConversationLoad;
import com.lanreza.kaman_reincarnated.models.ModelConversation;
import com.lanreza.kaman_reincarnated.models.ModelError;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class RoomConversationsCallback implements DatabaseManager.ListCallback<ModelConversation> {

	/**
	 * Package fields defaulting to 0, so a callback left unset behaves as page 0 for receiver 0.
	 */
	int page;
	long receiverId;

	@Override
	public void onResult(List<ModelConversation> result) {
		if (page == 0) {
			// Uses the first row's timestamp, or a fixed all-zero one when the list is empty.
			String CreatedAt = result.size() > 0 ? result.get(0).CreatedAt : "0000-00-00 00:00:00";
			// A logged-out user is sent as user 0 in the path.
			long UserID = AccountManager.getInstance().isLoggedIn() ? AccountManager.getInstance().getUser().ID : 0;

			String syncUrl = String.format(Locale.UK, "/conversation/%d/room/%d/timestamp/%s", UserID, receiverId, CreatedAt);

			ApiClient.getInstance().fetchWithFallback(syncUrl, ModelConversation[].class, new ResponseListener<ModelConversation[]>() {
				public void onResponseSuccess(ModelConversation[] response) {
					// run in transformer
				}

				public void onResponseError(ModelError error) {
					EventBus.getInstance().dispatch(SectionType.Conversation, MessageStatus.SyncFailed.getValue(), error);
				}
			}, new ResponseTransformer<ModelConversation[]>() {
				// Set in transform and read in onComplete, so they stay null until transform has
				// run.
				ArrayList<ModelConversation> inserted;
				ArrayList<ModelConversation> updated;

				public ModelConversation[] transform(ModelConversation[] response) {
					inserted = new ArrayList<>();
					updated = new ArrayList<>();

					// Merges the server rows into the conversations table and fills inserted and
					// updated with what changed.
					DatabaseManager.getInstance().syncRecordsBlocking("conversations", null, response, inserted, updated);

					return response;
				}

				public void onComplete() {
					EventBus.getInstance().dispatch(SectionType.Conversation,
							MessageStatus.Synced.getValue(),
							ConversationLoad.createOlder(inserted, updated, receiverId));
				}
			});
		}

		// Sent at once, while the page 0 sync may still be in flight.
		EventBus.getInstance().dispatch(SectionType.Conversation,
				MessageStatus.Local.getValue(),
				ConversationLoad.createOlder(result, page, receiverId));
	}
}
