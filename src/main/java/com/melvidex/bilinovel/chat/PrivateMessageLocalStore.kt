/*
 * Keeps a local SQLite copy of private messages and per-conversation sync times, with every row
 * tagged by the owner uid so different owners' data never mix. Writes either go through a
 * single-thread executor (saveMessage, saveMessages, markSynced, clearOwner) or run on the
 * caller's thread in the *Sync variants, while getMessages and shouldSync read on the caller's
 * thread. Each message is keyed by owner and message id and filed under the other party's id,
 * which resolvePeerId derives from the from/to pair. shouldSync compares a conversation's stored
 * sync time with an age limit, and markSynced records a fresh one.
 */
package com.melvidex.bilinovel.chat

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Only getInstance can construct it, so the process shares one helper and one writer thread.
 */
class PrivateMessageLocalStore private constructor(context: Context) {
    /**
     * The singleton keeps the application context, not the caller's shorter-lived one.
     */
    private val appContext = context.applicationContext
    private val helper = PrivateMessageDbHelper(appContext)
    /**
     * Queued writes run one at a time in submission order. Reads bypass this queue, so a read
     * right after an async save may not see the new row yet.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Skips messages with no id or with no resolvable peer. The default argument opens the
     * writable database; saveMessagesSync passes its own so every row joins its transaction.
     * Nullable quote fields become 0 or empty to fit NOT NULL columns, and readMessage turns those
     * back into null.
     */
    private fun saveMessageInternal(
        ownerUid: Long,
        message: PrivateMessage,
        db: SQLiteDatabase = helper.writableDatabase
    ) {
        val messageId = message.messageId ?: return
        val peerId = resolvePeerId(ownerUid, message) ?: return
        val values = ContentValues().apply {
            put(COL_OWNER_UID, ownerUid)
            put(COL_MESSAGE_ID, messageId)
            put(COL_PEER_ID, peerId)
            put(COL_FROM_ID, message.fromId)
            put(COL_TO_ID, message.toId)
            put(COL_FROM_NAME, message.fromName)
            put(COL_TO_NAME, message.toName)
            put(COL_CONTENT, message.content)
            put(COL_QUOTE_MESSAGE_ID, message.quoteMessageId ?: 0L)
            put(COL_QUOTE_FROM_ID, message.quoteFromId ?: 0L)
            put(COL_QUOTE_FROM_NAME, message.quoteFromName.orEmpty())
            put(COL_QUOTE_CONTENT, message.quoteContent.orEmpty())
            // A missing post date is stored as 0, so such messages sort first in getMessages.
            put(COL_POST_DATE, message.postDate ?: 0)
            put(COL_TITLE, message.title)
            put(COL_IS_READ, message.isRead ?: 0)
        }
        // Saving the same owner and message id again overwrites the row, so storing a re-fetched
        // page twice leaves no duplicates.
        db.insertWithOnConflict(
            TABLE_MESSAGE,
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Queued on the writer thread, so deletes land after any earlier queued saves for this owner.
     */
    fun clearOwner(ownerUid: Long) {
        if (ownerUid <= 0) return
        executor.execute {
            val db = helper.writableDatabase
            db.delete(TABLE_MESSAGE, "$COL_OWNER_UID = ?", arrayOf(ownerUid.toString()))
            db.delete(TABLE_SYNC, "$COL_OWNER_UID = ?", arrayOf(ownerUid.toString()))
        }
    }

    /**
     * Ties on post date fall back to message id, e.g. two messages at time 100 with ids 7 and 5
     * come back as 5 then 7. The owner/peer/date index covers both the filter and the order.
     */
    fun getMessages(ownerUid: Long, peerId: Long): List<PrivateMessage> {
        if (ownerUid <= 0 || peerId <= 0) return emptyList()
        val db = helper.readableDatabase
        val cursor = db.query(
            TABLE_MESSAGE,
            MESSAGE_COLUMNS,
            "$COL_OWNER_UID = ? AND $COL_PEER_ID = ?",
            arrayOf(ownerUid.toString(), peerId.toString()),
            null,
            null,
            "$COL_POST_DATE ASC, $COL_MESSAGE_ID ASC"
        )
        cursor.use {
            // Presized from the row count so the list never grows while filling.
            val list = ArrayList<PrivateMessage>(it.count)
            while (it.moveToNext()) {
                list.add(readMessage(it))
            }
            return list
        }
    }

    fun markSynced(ownerUid: Long, peerId: Long) {
        if (ownerUid <= 0 || peerId <= 0) return
        executor.execute { markSyncedSync(ownerUid, peerId) }
    }

    /**
     * The (owner, peer) primary key makes INSERT OR REPLACE keep a single row per conversation
     * holding the latest wall-clock time.
     */
    fun markSyncedSync(ownerUid: Long, peerId: Long) {
        if (ownerUid <= 0 || peerId <= 0) return
        val db = helper.writableDatabase
        db.execSQL(
            "INSERT OR REPLACE INTO $TABLE_SYNC ($COL_OWNER_UID, $COL_PEER_ID, $COL_LAST_SYNC_AT)\nVALUES (?, ?, ?)",
            arrayOf(ownerUid, peerId, System.currentTimeMillis())
        )
    }

    fun saveMessage(ownerUid: Long, message: PrivateMessage) {
        if (ownerUid <= 0) return
        executor.execute { saveMessageInternal(ownerUid, message) }
    }

    fun saveMessages(ownerUid: Long, messages: List<PrivateMessage>) {
        if (ownerUid <= 0 || messages.isEmpty()) return
        executor.execute { saveMessagesSync(ownerUid, messages) }
    }

    /**
     * All rows commit in one transaction. If any insert throws, endTransaction runs without
     * setTransactionSuccessful and nothing is kept, while messages that saveMessageInternal skips
     * do not abort the batch.
     */
    fun saveMessagesSync(ownerUid: Long, messages: List<PrivateMessage>) {
        if (ownerUid <= 0 || messages.isEmpty()) return
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            for (message in messages) {
                saveMessageInternal(ownerUid, message, db)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns true when an id is non-positive, when no sync row exists, or when the row is at
     * least maxAgeMs old. Example: last 1000, now 61000, maxAgeMs 60000 gives 60000 >= 60000, so
     * true.
     */
    fun shouldSync(ownerUid: Long, peerId: Long, maxAgeMs: Long): Boolean {
        if (ownerUid <= 0 || peerId <= 0) return true
        val db = helper.readableDatabase
        val cursor = db.query(
            TABLE_SYNC,
            arrayOf(COL_LAST_SYNC_AT),
            "$COL_OWNER_UID = ? AND $COL_PEER_ID = ?",
            arrayOf(ownerUid.toString(), peerId.toString()),
            null,
            null,
            null,
            "1"
        )
        cursor.use {
            if (!it.moveToFirst()) return true
            val last = it.getLong(0)
            return System.currentTimeMillis() - last >= maxAgeMs
        }
    }

    /**
     * The peer is whichever side is not the owner, e.g. owner 10 with from 10 and to 42 gives 42,
     * and from 42 to 10 also gives 42. A message involving neither side, or a peer of 0 or less,
     * yields null and is not stored.
     */
    private fun resolvePeerId(ownerUid: Long, message: PrivateMessage): Long? {
        val peerId = when {
            message.fromId == ownerUid -> message.toId
            message.toId == ownerUid -> message.fromId
            else -> null
        }
        return peerId?.takeIf { it > 0 }
    }

    class PrivateMessageDbHelper(context: Context) : SQLiteOpenHelper(context, "private_chat.db", null, 2) {

        /**
         * Rows are unique per owner and message id. Quote columns default to 0 or empty so rows
         * from the first schema version stay valid.
         */
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE_MESSAGE (\n" +
                    "    $COL_OWNER_UID INTEGER NOT NULL,\n" +
                    "    $COL_MESSAGE_ID INTEGER NOT NULL,\n" +
                    "    $COL_PEER_ID INTEGER NOT NULL,\n" +
                    "    $COL_FROM_ID INTEGER,\n" +
                    "    $COL_TO_ID INTEGER,\n" +
                    "    $COL_FROM_NAME TEXT,\n" +
                    "    $COL_TO_NAME TEXT,\n" +
                    "    $COL_CONTENT TEXT,\n" +
                    "    $COL_QUOTE_MESSAGE_ID INTEGER NOT NULL DEFAULT 0,\n" +
                    "    $COL_QUOTE_FROM_ID INTEGER NOT NULL DEFAULT 0,\n" +
                    "    $COL_QUOTE_FROM_NAME TEXT NOT NULL DEFAULT '',\n" +
                    "    $COL_QUOTE_CONTENT TEXT NOT NULL DEFAULT '',\n" +
                    "    $COL_POST_DATE INTEGER NOT NULL DEFAULT 0,\n" +
                    "    $COL_TITLE TEXT,\n" +
                    "    $COL_IS_READ INTEGER NOT NULL DEFAULT 0,\n" +
                    "    PRIMARY KEY ($COL_OWNER_UID, $COL_MESSAGE_ID)\n" +
                    ")"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_private_message_peer\n" +
                    "ON $TABLE_MESSAGE ($COL_OWNER_UID, $COL_PEER_ID, $COL_POST_DATE)"
            )
            // One row per owner and peer, read by shouldSync and written by markSyncedSync.
            db.execSQL(
                "CREATE TABLE $TABLE_SYNC (\n" +
                    "    $COL_OWNER_UID INTEGER NOT NULL,\n" +
                    "    $COL_PEER_ID INTEGER NOT NULL,\n" +
                    "    $COL_LAST_SYNC_AT INTEGER NOT NULL,\n" +
                    "    PRIMARY KEY ($COL_OWNER_UID, $COL_PEER_ID)\n" +
                    ")"
            )
        }

        /**
         * Moving up from version 1 adds the four quote columns and keeps cached rows. Any upgrade
         * from version 2 or later falls through to dropping both tables and recreating them, which
         * loses all cached messages and sync times.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 2) {
                addColumnIfMissing(
                    db,
                    "ALTER TABLE $TABLE_MESSAGE ADD COLUMN $COL_QUOTE_MESSAGE_ID INTEGER NOT NULL DEFAULT 0"
                )
                addColumnIfMissing(
                    db,
                    "ALTER TABLE $TABLE_MESSAGE ADD COLUMN $COL_QUOTE_FROM_ID INTEGER NOT NULL DEFAULT 0"
                )
                addColumnIfMissing(
                    db,
                    "ALTER TABLE $TABLE_MESSAGE ADD COLUMN $COL_QUOTE_FROM_NAME TEXT NOT NULL DEFAULT ''"
                )
                addColumnIfMissing(
                    db,
                    "ALTER TABLE $TABLE_MESSAGE ADD COLUMN $COL_QUOTE_CONTENT TEXT NOT NULL DEFAULT ''"
                )
                return
            }
            db.execSQL("DROP TABLE IF EXISTS $TABLE_MESSAGE")
            db.execSQL("DROP TABLE IF EXISTS $TABLE_SYNC")
            onCreate(db)
        }

        // Ignores the error SQLite reports when the column already exists.
        private fun addColumnIfMissing(db: SQLiteDatabase, sql: String) {
            try {
                db.execSQL(sql)
            } catch (e: Exception) {
                val msg = e.message
                // Any other failure, or one with no message text, is rethrown so the upgrade
                // fails.
                if (msg == null || !msg.contains("duplicate column", ignoreCase = true)) {
                    throw e
                }
            }
        }
    }

    companion object {
        private const val DB_VERSION = 2

        private const val TABLE_MESSAGE = "private_message"
        private const val TABLE_SYNC = "conversation_sync"

        private const val COL_OWNER_UID = "owner_uid"
        private const val COL_MESSAGE_ID = "message_id"
        private const val COL_PEER_ID = "peer_id"
        private const val COL_FROM_ID = "from_id"
        private const val COL_TO_ID = "to_id"
        private const val COL_FROM_NAME = "from_name"
        private const val COL_TO_NAME = "to_name"
        private const val COL_CONTENT = "content"
        private const val COL_QUOTE_MESSAGE_ID = "quote_message_id"
        private const val COL_QUOTE_FROM_ID = "quote_from_id"
        private const val COL_QUOTE_FROM_NAME = "quote_from_name"
        private const val COL_QUOTE_CONTENT = "quote_content"
        private const val COL_POST_DATE = "post_date"
        private const val COL_TITLE = "title"
        private const val COL_IS_READ = "is_read"
        private const val COL_LAST_SYNC_AT = "last_sync_at"

        /**
         * The columns readMessage reads. Owner and peer are left out because queries only filter
         * on them.
         */
        private val MESSAGE_COLUMNS = arrayOf(
            COL_MESSAGE_ID,
            COL_FROM_ID,
            COL_TO_ID,
            COL_FROM_NAME,
            COL_TO_NAME,
            COL_CONTENT,
            COL_QUOTE_MESSAGE_ID,
            COL_QUOTE_FROM_ID,
            COL_QUOTE_FROM_NAME,
            COL_QUOTE_CONTENT,
            COL_POST_DATE,
            COL_TITLE,
            COL_IS_READ
        )

        /**
         * Volatile so an instance set on one thread is seen by others on the unlocked fast path in
         * getInstance.
         */
        @Volatile
        private var instance: PrivateMessageLocalStore? = null

        /**
         * Double-checked locking: the second read inside synchronized stops two threads that both
         * saw null from creating two stores.
         */
        fun getInstance(context: Context): PrivateMessageLocalStore {
            val current = instance
            if (current != null) return current
            return synchronized(this) {
                val inner = instance
                if (inner != null) {
                    inner
                } else {
                    PrivateMessageLocalStore(context).also { instance = it }
                }
            }
        }
    }

    /**
     * Undoes the storage defaults: quote ids of 0 and blank quote texts become null. Site id,
     * message type and avatar fields are never stored, so they always come back null.
     */
    private fun readMessage(cursor: Cursor): PrivateMessage {
        return PrivateMessage(
            messageId = cursor.getLong(cursor.getColumnIndexOrThrow(COL_MESSAGE_ID)),
            postDate = cursor.getInt(cursor.getColumnIndexOrThrow(COL_POST_DATE)),
            fromId = cursor.getLong(cursor.getColumnIndexOrThrow(COL_FROM_ID)),
            fromName = cursor.getString(cursor.getColumnIndexOrThrow(COL_FROM_NAME)),
            toId = cursor.getLong(cursor.getColumnIndexOrThrow(COL_TO_ID)),
            toName = cursor.getString(cursor.getColumnIndexOrThrow(COL_TO_NAME)),
            title = cursor.getString(cursor.getColumnIndexOrThrow(COL_TITLE)),
            content = cursor.getString(cursor.getColumnIndexOrThrow(COL_CONTENT)),
            quoteMessageId = cursor.getLong(cursor.getColumnIndexOrThrow(COL_QUOTE_MESSAGE_ID))
                .takeIf { it > 0L },
            quoteFromId = cursor.getLong(cursor.getColumnIndexOrThrow(COL_QUOTE_FROM_ID))
                .takeIf { it > 0L },
            quoteFromName = cursor.getString(cursor.getColumnIndexOrThrow(COL_QUOTE_FROM_NAME))
                .takeIf { !it.isBlank() },
            quoteContent = cursor.getString(cursor.getColumnIndexOrThrow(COL_QUOTE_CONTENT))
                .takeIf { !it.isBlank() },
            isRead = cursor.getInt(cursor.getColumnIndexOrThrow(COL_IS_READ)),
            siteId = null, messageType = null, fromAvatar = null, toAvatar = null, fromAvatarUrl = null, toAvatarUrl = null
        )
    }
}
