/*
 * Carries the title, value and icon text for a TitleValueRow and converts to and from
 * server-described cells. FromHttpCell turns a cell's params into a row, and ForHttpValue reads
 * the value back from the row bound to a cell.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ahttpd.ModelHttpView;

public class TitleValueRowData extends Row<TitleValueRowData> {
	public String Title;
	public String Value;
	public String IconString;
	/**
	 * Passes the view class rather than a layout resource; TitleValueRow builds its children in
	 * init.
	 */
	public TitleValueRowData(int ID, String Title, String Value, String IconString) {
		super(ID, TitleValueRow.class);
		this.Title = Title;
		this.Value = Value;
		this.IconString = IconString;
	}
	/**
	 * Same as the constructor above, but also sets the inherited Order.
	 */
	public TitleValueRowData(int ID, String Title, String Value, String IconString, int order) {
		super(ID, TitleValueRow.class);
		this.Title = Title;
		this.Value = Value;
		this.IconString = IconString;
		this.Order = order;
	}
	@Override
	public void ApplyUpdatesFromRowData(TitleValueRowData other) {

	}
	/**
	 * Returns null unless the cell has title, value and awesome params, and every row made here
	 * has ID -10001. The awesome name is wrapped in braces, so "x" becomes "{x}". A zorder param,
	 * when present, must hold an Integer for the cast.
	 */
	public static TitleValueRowData FromHttpCell(ModelHttpView.Cell cell) {
		TitleValueRowData row = null;
		if (cell.Params.containsKey("title") && cell.Params.containsKey("value") && cell.Params.containsKey("awesome")) {
			row = new TitleValueRowData(-10001, cell.Params.get("title").toString(), cell.Params.get("value").toString(), "{" + cell.Params.get("awesome") + "}");
			if (cell.Params.containsKey("zorder")) {
				row.Order = (Integer)cell.Params.get("zorder");
			}
		}
		return row;
	}
	/**
	 * Returns "" when the cell's bound data is absent or is another row type; instanceof already
	 * rejects null.
	 */
	public static String ForHttpValue(ModelHttpView.Cell cell) {
		if (cell.DataSourceRef != null && cell.DataSourceRef instanceof TitleValueRowData) {
			TitleValueRowData row = (TitleValueRowData) cell.DataSourceRef;
			return row.Value;
		}
		return "";
	}
}
