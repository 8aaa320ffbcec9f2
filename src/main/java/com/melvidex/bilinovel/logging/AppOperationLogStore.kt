/*
 * Keeps app events in one SQLite table behind a process-wide singleton, so they can be picked for
 * upload and flagged once sent. Every public method is synchronized, and all of them except
 * markUploaded first delete rows whose event time is more than three days old. insert cuts long
 * text and silently skips duplicate event ids. loadUploadBatch and loadCrashUploadBatch choose
 * what to send, and markUploaded then flags the ids the caller passes back. All reads go through
 * queryRecords and the Cursor.toRecord mapping.
 */
package com.melvidex.bilinovel.logging

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Passing the application context keeps the long-lived singleton from holding on to whichever
 * Activity first asked for it.
 */
internal class AppOperationLogStore(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    DB_NAME,
    null,
    DB_VERSION
) {

    companion object {
        private const val DB_NAME = "app_operation_log.db"
        private const val DB_VERSION = 1
        private const val TABLE_NAME = "app_operation_log"
        /**
         * Three days in milliseconds: 3 × 24 × 60 × 60 × 1000 = 259,200,000.
         */
        private const val RETENTION_MS = 3L * 24 * 60 * 60 * 1000
        /**
         * insert applies these character caps with take(), and message shares the short cap with
         * throwable_class.
         */
        private const val MAX_SHORT_TEXT = 120
        private const val MAX_MESSAGE_TEXT = 500
        private const val MAX_STACK_TRACE_TEXT = 30_000
        private const val MAX_EXTRA_JSON_TEXT = 4_000
        /**
         * loadCrashUploadBatch takes at most 8 crashes. Each can bring up to 16 earlier events
         * from the 10 minutes before it and up to 3 later events from the 30 seconds after it.
         */
        private const val MAX_AUTO_CRASH_COUNT = 8
        private const val MAX_AUTO_CRASH_CONTEXT_BEFORE = 16
        private const val MAX_AUTO_CRASH_CONTEXT_AFTER = 3
        private const val AUTO_CRASH_CONTEXT_BEFORE_MS = 10L * 60 * 1000
        private const val AUTO_CRASH_CONTEXT_AFTER_MS = 30L * 1000

        @Volatile
        private var instance: AppOperationLogStore? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the store exists, and the
         * second check inside synchronized keeps two racing threads from both building a helper.
         */
        fun getInstance(context: Context): AppOperationLogStore {
            return instance ?: synchronized(this) {
                instance ?: AppOperationLogStore(context).also { instance = it }
            }
        }
    }

    /**
     * insert relies on the UNIQUE event_id to drop duplicates. created_at_ms records when the row
     * was inserted, while pruning and ordering use event_time_ms.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE_NAME (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                event_id TEXT NOT NULL UNIQUE,
                event_type TEXT NOT NULL,
                event_name TEXT NOT NULL,
                event_time_ms INTEGER NOT NULL,
                activity_name TEXT,
                message TEXT,
                throwable_class TEXT,
                throwable_message TEXT,
                stack_trace TEXT,
                extra_json TEXT,
                uploaded INTEGER NOT NULL DEFAULT 0,
                created_at_ms INTEGER NOT NULL
            )
            """.trimIndent()
        )
        // Each index matches a query below: the unsent rows ordered by time, the crash lookups by
        // type and flag, and pruning by time.
        db.execSQL("CREATE INDEX idx_${TABLE_NAME}_pending ON $TABLE_NAME(uploaded, event_time_ms)")
        db.execSQL("CREATE INDEX idx_${TABLE_NAME}_event_type ON $TABLE_NAME(event_type, uploaded)")
        db.execSQL("CREATE INDEX idx_${TABLE_NAME}_time ON $TABLE_NAME(event_time_ms)")
    }

    /**
     * Any version change drops every stored event, including unsent ones, and rebuilds the schema.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }

    /**
     * Pruning goes by event time, so an event stamped more than three days before nowMs is deleted
     * even if it was just inserted. Example: nowMs = 300,000,000 deletes rows whose event_time_ms
     * is below 40,800,000.
     */
    @Synchronized
    fun pruneExpired(nowMs: Long = System.currentTimeMillis()) {
        writableDatabase.delete(
            TABLE_NAME,
            "event_time_ms < ?",
            arrayOf((nowMs - RETENTION_MS).toString())
        )
    }

    @Synchronized
    fun hasPendingCrash(): Boolean {
        pruneExpired()
        // Only checks whether one unsent crash row exists; moveToFirst returns false on an empty
        // result.
        return readableDatabase.rawQuery(
            "SELECT 1 FROM $TABLE_NAME WHERE event_type = ? AND uploaded = 0 LIMIT 1",
            arrayOf("crash")
        ).use { cursor -> cursor.moveToFirst() }
    }

    @Synchronized
    fun insert(record: AppOperationLogRecord) {
        // The same timestamp drives both pruning and created_at_ms.
        val nowMs = System.currentTimeMillis()
        pruneExpired(nowMs)
        val values = ContentValues().apply {
            put("event_id", record.eventId)
            put("event_type", record.eventType)
            put("event_name", record.eventName)
            put("event_time_ms", record.eventTimeMs)
            put("activity_name", record.activityName)
            // take() keeps at most that many characters, and nulls pass through as SQL NULL;
            // activity_name is stored uncut.
            put("message", record.message?.take(MAX_SHORT_TEXT))
            put("throwable_class", record.throwableClass?.take(MAX_SHORT_TEXT))
            put("throwable_message", record.throwableMessage?.take(MAX_MESSAGE_TEXT))
            put("stack_trace", record.stackTrace?.take(MAX_STACK_TRACE_TEXT))
            put("extra_json", record.extraJson?.take(MAX_EXTRA_JSON_TEXT))
            put("uploaded", if (record.uploaded) 1 else 0)
            put("created_at_ms", nowMs)
        }
        // With CONFLICT_IGNORE, a repeated event_id does nothing, so retrying a record keeps the
        // first copy instead of throwing.
        writableDatabase.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE)
    }

    @Synchronized
    fun loadUploadBatch(includeUploaded: Boolean, limit: Int): List<AppOperationLogRecord> {
        pruneExpired()
        // With includeUploaded, already sent rows can be returned again. Otherwise only unsent
        // rows are returned, oldest first.
        val selection = if (includeUploaded) {
            null
        } else {
            "uploaded = 0"
        }
        return queryRecords(
            selection = selection,
            selectionArgs = null,
            orderBy = "event_time_ms ASC",
            limit = limit
        )
    }

    /**
     * Collects pending crashes together with the pending non-crash events logged shortly
     * before and after each of them, ordered by time.
     */
    @Synchronized
    fun loadCrashUploadBatch(limit: Int): List<AppOperationLogRecord> {
        pruneExpired()
        // A limit of zero or less still yields one record.
        val batchLimit = maxOf(1, limit)
        // Crashes after the oldest 8 wait for a later call, once these are marked uploaded.
        val crashes = queryRecords(
            selection = "event_type = ? AND uploaded = 0",
            selectionArgs = arrayOf("crash"),
            orderBy = "event_time_ms ASC",
            limit = MAX_AUTO_CRASH_COUNT
        )
        if (crashes.isEmpty()) {
            return emptyList()
        }

        // Keyed by row id, so an event that falls in the windows of two nearby crashes is kept
        // once.
        val records = linkedMapOf<Long, AppOperationLogRecord>()
        crashes.forEach { crash ->
            val crashId = crash.id ?: return@forEach
            // The before-window is [crash − 10 min, crash). Example: a crash at 1,000,000 ms takes
            // context from 400,000 through 999,999. DESC with the limit keeps the 16 events
            // nearest the crash, and asReversed puts them back in ascending order. Other crashes
            // are excluded from context.
            val beforeStartMs = crash.eventTimeMs - AUTO_CRASH_CONTEXT_BEFORE_MS
            queryRecords(
                selection = "event_type != ? AND uploaded = 0 AND event_time_ms >= ? AND event_time_ms < ?",
                selectionArgs = arrayOf(
                    "crash",
                    beforeStartMs.toString(),
                    crash.eventTimeMs.toString()
                ),
                orderBy = "event_time_ms DESC",
                limit = MAX_AUTO_CRASH_CONTEXT_BEFORE
            ).asReversed().forEach { record ->
                record.id?.let { id -> records[id] = record }
            }
            records[crashId] = crash
            // The after-window is (crash, crash + 30 s], and only the 3 earliest events in it are
            // kept.
            queryRecords(
                selection = "event_type != ? AND uploaded = 0 AND event_time_ms > ? AND event_time_ms <= ?",
                selectionArgs = arrayOf(
                    "crash",
                    crash.eventTimeMs.toString(),
                    (crash.eventTimeMs + AUTO_CRASH_CONTEXT_AFTER_MS).toString()
                ),
                orderBy = "event_time_ms ASC",
                limit = MAX_AUTO_CRASH_CONTEXT_AFTER
            ).forEach { record ->
                record.id?.let { id -> records[id] = record }
            }
        }

        // Map order follows the crash loop, so this sort by time, with id breaking ties, produces
        // one timeline before the cut. With a small limit, later crashes and their context are
        // left for a following batch.
        return records.values
            .sortedWith(
                compareBy<AppOperationLogRecord> { it.eventTimeMs }
                    .thenBy { it.id ?: Long.MAX_VALUE }
            )
            .take(batchLimit)
    }

    @Synchronized
    fun markUploaded(ids: List<Long>) {
        if (ids.isEmpty()) {
            return
        }
        // The transaction commits only after every update runs. If one throws, endTransaction runs
        // without setTransactionSuccessful and rolls all of them back. Unknown ids simply update
        // no rows.
        writableDatabase.beginTransaction()
        try {
            val values = ContentValues().apply {
                put("uploaded", 1)
            }
            ids.forEach { id ->
                writableDatabase.update(TABLE_NAME, values, "id = ?", arrayOf(id.toString()))
            }
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Null columns fetch every field, and the limit is raised to at least 1 before it is passed as
     * SQL text.
     */
    private fun queryRecords(
        selection: String?,
        selectionArgs: Array<String>?,
        orderBy: String,
        limit: Int
    ): List<AppOperationLogRecord> {
        val result = mutableListOf<AppOperationLogRecord>()
        readableDatabase.query(
            TABLE_NAME,
            null,
            selection,
            selectionArgs,
            null,
            null,
            orderBy,
            maxOf(1, limit).toString()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                result.add(cursor.toRecord())
            }
        }
        return result
    }

    /**
     * NOT NULL columns are read directly and nullable ones go through getNullableString; uploaded
     * is true only for a stored 1.
     */
    private fun android.database.Cursor.toRecord(): AppOperationLogRecord {
        return AppOperationLogRecord(
            id = getLong(getColumnIndexOrThrow("id")),
            eventId = getString(getColumnIndexOrThrow("event_id")),
            eventType = getString(getColumnIndexOrThrow("event_type")),
            eventName = getString(getColumnIndexOrThrow("event_name")),
            eventTimeMs = getLong(getColumnIndexOrThrow("event_time_ms")),
            activityName = getNullableString(this, "activity_name"),
            message = getNullableString(this, "message"),
            throwableClass = getNullableString(this, "throwable_class"),
            throwableMessage = getNullableString(this, "throwable_message"),
            stackTrace = getNullableString(this, "stack_trace"),
            extraJson = getNullableString(this, "extra_json"),
            uploaded = getInt(getColumnIndexOrThrow("uploaded")) == 1
        )
    }

    private fun getNullableString(cursor: android.database.Cursor, column: String): String? {
        val index = cursor.getColumnIndexOrThrow(column)
        // isNull is checked first because what getString returns for a NULL value depends on the
        // Cursor implementation.
        return if (cursor.isNull(index)) {
            null
        } else {
            cursor.getString(index)
        }
    }
}
