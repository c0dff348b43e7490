package mozilla.components.feature.tab.collections.db

/** A row of `tabs`: one tab of the collection [tabCollectionId], its state kept in [stateFile]. */
data class TabEntity(
    val id: Long?,
    val title: String,
    val url: String,
    val stateFile: String,
    val tabCollectionId: Long,
    val createdAt: Long,
)
