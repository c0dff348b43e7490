/*
 * Stores tab collections in the tab_collections table and reads them back together with their tabs
 * from the tabs table. Writes go through three adapters that bind an entity's fields to INSERT,
 * DELETE or UPDATE statements and run in blocking write transactions. Every read of collections
 * follows one two-pass pattern: the first pass gathers collection ids into a LongSparseArray, the
 * relation helper fills each id's tab list with one IN query, and the second pass over the same
 * rows builds TabCollectionWithTabs objects. The paged source and the Flow rerun when either table
 * changes.
 */
package mozilla.components.feature.tab.collections.db

import androidx.collection.LongSparseArray
import androidx.paging.DataSource
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.RoomSQLiteQuery.Companion.acquire
import androidx.room.coroutines.createFlow
import androidx.room.paging.LimitOffsetDataSource
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchLongSparseArray
import androidx.room.util.toSQLiteConnection
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements TabCollectionDao against the given RoomDatabase, which supplies every connection and
 * transaction these methods use.
 */
internal class TabCollectionDao_Impl(
  private val __db: RoomDatabase,
) : TabCollectionDao {
  /**
   * Shared by every call to insertTabCollection; createQuery and bind must agree on the order of
   * the four columns.
   */
  private val __insertAdapterOfTabCollectionEntity: EntityInsertAdapter<TabCollectionEntity> =
      object : EntityInsertAdapter<TabCollectionEntity>() {
    // OR ABORT makes a constraint conflict fail the statement with an exception instead of
    // replacing or skipping the row.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `tab_collections` (`id`,`title`,`updated_at`,`created_at`) VALUES (?,?,?,?)"

    // A null id is bound as SQL NULL rather than a number, and positions 2 to 4 follow the column
    // list in createQuery: title, updated_at, created_at.
    protected override fun bind(statement: SQLiteStatement, entity: TabCollectionEntity) {
      val _tmpId: Long? = entity.id
      if (_tmpId == null) {
        statement.bindNull(1)
      } else {
        statement.bindLong(1, _tmpId)
      }
      statement.bindText(2, entity.title)
      statement.bindLong(3, entity.updatedAt)
      statement.bindLong(4, entity.createdAt)
    }
  }

  /**
   * Matches rows by id alone, so the other fields of the entity passed in play no part in which
   * row is removed.
   */
  private val __deleteAdapterOfTabCollectionEntity: EntityDeleteOrUpdateAdapter<TabCollectionEntity>
      = object : EntityDeleteOrUpdateAdapter<TabCollectionEntity>() {
    protected override fun createQuery(): String = "DELETE FROM `tab_collections` WHERE `id` = ?"

    // If the id is null, `id = NULL` is never true in SQL, so the delete removes no row.
    protected override fun bind(statement: SQLiteStatement, entity: TabCollectionEntity) {
      val _tmpId: Long? = entity.id
      if (_tmpId == null) {
        statement.bindNull(1)
      } else {
        statement.bindLong(1, _tmpId)
      }
    }
  }

  /**
   * Overwrites every column of the row whose id equals the entity's id.
   */
  private val __updateAdapterOfTabCollectionEntity: EntityDeleteOrUpdateAdapter<TabCollectionEntity>
      = object : EntityDeleteOrUpdateAdapter<TabCollectionEntity>() {
    protected override fun createQuery(): String = "UPDATE OR ABORT `tab_collections` SET `id` = ?,`title` = ?,`updated_at` = ?,`created_at` = ? WHERE `id` = ?"

    // The id is bound twice, at position 1 for the SET clause and at position 5 for the WHERE
    // clause; an entity with id 7 rewrites row 7 in place, and a null id matches no row.
    protected override fun bind(statement: SQLiteStatement, entity: TabCollectionEntity) {
      val _tmpId: Long? = entity.id
      if (_tmpId == null) {
        statement.bindNull(1)
      } else {
        statement.bindLong(1, _tmpId)
      }
      statement.bindText(2, entity.title)
      statement.bindLong(3, entity.updatedAt)
      statement.bindLong(4, entity.createdAt)
      val _tmpId_1: Long? = entity.id
      if (_tmpId_1 == null) {
        statement.bindNull(5)
      } else {
        statement.bindLong(5, _tmpId_1)
      }
    }
  }

  /**
   * Runs the insert on a write connection inside a transaction and returns the row id that
   * insertAndReturnId reports for the new row.
   */
  public override fun insertTabCollection(collection: TabCollectionEntity): Long =
      performBlocking(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfTabCollectionEntity.insertAndReturnId(_connection,
        collection)
    _result
  }

  /**
   * Blocks the calling thread until the delete transaction has finished; the count of removed rows
   * is not returned.
   */
  public override fun deleteTabCollection(collection: TabCollectionEntity): Unit =
      performBlocking(__db, false, true) { _connection ->
    __deleteAdapterOfTabCollectionEntity.handle(_connection, collection)
  }

  /**
   * Like deleteTabCollection, this blocks until it finishes and does not report whether any row
   * matched.
   */
  public override fun updateTabCollection(collection: TabCollectionEntity): Unit =
      performBlocking(__db, false, true) { _connection ->
    __updateAdapterOfTabCollectionEntity.handle(_connection, collection)
  }

  /**
   * Builds a paging factory; each DataSource it creates runs the query below with LIMIT/OFFSET
   * pages and loads the tabs for each page's collections.
   */
  public override fun getTabCollectionsPaged(): DataSource.Factory<Int, TabCollectionWithTabs> {
    // The LEFT JOIN with GROUP BY yields one row per collection even when it has many tabs or
    // none, newest created_at first; the explicit column list fixes the column positions used in
    // convertRows.
    val _sql: String = """
        |
        |        SELECT tab_collections.id, tab_collections.title, tab_collections.created_at, tab_collections.updated_at
        |        FROM tab_collections LEFT JOIN tabs ON tab_collections.id = tab_collection_id
        |        GROUP BY tab_collections.id
        |        ORDER BY tab_collections.created_at DESC
        |    
        """.trimMargin()
    // Zero is the number of bind arguments, since the query has no placeholders.
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    return object : DataSource.Factory<Int, TabCollectionWithTabs>() {
      public override fun create(): LimitOffsetDataSource<TabCollectionWithTabs> {
        // Taken each time create is called and used only by the relation helper to load tabs for
        // the rows of a page.
        val _connection: SQLiteConnection = toSQLiteConnection(__db.openHelper.writableDatabase)
        // Naming both tables makes the source invalidate when collections or tabs change, so the
        // pager reloads.
        return object : LimitOffsetDataSource<TabCollectionWithTabs>(__db, _statement, true, true,
            *arrayOf("tabs","tab_collections")) {
          protected override fun convertRows(statement: SQLiteStatement): List<TabCollectionWithTabs>
              {
            // Fixed positions follow the SELECT list, where created_at comes before updated_at,
            // unlike the constructor call further down.
            val _columnIndexOfId: Int = 0
            val _columnIndexOfTitle: Int = 1
            val _columnIndexOfCreatedAt: Int = 2
            val _columnIndexOfUpdatedAt: Int = 3
            // Maps collection id to a tab list; the first pass creates empty lists, and the helper
            // fills them.
            val _collectionTabs: LongSparseArray<MutableList<TabEntity>?> = LongSparseArray()
            while (statement.step()) {
              val _tmpKey: Long?
              if (statement.isNull(_columnIndexOfId)) {
                _tmpKey = null
              } else {
                _tmpKey = statement.getLong(_columnIndexOfId)
              }
              if (_tmpKey != null) {
                // Leaves an existing list in place when an id shows up twice, so no tabs already
                // added to it are lost.
                if (!_collectionTabs.containsKey(_tmpKey)) {
                  _collectionTabs.put(_tmpKey, ArrayList())
                }
              }
            }
            // Rewinds the statement so the second loop reads the same rows again from the start.
            statement.reset()
            // After this call, each list in the map holds the tabs whose tab_collection_id equals
            // its key.
            __fetchRelationshiptabsAsmozillaComponentsFeatureTabCollectionsDbTabEntity(_connection,
                _collectionTabs)
            val _res: MutableList<TabCollectionWithTabs> = ArrayList()
            while (statement.step()) {
              val _tmpId: Long?
              if (statement.isNull(_columnIndexOfId)) {
                _tmpId = null
              } else {
                _tmpId = statement.getLong(_columnIndexOfId)
              }
              val _tmpTitle: String
              _tmpTitle = statement.getText(_columnIndexOfTitle)
              val _tmpCreatedAt: Long
              _tmpCreatedAt = statement.getLong(_columnIndexOfCreatedAt)
              val _tmpUpdatedAt: Long
              _tmpUpdatedAt = statement.getLong(_columnIndexOfUpdatedAt)
              val _tmpCollection: TabCollectionEntity
              // The constructor takes updatedAt before createdAt, which is the reverse of the
              // column order in this query.
              _tmpCollection = TabCollectionEntity(_tmpId,_tmpTitle,_tmpUpdatedAt,_tmpCreatedAt)
              val _tmpKey_1: Long?
              if (statement.isNull(_columnIndexOfId)) {
                _tmpKey_1 = null
              } else {
                _tmpKey_1 = statement.getLong(_columnIndexOfId)
              }
              // Every non-null id was put in the map in the first pass, so a lookup normally finds
              // a list; a null id gets a fresh empty list instead.
              val _tmpTabsCollection: MutableList<TabEntity>?
              if (_tmpKey_1 != null) {
                _tmpTabsCollection = _collectionTabs.get(_tmpKey_1)
              } else {
                _tmpTabsCollection = ArrayList()
              }
              // Fails the whole page if a lookup for a non-null id finds no list.
              if(_tmpTabsCollection == null) {
                throw IllegalStateException("Required value was null.")
              }
              val _item: TabCollectionWithTabs = TabCollectionWithTabs()
              _item.setCollection(_tmpCollection)
              _item.setTabs(_tmpTabsCollection)
              _res.add(_item)
            }
            return _res
          }
        }
      }
    }
  }

  /**
   * Returns a Flow that reruns the query and emits a new list whenever tabs or tab_collections
   * change.
   */
  public override fun getTabCollections(): Flow<List<TabCollectionWithTabs>> {
    // SELECT * gives no fixed column order, so the indexes below are looked up by column name.
    val _sql: String = """
        |
        |        SELECT *
        |        FROM tab_collections
        |        ORDER BY created_at DESC
        |    
        """.trimMargin()
    return createFlow(__db, true, arrayOf("tabs","tab_collections")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Throws if any of these columns is missing from the result.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _collectionTabs: LongSparseArray<MutableList<TabEntity>?> = LongSparseArray()
        while (_stmt.step()) {
          val _tmpKey: Long?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey = null
          } else {
            _tmpKey = _stmt.getLong(_columnIndexOfId)
          }
          if (_tmpKey != null) {
            if (!_collectionTabs.containsKey(_tmpKey)) {
              _collectionTabs.put(_tmpKey, ArrayList())
            }
          }
        }
        // Rewinds for the second pass, after the ids have been gathered.
        _stmt.reset()
        __fetchRelationshiptabsAsmozillaComponentsFeatureTabCollectionsDbTabEntity(_connection,
            _collectionTabs)
        val _result: MutableList<TabCollectionWithTabs> = ArrayList()
        while (_stmt.step()) {
          val _tmpId: Long?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCollection: TabCollectionEntity
          // Matches the constructor order id, title, updatedAt, createdAt.
          _tmpCollection = TabCollectionEntity(_tmpId,_tmpTitle,_tmpUpdatedAt,_tmpCreatedAt)
          val _tmpKey_1: Long?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey_1 = null
          } else {
            _tmpKey_1 = _stmt.getLong(_columnIndexOfId)
          }
          val _tmpTabsCollection: MutableList<TabEntity>?
          if (_tmpKey_1 != null) {
            _tmpTabsCollection = _collectionTabs.get(_tmpKey_1)
          } else {
            _tmpTabsCollection = ArrayList()
          }
          if(_tmpTabsCollection == null) {
            throw IllegalStateException("Required value was null.")
          }
          val _item: TabCollectionWithTabs = TabCollectionWithTabs()
          _item.setCollection(_tmpCollection)
          _item.setTabs(_tmpTabsCollection)
          _result.add(_item)
        }
        _result
      } finally {
        // Closes the statement on every path, including when the lookup or the null check throws.
        _stmt.close()
      }
    }
  }

  /**
   * Does a one-off read of the same data as getTabCollections from a coroutine.
   */
  public override suspend fun getTabCollectionsList(): List<TabCollectionWithTabs> {
    val _sql: String = """
        |
        |        SELECT *
        |        FROM tab_collections
        |        ORDER BY created_at DESC
        |    
        """.trimMargin()
    // Runs read-only inside a transaction, so the collection query and the tab query see the same
    // state of the database.
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _collectionTabs: LongSparseArray<MutableList<TabEntity>?> = LongSparseArray()
        while (_stmt.step()) {
          val _tmpKey: Long?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey = null
          } else {
            _tmpKey = _stmt.getLong(_columnIndexOfId)
          }
          if (_tmpKey != null) {
            if (!_collectionTabs.containsKey(_tmpKey)) {
              _collectionTabs.put(_tmpKey, ArrayList())
            }
          }
        }
        _stmt.reset()
        __fetchRelationshiptabsAsmozillaComponentsFeatureTabCollectionsDbTabEntity(_connection,
            _collectionTabs)
        val _result: MutableList<TabCollectionWithTabs> = ArrayList()
        while (_stmt.step()) {
          val _tmpId: Long?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCollection: TabCollectionEntity
          _tmpCollection = TabCollectionEntity(_tmpId,_tmpTitle,_tmpUpdatedAt,_tmpCreatedAt)
          val _tmpKey_1: Long?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey_1 = null
          } else {
            _tmpKey_1 = _stmt.getLong(_columnIndexOfId)
          }
          val _tmpTabsCollection: MutableList<TabEntity>?
          if (_tmpKey_1 != null) {
            _tmpTabsCollection = _collectionTabs.get(_tmpKey_1)
          } else {
            _tmpTabsCollection = ArrayList()
          }
          if(_tmpTabsCollection == null) {
            throw IllegalStateException("Required value was null.")
          }
          val _item: TabCollectionWithTabs = TabCollectionWithTabs()
          _item.setCollection(_tmpCollection)
          _item.setTabs(_tmpTabsCollection)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun countTabCollections(): Int {
    val _sql: String = "SELECT COUNT(*) FROM tab_collections"
    // Runs read-only without a transaction, because only one statement is involved.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) returns one row even for an empty table, so the 0 fallback applies only if no
        // row comes back.
        if (_stmt.step()) {
          val _tmp: Int
          // SQLite returns the count as a Long; toInt narrows it to the Int this method returns.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Appends TabEntity rows to the lists in the map passed in, keyed by tab_collection_id, and
   * returns nothing; an empty map returns at once without a query.
   */
  private fun __fetchRelationshiptabsAsmozillaComponentsFeatureTabCollectionsDbTabEntity(_connection: SQLiteConnection, _map: LongSparseArray<MutableList<TabEntity>?>) {
    if (_map.isEmpty()) {
      return
    }
    // Large key sets are fetched in batches to stay within SQLite's bind variable limit.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Each chunk that recursiveFetchLongSparseArray hands over comes back through this method
      // and takes the single-query path below.
      recursiveFetchLongSparseArray(_map, true) { _tmpMap ->
        __fetchRelationshiptabsAsmozillaComponentsFeatureTabCollectionsDbTabEntity(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `id`,`title`,`url`,`stat_file`,`tab_collection_id`,`created_at` FROM `tabs` WHERE `tab_collection_id` IN (")
    val _inputSize: Int = _map.size()
    // Writes one placeholder per key, comma-separated; for three keys the SQL ends in IN (?,?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    // Bind positions start at 1 and follow the map's key order, one key per placeholder.
    var _argIndex: Int = 1
    for (i in 0 until _map.size()) {
      val _item: Long = _map.keyAt(i)
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    try {
      // Looks the column up by name to find which collection each tab row belongs to.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "tab_collection_id")
      // If the column is absent, the lists stay empty; the finally block still closes the
      // statement.
      if (_itemKeyIndex == -1) {
        return
      }
      // Fixed positions match the explicit column list in the SELECT built above.
      val _columnIndexOfId: Int = 0
      val _columnIndexOfTitle: Int = 1
      val _columnIndexOfUrl: Int = 2
      val _columnIndexOfStateFile: Int = 3
      val _columnIndexOfTabCollectionId: Int = 4
      val _columnIndexOfCreatedAt: Int = 5
      // The query has no ORDER BY, so tabs are appended to each list in the order SQLite returns
      // the rows.
      while (_stmt.step()) {
        val _tmpKey: Long
        _tmpKey = _stmt.getLong(_itemKeyIndex)
        // Rows whose collection id has no list in the map are skipped.
        val _tmpRelation: MutableList<TabEntity>? = _map.get(_tmpKey)
        if (_tmpRelation != null) {
          val _item_1: TabEntity
          val _tmpId: Long?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpStateFile: String
          _tmpStateFile = _stmt.getText(_columnIndexOfStateFile)
          val _tmpTabCollectionId: Long
          _tmpTabCollectionId = _stmt.getLong(_columnIndexOfTabCollectionId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item_1 =
              TabEntity(_tmpId,_tmpTitle,_tmpUrl,_tmpStateFile,_tmpTabCollectionId,_tmpCreatedAt)
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * These entities need no type converters, so the list is empty.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
