/*
 * Collects rows through chained calls: addItem skips null rows, appendItem adds whatever it is
 * given, and getItems returns the list itself.
 */
package com.lanreza.kaman_reincarnated.fragments.toolbox;

import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;

import java.util.ArrayList;

/**
 * Utility class to store items
 */
public class ItemList {
	protected ArrayList<Row> items;

	public ItemList() {
		this.items = new ArrayList<Row>();
	}

	public ItemList addItem(Row flat) {
		if (flat != null)
			items.add(flat);
		return this;
	}

	public ItemList appendItem(Row flat) {
		items.add(flat);
		return this;
	}

	public ArrayList<Row> getItems() {
		return items;
	}
}
