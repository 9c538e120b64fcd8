/*
 * Shows a study's locally stored PDF, either inside the toolbox or as a fullscreen copy, and
 * reports how far and how long it was read. onCreateView restores the study and page from
 * SavedStateHolder when none was set. It also starts a main-thread ticker that adds two seconds to
 * secondsWatched every two seconds. onResume installs the action bar listener, rebuilds the PDF
 * view after a fullscreen round trip, and loads the file at startPage; each page change updates
 * the watched report and may raise the study's visit percent. Detaching the action bar launches a
 * fullscreen copy at the current page, and its result sets needsRecreate.
 */
package com.lanreza.kaman_reincarnated.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.activity.toolbox.ActionBarListener;
import com.lanreza.kaman_reincarnated.activity.toolbox.ConditionCheck;
import com.lanreza.kaman_reincarnated.activity.toolbox.IntentCallback;
import com.lanreza.kaman_reincarnated.activity.toolbox.Labeled;
import com.lanreza.kaman_reincarnated.activity.toolbox.NemoActionBar;
import com.lanreza.kaman_reincarnated.activity.toolbox.KamanCoreActivity;
import com.lanreza.kaman_reincarnated.core.OfflineStorage;
import com.lanreza.kaman_reincarnated.core.SavedStateHolder;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.core.util.DialogFactory;
import com.lanreza.kaman_reincarnated.education.StudymapRepository;
import com.lanreza.kaman_reincarnated.education.UsageEventRepository;
import com.lanreza.kaman_reincarnated.fragments.toolbox.BaseToolboxItem;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment;
import com.lanreza.kaman_reincarnated.models.ModelStudyMap;
import com.lanreza.kaman_reincarnated.models.ModelUsageEvent;
import com.lanreza.kaman_reincarnated.models.UsageModels.DocumentWatchedReport;

import java.io.File;

public class PdfFragment extends BaseToolboxItem implements Labeled {

    /**
     * Replaced in onResume after a fullscreen round trip, because the detach handler took the
     * first one out of the container.
     */
    protected PDFView pdfView;
    /**
     * Set by the caller before display or restored in onCreateView; when it is null, onResume
     * takes the file error path.
     */
    public ModelStudyMap study;
    /**
     * Set when the fullscreen copy returns a result. That copy's launch removed the PDF view
     * from the container, so onResume builds a new one.
     */
    protected boolean needsRecreate;
    /**
     * Layout root that holds pdfView; it is emptied when the fullscreen copy starts and refilled
     * on return.
     */
    protected LinearLayout container;
    /**
     * Zero-based page the viewer opens at, as passed to defaultPage; updated from the current page
     * when the fullscreen copy starts.
     */
    protected int startPage = 0;
    /**
     * Usage event for this viewing, created on the first successful load and saved again whenever
     * the furthest page grows.
     */
    protected DocumentWatchedReport watchedReport;
    /**
     * Running viewing time in seconds; pageTicker grows it, and it is copied into the report on
     * page changes.
     */
    protected int secondsWatched;
    /**
     * Main-thread handler driving pageTicker; it is null once the view is destroyed, which ends
     * the loop.
     */
    protected Handler handler;
    // counts viewing time in two-second steps
    protected Runnable pageTicker = new Runnable() {
        @Override
        public void run() {
            secondsWatched += 2;
            if (handler != null) {
                handler.postDelayed(pageTicker, 2000);
            }
        }
    };

    @Override
    public String getLabel() {
        // For example, a study titled T with abstract A gives "PDF T:A"; with no study the label
        // is just "PDF".
        return "PDF" + (study != null ? " " + study.Title + ":" + study.Abstract: "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        restoreViewMode(savedInstanceState);

        this.container = (LinearLayout) inflater.inflate(R.layout.fragment_pdf, container, false);
        View view = this.container;


        pdfView = (PDFView) view.findViewById(R.id.fragment_pdf);
        needsRecreate = false;
        // The saved study is used only when the caller has not set one; the objects are read in
        // the order onSaveInstanceState adds them, study first and page second.
        if (SavedStateHolder.getInstance().restoreTag("PDFFragment") && study == null) {
            Object[] objects = SavedStateHolder.getInstance().restoreObjects("PDFFragment");
            study = (ModelStudyMap) objects[0];
            startPage = (Integer) objects[1];
        }

        // The ticker starts with the view and counts time whether or not any page has changed yet.
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(pageTicker, 2000);

        // Only the embedded view with a study shows a title and the remove and fullscreen icons;
        // the fullscreen copy, or a view without a study, is disabled instead.
        if (getItemState() != ModeFragment.ViewMode.Fullscreen && study != null) {
            setTitle(ArabicShaper.shape(study.Title), false);
            setSubtitle("{fa-remove}");
            setDescription("{fa-arrows-alt}");
            setIconResId(Color.WHITE);
            setBadge(Color.BLACK);
            setBackgroundColor(Color.DKGRAY);
        } else {
            setEnabled(false);
        }

        if (getItemState() == ModeFragment.ViewMode.Fullscreen) {
            // In fullscreen, each run of the host's check sets the activity result to RESULT_OK
            // before returning false.
            getNemoActivity().setConditionCheck(new ConditionCheck() {
                @Override
                public boolean check() {
                    getNemoActivity().setResult(Activity.RESULT_OK, null);
                    return false;
                }
            });
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves under the tag that onCreateView reads back, keeping study first and the current
        // page second.
        super.onSaveInstanceState(outState);
        SavedStateHolder.getInstance()
                .saveTag("PDFFragment")
                .addObject(study)
                .addObject(pdfView.getCurrentPage());
    }

    @Override
    public void onResume() {
        super.onResume();


        // Each resume hides the toolbox and installs a new listener for this view's action bar.
        getNemoActivity().setToolboxVisible(false);
        getNemoActivity().updateActionBar(this, false);
        getNemoActivity().setActionBarListener(new ActionBarListener() {
            @Override
            public void onAttach(NemoActionBar actionBar) {
                // getNemoActivity returns null once the fragment has left its activity, so both
                // handlers check it.
                if (getNemoActivity() != null) {
                    getNemoActivity().showToolbox();
                }
            }

            @Override
            public void onDetach(NemoActionBar actionBar) {
                if (getNemoActivity() != null) {
                    container.removeAllViews();// detach the PDF view from its container
                    PdfFragment f = new PdfFragment();
                    f.study = study;
                    // The fullscreen copy opens at the page showing now, and startPage keeps that
                    // page for this view's reload on return.
                    startPage = pdfView.getCurrentPage();
                    f.startPage = startPage;
                    getNemoActivity().showFullscreenFragment(f, 0, new IntentCallback() {
                        @Override
                        public void onIntentLeft(Intent data) {
                            needsRecreate = true;
                        }

                        @Override
                        public void onIntentRight(Intent data) {
                            needsRecreate = true;
                        }
                    });
                }
            }

            @Override
            public void onMenuButtonClick(NemoActionBar actionBar, String icon) {

            }

            @Override
            public ModeFragment.ViewMode getItemState() {
                return PdfFragment.this.getItemState();
            }
        });

        // A new PDFView filling the container replaces the removed one; clearing needsRecreate
        // makes later resumes reuse it.
        if (needsRecreate) {
            container.removeAllViews();// drop the old PDF view
            pdfView = new PDFView(getActivity(), null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,   LinearLayout.LayoutParams.MATCH_PARENT);
            container.addView(pdfView,lp);
            needsRecreate = false;
        }

        File file = null;
        if (study != null) {
            // Without a study, file stays null and the error path below runs.
            file = OfflineStorage.getInstance().getLocalFile(study);
        }

        if (file == null || !file.exists()) {
            DialogFactory.showMessageDialog(getContext(),
                    "خطایی در بازکردن فایل PDF  بوجود آمد", "", null);
            // A fullscreen copy reports RESULT_CANCELED to its launcher, while the embedded view
            // shows the toolbox again.
            if (getItemState() == ModeFragment.ViewMode.Fullscreen) {
                getNemoActivity().setResult(Activity.RESULT_CANCELED, null);
            } else {
                getNemoActivity().showToolbox();
            }
        } else {
            if (watchedReport == null) {
                // Created once per fragment and saved at once, so the opening is recorded before
                // any page change; later resumes reuse it.
                watchedReport = ModelUsageEvent.CreateWatchedPaper(study.ID, 0, 0);
                UsageEventRepository.getInstance().saveEventAndSync(watchedReport, false);
            }

            pdfView.fromFile(file)
                    .onPageChange(new OnPageChangeListener() {
                        @Override
                        public void onPageChanged(int page, int pageCount) {

                            // Only a page at or past the recorded one updates the report, so
                            // Data.Page holds the furthest page reached, while Seconds takes the
                            // total time so far.
                            if (watchedReport != null && watchedReport.Data.Page <= page) {
                                watchedReport.Data.Page = page;
                                watchedReport.Data.Seconds = secondsWatched;
                                watchedReport.UpdateDataString();
                                UsageEventRepository.getInstance().saveEventAndSync(watchedReport, false);
                            }

                            // page is zero-based: page 4 of 10 gives (5 / 10) * 100 = 50.
                            float percent = ((float) (page + 1) / pageCount) * 100;

                            // The visit percent only rises: with 60 stored, reaching 50 changes
                            // nothing. The int cast truncates, so page 0 of 3 stores 33.
                            if (study.VisitPercent < percent) {
                                StudymapRepository.getInstance().setVisitPercent(study, (int) percent);
                                if (study.ViewDataSource != null && study.ViewDataSource.isPresenterViewAvailable()) {
                                    study.ViewDataSource.getPresenterView().UpdateRowFromDataSource();
                                }
                            }
                        }
                    })
                    .defaultPage(startPage)
                    .load();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Releases the viewer before the study's file may be deleted below.
        pdfView.recycle();

        // Studies flagged this way have their local file removed once viewing ends. The fullscreen
        // copy of a two-pane host shares the file with the original view, so it leaves the file in
        // place.
        if (study != null && study.isClearNeededOnEndDisplay
                && !(getItemState() == ModeFragment.ViewMode.Fullscreen && getNemoActivity().isEnabled())) {
            OfflineStorage.getInstance().deleteStudyMap(study);
        }

        if (handler != null) {
            // Removing the callback and clearing the handler stops the ticker, since run
            // reschedules only while handler is set.
            handler.removeCallbacks(pageTicker);
            handler = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The viewer is released on every pause, and onResume loads the file into it again.
        pdfView.recycle();
    }

    public KamanCoreActivity getNemoActivity() {
        // Null once the fragment is detached; a host that is not a KamanCoreActivity fails the
        // cast.
        return (KamanCoreActivity) getActivity();
    }
}
