/*
 * Manages one SQLite database file for the app and runs database work on one background thread. On
 * first run the file is copied from a bundled raw resource, and then a single writable connection
 * is opened. The protected methods do the SQL work. The public "Blocking" wrappers submit that
 * work to a single-thread executor and wait on the Future. The "Async" wrappers queue the same
 * work and post any results back to the main looper through mainHandler. initialize must be called
 * before anything else, because it is the only place the four fields are set. Rows are mapped
 * through DatabaseRecord, which supplies its SQL, binds statement values and reads cursor rows.
 */
package com.lanreza.kaman_reincarnated.core;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.activity.Application;
import com.lanreza.kaman_reincarnated.core.request.DatabaseRecord;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reached through getInstance; until initialize runs, every field below is null and any database
 * call throws NullPointerException.
 */
@SuppressWarnings({"unused", "unchecked", "UnusedReturnValue"})
public class DatabaseManager {

    // Non-null helper marks the manager as initialized, so it doubles as the guard in initialize.
    private DatabaseHelper helper;
    // One worker thread, so all work queued through the public methods runs one task at a time, in
    // the order it was submitted.
    private ExecutorService executor;
    // Bound to the main looper so async callbacks run on the UI thread, not on the executor
    // thread.
    private Handler mainHandler;
    // The single connection shared by every task; it is opened once in initialize and never closed
    // here.
    private SQLiteDatabase database;

    // Repeat calls are no-ops because of the helper check. The method itself is not synchronized,
    // so concurrent first calls are not guarded against.
    public void initialize(Context context) {
        if (this.helper == null) {
            mainHandler = new Handler(Looper.getMainLooper());

            File path = context.getDatabasePath("kamanacademy.db");
            // An existing file is left untouched; only a missing file is seeded from the raw
            // resource.
            if (path.exists()) {
                Log.d("Nemo", "Kaman database already exists at path: " + path.getPath() + ". we will update database if necessary.");
            } else {
                Log.d("Nemo", "Kaman coping database from zero point.");
                InputStream zeroInputStream = context.getResources().openRawResource(R.raw.android_zero);
                if (zeroInputStream != null) {
                    try {
                        // Creates the databases directory first, since on a fresh install it may
                        // not exist yet and the copy needs it.
                        path.getParentFile().mkdirs();
                        OfflineStorage.copyStream(zeroInputStream, path);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        Application.logMessage(String.format(Locale.UK, "Failed copying zero database to %s reason: %s", path, e1.getMessage()));
                    }

                    if (path.exists()) {
                        Log.d("Nemo", "Kaman database copied from zero point.");
                    }
                }
            }
            this.helper = new DatabaseHelper(context, path.getPath());
            // Opening the connection here, on the calling thread, means the first open happens
            // before any task can reach the executor.
            database = helper.getWritableDatabase();
            executor = Executors.newSingleThreadExecutor();
        }
    }

    // SQLException is logged and swallowed, so callers cannot tell whether the statement ran.
    protected void execSql(String sql) {
        try {
            database.execSQL(sql);
        } catch (SQLException e) {
            Log.e("Nemo", "SQL Execute exception: " + e.getLocalizedMessage());
            Application.logMessage("SQL Execute exception: " + e.getLocalizedMessage());
        }
    }

    // Upserts records by id: each record whose id already exists in the table becomes an update,
    // and any other becomes an insert. For example, with local ids {1, 2} and records with ids 2
    // and 3, id 2 is updated and added to outUpdates, while 3 is inserted and added to outInserts.
    // The output lists are appended to, not reset first, so callers should pass empty lists.
    protected <T extends DatabaseRecord> void syncRecords(String table, String condition, T[] records, ArrayList<T> outInserts, ArrayList<T> outUpdates) {

        StringBuilder sb = new StringBuilder("SELECT id FROM ");
        sb.append(table);
        // condition is appended straight after the table name with no separator, so it must carry
        // its own leading space, e.g. " WHERE course_id = 5".
        if (condition != null && condition.length() > 0) {
            sb.append(condition);
        }

        ArrayList<Long> localRecordIds = new ArrayList<>();
        try {
            Cursor cursor1 = database.rawQuery(sb.toString(), null);
            while (cursor1.moveToNext()) {
                long localRecordId = cursor1.getLong(0);
                localRecordIds.add(localRecordId);
            }
            cursor1.close();

            if (records != null && records.length > 0) {
                // Both statements are compiled from the first record's SQL and reused for every
                // item, so all records must be of the same table and shape.
                SQLiteStatement insertStatement = database.compileStatement(records[0].getInsertStatement());
                SQLiteStatement updateStatement = database.compileStatement(records[0].getUpdateStatement());
                database.beginTransaction();
                try {
                    for (T item : records) {
                        // ArrayList.contains scans the whole id list for each record, so the cost
                        // grows with local rows times incoming records.
                        if (localRecordIds.contains(item.getIndexValue())) {
                            item.bindUpdateValuesToStatement(updateStatement);
                            updateStatement.execute();
                            outUpdates.add(item);
                        } else {
                            item.bindInsertValuesToStatement(insertStatement);
                            insertStatement.execute();
                            outInserts.add(item);
                        }
                    }

                    // Only reached when every insert and update succeeded; otherwise
                    // endTransaction rolls back the whole batch.
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                    insertStatement.close();
                    updateStatement.close();
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            // After a failure the transaction has been rolled back, so both lists are cleared to
            // report that nothing was written.
            outInserts.clear();
            outUpdates.clear();
        }
    }

    // executeInsert returns the new row id, which is written back into the record so callers can
    // see its assigned key.
    protected void insertRecord(DatabaseRecord record) {
        try {
            SQLiteStatement statement = database.compileStatement(record.getInsertStatement());
            database.beginTransaction();
            try {
                record.bindInsertValuesToStatement(statement);
                record.setIndexValue(statement.executeInsert());
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    // Expects a non-empty array, because records[0] supplies the insert SQL; an empty array throws
    // before any transaction starts.
    protected void insertRecords(DatabaseRecord[] records) {
        try {
            SQLiteStatement statement = database.compileStatement(records[0].getInsertStatement());
            database.beginTransaction();
            try {
                for (DatabaseRecord item : records) {
                    item.bindInsertValuesToStatement(statement);
                    // Each item receives its own row id as it is inserted, all inside one
                    // transaction.
                    item.setIndexValue(statement.executeInsert());
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    // Like insertRecords, this needs a non-empty array of one record type, and it applies all
    // updates in one transaction or none.
    protected void updateRecords(DatabaseRecord[] records) {
        try {
            SQLiteStatement statement = database.compileStatement(records[0].getUpdateStatement());
            database.beginTransaction();
            try {
                for (DatabaseRecord item : records) {
                    item.bindUpdateValuesToStatement(statement);
                    statement.execute();
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    protected void updateRecord(DatabaseRecord record) {
        try {
            SQLiteStatement statement = database.compileStatement(record.getUpdateStatement());
            database.beginTransaction();
            try {
                record.bindUpdateValuesToStatement(statement);
                statement.execute();
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    // get() blocks the caller until the statement finishes. Calling any Blocking method from code
    // already running on the executor would wait on itself forever, because there is only one
    // worker thread.
    public void executeSqlBlocking(final String sql) {
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    execSql(sql);
                }
            }).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Returns null, not an empty list, if the wait is interrupted or the task throws, for example
    // an SQLiteException from rawQuery wrapped in ExecutionException. An empty list means the
    // query ran and matched no rows.
    public <T extends DatabaseRecord> ArrayList<T> queryRecords(final String sql, final DatabaseRecord prototype) {
        final ArrayList<T> result = new ArrayList<>();
        try {
            this.executor.submit(new Runnable() {
                @Override
                public void run() {
                    Cursor cursor = database.rawQuery(sql, null);
                    try {
                        while (cursor.moveToNext()) {
                            // prototype is only used as a factory; each row gets a fresh object
                            // from newInstance, cast unchecked to the caller's T.
                            T record = (T) prototype.newInstance();
                            record.extractDataFromCursor(cursor);
                            result.add(record);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }).get();
            // Reading result here is safe only because get() returned, which orders the worker
            // thread's additions before this read.
            return result;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }

    public <T extends DatabaseRecord> void syncRecordsBlocking(final String table, final String condition, final T[] records, final ArrayList<T> outInserts, final ArrayList<T> outUpdates) {
        try {
            this.executor.submit(new Runnable() {
                @Override
                public void run() {
                    syncRecords(table, condition, records, outInserts, outUpdates);
                }
            }).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Returns 0 both when there is no row and on any error. With no row, resultList stays empty
    // and get(0) throws, which is caught, so a stored 0 cannot be told apart from a missing one.
    public int queryIntValue(final String sql, final String keyName) {
        int result = 0;
        try {
            final ArrayList<Integer> resultList = new ArrayList<>();

            this.executor.submit(new Runnable() {
                @Override
                public void run() {
                    Cursor cursor = database.rawQuery(sql, null);

                    if (cursor.moveToFirst()) {
                        // keyName must match a column in the result; otherwise getColumnIndex
                        // gives -1 and getInt throws, ending in the 0 fallback.
                        int value = cursor.getInt(cursor.getColumnIndex(keyName));
                        resultList.add(value);
                    }
                    cursor.close();
                }
            }).get();

            result = resultList.get(0);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void insertRecordBlocking(final DatabaseRecord record) {
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    insertRecord(record);
                }
            }).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void insertRecordsBlocking(final DatabaseRecord[] records) {
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    insertRecords(records);
                }
            }).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateRecordsBlocking(final DatabaseRecord[] records) {
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    updateRecords(records);
                }
            }).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateRecordBlocking(final DatabaseRecord record) {
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    updateRecord(record);
                }
            }).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Non-Blocking async version of above functions

    public void executeSqlAsync(final String sql) {
        // Returns at once; any SQL failure is only logged inside execSql.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                execSql(sql);
            }
        });
    }

    // The callback is optional; the query runs either way. On SQLiteException the error is printed
    // and the callback is never invoked, so callers waiting on it get no result.
    public <T extends DatabaseRecord> void queryListAsync(final String sql, final DatabaseRecord prototype, final ListCallback<T> callback) {
        this.executor.execute(() -> {
            try {
                Cursor cursor = database.rawQuery(sql, null);
                List<T> result = new ArrayList<>();
                try {
                    while (cursor.moveToNext()) {
                        T record = (T) prototype.newInstance();
                        record.extractDataFromCursor(cursor);
                        result.add(record);
                    }
                } finally {
                    cursor.close();
                }
                // The list is built entirely on the worker thread and then handed to the main
                // thread in one post.
                if (callback != null) mainHandler.post(() -> callback.onResult(result));
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        });
    }

    // Maps only the first row, and posts null when the query returns no rows, so a null result
    // means "no match", not failure.
    public <T extends DatabaseRecord> void queryOneAsync(final String sql, final DatabaseRecord prototype, final ItemCallback<T> callback) {
        this.executor.execute(() -> {
            try {
                Cursor cursor = database.rawQuery(sql, null);
                try {
                    if (cursor.moveToFirst()) {
                        T record = (T) prototype.newInstance();
                        record.extractDataFromCursor(cursor);
                        if (callback != null) mainHandler.post(() -> callback.onResult(record));
                    } else {
                        if (callback != null) mainHandler.post(() -> callback.onResult(null));
                    }
                } finally {
                    cursor.close();
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        });
    }

    // Unlike queryIntValue, no row means no callback at all rather than a default of 0.
    public void queryIntAsync(final String sql, final String keyName, final IntCallback callback) {
        this.executor.execute(() -> {
            try {
                Cursor cursor = database.rawQuery(sql, null);
                if (cursor.moveToFirst()) {
                    int value = cursor.getInt(cursor.getColumnIndex(keyName));
                    if (callback != null) mainHandler.post(() -> callback.onResult(value));

                }
                // The cursor is not closed if getInt throws, because this close is outside any
                // finally block.
                cursor.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }

        });
    }

    // There is no callback, so the record's index value is set on the worker thread at some later
    // point.
    public void insertRecordAsync(final DatabaseRecord record) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                insertRecord(record);
            }
        });
    }


    // onComplete is posted even if updateRecords failed, since that method swallows
    // SQLiteException; it signals that the work finished, not that it succeeded.
    public void updateRecordsAsync(final DatabaseRecord[] records, final CompletionCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                updateRecords(records);
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete();
                        }
                    });
                }
            }
        });
    }

    // Same queued update, without notification.
    public void updateRecordAsync(final DatabaseRecord record) {
        updateRecordAsync(record, null);
    }

    public void updateRecordAsync(final DatabaseRecord record, final CompletionCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                updateRecord(record);
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete();
                        }
                    });
                }
            }
        });
    }

    // Fresh lists are created per call. The callback receives them on the main thread, and both
    // are empty when the sync failed.
    public <T extends DatabaseRecord> void syncRecordsAsync(final String table, final String condition, final T[] records, final ListPairCallback<T> callback) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<T> outInserts = new ArrayList<>();
                ArrayList<T> outUpdates = new ArrayList<>();
                syncRecords(table, condition, records, outInserts, outUpdates);
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(outInserts, outUpdates);
                        }
                    });
                }
            }
        });
    }

    /*Callback interfaces*/

    public interface ListCallback<T extends DatabaseRecord> {
        /**
         * Called on the main thread with every mapped row, in cursor order.
         */
        public void onResult(List<T> result);

    }

    public interface ListPairCallback<T extends DatabaseRecord> {
        /**
         * Receives the records that were newly inserted first, then the records that were updated.
         */
        public void onResult(ArrayList<T> outInserts, ArrayList<T> outUpdates);

    }

    public interface ItemCallback<T extends DatabaseRecord> {
        /**
         * item is null when the query matched no rows.
         */
        public void onResult(T item);

    }

    public interface CompletionCallback {
        /**
         * Fires after the queued update work has finished, whether or not it succeeded.
         */
        public void onComplete();

    }

    public interface IntCallback {
        /**
         * Only called when the query returned at least one row.
         */
        public void onResult(int value);
    }

    /*Singleton pattern*/
    static class InstanceHolder {
        /**
         * Built on the first access to InstanceHolder; JVM class initialization makes this
         * creation happen once, even across threads.
         */
        final static DatabaseManager instance = new DatabaseManager();
    }

    public static synchronized DatabaseManager getInstance() {
        return InstanceHolder.instance;
    }
}
