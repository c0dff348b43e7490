package mozilla.components.feature.tab.collections.db

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The example, kept out of the test run: `mvn -q test -Dtest=TabCollectionExample`. Robolectric is
 * the Android host; the DAO is called off the main thread, as an app calls it.
 */
@RunWith(RobolectricTestRunner::class)
class TabCollectionExample {
    @Test
    fun run() = runBlocking(Dispatchers.IO) {
        val dao = TabCollectionDatabase.get(RuntimeEnvironment.getApplication()).tabCollectionDao()
        val reading = dao.insertTabCollection(TabCollectionEntity(null, "Reading", 1, 1))
        val trip = dao.insertTabCollection(TabCollectionEntity(null, "Trip", 2, 2))
        dao.updateTabCollection(TabCollectionEntity(trip, "Trip to Lisbon", 3, 2))
        dao.deleteTabCollection(TabCollectionEntity(reading, "Reading", 1, 1))
        println("collections: ${dao.countTabCollections()}")
        dao.getTabCollectionsList().forEach { println("${it.collection} tabs=${it.tabs}") }
    }
}
