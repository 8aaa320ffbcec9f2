/*
 * Keeps a per-user copy of the bookshelf in a SQLite file under the cache directory. Each book is
 * stored as a Gson JSON payload, and a state row holds a revision counter and a status of missing,
 * clean or stale. Every write method runs in one transaction, reads the state row first and ends
 * by storing revision plus one, so any write makes snapshots of older revisions out of date.
 * beginChange and rejectedChange bracket a pending edit, changed and progress patch stored rows,
 * and replace installs a full list only if the revision is still the one the caller expected.
 */
package com.melvidex.bilinovel.Bookshelf

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.melvidex.bilinovel.Bookshelf.Entity.BookshelfItem
import com.melvidex.bilinovel.Bookshelf.Entity.UpdateProgressRequest
import com.melvidex.bilinovel.utlis.ApiServerClock
import java.io.File

/**
 * One shared helper per process, obtained through get; onCreate builds the schema at version 1.
 */
class BookshelfCache private constructor(context: Context) :
    SQLiteOpenHelper(context, File(context.cacheDir, "bookshelf-v1.db").absolutePath, null, 1) {
    private val gson = Gson()

    companion object {
        // Status codes kept in state.status: MISSING means no list is held, CLEAN means the rows
        // are exactly what the last replace wrote, and STALE means rows were edited or a change
        // was begun after that.
        private const val MISSING = 0
        private const val CLEAN = 1
        private const val STALE = 2
        // Volatile so that the unlocked check in get sees an instance published by another thread.
        @Volatile
        private var instance: BookshelfCache? = null

        // Public entry to progressItem; progress applies it to one stored book through updateBook.
        @JvmStatic
        fun applyProgress(request: UpdateProgressRequest, item: BookshelfItem): BookshelfItem = progressItem(request, item)

        // moved is (caseid, new classid), and only the second value is read here; it must be a
        // Number or the cast throws.
        @JvmStatic
        fun applyStatus(moved: Pair<*, *>, item: BookshelfItem): BookshelfItem {
            return item.copy(classid = (moved.second as Number).toInt())
        }

        // A null request field, or an empty chapter name, keeps the old value; lastvisit is always
        // reset to server seconds.
        private fun progressItem(request: UpdateProgressRequest, old: BookshelfItem): BookshelfItem = old.copy(
            chapterid = request.chapterid ?: old.chapterid,
            chaptername = request.chaptername?.takeIf { it.isNotEmpty() } ?: old.chaptername,
            chapterorder = request.chapterorder ?: old.chapterorder,
            pageid = request.pageid ?: old.pageid,
            lastvisit = ApiServerClock.nowSeconds().toInt()
        )

        // Double-checked locking: the fast path returns without locking, and the locked path
        // checks again so two racing callers still build only one helper. The helper is built on
        // the application context, not the caller's.
        fun get(context: Context): BookshelfCache {
            instance?.let { return it }
            return synchronized(this) { instance ?: BookshelfCache(context.applicationContext).also { instance = it } }
        }
    }

    /**
     * Marks the owner stale before an edit is sent and returns the state as it was, for
     * rejectedChange. Example: (5, CLEAN) becomes (6, STALE) and (5, CLEAN) is returned; an owner
     * with no row stays MISSING, now at revision 1.
     */
    fun beginChange(uid: Long): Pair<Long, Int> {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val before = state(db, uid = uid)
            val status = before.second
            advance(db, uid, before.first, if (status == MISSING) MISSING else STALE)
            db.setTransactionSuccessful()
            return before
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Applies a local edit: removed deletes that caseid and moved sets one book's classid. Either
     * may be null, and the revision advances even when both are.
     */
    fun changed(
        uid: Long,
        removed: Int? = null,
        moved: Pair<Int, Int>? = null
    ) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val current = state(db, uid = uid)
            val revision = current.first
            val status = current.second
            // Deleting a caseid that is not stored removes nothing and raises no error.
            if (removed != null) db.delete("books", "uid=? AND caseid=?", arrayOf(uid.toString(), removed.toString()))
            if (moved != null) updateBook(db, uid, moved.first, { applyStatus(moved, it) })
            // MISSING is kept so that an owner with no list is not reported as holding an edited
            // one.
            advance(db, uid, revision, if (status == MISSING) MISSING else STALE)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Drops all books of the owner and sets MISSING, so the next read yields an empty list. The
     * revision still advances, so read rebuilds instead of returning an older snapshot.
     */
    fun clearOwner(uid: Long) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val current = state(db, uid = uid)
            db.delete("books", "uid=?", arrayOf(uid.toString()))
            advance(db, uid, current.first, MISSING)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * books is keyed by (uid, caseid), so each user holds a caseid at most once; state has one row
     * per uid.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE state (uid INTEGER PRIMARY KEY, revision INTEGER NOT NULL, status INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE books (uid INTEGER NOT NULL, caseid INTEGER NOT NULL, payload TEXT NOT NULL, PRIMARY KEY(uid,caseid))")
    }

    /**
     * Rewrites the progress fields of one book and keeps the status. If the caseid is not stored,
     * nothing is rewritten, but the revision still advances.
     */
    fun progress(uid: Long, request: UpdateProgressRequest) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val current = state(db, uid = uid)
            val revision = current.first
            val status = current.second
            updateBook(db, uid, request.caseid, { applyProgress(request, it) })
            advance(db, uid, revision, status)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns previous itself when it has the same uid and revision; otherwise it decodes every
     * payload of the uid in rowid order into a new snapshot.
     */
    fun read(
        uid: Long,
        previous: ShelfSnapshot?
    ): ShelfSnapshot {
        val db = readableDatabase
        db.beginTransaction()
        try {
            val current = state(db, uid = uid)
            val status = current.second
            // Example: previous was taken at revision 7 and the state still says 7, so the same
            // object comes back without querying books; after any write the state says 8 and the
            // list is reloaded.
            if (previous != null && previous.uid == uid && previous.revision == current.first) {
                db.setTransactionSuccessful()
                return previous
            }
            // A MISSING owner gets an empty list without a query on books.
            val books: List<BookshelfItem> = if (status == MISSING) {
                listOf<BookshelfItem>()
            } else {
                db.rawQuery("SELECT payload FROM books WHERE uid=? ORDER BY rowid", arrayOf(uid.toString())).use { cursor -> buildList { while (cursor.moveToNext()) add(gson.fromJson(cursor.getString(0), BookshelfItem::class.java)) } }
            }
            // The two flags passed are "a list is held" (not MISSING) and "the list is clean"
            // (CLEAN).
            val snapshot = ShelfSnapshot(
                uid,
                current.first,
                status != MISSING,
                status == CLEAN,
                books
            )
            db.setTransactionSuccessful()
            return snapshot
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Restores the status saved by beginChange only if no other write came in between. Example:
     * before is (5, CLEAN) and beginChange left (6, STALE); 6 equals 5+1, so the state becomes (7,
     * CLEAN). If changed ran meanwhile, the revision is 7 and the owner stays STALE.
     */
    fun rejectedChange(uid: Long, before: Pair<Long, Int>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val current = state(db, uid = uid)
            val revision = current.first
            if (revision == before.first + 1) advance(db, uid, revision, before.second)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * An owner with no state row reads as revision 0 with status MISSING.
     */
    private fun state(db: SQLiteDatabase, uid: Long): Pair<Long, Int> = db.rawQuery("SELECT revision,status FROM state WHERE uid=?", arrayOf(uid.toString())).use { cursor -> if (cursor.moveToFirst()) Pair(cursor.getLong(0), cursor.getInt(1)) else Pair(0L, MISSING) }

    /**
     * INSERT OR REPLACE creates the row on the first write and overwrites it afterwards; the
     * stored revision is the given one plus one.
     */
    private fun advance(db: SQLiteDatabase, uid: Long, revision: Long, status: Int) {
        db.execSQL("INSERT OR REPLACE INTO state VALUES(?,?,?)", arrayOf<Any>(uid, revision + 1, status))
    }

    /**
     * Loads one payload, passes the decoded item to change and stores whatever change returns as
     * JSON. A missing row returns early with nothing written.
     */
    private fun updateBook(db: SQLiteDatabase, uid: Long, caseId: Int, change: (BookshelfItem) -> Any?) {
        val item = db.rawQuery("SELECT payload FROM books WHERE uid=? AND caseid=?", arrayOf(uid.toString(), caseId.toString())).use { cursor -> if (cursor.moveToFirst()) gson.fromJson(cursor.getString(0), BookshelfItem::class.java) else null } ?: return
        db.execSQL("UPDATE books SET payload=? WHERE uid=? AND caseid=?", arrayOf<Any>(gson.toJson(change.invoke(item)), uid, caseId))
    }

    override fun onUpgrade(
        db: SQLiteDatabase,
        oldVersion: Int,
        newVersion: Int
    ) {
    }

    /**
     * Compare-and-set: books are written only if the stored revision still equals expected;
     * otherwise null comes back and nothing changes. Example: a caller reads revision 3 and
     * fetches a list; if changed moves the state to 4 meanwhile, replace(uid, 3, list) returns
     * null and the local edit survives.
     */
    fun replace(
        uid: Long,
        expected: Long,
        books: List<BookshelfItem>
    ): ShelfSnapshot? {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val current = state(db, uid = uid)
            val revision = current.first
            return if (revision == expected) {
                db.delete("books", "uid=?", arrayOf(uid.toString()))
                // One compiled statement is rebound for each item; read sorts by rowid, so the
                // list comes back in this insertion order.
                db.compileStatement("INSERT INTO books(uid,caseid,payload) VALUES(?,?,?)").use { statement -> for (item in books) {
                    statement.bindLong(1, uid)
                    statement.bindLong(2, item.caseid.toLong())
                    statement.bindString(3, gson.toJson(item))
                    statement.executeInsert()
                } }
                advance(db, uid, expected, CLEAN)
                val snapshot = ShelfSnapshot(
                    uid,
                    expected + 1,
                    true,
                    true,
                    books
                )
                db.setTransactionSuccessful()
                snapshot
            } else {
                db.setTransactionSuccessful()
                null
            }
        } finally {
            db.endTransaction()
        }
    }

}
