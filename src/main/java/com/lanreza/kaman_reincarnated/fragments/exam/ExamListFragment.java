/*
 * Shows one exam of a study map as rows of five question cells, with a header row per category
 * when the exam has more than one category, under a title view that starts the exam or opens its
 * results. Each visibility change registers the fragment as the ExamRepository listener. With no
 * exam held it asks the repository to load the study map's exams, and onItemsLoaded later stores
 * the first one through setExam. Touching a cell opens or reuses a QuestionFragment at that
 * question. After a full-screen exam the callbacks update the study map's visit status and may set
 * resultsPending, which opens the result screen on the next visibility change.
 */
package com.lanreza.kaman_reincarnated.fragments.exam;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.activity.toolbox.IntentCallback;
import com.lanreza.kaman_reincarnated.activity.toolbox.Labeled;
import com.lanreza.kaman_reincarnated.core.SavedStateHolder;
import com.lanreza.kaman_reincarnated.core.events.ExerciseType;
import com.lanreza.kaman_reincarnated.core.events.VisitStatus;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.education.ExamRepository;
import com.lanreza.kaman_reincarnated.education.ListListener;
import com.lanreza.kaman_reincarnated.education.StudymapRepository;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ItemList;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.PagedListFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelExam;
import com.lanreza.kaman_reincarnated.models.ModelQuestion;
import com.lanreza.kaman_reincarnated.models.ModelStudyMap;
import com.lanreza.kaman_reincarnated.rows.ExamHeaderRowData;
import com.lanreza.kaman_reincarnated.rows.ExamListRow;
import com.lanreza.kaman_reincarnated.rows.ExamListRowData;
import com.lanreza.kaman_reincarnated.rows.custom_views.ExamItemDetails;
import com.lanreza.kaman_reincarnated.rows.custom_views.ExamTitleView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ExamListFragment extends PagedListFragment<ModelExam, ExamListRowData> implements ListListener<ModelExam>, Labeled, ExamListRow.ExamListRowListener {

    /**
     * Must be set before the fragment is shown, since onVisibilityChanged reads its Title with no
     * null check.
     */
    public ModelStudyMap studyMap;
    public ModelExam exam;
    /**
     * Set by the left-intent exam callback. It is cleared by showResults, by onStartExam and by
     * the right-intent callback, and read on each visibility change.
     */
    protected boolean resultsPending;

    @Override
    public String getLabel() {
        return "ExamList";
    }


    @Override
    public void onVisibilityChanged(boolean selected)
    {
        scrollEnabled = false;
        setTitle(ArabicShaper.shape(studyMap.Title), false);

        // Registered again on every visibility change; onPaused removes it, so the pair must stay
        // balanced.
        ExamRepository.getInstance().setListener(this);

        setForegroundColor(-1);
        // With no exam yet, the load result comes back through onItemsLoaded, which calls setExam
        // and so rebuilds the rows.
        if(exam == null) {
            ExamRepository.getInstance().loadExams(studyMap);
        } else {
            // Title setup and the full reload run only for the selected state; refreshItems runs
            // whenever an exam is held.
            if (selected) {
                setupTitle();
                setExam(exam);
            }
            refreshItems();
        }

        // Runs after the exam branch, so returning from an exam that ended through the left
        // callback opens the results at once.
        if(resultsPending)
            showResults();

        super.onVisibilityChanged(selected);
    }

    @Override
    public void onPaused() {
        ExamRepository.getInstance().removeListener(this);
    }

    @Override
    public void onSaveState(Bundle outState)
    {
        if(studyMap != null) {
            // The tag includes the study map ID, so each study map keeps its own saved objects,
            // and the ID goes into the bundle so restore can rebuild the same tag; for ID 42 the
            // tag is "ExamListFragment42".
            String stateArg = "ExamListFragment" + studyMap.ID;
            outState.putLong("StudyID", studyMap.ID);
            // Saved as study map then exam, matching indexes 0 and 1 read in onRestoreState.
            SavedStateHolder.getInstance().saveTag(stateArg).addObject(studyMap).addObject(exam);
        }
    }

    @Override
    public void onRestoreState(Bundle outState)
    {
        // If the bundle has no "StudyID", getLong yields 0 and the tag becomes
        // "ExamListFragment0"; restoreTag then decides whether anything is restored.
        String stateArg = "ExamListFragment" + outState.getLong("StudyID");
        if(SavedStateHolder.getInstance().restoreTag(stateArg)) {
            Object[] arr = SavedStateHolder.getInstance().restoreObjects(stateArg);
            studyMap = (ModelStudyMap) arr[0];
            exam = (ModelExam) arr[1];
        }
    }

    @Override
    public ExamListRowData createItem(ModelExam item) {
        // No per-exam row is made; the grid is built from the held exam in getInitialItems.
        return null;
    }

    @Override
    public void bindItems(ArrayList<Row> items, boolean freshLoad) {

    }

    @Override
    public void onItemsLoaded(List<ModelExam> items) {
        // Only the first loaded exam is used; an empty list leaves no exam and shows an empty list.
        setExam(items.isEmpty() ? null : items.get(0));
    }

    @Override
    public void onCellClick(Row r, View v, int col, int row) {

    }

    @Override
    public ArrayList<Row> getInitialItems() {

        ItemList rowItems = new ItemList();

        // No exam yet means an empty list, so only the header area shows until loading finishes.
        if(exam == null)
        {
            return rowItems.getItems();
        }
        else {
            // Called on every rebuild; the title view is inflated once but its listener is bound
            // again each time.
            setupTitle();
            // The grid appears once the exam has been viewed or when its type is not Azmayeshi; an
            // unviewed Azmayeshi exam gets an empty list, leaving only the title with its start
            // action.
            if (exam.ViewCounter > 0 || exam.Type != ExerciseType.Azmayeshi.getValue())
            {

                if (exam.CategoriesInfo.size() > 1) {
                    for (ModelExam.ExamCategoriesInfo examCategoryInfo : exam.CategoriesInfo) {

                        rowItems.addItem(new ExamHeaderRowData(0, examCategoryInfo.Category));

                        // Rows per category are rounded up; a category of 12 questions gives
                        // ceil(12 / 5) = 3 rows.
                        int rowsCount = (int) Math.ceil((double) examCategoryInfo.CategoryQuestionsCount / 5d);
                        for (int i = 0; i < rowsCount; i++) {
                            // Every row shares the full Questions array and reads a slice: for 12
                            // questions starting at index 20 the rows begin at 20, 25 and 30, and
                            // the last holds 12 - 10 = 2 cells.
                            rowItems.appendItem(new ExamListRowData(0, exam.Questions, examCategoryInfo.StartCategoryIndex + 5 * i, i == rowsCount - 1 ? examCategoryInfo.CategoryQuestionsCount - 5 * i : 5, examCategoryInfo.Category.color, this));
                        }
                    }
                } else {

                    // A null item is added where the other branch adds category headers.
                    rowItems.addItem(null);
                    // For 23 questions this gives 5 rows, and the last one holds 23 - 20 = 3
                    // cells.
                    int rowsCount = (int) Math.ceil((double) exam.Questions.length / 5d);
                    // A single category lends its color; an exam with no categories gets light
                    // gray.
                    int color = exam.CategoriesInfo.size() == 1 ? exam.CategoriesInfo.get(0).Category.color : Color.LTGRAY;
                    for (int i = 0; i < rowsCount; i++) {
                        rowItems.appendItem(new ExamListRowData(0, exam.Questions, 5 * i, i == rowsCount - 1 ? exam.Questions.length - 5 * i : 5, color, this));
                    }
                }

                return rowItems.getItems();

            }
            else
            {
                return rowItems.getItems();
            }
        }
    }

    /**
     * Stores the exam and calls reload so the rows are rebuilt from it; a null exam yields the
     * empty list.
     */
    protected void setExam(ModelExam exam)
    {
        this.exam = exam;
        reload();
    }

    @Override
    public void onFinished() {

    }

    @Override
    public void onQuestionTouched(ExamListRow listRow, ExamItemDetails detailsView, ModelQuestion question) {


        // If the last opened QuestionFragment still exists and is in Details mode, it jumps to the
        // touched question instead of opening a new one.
        if(lastDetailsFragment != null && lastDetailsFragment.get()!= null && lastDetailsFragment.get().getItemState() == ModeFragment.ViewMode.Details) {
            lastDetailsFragment.get().goToQuestion(exam.getQuestionIndex(question));
        }
        else {
            QuestionFragment fragment = new QuestionFragment();
            fragment.exam = exam;
            fragment.studyMap = studyMap;
            fragment.resumeIndex = exam.getQuestionIndex(question);
            fragment.accentColor = getBackgroundColor();
            getHostActivity().showFragment(fragment, 0, true);

            // The weak reference is kept only when the host is enabled; otherwise each touch opens
            // a fresh QuestionFragment.
            if(getHostActivity().isEnabled()) {
                lastDetailsFragment = new WeakReference<>(fragment);
            }
        }
    }

    /**
     * Clears the pending flag first. Exactly one category opens ExamResultFragment for the whole
     * exam. Any other count, zero included, opens the per-category list, and both get this
     * fragment's colors.
     */
    protected void showResults() {

        resultsPending = false;

        if (exam.CategoriesInfo.size() == 1) {
            //has one category
            ExamResultFragment fragment = new ExamResultFragment();
            fragment.studyMap = studyMap;
            fragment.exam = exam;
            fragment.setBackgroundColor(getBackgroundColor());
            fragment.setTitleColor(getTitleColor());
            getHostActivity().showFragment(fragment);
        } else {
            ExamResultCategoriesFragment fragment = new ExamResultCategoriesFragment();
            fragment.exam = exam;
            fragment.studyMap = studyMap;
            fragment.setBackgroundColor(getBackgroundColor());
            fragment.setTitleColor(getTitleColor());
            getHostActivity().showFragment(fragment);
        }
    }

    /**
     * Weak, so keeping it does not stop the question fragment from being garbage collected once it
     * is gone.
     */
    protected WeakReference<QuestionFragment> lastDetailsFragment;

    public ExamTitleView titleView;

    protected void setupTitle() {
        // Inflates and attaches the title view only on the first call; later calls only bind it
        // again with the current exam.
        if (titleView == null && exam != null) {
            LayoutInflater inflater = this.getLayoutInflater(null);
            titleView = (ExamTitleView) inflater.inflate(R.layout.view_exam_title, getHeader(), false);
            getHeader().addView(titleView);
        }

        titleView.SetupView(exam, new ExamTitleView.ExamTitleViewListener() {
            @Override
            public void onStartExam() {
                resultsPending = false;

                QuestionFragment fragment = new QuestionFragment();
                fragment.exam = exam;
                fragment.studyMap = studyMap;
                // Starts with -1 rather than a question index, unlike the touch path, which passes
                // the touched question's index.
                fragment.resumeIndex = -1;
                fragment.accentColor = getBackgroundColor();

                // The toolbox is shown before the full-screen exam only when the host is enabled.
                if(getHostActivity().isEnabled())
                    getHostActivity().showToolbox();

                getHostActivity().showFullscreenFragment(fragment, 0, new IntentCallback() {
                    @Override
                    public void onIntentLeft(Intent intent) {
                        // Left exit: refresh, then mark results pending so the next visibility
                        // change opens them.
                        refreshAfterExam();
                        resultsPending = true;
                    }

                    @Override
                    public void onIntentRight(Intent intent) {
                        // Right exit: refresh without opening results.
                        refreshAfterExam();
                        resultsPending = false;
                    }
                });
            }

            @Override
            public void onShowResults() {
                showResults();
            }
        });


    }

    /**
     * Acts only if the exam has been viewed: it marks the study map's visit status Old and, when a
     * presenter view exists, redraws that row from its data.
     */
    protected void refreshAfterExam() {

        if (exam.ViewCounter > 0) {
            StudymapRepository.getInstance().setVisitStatus(studyMap, VisitStatus.Old.getValue());

            if (studyMap.ViewDataSource != null && studyMap.ViewDataSource.isPresenterViewAvailable())
                studyMap.ViewDataSource.getPresenterView().UpdateRowFromDataSource();
        }
    }

}
