/*
 * Carries a ModelDownload and an optional event listener for one DownloadRow, using the
 * row_download layout. ApplyUpdatesFromRowData takes only the new Download and keeps this object's
 * Listener.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelDownload;

public class DownloadRowData extends Row<DownloadRowData>
{
	
	/********************************************** Variables ********************************************/
	public DownloadRow.DownloadRowEventListener	Listener	= null;
	public ModelDownload						Download;
	
	
	@Override
	public void ApplyUpdatesFromRowData(DownloadRowData Data)
	{
		Download = Data.Download;
	}
	
	
	public DownloadRowData(long id, DownloadRow.DownloadRowEventListener listener, ModelDownload download)
	{
		super(id, R.layout.row_download);
		Listener = listener;
		Download = download;
		// The row as a whole is not clickable; interaction goes through the row's own buttons.
		this.isClickable = false;
	}
}
