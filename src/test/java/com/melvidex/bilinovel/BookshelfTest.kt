/*
 * Exercises BookshelfRepository directly against StandIn.server, with no screen. One test adds a
 * book, finds it through a forced load, removes it by its case id, and checks the next load no
 * longer lists it. The other clears the session and checks that an add is answered with code 401
 * in the response body.
 */
package com.melvidex.bilinovel

import com.melvidex.bilinovel.Bookshelf.BookshelfRepository
import com.melvidex.bilinovel.Bookshelf.ShelfSession
import com.melvidex.bilinovel.Bookshelf.Entity.AddBookcaseRequest
import com.melvidex.bilinovel.Bookshelf.Entity.DeleteBookcaseRequest
import com.melvidex.bilinovel.Bookshelf.Entity.BookshelfItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BookshelfTest {
    companion object {
        /**
         * Reading StandIn.server before any test runs its initialisation first.
         */
        @JvmStatic @BeforeClass fun server() { StandIn.server }
    }

    /**
     * runBlocking makes the load finish before the books are returned; the `!!` needs a logged-in
     * session.
     */
    private fun shelf(repo: BookshelfRepository): List<BookshelfItem> = runBlocking {
        var books = emptyList<BookshelfItem>()
        val app = RuntimeEnvironment.getApplication()
        repo.load(ShelfSession.current(app)!!, null, force = true) { books = it.books }
        books
    }

    @Test
    fun addThenListShowsTheBookAndDeleteRemovesIt() {
        StandIn.server.reset()
        StandIn.logIn("reader", 1001)
        val repo = BookshelfRepository(RuntimeEnvironment.getApplication())
        assertEquals(200, runBlocking { repo.add(AddBookcaseRequest(1, "星屑图书馆")) }.body()!!.code)
        // single fails unless exactly one entry has article id 1.
        val added = shelf(repo).single { it.articleid == 1 }
        assertEquals("星屑图书馆", added.articlename)
        // Removal is keyed by the caseid from the listing, not by the article id.
        assertEquals(200, runBlocking { repo.remove(DeleteBookcaseRequest(added.caseid)) }.body()!!.code)
        assertTrue(shelf(repo).none { it.articleid == 1 })
    }

    @Test
    fun loggedOutAddIsAnswered401() {
        // Mode 0 is MODE_PRIVATE; clearing "user" removes the session.
        RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit().clear().commit()
        val body = runBlocking { BookshelfRepository(RuntimeEnvironment.getApplication()).add(AddBookcaseRequest(1, "x")) }.body()!!
        // The 401 is read from the code field of the response body.
        assertEquals(401, body.code)
    }
}
