package mozilla.components.feature.tab.collections.db

/** A row of `tab_collections`. A null [id] lets the database choose one on insert. */
data class TabCollectionEntity(
    val id: Long?,
    val title: String,
    val updatedAt: Long,
    val createdAt: Long,
)
