/*
 * An SQLite store behind a single process-wide instance that holds the application context. It has
 * two tables: video_stats gets one row per viewing session, and those rows are read back in id
 * order and deleted by id, while saved_videos keeps one resume point per lesson. The static
 * helpers take an open database, such as the one runOperation passes to an Operation.
 * deleteVideoStats and saveSeekValue run through runOperation with wait set, so they finish before
 * they return.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import app.model.TimeSpan;
import app.model.ViewingSession;

/**
 * Local store for watched video segments waiting to be synced (video_stats) and for the resume
 * point of each lesson (saved_videos).
 */
public class DatabaseManager extends SQLiteOpenHelper {

    public static DatabaseManager instance;

    public DatabaseManager(Context context) {
        super(context, "app_data.db", null, 1);
    }

    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            // Keeping the application context stops the singleton from holding the activity that
            // first asked for it.
            instance = new DatabaseManager(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids only grow and are never reused, so ordering by id gives insertion
        // order.
        db.execSQL("CREATE TABLE video_stats (id INTEGER PRIMARY KEY AUTOINCREMENT, content_id TEXT, "
                + "watch_time_ms INTEGER, full_length_ms INTEGER, timestamp_ms INTEGER, seek_time_ms INTEGER)");
        // The primary key allows at most one resume point per lesson, and saveSeekValue relies on
        // it to replace rows.
        db.execSQL("CREATE TABLE saved_videos (lesson_id TEXT PRIMARY KEY, window_index INTEGER, position_ms INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public interface Operation {
        void run(SQLiteDatabase db);
    }

    /**
     * Runs the operation on the writable or readable database. When wait is true it runs on the
     * calling thread, so its results are ready on return; otherwise it runs on a new thread.
     */
    public void runOperation(final Operation operation, final boolean writable, boolean wait) {
        Runnable task = () -> {
            // Every operation run through here holds the manager's monitor, so two operations
            // never interleave, even from background threads.
            synchronized (DatabaseManager.this) {
                SQLiteDatabase db = writable ? getWritableDatabase() : getReadableDatabase();
                operation.run(db);
            }
        };
        if (wait) {
            task.run();
        } else {
            // Without wait the caller continues at once and sees neither the result nor any
            // exception, and each call starts a new thread.
            new Thread(task).start();
        }
    }

    public static void insertVideoStat(ViewingSession stat, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("content_id", stat.contentId);
        values.put("watch_time_ms", stat.watchTimeMs);
        values.put("full_length_ms", stat.fullLengthMs);
        values.put("timestamp_ms", stat.timestampMs);
        values.put("seek_time_ms", stat.seekTimeMs);
        // No id is given, so SQLite assigns the next one, and the session's own id field is not
        // stored.
        db.insert("video_stats", null, values);
    }

    /**
     * Adds every stored row to events, oldest first.
     */
    public static void fillVideoStats(ArrayList<ViewingSession> events, SQLiteDatabase db) {
        Cursor cursor = db.query("video_stats", null, null, null, null, null, "id ASC");
        try {
            while (cursor.moveToNext()) {
                ViewingSession session = new ViewingSession();
                // Columns are looked up by name, so a missing column throws instead of the wrong
                // one being read.
                session.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                session.contentId = cursor.getString(cursor.getColumnIndexOrThrow("content_id"));
                session.watchTimeMs = cursor.getLong(cursor.getColumnIndexOrThrow("watch_time_ms"));
                session.fullLengthMs = cursor.getLong(cursor.getColumnIndexOrThrow("full_length_ms"));
                session.timestampMs = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp_ms"));
                session.seekTimeMs = cursor.getLong(cursor.getColumnIndexOrThrow("seek_time_ms"));
                events.add(session);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * A null list deletes nothing.
     */
    public void deleteVideoStats(final List<Integer> ids) {
        // An empty list also returns before any lock is taken.
        if (ids == null || ids.isEmpty()) return;
        runOperation(db -> {
            for (Integer id : ids) {
                // There is one delete per id, and an id with no row removes nothing.
                db.delete("video_stats", "id = ?", new String[]{String.valueOf(id)});
            }
        }, true, true);
    }

    /**
     * Puts the lesson's saved resume point in timeSpans[0]: its position and its player
     * window index. The slot stays untouched when nothing is saved.
     */
    public static void loadTimeSpan(String lessonId, TimeSpan[] timeSpans, SQLiteDatabase db) {
        // Only the two columns read below are selected, in the order that indexes 0 and 1 assume.
        Cursor cursor = db.query("saved_videos", new String[]{"window_index", "position_ms"},
                "lesson_id = ?", new String[]{lessonId}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                TimeSpan timeSpan = new TimeSpan();
                timeSpan.windowIndex = cursor.getLong(0);
                timeSpan.positionMs = cursor.getLong(1);
                // The array slot lets an Operation lambda hand the result back, since a lambda
                // cannot assign its caller's locals.
                timeSpans[0] = timeSpan;
            }
        } finally {
            cursor.close();
        }
    }

    public static void clearSavedVideos(SQLiteDatabase db) {
        // A null where clause removes the resume point of every lesson.
        db.delete("saved_videos", null, null);
    }

    /**
     * Stores the lesson's resume point, replacing an earlier one.
     */
    public void saveSeekValue(final String lessonId, final long windowIndex, final long positionMs) {
        runOperation(db -> {
            ContentValues values = new ContentValues();
            values.put("lesson_id", lessonId);
            values.put("window_index", windowIndex);
            values.put("position_ms", positionMs);
            // CONFLICT_REPLACE swaps out the lesson's old row, e.g. saving 90000 ms after 30000 ms
            // leaves only 90000.
            db.insertWithOnConflict("saved_videos", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }, true, true);
    }
}
