/*
 * Keeps a local SQLite cache of novel reading data: book details, chapter catalogs, chapter text,
 * and the times catalog fetches were attempted. Callers get the one shared store through
 * getInstance, and it owns a single SQLiteOpenHelper. Reads turn rows back into objects with Gson
 * and treat unparsable rows, or rows whose embedded ids differ from the requested ones, as misses.
 * Catalog and chapter reads only see rows with public_cache=1, which the two catalog and chapter
 * save methods always set. Invalidating a book, or saving one with a non-empty session key, wipes
 * that article's catalog, chapter text and attempt rows inside a transaction.
 */
package com.melvidex.bilinovel.novelcache

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.melvidex.bilinovel.MainFragmentPager.Entity.NovelResponseEntity
import com.melvidex.bilinovel.NovelRead.Entity.TextRequestEntity
import com.melvidex.bilinovel.catalogFragment.Entity.ChapterRequestEntity

/**
 * Built only through getInstance; only the application context is kept, so the long-lived store
 * does not hold on to an Activity or other short-lived context.
 */
class NovelReadCacheStore private constructor(context: Context) {
    /**
     * Chapter text together with the updated_at time of its row, in milliseconds.
     */
    data class CachedText(
        val data: TextRequestEntity,
        val checkedAt: Long,
    )

    /**
     * sessionOnly is true when the row was saved with a non-empty session key.
     */
    data class CachedBook(
        val data: NovelResponseEntity,
        val checkedAt: Long,
        val sessionOnly: Boolean,
    )

    data class CachedChapterCatalog(
        val articleId: Int,
        val articleName: String,
        val chapters: List<ChapterRequestEntity>,
        val updatedAt: Long,
    ) {
        /**
         * Freshness is decided by ReaderCachePolicy.fresh from updatedAt and nowMs; the default
         * nowMs is the current wall-clock time.
         */
        fun isFresh(nowMs: Long = System.currentTimeMillis()): Boolean {
            return ReaderCachePolicy.fresh(updatedAt, nowMs)
        }
    }

    private val appContext = context.applicationContext
    private val helper = NovelReadCacheDbHelper(appContext)
    private val gson = Gson()
    /**
     * The TypeToken keeps the generic element type, so Gson builds ChapterRequestEntity items
     * rather than untyped maps.
     */
    private val chapterListType = object : TypeToken<List<ChapterRequestEntity>>() {}.type

    /**
     * Lists every catalog row's article id, most recently updated first, whatever its public_cache
     * flag.
     */
    fun getAllCatalogArticleIds(): List<Int> {
        val cursor = helper.readableDatabase.query(
            TABLE_CATALOG,
            arrayOf(COL_ARTICLE_ID),
            null, null, null, null,
            "$COL_UPDATED_AT DESC"
        )
        return cursor.use { c ->
            buildList {
                while (c.moveToNext()) add(c.getInt(0))
            }
        }
    }

    /**
     * A row matches when it has no session key or the given one; article_id is the primary key, so
     * at most one row can come back, and with the default argument only rows saved without a
     * session key match.
     */
    fun getBook(articleId: Int, sessionKey: String = ""): CachedBook? {
        val cursor = helper.readableDatabase.rawQuery(
            "SELECT $COL_PAYLOAD,$COL_UPDATED_AT,session_key FROM book_detail WHERE $COL_ARTICLE_ID=? AND (session_key='' OR session_key=?)",
            arrayOf(articleId.toString(), sessionKey)
        )
        cursor.use {
            if (!it.moveToFirst()) return null
            val data = runCatching {
                gson.fromJson(it.getString(0), NovelResponseEntity::class.java)
            }.getOrNull() ?: return null
            // A payload for another article or with a blank name is treated as a miss rather than
            // returned.
            if (data.articleId != articleId || data.articleName.isBlank()) return null
            val updatedAt = it.getLong(1)
            val savedSessionKey = it.getString(2)
            return CachedBook(data, updatedAt, savedSessionKey.isNotEmpty())
        }
    }

    fun getCatalog(articleId: Int): CachedChapterCatalog? {
        // Non-positive ids are never written by the save methods, so they return null without a
        // query.
        if (articleId <= 0) return null
        val cursor = helper.readableDatabase.query(
            TABLE_CATALOG,
            arrayOf(COL_ARTICLE_NAME, COL_PAYLOAD, COL_UPDATED_AT),
            "$COL_ARTICLE_ID = ? AND ${COL_PUBLIC_CACHE}=1",
            arrayOf(articleId.toString()),
            null,
            null,
            null,
            "1"
        )
        cursor.use {
            if (!it.moveToFirst()) return null
            val articleName = it.getString(0) ?: ""
            // A missing name becomes an empty string, but a missing payload makes the whole lookup
            // a miss.
            val catalogJson = it.getString(1) ?: return null
            val updatedAt = it.getLong(2)
            // The explicit type argument gives runCatching a typed result; malformed JSON becomes
            // null and the method returns null.
            val chapters = runCatching<List<ChapterRequestEntity>> {
                gson.fromJson(catalogJson, chapterListType)
            }.getOrNull() ?: return null
            return CachedChapterCatalog(
                articleId = articleId,
                articleName = articleName,
                chapters = chapters,
                updatedAt = updatedAt
            )
        }
    }

    fun getChapterContent(articleId: Int, chapterId: Int): CachedText? {
        if (articleId <= 0 || chapterId <= 0) return null
        val cursor = helper.readableDatabase.query(
            TABLE_CONTENT,
            arrayOf(COL_PAYLOAD, COL_UPDATED_AT),
            "$COL_ARTICLE_ID = ? AND $COL_CHAPTER_ID = ? AND ${COL_PUBLIC_CACHE}=1",
            arrayOf(articleId.toString(), chapterId.toString()),
            null,
            null,
            null,
            "1"
        )
        cursor.use {
            if (!it.moveToFirst()) return null
            val json = it.getString(0) ?: return null
            val data = runCatching {
                gson.fromJson(json, TextRequestEntity::class.java)
            }.getOrNull() ?: return null
            // Guards against a payload stored under the wrong key; for example a row keyed (7, 3)
            // holding chapter 4 is ignored.
            if (data.articleid != articleId || data.chapterid != chapterId) return null
            return CachedText(data, it.getLong(1))
        }
    }

    /**
     * Removes the book row, or only its row without a session key when publicOnly is set, plus all
     * reading data for the article; the transaction means the deletes are committed together or
     * not at all.
     */
    fun invalidateBook(articleId: Int, publicOnly: Boolean = false) {
        val database = helper.writableDatabase
        database.beginTransaction()
        try {
            database.delete(
                "book_detail",
                if (publicOnly) "$COL_ARTICLE_ID=? AND session_key=''" else "$COL_ARTICLE_ID=?",
                arrayOf(articleId.toString())
            )
            // Reading data is cleared even when publicOnly leaves a session-keyed book row in
            // place.
            deleteReadingData(database, articleId)
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * The caller passes the database so these deletes run inside the caller's open transaction.
     */
    private fun deleteReadingData(database: android.database.sqlite.SQLiteDatabase, articleId: Int) {
        listOf(TABLE_CATALOG, TABLE_CONTENT, "catalog_attempt").forEach {
            database.delete(it, "$COL_ARTICLE_ID=?", arrayOf(articleId.toString()))
        }
    }

    /**
     * Also clears the attempt time, so lastCatalogAttempt returns 0 for this article afterwards.
     */
    fun invalidateCatalogSync(articleId: Int) {
        if (articleId <= 0) return
        helper.writableDatabase.delete(
            TABLE_CATALOG,
            "$COL_ARTICLE_ID = ?",
            arrayOf(articleId.toString())
        )
        helper.writableDatabase.delete("catalog_attempt", "$COL_ARTICLE_ID=?", arrayOf(articleId.toString()))
    }

    /**
     * Deletes one chapter's text only; other chapters of the article stay cached.
     */
    fun invalidateChapterContentSync(articleId: Int, chapterId: Int) {
        if (articleId <= 0 || chapterId <= 0) return
        helper.writableDatabase.delete(
            TABLE_CONTENT,
            "$COL_ARTICLE_ID = ? AND $COL_CHAPTER_ID = ?",
            arrayOf(articleId.toString(), chapterId.toString())
        )
    }

    /**
     * Returns 0 when no attempt has been recorded for the article.
     */
    fun lastCatalogAttempt(articleId: Int): Long {
        val cursor = helper.readableDatabase.rawQuery("SELECT $COL_UPDATED_AT FROM catalog_attempt WHERE $COL_ARTICLE_ID=?", arrayOf(articleId.toString()))
        cursor.use { if (it.moveToFirst()) return it.getLong(0) }
        return 0L
    }

    /**
     * INSERT OR REPLACE on the primary key keeps a single row per article; the values follow
     * column order, article_id then updated_at.
     */
    fun recordCatalogAttempt(articleId: Int, now: Long) =
        helper.writableDatabase.execSQL("INSERT OR REPLACE INTO catalog_attempt VALUES (?,?)", arrayOf(articleId, now))

    fun saveBook(book: NovelResponseEntity, sessionKey: String = "") {
        val database = helper.writableDatabase
        database.beginTransaction()
        try {
            // A session-keyed save first drops the article's cached catalog, chapter text and
            // attempt time.
            if (sessionKey.isNotEmpty()) {
                deleteReadingData(database, book.articleId)
            }
            database.execSQL(
                "INSERT OR REPLACE INTO book_detail ($COL_ARTICLE_ID,$COL_PAYLOAD,$COL_UPDATED_AT,session_key) VALUES (?,?,?,?)",
                arrayOf(book.articleId, gson.toJson(book), System.currentTimeMillis(), sessionKey)
            )
            // Trims book_detail to the 100 newest rows by updated_at, with ties going to the
            // higher id; LIMIT -1 OFFSET 100 picks every row after the 100th, so with 101 rows the
            // oldest one is deleted. Reading data for trimmed books is not touched here.
            database.execSQL("DELETE FROM book_detail WHERE $COL_ARTICLE_ID IN (SELECT $COL_ARTICLE_ID FROM book_detail ORDER BY $COL_UPDATED_AT DESC, $COL_ARTICLE_ID DESC LIMIT -1 OFFSET 100)")
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Replacing on the article_id key overwrites any earlier catalog and resets updated_at to now;
     * public_cache=1 makes the row visible to getCatalog.
     */
    fun saveCatalogSync(articleId: Int, articleName: String, chapters: List<ChapterRequestEntity>) {
        if (articleId <= 0) return
        val database = helper.writableDatabase
        val values = ContentValues().apply {
            put(COL_ARTICLE_ID, articleId)
            put(COL_ARTICLE_NAME, articleName)
            put(COL_PUBLIC_CACHE, 1)
            put(COL_PAYLOAD, gson.toJson(chapters))
            put(COL_UPDATED_AT, System.currentTimeMillis())
        }
        database.insertWithOnConflict(
            TABLE_CATALOG,
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Keyed on (article_id, chapter_id), so saving the same chapter again replaces its text and
     * timestamp.
     */
    fun saveChapterContentSync(articleId: Int, chapterId: Int, content: TextRequestEntity) {
        if (articleId <= 0 || chapterId <= 0) return
        val database = helper.writableDatabase
        val values = ContentValues().apply {
            put(COL_ARTICLE_ID, articleId)
            put(COL_CHAPTER_ID, chapterId)
            put(COL_PUBLIC_CACHE, 1)
            put(COL_PAYLOAD, gson.toJson(content))
            put(COL_UPDATED_AT, System.currentTimeMillis())
        }
        database.insertWithOnConflict(
            TABLE_CONTENT,
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Refreshes only the timestamp and leaves the payload as is; when no row matches, nothing
     * changes.
     */
    fun touchChapter(articleId: Int, chapterId: Int) {
        helper.writableDatabase.execSQL(
            "UPDATE $TABLE_CONTENT SET $COL_UPDATED_AT=? WHERE $COL_ARTICLE_ID=? AND $COL_CHAPTER_ID=?",
            arrayOf(System.currentTimeMillis(), articleId, chapterId)
        )
    }

    class NovelReadCacheDbHelper(context: Context) : SQLiteOpenHelper(
        context,
        DB_NAME,
        null,
        DB_VERSION
    ) {
        /**
         * Builds the full current schema for a new database; createV2Tables already includes
         * session_key, so none of the onUpgrade steps are needed here.
         */
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE $TABLE_CONTENT (
                    $COL_ARTICLE_ID INTEGER NOT NULL,
                    $COL_CHAPTER_ID INTEGER NOT NULL,
                    $COL_PAYLOAD TEXT NOT NULL,
                    $COL_UPDATED_AT INTEGER NOT NULL,
                    $COL_PUBLIC_CACHE INTEGER NOT NULL DEFAULT 0,
                    PRIMARY KEY ($COL_ARTICLE_ID, $COL_CHAPTER_ID)
                )
                """.trimIndent()
            )
            db.execSQL(
                """
                CREATE TABLE $TABLE_CATALOG (
                    $COL_ARTICLE_ID INTEGER PRIMARY KEY,
                    $COL_ARTICLE_NAME TEXT NOT NULL,
                    $COL_PAYLOAD TEXT NOT NULL,
                    $COL_UPDATED_AT INTEGER NOT NULL,
                    $COL_PUBLIC_CACHE INTEGER NOT NULL DEFAULT 0
                )
                """.trimIndent()
            )
            createV2Tables(db)
        }

        private fun createV2Tables(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE book_detail ($COL_ARTICLE_ID INTEGER PRIMARY KEY, $COL_PAYLOAD TEXT NOT NULL, $COL_UPDATED_AT INTEGER NOT NULL, session_key TEXT NOT NULL DEFAULT '')")
            db.execSQL("CREATE TABLE catalog_attempt ($COL_ARTICLE_ID INTEGER PRIMARY KEY, $COL_UPDATED_AT INTEGER NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // From version 1: the new flag defaults to 0, which hides existing rows from
            // getCatalog and getChapterContent, and the two tables added in version 2 are created.
            if (oldVersion < 2) {
                listOf(TABLE_CONTENT, TABLE_CATALOG).forEach {
                    db.execSQL("ALTER TABLE $it ADD COLUMN $COL_PUBLIC_CACHE INTEGER NOT NULL DEFAULT 0")
                }
                createV2Tables(db)
            }
            if (oldVersion < 3) {
                // Keep reading data only for stored books with a known r-group other than 1; drop the rest.
                val publicBooks = mutableListOf<String>()
                val g = Gson()
                db.rawQuery("SELECT $COL_ARTICLE_ID,$COL_PAYLOAD FROM book_detail", null).use { c ->
                    while (c.moveToNext()) {
                        val articleId = c.getInt(0)
                        val public = runCatching {
                            g.fromJson(c.getString(1), NovelResponseEntity::class.java)
                        }.getOrNull()
                        if (public?.articleId == articleId && public.rGroup != null && public.rGroup?.toInt() != 1) publicBooks += articleId.toString()
                    }
                }
                // With no books kept, the null condition deletes every row of the three tables;
                // otherwise there is one placeholder per kept id, so ids 5 and 9 give "article_id
                // NOT IN (?, ?)".
                val condition = if (publicBooks.isEmpty()) null else
                    "$COL_ARTICLE_ID NOT IN (${publicBooks.joinToString { "?" }})"
                val args = publicBooks.takeIf { it.isNotEmpty() }?.toTypedArray()
                listOf(TABLE_CONTENT, TABLE_CATALOG, "catalog_attempt").forEach { db.delete(it, condition, args) }
            }
            // Only versions 2 and 3 need this column added, because a version 1 database already
            // got book_detail with session_key from createV2Tables in the first step, and adding
            // it again would fail.
            if (oldVersion in 2..3) {
                db.execSQL("ALTER TABLE book_detail ADD COLUMN session_key TEXT NOT NULL DEFAULT ''")
            }
        }
    }

    companion object {
        @Volatile
        private var instance: NovelReadCacheStore? = null

        fun getInstance(context: Context): NovelReadCacheStore {
            return instance ?: synchronized(this) {
                instance ?: NovelReadCacheStore(
                    context
                ).also { instance = it }
            }
        }

        private const val DB_NAME = "novel_read_cache.db"
        /**
         * Any bump of this version needs a matching step in onUpgrade.
         */
        private const val DB_VERSION = 4
        private const val TABLE_CONTENT = "novel_chapter_content"
        private const val TABLE_CATALOG = "novel_chapter_catalog"
        private const val COL_ARTICLE_ID = "article_id"
        private const val COL_CHAPTER_ID = "chapter_id"
        private const val COL_PAYLOAD = "payload"
        private const val COL_UPDATED_AT = "updated_at"
        private const val COL_ARTICLE_NAME = "article_name"
        private const val COL_PUBLIC_CACHE = "public_cache"
    }
}
