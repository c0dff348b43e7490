package mozilla.components.feature.tab.collections.db

import androidx.paging.DataSource
import kotlinx.coroutines.flow.Flow

/**
 * Reads and writes tab collections. [TabCollectionDatabase.tabCollectionDao] hands out the
 * implementation, [TabCollectionDao_Impl].
 */
interface TabCollectionDao {
    fun insertTabCollection(collection: TabCollectionEntity): Long

    fun updateTabCollection(collection: TabCollectionEntity)

    fun deleteTabCollection(collection: TabCollectionEntity)

    /** Every collection with its tabs, newest created first, as pages. */
    fun getTabCollectionsPaged(): DataSource.Factory<Int, TabCollectionWithTabs>

    /** Every collection with its tabs, newest created first, again whenever either table changes. */
    fun getTabCollections(): Flow<List<TabCollectionWithTabs>>

    /** Every collection with its tabs, newest created first, once. */
    suspend fun getTabCollectionsList(): List<TabCollectionWithTabs>

    fun countTabCollections(): Int
}
