/*
 * Supplies the concrete database that Room builds for TabCollectionDatabase. When a new file is
 * created, its open delegate creates the two tables and Room's master table. On every open, it
 * starts the invalidation tracker, which watches both tables so observing queries can run again
 * after a write. The single DAO is built lazily on first request and shared after that.
 */
package mozilla.components.feature.tab.collections.db

import androidx.room.InvalidationTracker
import androidx.room.RoomMasterTable
import androidx.room.RoomOpenDelegate
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.Lazy
import kotlin.reflect.KClass

internal class TabCollectionDatabase_Impl : TabCollectionDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so even concurrent first calls to tabCollectionDao get
   * the same DAO.
   */
  private val _tabCollectionDao: Lazy<TabCollectionDao> = lazy {
    TabCollectionDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The identity hash is the MD5 of the two CREATE TABLE statements; Room refuses to open a file
    // that stores another.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "d39f95739d82cb21e39801fef6b07e5f", "d39f95739d82cb21e39801fef6b07e5f") {
      // tabs.tab_collection_id is a plain integer with no foreign key or index, so only the DAO's
      // queries tie a tab to its collection.
      public override fun createAllTables(connection: SQLiteConnection) {
        // AUTOINCREMENT keeps a deleted collection's id, and so its tabs, from a new collection.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tab_collections` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `title` TEXT NOT NULL, `updated_at` INTEGER NOT NULL, `created_at` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tabs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `title` TEXT NOT NULL, `url` TEXT NOT NULL, `stat_file` TEXT NOT NULL, `tab_collection_id` INTEGER NOT NULL, `created_at` INTEGER NOT NULL)")
        // The master table stores the identity hash, so the next open can compare it against the
        // delegate's.
        connection.execSQL(RoomMasterTable.CREATE_QUERY)
        connection.execSQL(RoomMasterTable.createInsertQuery("d39f95739d82cb21e39801fef6b07e5f"))
      }

      // Only the two data tables are dropped; the master table stays.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `tab_collections`")
        connection.execSQL("DROP TABLE IF EXISTS `tabs`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Without this, writes would not reach the tracker, and the Flow and paged queries would
        // never refresh.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Version 1 has no migrations, so no schema is left to check.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult = RoomOpenDelegate.ValidationResult(true, null)
    }
    return _openDelegate
  }

  /**
   * Exactly these two tables are watched; there are no shadow tables or views, so both maps stay
   * empty.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "tab_collections", "tabs")
  }

  public override fun clearAllTables() {
    // False says there are no foreign keys to handle; rows are removed from both tables and the
    // schema is kept.
    super.performClear(false, "tab_collections", "tabs")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Converters are keyed by DAO class, so Room can check that each one the DAO needs was
    // supplied.
    _typeConvertersMap.put(TabCollectionDao::class, TabCollectionDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun tabCollectionDao(): TabCollectionDao = _tabCollectionDao.value
}
