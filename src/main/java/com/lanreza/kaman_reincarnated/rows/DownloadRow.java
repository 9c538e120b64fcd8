/*
 * Shows one download's title, status text, progress bar and pause/resume and restart buttons. They
 * are kept current in two ways: a full redraw from DownloadRowData.Download.Status on each bind,
 * and DownloadStatusListener callbacks from DownloadManager, registered per StudymapID.
 * PrepareWithParams unregisters the row from the previous data's study map before it takes the new
 * data, so a recycled row stops reacting to its old download. Button taps change no views
 * themselves; they ask DataSource.Listener to pause, resume or restart.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.events.DownloadState;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.download.DownloadManager;
import com.lanreza.kaman_reincarnated.download.DownloadStatusListener;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelDownload;
import com.lanreza.kaman_reincarnated.models.ModelError;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLinearRow;

public class DownloadRow extends KamanLinearRow<DownloadRowData> implements DownloadStatusListener
{
	
	/********************************************** Interfaces *******************************************/
	public interface DownloadRowEventListener {
		void onRequestedPause(DownloadRow row, DownloadRowData data);
		
		void onRequestedResume(DownloadRow row, DownloadRowData data);
		
		void onRequestedRestart(DownloadRow row, DownloadRowData data);
	}
	
	/********************************************** Variables ********************************************/
	////////////////////////////////////////////// Views /////////////////////////////////////////////////
	private TextView			TitleView;
	private TextView			StatusView;
	private ProgressBar			ProgressView;
	private ImageView			BtnPauseResume;
	private ImageView			BtnRestart;
	
	
	@Override
	public void PrepareWithParams(Row Params)
	{
		
		// On the first bind DataSource is still null, so there is nothing to unregister.
		if (DataSource != null) {
			DownloadManager.getInstance().removeStudyMapListener(DataSource.Download.StudymapID, this);
		}
		DataSource = (DownloadRowData) Params;
		UpdateRowFromDataSource();
	}
	
	
	@Override
	public void _UpdateRowFromDataSource()
	{
		TitleView.setText(DataSource.Download.Title);
		
		// Each status touches only some views. Queued leaves ProgressView as it was, and
		// an unlisted status changes only the title.
		if (DataSource.Download.Status == DownloadState.Downloading.getValue()) {
			StatusView.setText(ArabicShaper.shape("در حال دانلود"));
			ProgressView.setVisibility(VISIBLE);
			BtnPauseResume.setVisibility(VISIBLE);
			BtnPauseResume.setImageResource(R.drawable.smt_pause);
		} else if (DataSource.Download.Status == DownloadState.Paused.getValue()) {
			StatusView.setText(ArabicShaper.shape("متوقف شده"));
			ProgressView.setVisibility(VISIBLE);
			BtnPauseResume.setVisibility(VISIBLE);
			BtnPauseResume.setImageResource(R.drawable.smt_resume);
		} else if (DataSource.Download.Status == DownloadState.Queued.getValue()) {
			StatusView.setText(ArabicShaper.shape("در صف دانلود"));
			BtnPauseResume.setVisibility(INVISIBLE);
		} else if (DataSource.Download.Status == DownloadState.Finished.getValue()) {
			StatusView.setText(ArabicShaper.shape("اتمام دانلود"));
			ProgressView.setVisibility(INVISIBLE);
			BtnPauseResume.setVisibility(INVISIBLE);
		}
		// Every refresh calls addStudyMapListener again, keyed by the StudymapID of the current
		// data.
		DownloadManager.getInstance().addStudyMapListener(DataSource.Download.StudymapID, this);
	}
	
	
	@Override
	public void GrabChildren()
	{
		TitleView = (TextView) findViewById(R.id.nc_download_row_title);
		StatusView = (TextView) findViewById(R.id.nc_download_row_status);
		ProgressView = (ProgressBar) findViewById(R.id.nc_download_progress);
		BtnPauseResume = (ImageView) findViewById(R.id.nc_download_row_pause_resume);
		BtnRestart = (ImageView) findViewById(R.id.nc_download_row_restart);
		
		BtnPauseResume.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (DataSource.Listener != null) {
					// Queued counts as resumable along with Paused. A tap while Downloading asks
					// to pause, and Finished or any other status sends nothing.
					if (DataSource.Download.Status == DownloadState.Paused.getValue() || DataSource.Download.Status == DownloadState.Queued.getValue()) {
						DataSource.Listener.onRequestedResume(DownloadRow.this, DataSource);
					} else if (DataSource.Download.Status == DownloadState.Downloading.getValue()) {
						DataSource.Listener.onRequestedPause(DownloadRow.this, DataSource);
					}
				}
			}
		});
		
		BtnRestart.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (DataSource.Listener != null) {
					// Restart is forwarded whatever the current status is.
					DataSource.Listener.onRequestedRestart(DownloadRow.this, DataSource);
				}
			}
		});
		
		
	}
	
	
	public DownloadRow(Context context)
	{
		super(context);
	}
	
	
	public DownloadRow(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	
	/**
	 * A queued event leaves the views as they are.
	 */
	@Override
	public void onDownloadQueued(ModelDownload download)
	{
	}
	
	
	/**
	 * The callbacks change only views, not DataSource.Download.Status, so tap handling still
	 * decides from the status held in the data.
	 */
	@Override
	public void onDownloadStarted(ModelDownload download)
	{
		BtnPauseResume.setVisibility(VISIBLE);
		BtnPauseResume.setImageResource(R.drawable.smt_pause);
		StatusView.setText(ArabicShaper.shape("در حال دانلود"));
		ProgressView.setVisibility(VISIBLE);
	}
	
	
	@Override
	public void onDownloadPaused(ModelDownload download)
	{
		BtnPauseResume.setVisibility(VISIBLE);
		BtnPauseResume.setImageResource(R.drawable.smt_resume);
		StatusView.setText(ArabicShaper.shape("متوقف شده"));
	}
	
	
	@Override
	public void onDownloadFinished(ModelDownload download)
	{
		StatusView.setText(ArabicShaper.shape("اتمام دانلود"));
		BtnPauseResume.setVisibility(INVISIBLE);
		ProgressView.setVisibility(INVISIBLE);
	}
	
	
	@Override
	public void onDownloadProgress(ModelDownload download, float progress)
	{
		// The fraction is scaled by 100 and truncated: 0.42 sets the bar to 42, and 0.999 gives
		// 99.
		ProgressView.setProgress((int) (progress * 100.0f));
	}
	
	
	@Override
	public void onDownloadFailed(ModelDownload download, ModelError error)
	{
		// A failure replaces only the status text; the button and bar keep whatever the last event
		// left.
		StatusView.setText(ArabicShaper.shape("خطایی رخ داده!"));
	}
}
