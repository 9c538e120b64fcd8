/*
 * Builds and migrates the local SQLite database kamanacademy.db at schema version 90 by running
 * SQL scripts stored as raw resources. Two parallel resource arrays list each script's version
 * number and file name, and entry i of one matches entry i of the other. onCreate runs every
 * script in order unless a file already exists at the given path, and onUpgrade runs only the
 * scripts whose version is above oldVersion and at most newVersion. executeScriptResource splits a
 * script on semicolons and joins BEGIN…END pieces back together before executing them.
 */
package com.lanreza.kaman_reincarnated.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.util.DateDefaults;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DatabaseHelper extends SQLiteOpenHelper {

    private Context appContext;
    private String databasePath;

    /**
     * dbPath is only checked by onCreate to see whether a file exists there; the open helper
     * itself opens the database by the name passed to super.
     */
    public DatabaseHelper(Context context, String dbPath) {
        super(context, "kamanacademy.db", null, 90);
        appContext = context.getApplicationContext();
        databasePath = dbPath;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        boolean dbExist = (new File(databasePath)).exists();

        if (dbExist) {
            Log.d("AppCore", "Database already exist and OK");
        } else {
            int[] versions = appContext.getResources().getIntArray(R.array.DatabaseVersions);
            String[] files = appContext.getResources().getStringArray(R.array.DatabaseFiles);

            int fileIndex = 0;

            for (int version : versions) {
                String id = "raw/" + files[fileIndex];
                int resId = appContext.getResources().getIdentifier(id, "raw", appContext.getPackageName());

                executeScriptResource(database, resId);

                fileIndex++;
            }

            // The default timestamp is reset only after a fresh build from the scripts.
            DateDefaults.defaultDateTime = "0000-00-00 00:00:00";
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.d("AppCore", "Upgrading database: " + oldVersion + " >> " + newVersion);

        int[] versions = appContext.getResources().getIntArray(R.array.DatabaseVersions);
        String[] files = appContext.getResources().getStringArray(R.array.DatabaseFiles);

        int fileIndex = 0;

        for (int version : versions) {
            // With versions [1, 50, 90], an upgrade from 50 to 90 runs only the script for 90.
            // fileIndex moves forward on every entry, so the names stay lined up with the
            // versions.
            if (newVersion >= version && oldVersion < version) {
                String id = "raw/" + files[fileIndex];
                int resId = appContext.getResources().getIdentifier(id, "raw", appContext.getPackageName());

                executeScriptResource(database, resId);
            }

            fileIndex++;
        }
    }

    protected void executeScriptResource(SQLiteDatabase db, int resId) {
        InputStream ddlStream = appContext.getResources().openRawResource(resId);
        BufferedReader bs = new BufferedReader(new InputStreamReader(ddlStream));
        StringBuilder builder = new StringBuilder();

        String line;

        try {
            while ((line = bs.readLine()) != null) {
                // Lines are joined with nothing between them, so scripts must carry their own
                // spacing between tokens that sit on separate lines.
                builder.append(line);
            }
        } catch (IOException ex) {
            Log.e("AppCore", "Error creating local database!");
        } finally {
            OfflineStorage.closeQuietly(bs);
        }
        String[] createStatements = builder.toString().split(";");

        try {
            String extra = null;

            // A statement containing BEGIN is held back and executed together with the next one containing END
            for (String ddl : createStatements) {
                if (!ddl.contains("BEGIN")) {
                    if (ddl.contains("END") && extra != null) {
                        // Puts back the semicolons the split removed, so "CREATE TRIGGER t ...
                        // BEGIN UPDATE x SET y=1" followed by " END" runs as a single statement.
                        db.execSQL(extra + ";" + ddl + ";");

                        extra = null;
                    } else
                        db.execSQL(ddl);
                } else
                    extra = ddl;
            }
        } catch (SQLiteException ex) {
            // An error stops the rest of this script and is passed on to the caller.
            ex.printStackTrace();
            throw ex;
        }
    }
}
