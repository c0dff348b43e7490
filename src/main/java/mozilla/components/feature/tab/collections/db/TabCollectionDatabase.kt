package mozilla.components.feature.tab.collections.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

/** The database of tab collections; Room's builder loads [TabCollectionDatabase_Impl]. */
abstract class TabCollectionDatabase : RoomDatabase() {
    abstract fun tabCollectionDao(): TabCollectionDao

    companion object {
        private var instance: TabCollectionDatabase? = null

        /** Opens the database on [context] once and hands out that instance. */
        @Synchronized
        fun get(context: Context): TabCollectionDatabase = instance
            ?: Room.databaseBuilder(context, TabCollectionDatabase::class.java, "tab_collections")
                .build()
                .also { instance = it }
    }
}
