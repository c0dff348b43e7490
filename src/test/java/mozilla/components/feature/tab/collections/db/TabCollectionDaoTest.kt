/*
 * Tests the DAO against a fresh in-memory database that setUp builds for each test and tearDown
 * closes. Tab rows are written with raw SQL because the DAO has no tab insert. The tests cover id
 * assignment, ordering by creation time, grouping of tabs, re-emission by the Flow, invalidation
 * of the paged source, conflict and null-id cases, and a batch of more than 999 collections.
 */
package mozilla.components.feature.tab.collections.db

import android.database.sqlite.SQLiteConstraintException
import androidx.room.Room
import androidx.room.paging.LimitOffsetDataSource
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TabCollectionDaoTest {
    private lateinit var db: TabCollectionDatabase
    private lateinit var dao: TabCollectionDao

    @Before
    fun setUp() {
        // allowMainThreadQueries lets the blocking DAO methods run on the test thread.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), TabCollectionDatabase::class.java)
            .allowMainThreadQueries()
            .build()
        dao = db.tabCollectionDao()
    }

    @After
    fun tearDown() = db.close()

    /**
     * updatedAt is set equal to createdAt, so expected rows repeat the number, as in (b, "B", 2,
     * 2).
     */
    private fun insertCollection(title: String, createdAt: Long) =
        dao.insertTabCollection(TabCollectionEntity(null, title, createdAt, createdAt))

    /**
     * The transaction ends through Room, which makes the invalidation tracker look for the raw
     * write; the Flow and paged tests depend on this.
     */
    private fun insertTab(collectionId: Long, title: String) = db.runInTransaction {
        db.openHelper.writableDatabase.execSQL(
            "INSERT INTO tabs (title, url, stat_file, tab_collection_id, created_at) VALUES (?, ?, ?, ?, ?)",
            arrayOf<Any>(title, "https://example.com/$title", "$title.state", collectionId, 0L),
        )
    }

    private fun collections() = runBlocking { dao.getTabCollectionsList().map { it.collection } }

    private fun List<TabCollectionWithTabs>.titles() =
        map { it.collection.title to it.tabs.map { tab -> tab.title } }

    @Test
    fun insertReturnsTheNewIdAndTheRowReadsBack() {
        val id = dao.insertTabCollection(TabCollectionEntity(null, "Reading", 2, 1))
        assertEquals(listOf(TabCollectionEntity(id, "Reading", 2, 1)), collections())
    }

    @Test
    fun updateChangesTitleAndUpdatedAtOfThatRowOnly() {
        val a = insertCollection("A", 1)
        val b = insertCollection("B", 2)
        dao.updateTabCollection(TabCollectionEntity(a, "A renamed", 5, 1))
        // B comes first because its created_at of 2 beats A's 1; A's new updatedAt of 5 does not
        // move it.
        assertEquals(listOf(TabCollectionEntity(b, "B", 2, 2), TabCollectionEntity(a, "A renamed", 5, 1)), collections())
    }

    @Test
    fun deleteRemovesThatRowOnlyAndItsIdIsNotHandedOutAgain() = runBlocking {
        val a = insertCollection("A", 1)
        val b = insertCollection("B", 2)
        insertTab(b, "b1")
        dao.deleteTabCollection(TabCollectionEntity(b, "B", 2, 2))
        assertEquals(listOf(TabCollectionEntity(a, "A", 1, 1)), collections())
        // With ids a=1 and b=2, deleting b and then inserting C gives C id 3, not 2. So the tab
        // b1, which is still stored under id 2, does not show up under C.
        insertCollection("C", 3)
        assertEquals(listOf("C" to emptyList(), "A" to emptyList<String>()), dao.getTabCollectionsList().titles())
    }

    @Test
    fun listIsNewestCreatedFirstEachWithExactlyItsOwnTabsOrNone() = runBlocking {
        val old = insertCollection("old", 1)
        val new = insertCollection("new", 3)
        insertCollection("empty", 2)
        insertTab(old, "o1")
        insertTab(new, "n1")
        insertTab(old, "o2")
        // Creation times 3, 2, 1 give the order new, empty, old; old's tabs are expected in insert
        // order.
        val expected = listOf("new" to listOf("n1"), "empty" to emptyList(), "old" to listOf("o1", "o2"))
        assertEquals(expected, dao.getTabCollectionsList().titles())
    }

    @Test
    fun flowEmitsAgainAfterAChangeToEitherTable() = runBlocking {
        withTimeout(10_000) {
            // An unlimited channel means send never suspends, so the collector never waits for the
            // receiver.
            val emissions = Channel<List<TabCollectionWithTabs>>(Channel.UNLIMITED)
            val collector = launch(Dispatchers.IO) { dao.getTabCollections().collect { emissions.send(it) } }
            // The first emission is the current state, before any write.
            assertEquals(emptyList<Any>(), emissions.receive())
            val id = insertCollection("A", 1)
            assertEquals(listOf("A" to emptyList<String>()), emissions.receive().titles())
            // A change to the tabs table alone must also trigger a new list.
            insertTab(id, "t1")
            assertEquals(listOf("A" to listOf("t1")), emissions.receive().titles())
            // The flow never completes, so runBlocking would wait forever on the collector unless
            // it is cancelled.
            collector.cancel()
        }
    }

    @Test
    fun pagedSourceLoadsARangeInOrderWithTabsAndIsInvalidAfterAChange() {
        val a = insertCollection("A", 1)
        val b = insertCollection("B", 2)
        insertCollection("C", 3)
        insertTab(a, "a1")
        insertTab(b, "b1")
        // The cast exposes loadRange, so a range can be read without a paging list.
        val source = dao.getTabCollectionsPaged().create() as LimitOffsetDataSource<TabCollectionWithTabs>
        val invalidated = CountDownLatch(1)
        source.addInvalidatedCallback { invalidated.countDown() }
        // With C, B, A in order, start 1 and count 2 skip C and return B, then A.
        assertEquals(listOf("B" to listOf("b1"), "A" to listOf("a1")), source.loadRange(1, 2).titles())
        assertFalse(source.isInvalid)
        insertTab(a, "a2")
        // The tracker reports on another thread, so the test waits up to ten seconds for the
        // callback.
        assertTrue(invalidated.await(10, TimeUnit.SECONDS))
    }

    @Test
    fun countTabCollections() {
        insertCollection("A", 1)
        insertCollection("B", 2)
        assertEquals(2, dao.countTabCollections())
    }

    @Test
    fun insertingAnExistingIdAbortsAndLeavesTheRowAsItWas() {
        val id = insertCollection("A", 1)
        // A second insert with an existing id is expected to abort with a constraint error instead
        // of replacing the row.
        assertThrows(SQLiteConstraintException::class.java) {
            dao.insertTabCollection(TabCollectionEntity(id, "B", 2, 2))
        }
        assertEquals(listOf(TabCollectionEntity(id, "A", 1, 1)), collections())
    }

    @Test
    fun updateAndDeleteWithANullIdChangeNothing() {
        val id = insertCollection("A", 1)
        // A null id matches no row, so neither call changes A.
        dao.updateTabCollection(TabCollectionEntity(null, "B", 2, 2))
        dao.deleteTabCollection(TabCollectionEntity(null, "A", 1, 1))
        assertEquals(listOf(TabCollectionEntity(id, "A", 1, 1)), collections())
    }

    @Test
    fun moreThan999CollectionsEachGetTheirOwnTabs() = runBlocking {
        // 1001 collections push the number of collection ids past 999, a bound-parameter limit in
        // older SQLite builds. One transaction keeps the setup to a single commit.
        db.runInTransaction {
            for (i in 1L..1001L) insertTab(insertCollection("c$i", i), "t$i")
        }
        val list = dao.getTabCollectionsList()
        assertEquals(1001, list.size)
        // For title "c5", drop(1) gives "5", so the expected tabs are ["t5"].
        list.forEach { assertEquals(listOf("t" + it.collection.title.drop(1)), it.tabs.map { tab -> tab.title }) }
    }
}
