package mozilla.components.feature.tab.collections.db;

import java.util.List;

/** A collection with its tabs, as the queries of {@link TabCollectionDao} build it. */
public class TabCollectionWithTabs {
    private TabCollectionEntity collection;
    private List<TabEntity> tabs;

    public TabCollectionEntity getCollection() {
        return collection;
    }

    public void setCollection(TabCollectionEntity collection) {
        this.collection = collection;
    }

    public List<TabEntity> getTabs() {
        return tabs;
    }

    public void setTabs(List<TabEntity> tabs) {
        this.tabs = tabs;
    }
}
