package com.ralrano.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;
import com.ralrano.modules.LearnRecordEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The local SQLite cache that lets the lists show their last data at once and offline: the
 * learner's tasks (per account and list type), learning records (per account and search text),
 * course details, exam answers waiting to be submitted, and history favourites. The application
 * creates it in onCreate and calls open(); every method then works on that one connection.
 * <p>
 * List pages are stored in the order the server sends them: syncing the first page of a list
 * (its "previous" is empty) replaces what the list held, later pages are appended after it.
 */
public class CacheDBManager {

    private static final String TAG = "CacheDBManager";

    private static final String DB_NAME = "mps_cache.db";
    private static final int DB_VERSION = 1;

    private static final String TABLE_TASK = "task_cache";
    private static final String TABLE_RECORD = "record_cache";
    private static final String TABLE_DETAIL = "course_detail_cache";
    private static final String TABLE_EXAM = "exam_cache";
    private static final String TABLE_FAVORITE = "favorite_cache";

    private static CacheDBManager sInstance;

    private final DBHelper mHelper;
    private final Gson mGson = new Gson();
    private SQLiteDatabase mDatabase;

    private CacheDBManager(Context context) {
        mHelper = new DBHelper(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);
    }

    public static synchronized CacheDBManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CacheDBManager(context);
        }
        return sInstance;
    }

    /** Opens (and on first use creates) the database. Calling it again is harmless. */
    public synchronized void open() {
        if (mDatabase == null || !mDatabase.isOpen()) {
            mDatabase = mHelper.getWritableDatabase();
        }
    }

    private SQLiteDatabase db() {
        open();
        return mDatabase;
    }

    // ---------------------------------------------------------------- tasks

    /** Stores one page of the account's task list of this type (see the class comment). */
    public synchronized void syncT(JSONObject page, String account, String autoType) {
        syncPage(TABLE_TASK, "auto_type", page, account, autoType, "task_id");
    }

    /** Replaces the stored copy of one task, in every list of the account that holds it. */
    public synchronized void singleSyncT(JSONObject task, String account) {
        if (task == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("json", task.toString());
        db().update(TABLE_TASK, values, "account=? AND task_id=?",
                new String[] { nonNull(account), task.optString("id") });
    }

    /** The stored tasks of the list, "offset,count" of them, in server order. */
    public synchronized List<LearnRecordEntity.Results> queryT(String account, String autoType,
            String limit) {
        return queryPage(TABLE_TASK, "auto_type", account, autoType, limit);
    }

    public synchronized void deleteT(String account, String autoType) {
        db().delete(TABLE_TASK, "account=? AND auto_type=?",
                new String[] { nonNull(account), nonNull(autoType) });
    }

    // ---------------------------------------------------------------- learning records

    /** Stores one page of the account's learning records found for the search text. */
    public synchronized void syncR(JSONObject page, String account, String searchKey) {
        syncPage(TABLE_RECORD, "search_key", page, account, searchKey, "record_id");
    }

    public synchronized List<LearnRecordEntity.Results> queryR(String account, String searchKey,
            String limit) {
        return queryPage(TABLE_RECORD, "search_key", account, searchKey, limit);
    }

    /** Removes a deleted record from every stored search of the account. */
    public synchronized void deleteRecordWithID(String account, String recordId) {
        db().delete(TABLE_RECORD, "account=? AND record_id=?",
                new String[] { nonNull(account), nonNull(recordId) });
    }

    // ---------------------------------------------------------------- course details

    /** Stores a course's detail JSON as the account last saw it within the task. */
    public synchronized void syncD(String taskId, String courseId, String account, String json) {
        if (json == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("task_id", nonNull(taskId));
        values.put("course_id", nonNull(courseId));
        values.put("account", nonNull(account));
        values.put("json", json);
        db().insertWithOnConflict(TABLE_DETAIL, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The stored course detail, or null. */
    public synchronized JSONObject queryD(String taskId, String courseId, String account) {
        Cursor cursor = db().query(TABLE_DETAIL, new String[] { "json" },
                "task_id=? AND course_id=? AND account=?",
                new String[] { nonNull(taskId), nonNull(courseId), nonNull(account) },
                null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return toJson(cursor.getString(0));
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    // ---------------------------------------------------------------- exam answers

    /** The exam, quiz and survey answers still waiting to be submitted. */
    public synchronized List<ExamCacheModel> queryE() {
        List<ExamCacheModel> list = new ArrayList<ExamCacheModel>();
        Cursor cursor = db().query(TABLE_EXAM,
                new String[] { "result_id", "exam_type", "content", "save_time" },
                null, null, null, null, "save_time");
        try {
            while (cursor.moveToNext()) {
                list.add(new ExamCacheModel(cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), cursor.getLong(3)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public synchronized void deleteE(String resultId, String examType) {
        db().delete(TABLE_EXAM, "result_id=? AND exam_type=?",
                new String[] { nonNull(resultId), nonNull(examType) });
    }

    // ---------------------------------------------------------------- favourites

    /** The history items kept as favourites, the latest first. */
    public synchronized List<JSONObject> getAllJsonObjFromFavorite() {
        List<JSONObject> list = new ArrayList<JSONObject>();
        Cursor cursor = db().query(TABLE_FAVORITE, new String[] { "json" }, null, null, null,
                null, "_id DESC");
        try {
            while (cursor.moveToNext()) {
                JSONObject json = toJson(cursor.getString(0));
                if (json != null) {
                    list.add(json);
                }
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    // ---------------------------------------------------------------- shared

    private void syncPage(String table, String keyColumn, JSONObject page, String account,
            String key, String idColumn) {
        if (page == null) {
            return;
        }
        JSONArray results = page.optJSONArray("results");
        String previous = page.optString("previous", "");
        boolean firstPage = previous.length() == 0 || "null".equals(previous);
        String[] listArgs = new String[] { nonNull(account), nonNull(key) };
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            if (firstPage) {
                db.delete(table, "account=? AND " + keyColumn + "=?", listArgs);
            }
            long order = nextOrder(db, table, keyColumn, listArgs);
            if (results != null) {
                for (int i = 0; i < results.length(); i++) {
                    JSONObject item = results.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    ContentValues values = new ContentValues();
                    values.put("account", listArgs[0]);
                    values.put(keyColumn, listArgs[1]);
                    values.put(idColumn, item.optString("id"));
                    values.put("sort_order", order++);
                    values.put("json", item.toString());
                    db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static long nextOrder(SQLiteDatabase db, String table, String keyColumn,
            String[] listArgs) {
        Cursor cursor = db.rawQuery("SELECT MAX(sort_order) FROM " + table
                + " WHERE account=? AND " + keyColumn + "=?", listArgs);
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0) + 1;
            }
            return 0;
        } finally {
            cursor.close();
        }
    }

    private List<LearnRecordEntity.Results> queryPage(String table, String keyColumn,
            String account, String key, String limit) {
        List<LearnRecordEntity.Results> list = new ArrayList<LearnRecordEntity.Results>();
        Cursor cursor = db().query(table, new String[] { "json" },
                "account=? AND " + keyColumn + "=?", new String[] { nonNull(account), nonNull(key) },
                null, null, "sort_order", toLimit(limit));
        try {
            while (cursor.moveToNext()) {
                try {
                    LearnRecordEntity.Results results = mGson.fromJson(cursor.getString(0),
                            LearnRecordEntity.Results.class);
                    if (results != null) {
                        list.add(results);
                    }
                } catch (RuntimeException e) {
                    Log.w(TAG, "unreadable cached row in " + table + ": " + e);
                }
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** "offset,count" as SQLite's limit clause; anything else means no limit. */
    private static String toLimit(String limit) {
        if (limit == null) {
            return null;
        }
        String[] parts = limit.split(",");
        try {
            if (parts.length == 2) {
                int offset = Math.max(0, Integer.parseInt(parts[0].trim()));
                int count = Integer.parseInt(parts[1].trim());
                return offset + "," + count;
            }
            if (parts.length == 1) {
                return String.valueOf(Integer.parseInt(parts[0].trim()));
            }
        } catch (NumberFormatException e) {
            Log.w(TAG, "bad limit: " + limit);
        }
        return null;
    }

    private static JSONObject toJson(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private static class DBHelper extends SQLiteOpenHelper {

        DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_TASK + " (account TEXT NOT NULL, "
                    + "auto_type TEXT NOT NULL, task_id TEXT NOT NULL, sort_order INTEGER, "
                    + "json TEXT, PRIMARY KEY (account, auto_type, task_id))");
            db.execSQL("CREATE TABLE " + TABLE_RECORD + " (account TEXT NOT NULL, "
                    + "search_key TEXT NOT NULL, record_id TEXT NOT NULL, sort_order INTEGER, "
                    + "json TEXT, PRIMARY KEY (account, search_key, record_id))");
            db.execSQL("CREATE TABLE " + TABLE_DETAIL + " (task_id TEXT NOT NULL, "
                    + "course_id TEXT NOT NULL, account TEXT NOT NULL, json TEXT, "
                    + "PRIMARY KEY (task_id, course_id, account))");
            db.execSQL("CREATE TABLE " + TABLE_EXAM + " (result_id TEXT NOT NULL, "
                    + "exam_type TEXT NOT NULL, content TEXT, save_time INTEGER, "
                    + "PRIMARY KEY (result_id, exam_type))");
            db.execSQL("CREATE TABLE " + TABLE_FAVORITE
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A cache: an older layout is simply dropped and rebuilt.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_TASK);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECORD);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_DETAIL);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_EXAM);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITE);
            onCreate(db);
        }
    }
}
