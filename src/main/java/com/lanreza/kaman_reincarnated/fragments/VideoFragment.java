/*
 * Plays one study map's video in a SurfaceView, either from a local copy or streamed from a server
 * URL at the chosen quality, inside a toolbox host or as a fullscreen item. onCreateView creates
 * and prepares the MediaPlayer, or takes one handed over by withPlayer. The surface callbacks
 * attach the display and start playback once the player is prepared. A ticker on the main thread
 * runs every two seconds and pushes watch progress into a usage event and into the study map's
 * visit percent. A quality change goes through StudymapRepository: the listener callbacks
 * onQualities or onError follow fetchDownloadSizes, and a chosen quality resets the player to a
 * new stream. Toggling fullscreen builds a second fragment that shares the same player and
 * prepared flag, and onDestroy releases the player only when it is not that shared fullscreen
 * case.
 */
package com.lanreza.kaman_reincarnated.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.crash.FirebaseCrash;
import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.education.StudymapRepository;
import com.lanreza.kaman_reincarnated.education.UsageEventRepository;
import com.lanreza.kaman_reincarnated.results.QualityListener;
import com.lanreza.kaman_reincarnated.activity.Application;
import com.lanreza.kaman_reincarnated.activity.toolbox.ActionBarListener;
import com.lanreza.kaman_reincarnated.activity.toolbox.EditableItem;
import com.lanreza.kaman_reincarnated.activity.toolbox.Labeled;
import com.lanreza.kaman_reincarnated.activity.toolbox.NemoActionBar;
import com.lanreza.kaman_reincarnated.activity.toolbox.ToolboxCallback;
import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.core.AppSettings;
import com.lanreza.kaman_reincarnated.core.OfflineStorage;
import com.lanreza.kaman_reincarnated.core.SavedStateHolder;
import com.lanreza.kaman_reincarnated.core.events.VisitStatus;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.core.util.DialogFactory;
import com.lanreza.kaman_reincarnated.fragments.toolbox.BaseToolboxItem;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment.ViewMode;
import com.lanreza.kaman_reincarnated.models.ModelError;
import com.lanreza.kaman_reincarnated.models.ModelQuality;
import com.lanreza.kaman_reincarnated.models.ModelStudyMap;
import com.lanreza.kaman_reincarnated.models.ModelUsageEvent;
import com.lanreza.kaman_reincarnated.models.UsageModels.VideoWatchedReport;
import com.lanreza.kaman_reincarnated.rows.custom_views.CustomMediaController;

import java.io.IOException;

public class VideoFragment extends BaseToolboxItem
        implements SurfaceHolder.Callback, View.OnTouchListener, MediaController.MediaPlayerControl, QualityListener, Labeled, CustomMediaController.CustomMediaControllerListener {
    /**
     * The caller sets this before the view is created, as onFullscreenToggled does. Outside
     * fullscreen, a null value makes onCreateView return the bare layout with no player or ticker.
     */
    public ModelStudyMap studyMap;
    /**
     * Set true by onPrepared and false again when a new quality is chosen. It gates playback
     * start, pausing and controller toggling, and it is copied to the fullscreen fragment so that
     * fragment does not prepare the player again.
     */
    public boolean prepared;
    /**
     * Created by the first startPlayback and raised by the ticker as progress grows. On completion
     * it is finalized and nulled, so the next start begins a fresh report.
     */
    public VideoWatchedReport watchReport;
    protected ToolboxCallback host;
    protected ViewGroup rootView;
    protected SurfaceView surfaceView;
    protected CustomMediaController mediaController;
    protected ProgressBar spinner;
    /**
     * Last percentage from the buffering listener, served to the controller by
     * getBufferPercentage; it stays 0 until the first update.
     */
    protected int bufferPercent;

    protected Handler handler;
    protected MediaPlayer mediaPlayer;
    /**
     * Reschedules itself every 2000 ms whether or not the video is playing. It stops only when
     * onDestroyView removes it from the handler.
     */
    protected Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (VideoFragment.this.mediaPlayer != null && VideoFragment.this.mediaPlayer.isPlaying()) {
                // Playing time is approximated by adding the tick interval in seconds, not
                // measured from the player.
                VideoFragment.this.watchedSeconds += 2;
                // Fraction of the video reached, from 0 to 1. For example, a position of 30000 ms
                // in a 120000 ms video gives 0.25, which is 25 percent.
                float visitPercent = ((float) VideoFragment.this.mediaPlayer.getCurrentPosition() / VideoFragment.this.mediaPlayer.getDuration());
                // The report only moves forward. If the report holds 25 and a backward seek puts
                // the player at 20 percent, nothing is saved.
                if (watchReport != null && visitPercent * 100 > watchReport.Data.Percent) {
                    // The cast truncates, so 0.259 becomes 25 rather than 26.
                    watchReport.Data.Percent = (int) (visitPercent * 100);
                    watchReport.Data.Seconds = watchedSeconds;
                    watchReport.UpdateDataString();
                    UsageEventRepository.getInstance().saveEventAndSync(watchReport, false);
                }
                // The study map's stored visit percent is likewise only raised, then the visible
                // row is refreshed from its data source when a presenter view exists.
                if (VideoFragment.this.studyMap.VisitPercent < visitPercent * 100) {
                    StudymapRepository.getInstance().setVisitPercent(studyMap, (int) (visitPercent * 100));
                    if (studyMap.ViewDataSource != null && studyMap.ViewDataSource.isPresenterViewAvailable()) {
                        studyMap.ViewDataSource.getPresenterView().UpdateRowFromDataSource();
                    }
                }
            }
            // Rescheduling from inside run keeps the loop alive. onDestroyView breaks it by
            // removing the callback and nulling the handler.
            VideoFragment.this.handler.postDelayed(VideoFragment.this.progressTicker, 2000);
        }
    };
    /**
     * Reset to 0 only when startPlayback creates a new report, so pausing and resuming keeps
     * counting.
     */
    protected int watchedSeconds;
    /**
     * Shown while download sizes are fetched; onQualities or onError dismisses it and clears the
     * field.
     */
    protected AlertDialog progressDialog;

    @Override
    public String getLabel() {
        return "Video " + (studyMap != null ? studyMap.Title + ":" + studyMap.Abstract : "");
    }

    /**
     * Lets a new fragment reuse a running player, so playback continues across the fullscreen
     * switch; onCreateView then skips creating and loading its own player.
     */
    public VideoFragment withPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view mode is restored first because every getItemState check below depends on it.
        super.restoreViewMode(savedInstanceState);
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_video, container, false);
        // Only the embedded mode sets up the title, description and action bar listener; the
        // fullscreen mode just disables itself.
        if (getItemState() != ViewMode.Fullscreen) {
            if (studyMap == null) {
                return rootView;
            }
            if (studyMap.Title == null)
                studyMap.Title = ArabicShaper.shape("ویدئو");
            // The quality setting is appended to the title only when the video will be streamed,
            // that is, when no local or offline copy exists.
            setTitle(ArabicShaper.shape(!studyMap.isLocalAvailable() && !studyMap.isOfflineFound ? (studyMap.Title + " (" + AppSettings.getInstance().getVideoQuality() + ")") : studyMap.Title), false);
            setSubtitle("{fa-remove}");
            if (!studyMap.isLocalAvailable())
                setDescription("{fa-tv}");
            else setDescription(null);
            setBackgroundColor(Color.WHITE);
            // Detaching the action bar starts the same quality fetch as onQualityChangeRequested,
            // and its results come back through onQualities or onError.
            getHostActivity().setActionBarListener(new ActionBarListener() {
                @Override
                public void onAttach(NemoActionBar actionBar) {
                    getHostActivity().showToolbox();
                }

                @Override
                public void onDetach(NemoActionBar actionBar) {
                    progressDialog = DialogFactory.showProgressDialog(getActivity());
                    StudymapRepository.getInstance().setListener(VideoFragment.this);
                    StudymapRepository.getInstance().fetchDownloadSizes(studyMap);
                }

                @Override
                public void onMenuButtonClick(NemoActionBar actionBar, String itemKey) {

                }

                @Override
                public ViewMode getItemState() {
                    return VideoFragment.this.getItemState();
                }
            });
            setIconResId(Color.BLACK);
            setBadge(Color.WHITE);
        } else setEnabled(false);
        // The ticker is bound to the main looper, and its first run comes two seconds after the
        // view is created.
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(progressTicker, 2000);
        surfaceView = (SurfaceView) rootView.findViewById(R.id.fragment_video_surface);
        spinner = (ProgressBar) rootView.findViewById(R.id.fragment_video_spinner);
        // Both z-order calls put the video surface above the rest of the window, so it is not
        // hidden behind the fragment's other views.
        surfaceView.setZOrderMediaOverlay(true);
        surfaceView.setZOrderOnTop(true);
        surfaceView.getHolder().addCallback(this);
        // Before API 11 a SurfaceView used for video had to be given the push-buffers type
        // explicitly.
        if (Build.VERSION.SDK_INT < 11) {
            surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        rootView.setOnTouchListener(this);
        // A player handed over through withPlayer already has its data source and may already be
        // prepared, so only a missing player is created here.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            prepared = false;
            try {
                // Local copy if there is one, otherwise stream from the server
                if ((studyMap.isLocalAvailable() || studyMap.isOfflineFound)) {
                    Uri myUri = Uri.parse(OfflineStorage.getInstance().getLocalFile(studyMap).getPath());
                    mediaPlayer.setDataSource(getActivity(), myUri);
                } else {
                    String mediaUria = ApiClient.getInstance().buildVideoDownloadUrl(studyMap.ID, AppSettings.getInstance().getVideoQuality());
                    Uri myUri = Uri.parse(mediaUria);
                    mediaPlayer.setDataSource(getActivity(), myUri);
                }
            } catch (IOException e) {
                Log.e("Nemo", "IO Exception when preparing media player: " + e.getLocalizedMessage());
                DialogFactory.showMessageDialog(getActivity(),
                        ArabicShaper.shape("خطا!"),
                        ArabicShaper.shape("خطایی در بازشدن فایل صورت گرفت. دوباره تلاش کنید یا فایل را دوباره دانلود کنید"),
                        null);
                return rootView;
            }
        }
        // Preparation is asynchronous, and this callback is the point where the spinner is hidden
        // and playback begins.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (spinner.getVisibility() == View.VISIBLE)
                    spinner.setVisibility(View.INVISIBLE);
                startPlayback();

            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                VideoFragment.this.bufferPercent = percent;
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int arg1, int arg2) {
                // The player's error codes are joined with login, free view, local copy, host and
                // view mode flags, separated by colons, so the analytics hit and the crash log
                // carry the context.
                String err = "Playback Failed: " + AccountManager.getInstance().isLoggedIn() + ":" + studyMap.isFreeView() + ":" + studyMap.isLocalAvailable() + ":" + getHostActivity().isEnabled() + ":" + getItemState() + ":" + arg1 + ":" + arg2 + ":";
                Application.tracker.send(new HitBuilders.ExceptionBuilder()
                        .setDescription(err)
                        .setFatal(false)
                        .build());
                FirebaseCrash.log(err);
                DialogFactory.showMessageDialog(getActivity(),
                        ArabicShaper.shape("خطا!"),
                        ArabicShaper.shape("خطا در اتصال لطفا مجدد تلاش کنید."),
                        null);
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener after this error.
                return true;
            }
        });
        // Empty for now; startPlayback replaces it with a listener that finalizes the watch
        // report.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer arg0) {
            }
        });

        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                resizeVideo(mp, width, height);
            }
        });
        // Returning false leaves every info event unhandled.
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });

        // The player is prepared here in every case except fullscreen with the host disabled and a
        // local copy. That case is left to surfaceCreated, which prepares once the surface exists.
        if (!prepared) {
            // Set the audio stream type to music.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (getHostActivity().isEnabled() || getItemState() != ViewMode.Fullscreen || !studyMap.isLocalAvailable()) {
                mediaPlayer.prepareAsync();
            }
        } else spinner.setVisibility(View.INVISIBLE);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The study map is kept under the "VideoFragment" tag so it can be restored; onDestroy
        // removes the tag when it releases the player.
        SavedStateHolder.getInstance().saveTag("VideoFragment").addObject(studyMap);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            getHostActivity().setToolboxVisible(false);
            getHostActivity().updateActionBar((EditableItem) this, false);
            // A new controller is built on every resume. It drives this fragment through
            // MediaPlayerControl, and its first argument tells it whether the video is streamed.
            mediaController = new CustomMediaController(getActivity());
            mediaController.setMediaPlayer(this);
            mediaController.PrepareMediaPlayer(!studyMap.isLocalAvailable() && !studyMap.isOfflineFound, getHostActivity().isEnabled());
            mediaController.Listener = this;
            mediaController.setAnchorView(rootView);
        } catch (Exception ex) {
            Application.reportException(ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops quality results from reaching a paused fragment.
        StudymapRepository.getInstance().clearListener(this);
        if (mediaPlayer == null) return;
        // The display is detached because the surface may go away while paused; surfaceCreated or
        // surfaceChanged attaches it again.
        mediaPlayer.setDisplay(null);
        // Only a prepared player is paused, since pausing a MediaPlayer that has not finished
        // preparing is an invalid state.
        if (prepared) {
            mediaPlayer.pause();
            if (mediaController != null) {
                mediaController.setEnabled(false);
                if (mediaController.isShowing()) mediaController.hide();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is kept only when this fragment is fullscreen and the host is enabled. A
        // fullscreen fragment gets its player from withPlayer, and the fragment that opened it
        // still holds the same instance.
        if (!(getItemState() == ViewMode.Fullscreen) || !getHostActivity().isEnabled()) {
            if (mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = null;
            SavedStateHolder.getInstance().removeTag("VideoFragment");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mediaController != null) {
            mediaController.setEnabled(false);
            mediaController.hide();
        }
        if (handler != null) {
            // Removing the callbacks ends the two-second ticker; nulling the handler makes a
            // second onDestroyView skip this step.
            handler.removeCallbacks(progressTicker);
            handler = null;
        }
        // A study map flagged for clearing has its offline copy deleted once the video stops being
        // displayed.
        if (studyMap != null && studyMap.isClearNeededOnEndDisplay)
            OfflineStorage.getInstance().deleteStudyMap(studyMap);
        mediaController = null;
        rootView.setOnTouchListener(null);
        if (surfaceView != null) surfaceView.setVisibility(View.GONE);
    }

    @Override
    public void onQualityChangeRequested() {
        // The results arrive asynchronously in onQualities or onError, and both dismiss this
        // dialog.
        progressDialog = DialogFactory.showProgressDialog(getActivity());
        StudymapRepository.getInstance().setListener(this);
        StudymapRepository.getInstance().fetchDownloadSizes(studyMap);
    }

    @Override
    public void onFullscreenToggled() {
        if (getItemState() == ViewMode.Fullscreen) {
            // A fullscreen fragment closes itself, and the embedded fragment still holds the
            // shared player.
            getHostActivity().dismiss();
        } else {
            // The new fragment shares the player and its prepared flag, so it can resume in
            // surfaceCreated without loading the video again.
            VideoFragment nf = new VideoFragment().withPlayer(mediaPlayer);
            nf.studyMap = studyMap;
            nf.prepared = prepared;
            getHostActivity().showFullscreenFragment(nf, 0, null);
        }
    }

    @Override
    public void onQualities(final ModelQuality[] qualities) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // A null list only dismisses the progress dialog, and the current playback continues.
        if (qualities != null) {
            DialogFactory.showVideoQualityDialog(getActivity(), qualities,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int index) {
                            try {
                                // reset returns the player to the idle state. Clearing prepared
                                // stops the surface callbacks and touches from starting playback
                                // or showing the controller until onPrepared fires again.
                                prepared = false;
                                mediaPlayer.reset();
                                spinner.setVisibility(View.VISIBLE);
                                // The chosen quality is saved as the setting, so later titles and
                                // stream URLs use it.
                                AppSettings.getInstance().setVideoQuality(qualities[index].QualityKey);
                                setTitle(ArabicShaper.shape(studyMap.Title + " (" + qualities[index].QualityKey + ")"), false);

                                getHostActivity().updateActionBar((EditableItem) VideoFragment.this, false);
                                if (mediaController != null && mediaController.isShowing())
                                    mediaController.hide();
                                // The new source is always the server URL at the chosen quality,
                                // even if a local copy exists.
                                mediaPlayer.setDataSource(getActivity().getApplicationContext(), Uri.parse(ApiClient.getInstance().buildVideoDownloadUrl(studyMap.ID, qualities[index].QualityKey)));
                                mediaPlayer.prepareAsync();
                            } catch (IOException el) {
                                Log.e("Nemo", "IO Exception when preparing media player: " + el.getLocalizedMessage());
                                spinner.setVisibility(View.INVISIBLE);
                                DialogFactory.showMessageDialog(getActivity(),
                                        ArabicShaper.shape("خطا!"),
                                        ArabicShaper.shape("خطا در اتصال لطفا مجدد تلاش کنید."),
                                        null);
                            }
                        }
                    });
        }
    }

    @Override
    public void onError(ModelError error) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        DialogFactory.showErrorDialog(getActivity(), error);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The controller toggles only after preparation. Returning false leaves the touch event
        // unconsumed.
        if (mediaController != null && prepared) {
            if (mediaController.isShowing())
                mediaController.hide();
            else mediaController.show();
        }
        return false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("NEMO", "Surface created");
        // The display is attached first. A player that is already prepared, whether handed over or
        // coming back from a pause, restarts right away.
        mediaPlayer.setDisplay(holder);
        if (prepared)
            startPlayback();
        else if ((studyMap.isLocalAvailable() || studyMap.isOfflineFound) && !getHostActivity().isEnabled() && getItemState() == ViewMode.Fullscreen) {
            try {
                mediaPlayer.prepareAsync();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A surface change re-attaches the display and restarts a prepared player.
        mediaPlayer.setDisplay(holder);
        if (prepared)
            startPlayback();
    }

    /**
     * Scales the surface to fit the root view while keeping the video's aspect ratio. For example,
     * a 1280x720 video in a 1080x1920 root gives ratios of 0.84375 and 2.67; the smaller one wins,
     * so the surface becomes 1080x607.
     */
    private void resizeVideo(MediaPlayer mp, int videoWidth, int videoHeight) {
        if (mp != null && videoWidth > 0 && videoHeight > 0) {
            ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
            float availableWidth = rootView.getWidth();
            float availableHeight = rootView.getHeight();
            float bitmapRatio = availableWidth / mp.getVideoWidth();
            bitmapRatio = Math.min(availableHeight / mp.getVideoHeight(), bitmapRatio);
            // A root view that is not laid out yet reports zero size, which would give a zero
            // ratio; falling back to 1 uses the video's own size instead.
            if (bitmapRatio == 0) bitmapRatio = 1;
            layoutParams.width = (int) (videoWidth * bitmapRatio);
            layoutParams.height = (int) (bitmapRatio * videoHeight);
            surfaceView.setLayoutParams(layoutParams);
            int pos = mp.getCurrentPosition();
            mp.seekTo(pos);
        }
    }

    @Override
    public void start() {
        if (mediaPlayer != null) mediaPlayer.start();
    }

    @Override
    public void pause() {
        if (mediaPlayer != null) mediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        // With no player this returns 1 instead of 0, and getCurrentPosition does the same.
        return (mediaPlayer != null) ? mediaPlayer.getDuration() : 1;
    }

    @Override
    public int getCurrentPosition() {
        return (mediaPlayer != null) ? mediaPlayer.getCurrentPosition() : 1;
    }

    @Override
    public void seekTo(int i) {
        if (mediaPlayer != null) mediaPlayer.seekTo(i);
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return bufferPercent;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // Returns 0 whether or not a player exists.
        return 0;
    }

    /**
     * Called from onPrepared and from both surface callbacks, so it can run many times for one
     * video. Only the first call creates the watch report, but each call installs the completion
     * listener again.
     */
    protected void startPlayback() {
        surfaceView.setZOrderOnTop(true);
        mediaPlayer.start();
        if (watchReport == null) {
            watchedSeconds = 0;
            watchReport = ModelUsageEvent.CreateWatchedVideo(studyMap.ID, 0, watchedSeconds);
            UsageEventRepository.getInstance().saveEventAndSync(watchReport, false);
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer arg0) {
                if (watchReport != null) {
                    watchReport.Data.Percent = 100;
                    watchReport.Data.Seconds = watchedSeconds;
                    watchReport.UpdateDataString();
                    // The final report is saved with saveEvent rather than saveEventAndSync,
                    // unlike the progress updates.
                    UsageEventRepository.getInstance().saveEvent(watchReport);
                    // Clearing the report means that replaying the video starts a new report with
                    // watchedSeconds back at 0.
                    watchReport = null;
                }
                // Finishing the video marks the study map's visit status as Old and refreshes its
                // row.
                StudymapRepository.getInstance().setVisitStatus(studyMap, VisitStatus.Old.getValue());
                if (studyMap.ViewDataSource != null && studyMap.ViewDataSource.isPresenterViewAvailable()) {
                    studyMap.ViewDataSource.getPresenterView().UpdateRowFromDataSource();
                }
            }
        });
    }

    /**
     * The activity is cast once and cached, so the host activity must implement ToolboxCallback or
     * the cast throws.
     */
    public ToolboxCallback getHostActivity() {
        if (host == null)
            host = (ToolboxCallback) getActivity();
        return host;
    }
}
