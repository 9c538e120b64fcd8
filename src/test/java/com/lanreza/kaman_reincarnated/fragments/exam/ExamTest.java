package com.lanreza.kaman_reincarnated.fragments.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.lanreza.kaman_reincarnated.activity.toolbox.ToolboxCallback;
import com.lanreza.kaman_reincarnated.core.EventBus;
import com.lanreza.kaman_reincarnated.core.OfflineStorage;
import com.lanreza.kaman_reincarnated.core.events.SectionType;
import com.lanreza.kaman_reincarnated.fragments.Backend;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stub.console.Device;

/**
 * Exam 1 of the server's data (study map 5003, 2 minutes): questions 1-2 in the first category, 3 in
 * the second, 4 in the third; right answers 2, 4, 1, 3. The app's singletons (database, files) outlive
 * a test in this JVM, so only the first test here may find the exam not yet downloaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.PHONE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExamTest {
    private Device device;

    @After
    public void close() {
        if (device != null) device.close();
    }

    /** Signs in and walks to the exam item of lesson 1; downloads it when asked and opens it: the exam list. */
    private ExamListFragment openExam(boolean expectDownload) {
        // As in a new process, no screen of an earlier test listens any more.
        for (SectionType t : SectionType.values()) EventBus.getInstance().clearListeners(t);
        device = Device.start();
        Backend.signIn(device, "09120000001", "1234");
        for (String step : new String[]{"کتاب ها", "ریاضی ۱", "فصل ۱: مجموعه ها", "درس ۱: مجموعه", "آزمون مجموعه"})
            device.tap(step);
        if (expectDownload || !device.dialogs().isEmpty()) {
            assertTrue(device.screen().contains("فایل دانلود شود؟"));
            device.tap("دانلود");
            device.waitFor(1);
            device.tap("آزمون مجموعه");
        }
        return (ExamListFragment) top();
    }

    private Fragment top() {
        List<Fragment> fragments = device.fragments();
        return fragments.get(fragments.size() - 1);
    }

    private QuestionFragment question() {
        return (QuestionFragment) top();
    }

    @Test
    public void a_downloadedExamIsImportedAndListedWithDurationAndCount() {
        ExamListFragment list = openExam(true);
        String screen = device.screen();
        assertTrue(screen, screen.contains("text \"2\" @nc_exam_view_total_time"));
        assertTrue(screen, screen.contains("text \"4\" @nc_exam_view_total_count"));
        assertTrue(screen, screen.contains("button \"شروع آزمون\""));
        assertTrue(new File(OfflineStorage.getInstance().getExamPath(list.studyMap), list.exam.Questions[3].QuestionFilename).exists());
        // The bar keeps the book's colour that the study map hands on.
        assertEquals(0xFF1E88E5, list.getBackgroundColor());
    }

    @Test
    public void examIsAnsweredChangedJumpedAndFinishedWithResultsByCategory() {
        openExam(false);
        device.tap("@nc_exam_view_start");
        assertTrue(device.screen().contains("زمان باقیمانده 2 دقیقه"));
        assertEquals(1, question().pdfView.getPageCount());     // the question's page from the zip
        device.tap("گزینه ۲");                 // 1: right, moves on
        device.tap("گزینه ۴");                 // 2: right, moves on
        // Question 3's page replaced question 1's: nothing waits to load.
        assertFalse(question().pdfLoading || question().pendingFile != null);
        device.tap("@fragment_exam_prev");
        assertTrue(question().optionButtons[0].isSelected());
        device.tap("گزینه ۳");                 // 2: changed to wrong
        device.tap("سوال 3 از 4");             // the question list, as a dialog
        device.tap("4");
        assertTrue(device.screen().contains("سوال 4 از 4"));
        device.tap("گزینه ۱");                 // 4: wrong; 3 is left out
        device.tap("اتمام آزمون");

        String screen = device.screen();
        assertTrue(screen, top() instanceof ExamResultCategoriesFragment);
        assertEquals(0xFF1E88E5, ((ExamResultCategoriesFragment) top()).getBackgroundColor());
        assertTrue(screen, screen.contains("٪ 33.33") && screen.contains("٪ 0.00") && screen.contains("٪ -33.33"));
        device.tap("٪ 33.33");
        screen = device.screen();
        assertTrue(screen, screen.contains("از مجموع 2 سوال") && screen.contains("1 پاسخ درست") && screen.contains("1 پاسخ اشتباه"));
        device.back();
        device.tap("٪ 0.00");
        screen = device.screen();
        assertTrue(screen, screen.contains("0 پاسخ درست") && screen.contains("0 پاسخ اشتباه") && screen.contains("1 بدون پاسخ"));
    }

    @Test
    public void overallSheetCountsTheAnswersAndReviewShowsEachAnswer() {
        ExamListFragment list = openExam(false);
        device.tap("@nc_exam_view_start");
        device.tap("گزینه ۲");                 // 1: right
        device.tap("گزینه ۳");                 // 2: wrong
        device.tap("@fragment_exam_next");      // 3: left out
        device.tap("گزینه ۴");                 // 4: wrong
        device.tap("اتمام آزمون");

        // The whole-exam sheet, opened as ExamListFragment.showResults does for a one-category exam.
        ExamResultFragment sheet = new ExamResultFragment();
        sheet.studyMap = list.studyMap;
        sheet.exam = list.exam;
        ((ToolboxCallback) device.top()).showFragment(sheet);
        device.settle(1000);
        String screen = device.screen();
        assertTrue(screen, screen.contains("از مجموع 4 سوال") && screen.contains("1 پاسخ درست")
                && screen.contains("2 پاسخ اشتباه") && screen.contains("1 بدون پاسخ"));

        device.tap("سوال 2");
        assertTrue(question().optionButtons[1].isSelected());     // the answer given, 3
        assertFalse(question().optionButtons[1].isEnabled());
        device.tap("مشاهده پاسخ");
        assertTrue(question().optionButtons[0].isSelected());     // the right answer, 4
        device.back();
        device.tap("سوال 1");
        device.tap("مشاهده راهنمایی");
        assertTrue(device.screen().contains("مشاهده سوال"));
    }

    @Test
    public void examEndedWithoutAnswersRecordsNothingAndTimeOutFinishesIt() {
        ExamListFragment list = openExam(false);
        int views = list.exam.ViewCounter;
        device.tap("@nc_exam_view_start");
        device.tap("اتمام آزمون");
        assertTrue(top() instanceof ExamListFragment);
        assertEquals(views, list.exam.ViewCounter);

        device.tap("@nc_exam_view_start");
        device.tap("گزینه ۲");
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        device.settle(0);
        assertTrue(device.screen().contains("زمان باقیمانده 1 دقیقه"));
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        device.settle(0);
        assertTrue(device.screen().contains("وقت آزمون به پایان رسید!"));
        device.tap("خب");
        String screen = device.screen();
        assertTrue(screen, top() instanceof ExamResultCategoriesFragment);
        assertTrue(screen, screen.contains("٪ 50.00"));
    }
}
