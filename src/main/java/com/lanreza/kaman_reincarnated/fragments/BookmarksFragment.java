/*
 * Shows the user's bookmarked books, hierarchies, study maps and questions as a row list, with
 * four content tabs and, in the study-content tab, three media sub-tabs. When it becomes visible
 * it registers for education events, study map repository and download callbacks, asks
 * EducationManager to load bookmarks and restores the saved tab choices; onPaused removes those
 * registrations. An Education message with the LocalBookMarks target stores the ContentResults and
 * calls reload, and getInitialItems then rebuilds rows from those results, grouped under book,
 * topic and exam headers. Tab changes update the selection, reload and save both indices through
 * AppSettings. Row clicks open hierarchy, study map or question screens, and study map clicks are
 * passed on to StudyMapFragment.
 */
package com.lanreza.kaman_reincarnated.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.lanreza.kaman_reincarnated.activity.toolbox.ActionBarListener;
import com.lanreza.kaman_reincarnated.activity.toolbox.EditableItem;
import com.lanreza.kaman_reincarnated.activity.toolbox.NemoActionBar;
import com.lanreza.kaman_reincarnated.core.AppSettings;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.events.ContentType;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.core.events.SyncTarget;
import com.lanreza.kaman_reincarnated.fragments.exam.HierarchyFragment;
import com.lanreza.kaman_reincarnated.fragments.exam.QuestionFragment;
import com.lanreza.kaman_reincarnated.fragments.exam.StudyMapFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.education.EducationManager;
import com.lanreza.kaman_reincarnated.education.StudymapRepository;
import com.lanreza.kaman_reincarnated.download.DownloadManager;
import com.lanreza.kaman_reincarnated.results.ContentResults;
import com.lanreza.kaman_reincarnated.models.ModelBook;
import com.lanreza.kaman_reincarnated.models.ModelHierarchy;
import com.lanreza.kaman_reincarnated.models.ModelQuestion;
import com.lanreza.kaman_reincarnated.models.ModelStudyMap;
import com.lanreza.kaman_reincarnated.rows.BookMarksMediaTypeRow;
import com.lanreza.kaman_reincarnated.rows.BookMarksMediaTypeRowData;
import com.lanreza.kaman_reincarnated.rows.BookMarksTypeRow;
import com.lanreza.kaman_reincarnated.rows.BookMarksTypeRowData;
import com.lanreza.kaman_reincarnated.rows.BookRowData;
import com.lanreza.kaman_reincarnated.rows.ExamListRow;
import com.lanreza.kaman_reincarnated.rows.ExamListRowData;
import com.lanreza.kaman_reincarnated.rows.HierarchyRowData;
import com.lanreza.kaman_reincarnated.rows.KamanDefaultHeaderData;
import com.lanreza.kaman_reincarnated.rows.SimpleTextRowData;
import com.lanreza.kaman_reincarnated.rows.StudyMapRowData;
import com.lanreza.kaman_reincarnated.rows.custom_views.ExamItemDetails;

import java.util.ArrayList;
import java.util.HashMap;

public class BookmarksFragment extends StudyMapFragment implements ActionBarListener, BookMarksMediaTypeRowData.BookMarksMediaSegmentsListener, BookMarksTypeRowData.BookMarksSegmentsListener, ExamListRow.ExamListRowListener {

    /**
     * Null until the first bookmark message arrives, since onMessage is the only place it is set;
     * while it is null, getInitialItems falls back to the parent's rows.
     */
    private ContentResults contentResults;

    /**
     * selectedType picks the content tab (0 questions, 1 study content, 2 hierarchies, 3 books)
     * and selectedMediaType picks the study-content filter (0 exams, 1 white papers, 2 videos);
     * both are read from and written back to AppSettings.
     */
    private int selectedType = 0, selectedMediaType = 0;
    /**
     * Each study map shown in the study-content tab is put here under its ID; rebuilds add or
     * overwrite entries and nothing here removes them.
     */
    protected HashMap<Long, ModelStudyMap> studyMapsById = new HashMap<Long, ModelStudyMap>();

    @Override
    public String getLabel() {
        return "Bookmarks";
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // These registrations are undone in onPaused; they run whatever the visible flag is.
        EventBus.getInstance().addListener(SectionType.Education, this);
        StudymapRepository.getInstance().setListener(this);
        DownloadManager.getInstance().addDownloadListener(this);

        setDescription(MainMenuFragment.iconChevronRight);
        setSubtitle(MainMenuFragment.iconThLarge);
        setForegroundColor(-1);
        getHostActivity().setActionBarListener((ActionBarListener) this);

        // Only requests the bookmarks; the bookmark rows are built from results that arrive later
        // through onMessage.
        EducationManager.getInstance().loadBookmarks();
        scrollEnabled = false;
        // Both saved tab indices are restored here, so the next rebuild of the rows shows the tabs
        // chosen on the last visit.
        selectedType = AppSettings.getInstance().getBookmarkTab0();
        selectedMediaType = AppSettings.getInstance().getBookmarkTab1();

        getHostActivity().updateActionBar((EditableItem) this, visible);
    }

    @Override
    public void onPaused() {
        EventBus.getInstance().removeListener(SectionType.Education, this);
        DownloadManager.getInstance().removeDownloadListener(this);
        StudymapRepository.getInstance().clearListener(this);
    }

    @Override
    public void onAttach(NemoActionBar bar) {
        getHostActivity().hideToolbox();
    }

    @Override
    public void onDetach(NemoActionBar bar) {
        getHostActivity().dismiss();
    }

    @Override
    public void onMenuButtonClick(NemoActionBar bar, String item) {
        // Tapping the bookmark icon while the action bar already shows this screen's title does
        // nothing, so the same screen is not opened again; every other item goes to the host
        // activity.
        if (item.equals("{fa-bookmark}") && bar.getTitle().equals("دسترسی سریع")) {
            // already on this screen
        } else {
            getHostActivity().onActionBarIconClick(bar, item);
        }
    }

    @Override
    public void onSaveState(Bundle outState) {
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    public void onViewDestroyed() {

    }

    @Override
    public void bindItems(ArrayList<Row> items, boolean forward) {

    }

    @Override
    public void onCellClick(Row item, View view, int position, int identifier) {
        // A null row is ignored, and so is a row of any type other than the three handled below.
        if (item != null) {
            if (item instanceof BookRowData) {
                BookRowData bItem = (BookRowData) item;

                HierarchyFragment hierarchyFragment = new HierarchyFragment();
                // The hierarchy screen takes the book's colour and a title colour of -1, which is
                // white as an Android ARGB int.
                hierarchyFragment.setBackgroundColor(bItem.Book.getColor()).setTitleColor(-1);
                hierarchyFragment.book = bItem.Book;

                getHostActivity().showFragment((ModeFragment) hierarchyFragment, true);

            } else if (item instanceof HierarchyRowData) {
                HierarchyRowData hItem = (HierarchyRowData) item;
                ModelHierarchy rowHierarchy = hItem.TargetHierarchy;
                // A leaf hierarchy opens its study maps; an inner node opens another hierarchy
                // level in the row's colour.
                if (rowHierarchy.isLeaf()) {
                    StudyMapFragment studyMapFragment = new StudyMapFragment();
                    studyMapFragment.hierarchy = rowHierarchy;
                    studyMapFragment.setBackgroundColor(hItem.StyleColor).setTitleColor(-1);

                    getHostActivity().showFragment((ModeFragment) studyMapFragment, true);
                } else {
                    HierarchyFragment hierarchyFragment = new HierarchyFragment();
                    hierarchyFragment.hierarchy = rowHierarchy;
                    hierarchyFragment.setBackgroundColor(hItem.StyleColor).setTitleColor(-1);

                    getHostActivity().showFragment((ModeFragment) hierarchyFragment, true);
                }
            } else if (item instanceof StudyMapRowData) {
                StudyMapRowData mapData = (StudyMapRowData) item;
                // A locked study map does nothing on click; it opens only when it is free to view,
                // owned, available locally or found offline.
                if (mapData.SourceModel.isFreeView() || mapData.SourceModel.isOwned || mapData.SourceModel.isLocalAvailable() || mapData.SourceModel.isOfflineFound) {
                    // For exams, this fragment's own background is set to the book colour before
                    // the parent handles the click.
                    if (mapData.SourceModel.Type == com.lanreza.kaman_reincarnated.core.events.ContentType.Exam.getValue()) {
                        setBackgroundColor(mapData.SourceModel.getBookColor());
                    }
                    super.onCellClick(item, view, position, identifier);
                }
            }
        }
    }

    @Override
    public boolean onCellLongClick(Row item, View view, int position, int identifier) {
        // Long clicks reach the parent only for free or owned maps, a narrower test than for a
        // normal click; the method returns false in every case.
        if (item instanceof StudyMapRowData) {
            StudyMapRowData mapData = (StudyMapRowData) item;
            if (mapData.SourceModel.isFreeView() || mapData.SourceModel.isOwned) {
                super.onCellLongClick(item, view, position, identifier);
            }
        }
        return false;
    }

    @Override
    public ArrayList<Row> getInitialItems() {
        ArrayList<Row> items;
        if (contentResults != null) {
            items = new ArrayList<Row>();
            items.add(new BookMarksTypeRowData(0, selectedType, BookmarksFragment.this));
            // When all four result lists are empty, a single hint row follows the tab row,
            // whichever tab is selected.
            if (contentResults.studyMaps.size() == 0 && contentResults.hierarchies.size() == 0 && contentResults.books.size() == 0 && contentResults.questions.size() == 0) {
                items.add(new SimpleTextRowData("از این قسمت برای دسترسی سریع به منابع آموزشی استفاده کنید.", 17, Color.parseColor("#112897"), false));
            } else {
                // Books tab: unlike the other tabs, its section header is added only when there is
                // at least one book.
                if (selectedType == 3) {
                    if (contentResults.books.size() > 0) {
                        items.add(new KamanDefaultHeaderData("کتاب ها", KamanResources.darkenColor(backgroundColor, 1.6f)));
                        for (ModelBook book : contentResults.books) {
                            BookRowData bRow = new BookRowData(book);
                            items.add(bRow);
                        }
                    }
                } else if (selectedType == 2) {
                    items.add(new KamanDefaultHeaderData("سرفصل ها", KamanResources.darkenColor(backgroundColor, 1.6f)));
                    if (contentResults.hierarchies.size() > 0) {
                        // A book header is added the first time a book ID is seen in list order,
                        // so hierarchies sit under their book's header only when the results
                        // arrive grouped by book.
                        ArrayList<Integer> bookIDs = new ArrayList<Integer>();
                        for (ModelHierarchy hItem : contentResults.hierarchies) {
                            if (!bookIDs.contains(hItem.MyBookID)) {
                                bookIDs.add(hItem.MyBookID);
                                items.add(new KamanDefaultHeaderData(hItem.BookTitle, hItem.getBookColor()));
                            }
                            items.add(new HierarchyRowData(hItem.ID, hItem, hItem.getBookColor()));
                        }
                    }
                } else if (selectedType == 1) {
                    items.add(new KamanDefaultHeaderData("مطالب آموزشی", KamanResources.darkenColor(backgroundColor, 1.6f)));
                    // The media filter row sits under the section header and sets
                    // selectedMediaType through onMediaCheckedChanged.
                    items.add(new BookMarksMediaTypeRowData(0, selectedMediaType, BookmarksFragment.this));
                    if (contentResults.studyMaps.size() > 0) {
                        ArrayList<Integer> bookIDs = new ArrayList<Integer>(), topicIDs = new ArrayList<Integer>();
                        for (ModelStudyMap study : contentResults.studyMaps) {
                            boolean isDesired = false;
                            // Maps whose type does not match the selected media filter are skipped
                            // entirely, and so add no book or topic header.
                            if (selectedMediaType == 2 && study.Type == com.lanreza.kaman_reincarnated.core.events.ContentType.Video.getValue()) {
                                isDesired = true;
                            } else if (selectedMediaType == 1 && study.Type == com.lanreza.kaman_reincarnated.core.events.ContentType.WhitePaper.getValue()) {
                                isDesired = true;
                            } else if (selectedMediaType == 0 && study.Type == com.lanreza.kaman_reincarnated.core.events.ContentType.Exam.getValue()) {
                                isDesired = true;
                            }
                            if (isDesired) {
                                if (!bookIDs.contains(study.MyBookID)) {
                                    bookIDs.add(study.MyBookID);
                                    items.add(new KamanDefaultHeaderData(study.BookTitle, study.getBookColor()));
                                }
                                // Topic headers use the book colour darkened by a factor of 1.2,
                                // while section headers use 1.6.
                                if (!topicIDs.contains(study.MyTopicID)) {
                                    topicIDs.add(study.MyTopicID);
                                    items.add(new KamanDefaultHeaderData(study.MyTopicTitle, KamanResources.darkenColor(study.getBookColor(), 1.2f)));
                                }
                                studyMapsById.put(study.ID, study);
                                items.add(new StudyMapRowData(study, study.getBookColor(), true, true, study.isOwned, null));
                            }
                        }
                    }
                } else if (selectedType == 0) {
                    // Questions tab: rows are nested book, topic and exam headers, and each exam
                    // header is followed by exam list rows that each hold up to five questions.
                    items.add(new KamanDefaultHeaderData("بانک طلایی آزمون ها", KamanResources.darkenColor(backgroundColor, 1.6f)));
                    if (contentResults.questions.size() > 0)
                    {
                        ArrayList<Long> bookIDs = new ArrayList<Long>(), topicIDs = new ArrayList<Long>(), examIDs = new ArrayList<Long>();
                        for (int i=0;i<contentResults.questions.size();i++)
                        {
                            ModelQuestion not= contentResults.questions.get(i);
                            if (!bookIDs.contains(not.MyBookID)) {
                                bookIDs.add(not.MyBookID);
                                items.add(new KamanDefaultHeaderData(not.BookTitle, not.getBookColor()));
                            }
                            if (!topicIDs.contains(not.MyTopicID)) {
                                topicIDs.add(not.MyTopicID);
                                items.add(new KamanDefaultHeaderData(not.TopicTitle, KamanResources.darkenColor(not.getBookColor(), 1.2f)));
                            }
                            // On the first question of an exam, the loop collects every question
                            // from this index onward that has the same book, topic and exam IDs.
                            if (!examIDs.contains(not.ExamID)) {
                                examIDs.add(not.ExamID);
                                items.add(new KamanDefaultHeaderData(not.StudyTitle + " (" + not.StudyAbstract + ")", KamanResources.darkenColor(not.getBookColor(), 1.6f)));
                                ArrayList<ModelQuestion> questionsInStudyMap = new ArrayList<ModelQuestion>();
                                for (int k=i;k<contentResults.questions.size();k++) {
                                    ModelQuestion nnot= contentResults.questions.get(k);
                                    if (nnot.MyTopicID == not.MyTopicID && nnot.MyBookID == not.MyBookID && nnot.ExamID == not.ExamID) {
                                        questionsInStudyMap.add(nnot);
                                    }
                                }
                                ModelQuestion[] questionsInPage = new ModelQuestion[questionsInStudyMap.size()];
                                questionsInStudyMap.toArray(questionsInPage);
                                // one exam list row per group of questions; the last row takes the remainder
                                int majorStart = 0, GROUP_COUNT = 5;
                                // For example, 12 questions give ceil(12 / 5.0) = 3 rows, and the
                                // last row's count is 12 - 2*5 = 2, so the rows cover offsets 0, 5
                                // and 10 with 5, 5 and 2 questions.
                                int pageCount = (int) Math.ceil(questionsInStudyMap.size() / ((double) GROUP_COUNT));
                                for (int n = 0; n < pageCount; n++) {
                                    int currentCount = GROUP_COUNT;
                                    if (n == pageCount - 1) {
                                        currentCount = questionsInStudyMap.size() - (n * GROUP_COUNT);
                                    }
                                    // Each row gets the whole exam array along with its own offset
                                    // and count; majorStart stays 0 for every row.
                                    ExamListRowData qItem = new ExamListRowData(majorStart, questionsInPage, n * GROUP_COUNT, currentCount, not.getBookColor(), BookmarksFragment.this, null);
                                    items.add(qItem);
                                }
                                // Moves i forward by the group size minus one, so the loop's own
                                // increment steps past the questions just grouped.
                                i+=questionsInStudyMap.size()-1;
                            }
                        }
                    }
                }
            }
        }
        else
            items = super.getInitialItems();
        return items;
    }

    @Override
    public void onMessage(SectionType type, int messageType, Object object) {
        if (type == SectionType.Education) {
            // Only LocalBookMarks education messages are handled, and their payload is cast to
            // ContentResults without a type check.
            if (messageType == SyncTarget.LocalBookMarks.getValue()) {
                contentResults = (ContentResults) object;
                reload();
            }
        }
    }

    @Override
    public void onCheckedChanged(BookMarksTypeRow widget, BookMarksTypeRowData data) {
        // Choosing the tab that is already selected does nothing; a new choice rebuilds the rows
        // and saves both indices, which onVisibilityChanged restores on the next visit.
        if (selectedType != data.SelectedIndex) {
            selectedType = data.SelectedIndex;
            reload();
            AppSettings.getInstance().setBookmarkTabs(selectedType, selectedMediaType);
        }
    }

    @Override
    public void onMediaCheckedChanged(BookMarksMediaTypeRow widget, BookMarksMediaTypeRowData data) {
        // Same rule as the main tab: a repeated choice is ignored, and a new one reloads and saves
        // both indices.
        if (selectedMediaType != data.SelectedIndex) {
            selectedMediaType = data.SelectedIndex;
            reload();
            AppSettings.getInstance().setBookmarkTabs(selectedType, selectedMediaType);
        }
    }

    @Override
    public void onQuestionTouched(ExamListRow widget, ExamItemDetails details, ModelQuestion question) {
        // Opens the question screen with the placeholder exam and study map of the touched
        // question, always starting at index 0.
        QuestionFragment questionFragment = new QuestionFragment();
        questionFragment.exam = question.getPlaceholderExam();
        questionFragment.studyMap = question.getPlaceholderStudyMap();
        questionFragment.resumeIndex = 0;
        questionFragment.accentColor = question.getBookColor();

        getHostActivity().showFragment(questionFragment, 0,true);
    }
}
