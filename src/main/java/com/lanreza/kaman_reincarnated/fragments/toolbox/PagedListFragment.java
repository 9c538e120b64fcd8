/*
 * Keeps a list of rows built from models, plus a map from model ID to model so that later updates
 * can find the existing row. addItems appends a row for each model. updateItems patches known rows
 * in place, adds unknown models, and removes models whose row can no longer be built; it rebinds
 * and refreshes only when the list's membership changed. Both methods first reload the filter
 * settings from AccountManager, so createItem and bindItems see current values. Each kept model
 * points at its row through ViewDataSource.
 */
package com.lanreza.kaman_reincarnated.fragments.toolbox;

import com.lanreza.kaman_reincarnated.activity.toolbox.EditableItem;
import com.lanreza.kaman_reincarnated.core.events.PublishState;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class PagedListFragment<T extends ModelCore, Y extends Row> extends BaseToolboxFragment {
	protected int publishState;
	protected int sortMode;

	protected int ownerId;
	protected int categoryId;
	protected int cityId;

	protected HashMap<Long, T> itemsById = new HashMap<>();



	@Override
	public void onVisibilityChanged(boolean visible) {
		getHostActivity().updateActionBar((EditableItem) this, visible);
	}

	/**
	 * publishState is Sandbox only for a logged-in sandbox user. Logged-out users and all other
	 * users get Published.
	 */
	public void refreshSettings() {
		AccountManager manager = AccountManager.getInstance();
		this.cityId = manager.getProfileYear();
		this.categoryId = manager.getProfileField();
		this.ownerId = manager.getGender();
		this.sortMode = manager.getExams();

		if (!manager.isLoggedIn()) {
			this.publishState = PublishState.Published.getValue();
		} else {
			if (manager.getUser().isSandbox()) {
				this.publishState = PublishState.Sandbox.getValue();
			} else {
				this.publishState = PublishState.Published.getValue();
			}
		}
	}


	public abstract Y createItem(T model);

	public abstract void bindItems(ArrayList<Row> items, boolean append);

	protected boolean addItems(List<T> models) {
		ArrayList<Row> items = getItems2();

		// first refresh current settings
		refreshSettings();

		for (T model : models) {
			Y item = createItem(model);


			// A null from createItem skips the model, so it is neither mapped nor shown.
			if (item != null) {
				model.ViewDataSource = item;
				itemsById.put(model.ID, model);
				items.add(item);
			}
		}

		// Here bindItems always runs with append true and is followed by a refresh, unlike
		// updateItems.
		bindItems(items, true);
		

		refreshItems();

		return true;
	}


	protected boolean updateItems(List<T> modelsAdded, List<T> modelsUpdated) {
		// First we update items if we have any
		boolean hasItemChanged = false;
		ArrayList<Row> items = getItems2();


		// refresh current settings
		refreshSettings();

		if (modelsUpdated != null && modelsUpdated.size() > 0) {

			for (T model : modelsUpdated) {

				T originalItem = itemsById.get(model.ID);

				Y item = createItem(model);


				// For an updated model, a null row means the model should be removed; a non-null
				// row means it is patched or added.
				if (item != null) {

					// A patch in place leaves hasItemChanged false, so bindItems and refreshItems
					// are skipped, and only a presenter view that is currently bound redraws
					// itself.
					if (originalItem != null) {
						// do update on original item
						originalItem.ApplyUpdatesFromModel(model);

						// do update on presenter item
						originalItem.ViewDataSource.ApplyUpdatesFromRowData(item);

						// if currently its connected to a view, update that as well
						if (originalItem.ViewDataSource.isPresenterViewAvailable()) {
							originalItem.ViewDataSource.getPresenterView().UpdateRowFromDataSource();
						}
					} else {
						// model doesn't exist yet, add it
						model.ViewDataSource = item;
						itemsById.put(model.ID, model);
						items.add(item);
						hasItemChanged = true;
					}
				} else {
					// remove the item
					if (originalItem != null) {
						itemsById.remove(originalItem.ID);
						items.remove(originalItem.ViewDataSource);
						originalItem.ViewDataSource = null;
						hasItemChanged = true;
					}
				}
			}
		}

		if (modelsAdded != null && modelsAdded.size() > 0) {

			for (T model : modelsAdded) {
				Y item = createItem(model);
				if (item != null) {
					model.ViewDataSource = item;
					itemsById.put(model.ID, model);
					items.add(item);
				}
			}
			// Set whenever modelsAdded is non-empty, even if createItem returned null for all of
			// them.
			hasItemChanged = true;
		}

		if (hasItemChanged) {
			// Example: with one updated model whose ID is already mapped and one whose ID is not,
			// the first is patched and the second is added, so this rebind runs with append false.
			bindItems(items, false);
			
			
			refreshItems();
		}

		return hasItemChanged;
	}

}
