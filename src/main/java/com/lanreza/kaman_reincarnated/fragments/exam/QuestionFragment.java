/*
 * Shows an exam's questions one at a time as PDF pages, records the user's chosen or self-graded
 * answer for each, and hands the collected answers back through the hosting toolbox activity.
 * onCreateView wires every button and picks the mode from the exam type and resumeIndex. Each
 * navigation action changes currentIndex or state and then calls showCurrentQuestion, which
 * highlights options, updates the answer and tip buttons and loads the matching PDF. Answers live
 * in a map from question ID to an answer number from 1 to 4, and option button i stands for answer
 * 4 - i. A main-looper Handler drives both the countdown ticks and the delayed moves after a pick,
 * and finishExam stores the answers on the exam and ends the activity with a result code.
 */
package com.lanreza.kaman_reincarnated.fragments.exam;

import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnDrawListener;
import com.google.firebase.crash.FirebaseCrash;
import com.joanzapata.iconify.widget.IconButton;
import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.activity.toolbox.EditableItem;
import com.lanreza.kaman_reincarnated.activity.toolbox.Labeled;
import com.lanreza.kaman_reincarnated.activity.toolbox.ToolboxCallback;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.core.OfflineStorage;
import com.lanreza.kaman_reincarnated.core.SavedStateHolder;
import com.lanreza.kaman_reincarnated.core.events.ExerciseType;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.core.util.DialogFactory;
import com.lanreza.kaman_reincarnated.education.ExamRepository;
import com.lanreza.kaman_reincarnated.education.UsageEventRepository;
import com.lanreza.kaman_reincarnated.fragments.toolbox.BaseToolboxItem;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment;
import com.lanreza.kaman_reincarnated.models.ModelExam;
import com.lanreza.kaman_reincarnated.models.ModelQuestion;
import com.lanreza.kaman_reincarnated.models.ModelStudyMap;
import com.lanreza.kaman_reincarnated.models.ModelUsageEvent;
import com.lanreza.kaman_reincarnated.rows.toolbox.OnSwipeTouchListener;

import java.io.File;
import java.util.HashMap;

/**
 * Implements Runnable so the fragment itself can be posted to the handler as the countdown tick.
 */
public class QuestionFragment extends BaseToolboxItem implements Labeled, Runnable {

    /**
     * Used to locate the exam's PDF files on storage and as the ID in the saved usage event.
     */
    public ModelStudyMap studyMap;
    public ModelExam exam;
    public int accentColor;
    /**
     * A negative value means a fresh attempt; zero or more means the view opens at that question
     * to revisit results. For non-timed exams a fresh attempt sets this to 0 in onCreateView, so
     * later checks of resumeIndex < 0 hold only for a fresh timed attempt.
     */
    public int resumeIndex;

    protected Button endButton;
    protected Button numberButton;
    protected Button tipButton;
    protected Button answerButton;
    protected ImageButton nextButton;
    protected ImageButton prevButton;
    protected PDFView pdfView;
    protected TextView timeText;
    protected IconButton bookmarkButton;
    protected LinearLayout optionsLayout;
    protected Button[] optionButtons;

    /**
     * Index into exam.Questions of the shown question; callers keep it between 0 and length - 1.
     */
    protected int currentIndex;
    protected Handler handler;
    /**
     * Lowered by one on each tick, and each tick is tickSeconds apart, so one unit passes per
     * minute with the default of 60.
     */
    protected int remainingSeconds;
    protected int tickSeconds = 60;
    /**
     * Maps question ID to the recorded answer number from 1 to 4 for this session; a missing key
     * means unanswered.
     */
    protected HashMap<Long, Integer> answers;
    protected QuestionState state;
    protected ToolboxCallback toolboxCallback;
    protected ModelQuestion question;
    /**
     * The file most recently requested while another PDF was still loading; only the latest
     * request is kept.
     */
    protected File pendingFile;
    protected boolean pdfLoading;
    /**
     * Background colour highlightOption gives the selected button; callers set it just before
     * highlighting.
     */
    protected int selectedBackground = -1;
    protected int noAnswerColor;
    protected int correctColor;
    protected int wrongColor;
    /**
     * True only for a fresh attempt at a non-timed exam; it keeps the options enabled and shows
     * session answers instead of stored results.
     */
    protected boolean reviewMode;
    protected String viewAnswerText;
    protected String viewTipText;
    protected String viewQuestionText;

    @Override
    public String getLabel() {
        return "ExamFragment";
    }

    /**
     * Casts the host activity on first use and caches it, so the activity must implement
     * ToolboxCallback or the cast throws ClassCastException.
     */
    public ToolboxCallback toolbox() {
        if (toolboxCallback == null) {
            toolboxCallback = (ToolboxCallback) getActivity();
        }

        return toolboxCallback;
    }

    public QuestionFragment() {
        setEnabled(false);
    }

    // region Timer
    @Override
    public void run() {
        // While more than one unit remains the tick lowers the count, redraws the text and reposts
        // itself. When the count reaches 1 the time-expired dialog is shown instead. Example:
        // Duration 3 gives 2 after the first tick, 1 after the second, and the dialog on the
        // third.
        if (remainingSeconds > 1) {
            remainingSeconds--;
            timeText.setText(KamanResources.timeRemainingText(remainingSeconds));
            // finishExam sets handler to null, which ends the chain of reposted ticks.
            if (handler != null) {
                handler.postDelayed(this, tickSeconds * 1000);
            }
        } else {
            // getActivity returns null once the fragment is detached, and then no dialog can be
            // shown.
            if (getActivity() != null) {
                // Time has expired
                DialogFactory.showTimeExpiredDialog(getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finish Exam
                        remainingSeconds = 0;
                        finishExam();
                    }
                });
            }
        }
    }
    // endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.restoreViewMode(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_exam, container, false);

        // Check exam objects
        if (SavedStateHolder.getInstance().restoreTag("ExamFragment")) {
            Object[] values = SavedStateHolder.getInstance().restoreObjects("ExamFragment");
            exam = (ModelExam) values[0];
            studyMap = (ModelStudyMap) values[1];
        }

        endButton = (Button) view.findViewById(R.id.fragment_exam_end);
        numberButton = (Button) view.findViewById(R.id.fragment_exam_number);
        nextButton = (ImageButton) view.findViewById(R.id.fragment_exam_next);
        prevButton = (ImageButton) view.findViewById(R.id.fragment_exam_prev);
        pdfView = (PDFView) view.findViewById(R.id.fragment_exam_pdf);
        timeText = (TextView) view.findViewById(R.id.fragment_exam_time);
        optionsLayout = (LinearLayout) view.findViewById(R.id.fragment_exam_options);
        answerButton = (Button) view.findViewById(R.id.fragment_exam_answer);
        tipButton = (Button) view.findViewById(R.id.fragment_exam_tip);
        bookmarkButton = (IconButton) view.findViewById(R.id.fragment_exam_bookmark);

        bookmarkButton.setTextColor(KamanResources.createColorStateList(Color.WHITE, accentColor));
        // setBackground exists only from API 16; older devices need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            bookmarkButton.setBackground(KamanResources.createCircleDrawable(accentColor, Color.WHITE));
        } else {
            bookmarkButton.setBackgroundDrawable(KamanResources.createCircleDrawable(accentColor, Color.WHITE));
        }

        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Badge above zero means bookmarked; a tap writes the opposite value through the
                // repository and swaps the icon text between the filled and outline bookmark
                // glyphs.
                if (question != null) {
                    if (question.Badge > 0) {
                        ExamRepository.getInstance().setQuestionBadge(question, 0);
                        bookmarkButton.setSelected(false);
                        bookmarkButton.setText("{fa-bookmark-o}");
                        question.UpdateViewPaint();
                    } else {
                        ExamRepository.getInstance().setQuestionBadge(question, 1);
                        bookmarkButton.setSelected(true);
                        bookmarkButton.setText("{fa-bookmark}");
                        question.UpdateViewPaint();
                    }
                }
            }
        });

        // Exams that need a selection get four answer buttons; the others get two buttons for the
        // user to mark their own answer right or wrong.
        if (exam.needsSelectionDisplay()) {
            optionButtons = new Button[4];
            // Button i stands for answer 4 - i, so button 0 is answer 4 and button 3 is answer 1.
            optionButtons[0] = (Button) view.findViewById(R.id.fragment_exam_option_1);
            optionButtons[1] = (Button) view.findViewById(R.id.fragment_exam_option_2);
            optionButtons[2] = (Button) view.findViewById(R.id.fragment_exam_option_3);
            optionButtons[3] = (Button) view.findViewById(R.id.fragment_exam_option_4);

            optionButtons[0].setText(ArabicShaper.shape("گزینه ۴"));
            optionButtons[1].setText(ArabicShaper.shape("گزینه ۳"));
            optionButtons[2].setText(ArabicShaper.shape("گزینه ۲"));
            optionButtons[3].setText(ArabicShaper.shape("گزینه ۱"));

            for (int i = 0; i < optionButtons.length; ++i) {
                final int optionIndex = i;
                optionButtons[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the button that already holds the recorded answer clears it.
                        // Example: answer 3 is recorded and button 1 is tapped; 4 - 3 = 1, so the
                        // entry is removed and nothing is highlighted.
                        if (answers.containsKey(question.ID) && (4 - answers.get(question.ID)) == optionIndex) {
                            answers.remove(question.ID);
                            highlightOption(-1);
                        } else {
                            // On a fresh attempt the view moves to the next question after one
                            // second. Otherwise it switches to the answer page. The delayed code
                            // advances only if currentIndex is still the one it was posted for.
                            if (resumeIndex < 0) {
                                // Delay next and go to next item
                                final int postedIndex = currentIndex;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (currentIndex == postedIndex && currentIndex < exam.Questions.length - 1) {
                                            currentIndex++;
                                            showCurrentQuestion();
                                        }
                                    }
                                }, 1000);
                            } else {
                                // Go to next answer
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        state = QuestionState.Answer;
                                        showCurrentQuestion();
                                    }
                                }, 1000);
                            }

                            // Button index becomes an answer number, so button 0 records 4. A
                            // fresh pick is shown in the neutral colour because it is not graded
                            // here.
                            answers.put(question.ID, 4 - optionIndex);
                            selectedBackground = noAnswerColor;
                            highlightOption(optionIndex);
                        }
                    }
                });
            }
        } else {
            // Only two buttons are used, so the third and fourth are hidden and the options row is
            // laid out again.
            optionButtons = new Button[2];
            optionButtons[0] = (Button) view.findViewById(R.id.fragment_exam_option_1);
            optionButtons[1] = (Button) view.findViewById(R.id.fragment_exam_option_2);
            view.findViewById(R.id.fragment_exam_option_3).setVisibility(View.GONE);
            view.findViewById(R.id.fragment_exam_option_4).setVisibility(View.GONE);
            optionsLayout.requestLayout();
            optionsLayout.invalidate();

            optionButtons[0].setText(ArabicShaper.shape("درست جواب دادم"));
            optionButtons[1].setText(ArabicShaper.shape("غلط جواب دادم"));

            for (int i = 0; i < optionButtons.length; ++i) {
                final int optionIndex = i;
                optionButtons[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the button that matches the recorded result undoes it: button 0
                        // clears a correct record and button 1 clears a wrong one.
                        if (answers.containsKey(question.ID)) {
                            int lastAnswer = answers.get(question.ID);
                            if (optionIndex == 0 && lastAnswer == question.Answer) {
                                answers.remove(question.ID);
                                highlightOption(-1);
                                return;
                            } else if (optionIndex == 1 && lastAnswer != question.Answer) {
                                answers.remove(question.ID);
                                highlightOption(-1);
                                return;
                            }
                        }

                        if (optionIndex == 0) {
                            // Correct answer
                            answers.put(question.ID, question.Answer);
                            selectedBackground = correctColor;
                            highlightOption(optionIndex);
                        } else {
                            // Wrong answer
                            int answer;
                            // A wrong result is stored as any number other than the correct one:
                            // answer 1 becomes 2, and any other answer n becomes n - 1, for
                            // example 3 becomes 2. This keeps it between 1 and 4 as long as Answer
                            // is in that range.
                            if (question.Answer == 1) {
                                answer = 2;
                            } else {
                                answer = question.Answer - 1;
                            }

                            answers.put(question.ID, answer);
                            selectedBackground = wrongColor;
                            highlightOption(optionIndex);
                        }
                    }
                });
            }
        }

        // The colours are loaded before showCurrentQuestion runs at the end of this method, and
        // the click listeners that read them can only fire after that.
        noAnswerColor = getResources().getColor(R.color.KamanQuestionNoAnswer);
        correctColor = getResources().getColor(R.color.KamanQuestionCorrect);
        wrongColor = getResources().getColor(R.color.KamanQuestionWrong);
        viewQuestionText = ArabicShaper.shape("مشاهده سوال");
        viewAnswerText = ArabicShaper.shape("مشاهده پاسخ");
        viewTipText = ArabicShaper.shape("مشاهده راهنمایی");

        // Bound to the main looper so the countdown tick and the delayed moves update views on the
        // UI thread.
        handler = new Handler(Looper.getMainLooper());
        // An answers map already on this instance is kept, so a new view of the same fragment does
        // not lose its answers.
        if (answers == null) {
            answers = new HashMap<>();
        }

        // Timed exam. A fresh attempt hides the bookmark, starts the countdown from exam.Duration
        // unless time is left from an earlier view, posts the first tick and starts at question 0.
        // A revisit has no timer and opens at resumeIndex.
        if (this.exam.Type == ExerciseType.Azmayeshi.getValue()) {
            if (resumeIndex < 0) {
                bookmarkButton.setVisibility(View.INVISIBLE);
                if (remainingSeconds <= 0) {
                    remainingSeconds = exam.Duration;
                }
                timeText.setText(KamanResources.timeRemainingText(remainingSeconds));
                endButton.setText(ArabicShaper.shape("اتمام آزمون"));
                handler.postDelayed(this, tickSeconds * 1000);
                currentIndex = 0;
            } else {
                bookmarkButton.setVisibility(View.VISIBLE);
                timeText.setText("");
                endButton.setText(ArabicShaper.shape("بازگرد"));
                currentIndex = resumeIndex;
            }
        } else {
            // Any other exam type. A fresh attempt turns on reviewMode and moves resumeIndex to 0,
            // so a four-option pick later goes to the answer page instead of advancing.
            if (resumeIndex < 0) {
                endButton.setText(ArabicShaper.shape("اتمام تمرین"));
                reviewMode = true;
                resumeIndex = 0;
            } else {
                bookmarkButton.setVisibility(View.VISIBLE);
                endButton.setText(ArabicShaper.shape("بازگرد"));
            }
            timeText.setText("");
            currentIndex = resumeIndex;
        }

        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The end button finishes only in fullscreen mode; otherwise it brings the toolbox
                // back.
                if (QuestionFragment.this.getItemState() == ModeFragment.ViewMode.Fullscreen) {
                    finishExam();
                } else {
                    toolbox().showToolbox();
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves forward only while a later question exists; the last index is length - 1.
                if (currentIndex < exam.Questions.length - 1) {
                    currentIndex++;
                    showCurrentQuestion();
                }
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentIndex > 0) {
                    currentIndex--;
                    showCurrentQuestion();
                }
            }
        });

        answerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle between question and answer
                if (state == QuestionState.Question) {
                    // From the question page this opens the answer page only when an answer file
                    // exists; from the answer or tip page it always returns to the question.
                    if (question.hasAnswer()) {
                        state = QuestionState.Answer;
                        showCurrentQuestion();
                    }
                } else {
                    state = QuestionState.Question;
                    showCurrentQuestion();
                }
            }
        });

        tipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // View tip hint
                if (question.hasTip()) {
                    if (state == QuestionState.Question) {
                        state = QuestionState.Tip;
                    } else {
                        state = QuestionState.Question;
                    }
                    showCurrentQuestion();
                }
            }
        });

        numberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the question list dialog; picking a question jumps to it and resets the
                // page to the question.
                ExamQuestionsFragment fragment = new ExamQuestionsFragment();
                fragment.exam = exam;
                fragment.listener = new ExamQuestionsFragment.QuestionSelectListener() {
                    @Override
                    public void onQuestionSelected(ModelQuestion question) {
                        state = QuestionState.Question;
                        currentIndex = exam.getQuestionIndex(question);
                        showCurrentQuestion();
                    }
                };

                // The list gets the answers map only for a fresh timed attempt or a practice
                // session, not when revisiting stored results.
                if (resumeIndex < 0 || reviewMode) {
                    fragment.questionIndexById = answers;
                }

                fragment.show(getActivity().getSupportFragmentManager(), "QuestionsList");
            }
        });

        // A left swipe goes back one question and a right swipe goes forward, within the same
        // bounds as the arrow buttons.
        view.setOnTouchListener(new OnSwipeTouchListener() {
            @Override
            public boolean onSwipeLeft() {
                if (currentIndex > 0) {
                    currentIndex--;
                    showCurrentQuestion();
                }
                return true;
            }

            @Override
            public boolean onSwipeRight() {
                if (currentIndex < exam.Questions.length - 1) {
                    currentIndex++;
                    showCurrentQuestion();
                }
                return true;
            }
        });

        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("CurrentIndex");
            // The saved code is used as an index into values(), which works because each code
            // equals its constant's position.
            state = QuestionState.values()[savedInstanceState.getInt("CurrentState")];
        } else {
            state = QuestionState.Question;
        }

        showCurrentQuestion();
        return view;
    }

    /**
     * Pages a question can show. Each code equals the constant's ordinal, which onCreateView
     * relies on when it restores the state.
     */
    protected enum QuestionState {
        Question(0),
        Answer(1),
        Tip(2);

        QuestionState(int value) {
            code = value;
        }

        int code;

        public int getCode() {
            return code;
        }
    }

    /**
     * Resets every button to white with black text, then marks only the requested one with
     * selectedBackground. An index of -1, or any index out of range, leaves all buttons cleared.
     */
    protected void highlightOption(int optionIndex) {
        for (int i = 0; i < optionButtons.length; i++) {
            if (optionButtons[i] != null) {
                optionButtons[i].setSelected(false);
                optionButtons[i].setBackgroundColor(Color.WHITE);
                optionButtons[i].setTextColor(Color.BLACK);
            }
        }

        if (optionIndex >= 0 && optionIndex < optionButtons.length) {
            optionButtons[optionIndex].setSelected(true);
            optionButtons[optionIndex].setTextColor(Color.WHITE);
            optionButtons[optionIndex].setBackgroundColor(selectedBackground);
        }
    }

    /**
     * The index must be valid for exam.Questions, since showCurrentQuestion reads the array
     * directly.
     */
    public void goToQuestion(int index) {
        currentIndex = index;
        state = QuestionState.Question;
        showCurrentQuestion();
    }

    /**
     * With no answers the result is 0 and nothing is saved. Otherwise the answers are stored on
     * the exam, the view counter is updated and a usage event is saved, and the result is -1 only
     * for a fresh attempt; a revisit still returns 0.
     */
    protected void finishExam() {
        boolean complete = true;
        if (answers.size() < 1) {
            complete = false;
        } else {
            exam.LastAnswersMap = answers;
            ExamRepository.getInstance().updateViewCounter(exam);
            UsageEventRepository.getInstance().saveEvent(ModelUsageEvent.CreateExamResult(studyMap.ID, answers));

            if (resumeIndex >= 0) {
                complete = false;
            }

            // Setting handler to null stops the countdown from posting itself again.
            handler = null;
        }

        if (complete) {
            toolbox().finishWithResult(-1, null);
        } else {
            toolbox().finishWithResult(0, null);
        }
    }

    /**
     * Reads the question at currentIndex, syncs the bookmark icon, updates options and side
     * buttons, and then loads the PDF for the current page.
     */
    protected void showCurrentQuestion() {
        question = exam.Questions[currentIndex];

        if (question.Badge > 0) {
            bookmarkButton.setSelected(true);
            bookmarkButton.setText("{fa-bookmark}");
        } else {
            bookmarkButton.setSelected(false);
            bookmarkButton.setText("{fa-bookmark-o}");
        }

        // A revisit goes straight to updateQuestionView. In a fresh attempt or practice session,
        // selection exams show this session's answer in the neutral colour, and only the fresh
        // timed attempt hides the tip and answer buttons.
        if (resumeIndex >= 0 && !reviewMode) {
            updateQuestionView();
        } else {
            if (exam.needsSelectionDisplay()) {
                selectedBackground = noAnswerColor;
                if (answers.containsKey(question.ID)) {
                    highlightAnswer(answers.get(question.ID));
                } else {
                    highlightAnswer(0);
                }

                if (resumeIndex < 0) {
                    tipButton.setVisibility(View.INVISIBLE);
                    answerButton.setVisibility(View.INVISIBLE);
                } else {
                    updateQuestionView();
                }
            } else {
                updateQuestionView();
            }
        }

        // On the question page the arrows show unless the index is at either end, and the question
        // PDF loads. The answer and tip pages hide navigation and the end button.
        if (state == QuestionState.Question) {
            // Show prev/next based on index
            if (currentIndex == 0) {
                prevButton.setVisibility(View.INVISIBLE);
            } else {
                prevButton.setVisibility(View.VISIBLE);
            }

            if (currentIndex == exam.Questions.length - 1) {
                nextButton.setVisibility(View.INVISIBLE);
            } else {
                nextButton.setVisibility(View.VISIBLE);
            }

            // Open pdf
            loadPdf(questionFile(question));

            numberButton.setVisibility(View.VISIBLE);
            endButton.setVisibility(View.VISIBLE);
            numberButton.setText(KamanResources.questionProgressText(currentIndex, exam.Questions.length));
        } else {
            if (state == QuestionState.Answer) {
                // Without an answer file the PDF view keeps showing whatever page it had.
                if (question.hasAnswer()) {
                    loadPdf(answerFile(question));
                }
            } else {
                loadPdf(tipFile(question));
            }

            prevButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            numberButton.setVisibility(View.INVISIBLE);
            endButton.setVisibility(View.INVISIBLE);
        }

        // Checked last, so the number button shows only when the exam has category info, whatever
        // the page.
        if (exam.CategoriesInfo == null || exam.CategoriesInfo.size() == 0) {
            numberButton.setVisibility(View.INVISIBLE);
        } else {
            numberButton.setVisibility(View.VISIBLE);
        }
    }

    protected void updateQuestionView() {
        // Outside review mode the options are disabled once and stay disabled for this view, since
        // the shown code never enables them again.
        if (!reviewMode && optionsLayout.isEnabled()) {
            optionsLayout.setEnabled(false);
            for (Button button : optionButtons) {
                button.setEnabled(false);
            }
        }

        if (state == QuestionState.Question) {
            if (exam.needsSelectionDisplay()) {
                if (reviewMode) {
                    selectedBackground = noAnswerColor;
                    if (answers.containsKey(question.ID)) {
                        highlightAnswer(answers.get(question.ID));
                    } else {
                        highlightAnswer(0);
                    }
                } else {
                    // Revisited questions show the stored LastAnswer in its correct, wrong or
                    // neutral colour.
                    selectedBackground = questionColor(question);
                    highlightAnswer(question.LastAnswer);
                }

                if (optionsLayout.getVisibility() == View.INVISIBLE) {
                    optionsLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (optionsLayout.getVisibility() == View.VISIBLE) {
                    optionsLayout.setVisibility(View.INVISIBLE);
                }
            }

            if (question.hasTip()) {
                tipButton.setVisibility(View.VISIBLE);
                tipButton.setText(viewTipText);
            } else {
                tipButton.setVisibility(View.INVISIBLE);
            }

            if (question.hasAnswer()) {
                answerButton.setVisibility(View.VISIBLE);
                answerButton.setText(viewAnswerText);
            } else {
                answerButton.setVisibility(View.INVISIBLE);
            }
        } else if (state == QuestionState.Answer) {
            // Selection exams mark the correct answer in the correct colour on the answer page.
            if (exam.needsSelectionDisplay()) {
                selectedBackground = correctColor;
                highlightAnswer(question.Answer);
            } else {
                if (optionsLayout.getVisibility() == View.INVISIBLE) {
                    optionsLayout.setVisibility(View.VISIBLE);
                }

                // For self-graded exams the answer to compare comes from this session's map, or
                // else from the stored LastAnswer when revisiting. Negative means nothing is
                // known, and the neutral state is shown.
                int selectedAnswer = -1;
                if (answers.containsKey(question.ID)) {
                    selectedAnswer = answers.get(question.ID);
                } else if (question.LastAnswer > 0 && resumeIndex >= 0 && !reviewMode) {
                    selectedAnswer = question.LastAnswer;
                }

                if (selectedAnswer >= 0) {
                    // The colour and button come from selectedAnswer compared with the correct
                    // one. Answer 4 selects the first button, which marks correct, and 3 selects
                    // the second, which marks wrong.
                    if (selectedAnswer == question.Answer) {
                        selectedBackground = correctColor;
                        highlightAnswer(4);
                    } else {
                        selectedBackground = wrongColor;
                        highlightAnswer(3);
                    }
                } else {
                    selectedBackground = noAnswerColor;
                    highlightAnswer(0);
                }
            }

            answerButton.setVisibility(View.VISIBLE);
            tipButton.setVisibility(View.INVISIBLE);
            answerButton.setText(viewQuestionText);
        } else if (state == QuestionState.Tip) {
            // On the tip page the highlighted option takes the colour of the last recorded result.
            selectedBackground = questionColor(question);
            highlightAnswer(question.LastAnswer);
            answerButton.setVisibility(View.INVISIBLE);
            tipButton.setVisibility(View.VISIBLE);
            tipButton.setText(viewQuestionText);
        }
    }

    /**
     * Only one load runs at a time. A request made during a load is queued, and a newer request
     * replaces the queued one. Example: tapping next twice quickly loads question 2 and queues
     * question 3, which loads once question 2 has drawn.
     */
    protected void loadPdf(File file) {
        if (!pdfLoading) {
            pendingFile = null;
            pdfLoading = true;

            if (file.exists()) {
                pdfView.fromFile(file).onDraw(new OnDrawListener() {
                    @Override
                    public void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage) {
                        pdfLoading = false;
                        // The queued file, if any, is loaded once this load has drawn.
                        if (pendingFile != null) {
                            loadPdf(pendingFile);
                        }
                    }
                }).load();
            } else {
                // A missing file clears the loading flag at once so later requests are not queued
                // forever, shows an error dialog and logs the path.
                pdfLoading = false;
                DialogFactory.showMessageDialog(getContext(), "خطا!", "فایل مورد نظر پیدا نشد", null);
                FirebaseCrash.log("Exam file not found: " + file.getAbsolutePath());
            }
        } else {
            pendingFile = file;
        }
    }

    /**
     * Answer numbers from 1 to 4 map to button 4 - answer, so answer 1 selects button 3. Zero or
     * below clears the highlight.
     */
    protected void highlightAnswer(int answer) {
        if (answer <= 0) {
            highlightOption(-1);
        } else {
            highlightOption(4-answer);
        }
    }

    /**
     * Colour from the stored LastAnswer: neutral if it is 0 or below, correct if it equals Answer,
     * otherwise wrong.
     */
    protected int questionColor(ModelQuestion question) {
        if (question.LastAnswer <= 0) {
            return noAnswerColor;
        } else if (question.LastAnswer == question.Answer) {
            return correctColor;
        } else {
            return wrongColor;
        }
    }

    /**
     * Question, answer and tip files all sit in the exam folder that OfflineStorage gives for this
     * study map.
     */
    public File questionFile(ModelQuestion question) {
        return new File(OfflineStorage.getInstance().getExamPath(studyMap), question.QuestionFilename);
    }

    public File answerFile(ModelQuestion question) {
        return new File(OfflineStorage.getInstance().getExamPath(studyMap), question.AnswerFilename);
    }

    public File tipFile(ModelQuestion question) {
        return new File(OfflineStorage.getInstance().getExamPath(studyMap), question.TipFilename);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("CurrentIndex", currentIndex);
        outState.putInt("CurrentState", state.getCode());

        SavedStateHolder.getInstance().saveTag("ExamFragment").addObject(exam).addObject(studyMap);
    }

    @Override
    public void onResume() {
        super.onResume();
        toolbox().setToolboxVisible(false);
        toolbox().updateActionBar((EditableItem)this, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        setViewMode(ModeFragment.ViewMode.None);
    }

    @Override
    public void onDestroyView() {
        // Removes every pending callback, both countdown ticks and delayed question moves, so none
        // of them runs against a destroyed view.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }
}
