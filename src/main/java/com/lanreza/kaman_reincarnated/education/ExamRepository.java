/*
 * Stores exams read from JSON files and loads them back from the database with their questions,
 * handing results to a listener kept by the WeakListenerHolder base class. loadMetaData parses a
 * file with Gson and inserts the exam and its questions. loadExams looks up the exam for a study
 * map, then its questions in zorder order. It calls onItemsLoaded with a one-item list, or
 * onFinished when no exam exists. The update methods change the model objects in memory and write
 * the changes asynchronously.
 */
package com.lanreza.kaman_reincarnated.education;

import android.util.Log;

import com.google.gson.Gson;
import com.lanreza.kaman_reincarnated.core.DatabaseManager;
import com.lanreza.kaman_reincarnated.core.events.ContentType;
import com.lanreza.kaman_reincarnated.models.ModelExam;
import com.lanreza.kaman_reincarnated.models.ModelQuestion;
import com.lanreza.kaman_reincarnated.models.ModelStudyMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ExamRepository extends WeakListenerHolder<ModelExam> {

	public static synchronized ExamRepository getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Returns false only when the file is missing; other exceptions from parsing or inserting
	 * propagate after the finally block closes the reader.
	 */
	public boolean loadMetaData(File file) {
		boolean success;
		FileReader reader = null;

		try {
			reader = new FileReader(file);
			ModelExam exam = new Gson().fromJson(reader, ModelExam.class);

			DatabaseManager.getInstance().insertRecordBlocking(exam);

			if (exam.Questions != null) {
				// The exam row is inserted first; then every question is stamped with exam.ID and
				// the questions go in as one batch.
				for (ModelQuestion question : exam.Questions) {
					question.ExamID = exam.ID;
				}

				DatabaseManager.getInstance().insertRecordsBlocking(exam.Questions);
			}

			success = true;
		} catch (FileNotFoundException e) {
			Log.e("Nemo", "MetaData file not found! " + e.getLocalizedMessage());
			success = false;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e("Nemo", "MetaData file close failed! " + e.getLocalizedMessage());
				}
			}
		}

		return success;
	}

	public void loadExams(ModelStudyMap map) {
		// Maps of any other type are ignored, and the listener is not called.
		if (map.Type == ContentType.Exam.getValue()) {
			String sql = String.format(Locale.UK, "SELECT * FROM exams WHERE studymap_id = %s",
					String.format(Locale.UK, "%d", map.ID));

			DatabaseManager.getInstance().queryOneAsync(sql, new ModelExam(), new DatabaseManager.ItemCallback<ModelExam>() {
				public void onResult(final ModelExam exam) {
					if (exam != null) {
						String sql = String.format(Locale.UK, "SELECT * FROM exam_questions WHERE exam_id = %s ORDER BY zorder ASC",
								String.format(Locale.UK, "%d", exam.ID));

						DatabaseManager.getInstance().queryListAsync(sql, new ModelQuestion(), new DatabaseManager.ListCallback<ModelQuestion>() {
							public void onResult(List<ModelQuestion> result) {
								// The question array is replaced by the database rows before
								// CollectCategoriesInfo runs over them.
								exam.Questions = new ModelQuestion[result.size()];
								result.toArray(exam.Questions);
								exam.CollectCategoriesInfo();

								// Both the listener and the object it refers to are checked, so a
								// released listener simply drops the result.
								if (listener != null && listener.get() != null) {
									ArrayList<ModelExam> singleList = new ArrayList<>(1);
									singleList.add(exam);

									listener.get().onItemsLoaded(singleList);
								}
							}
						});
					} else {
						if (listener != null && listener.get() != null) {
							listener.get().onFinished();
						}
					}
				}
			});
		}
	}

	public void updateViewCounter(ModelExam exam) {
		// Each question's LastAnswer comes from this map by question ID, or 0 when the question
		// has no entry.
		HashMap<Long, Integer> answerMap = exam.LastAnswersMap;

		for (ModelQuestion question : exam.Questions) {
			if (answerMap.containsKey(question.ID)) {
				question.LastAnswer = answerMap.get(question.ID);
			} else {
				question.LastAnswer = 0;
			}
		}

		// The count is raised in memory first, then written by the SQL update and by the full
		// record update below.
		exam.ViewCounter += 1;

		String sql = String.format(Locale.UK, "UPDATE exams SET view_counter = %s WHERE id = %s",
				String.format(Locale.UK, "%d", exam.ViewCounter),
				String.format(Locale.UK, "%d", exam.ID));

		DatabaseManager.getInstance().executeSqlAsync(sql);
		DatabaseManager.getInstance().updateRecordAsync(exam, null);
		DatabaseManager.getInstance().updateRecordsAsync(exam.Questions, null);
	}

	public void setQuestionBadge(ModelQuestion question, int newBadge) {
		question.Badge = newBadge;
		// Only the in-memory model is changed before the asynchronous write, so callers see the
		// new badge immediately.
		DatabaseManager.getInstance().updateRecordAsync(question, null);
	}

	static class InstanceHolder {
		public static ExamRepository INSTANCE = new ExamRepository();
	}
}
