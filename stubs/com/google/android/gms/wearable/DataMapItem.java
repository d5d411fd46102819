/*
 * Stand-in for Google Play services' Wearable data layer, which only runs against the Play services
 * app on a watch: reads the map of a DataItem. Each map it gives is a copy, as one read from the item's bytes is.
 */
package com.google.android.gms.wearable;

public class DataMapItem {
    private final DataMap dataMap = new DataMap();

    private DataMapItem(DataItem item) {
        dataMap.putAll(item.dataMap);
    }

    public static DataMapItem fromDataItem(DataItem item) {
        return new DataMapItem(item);
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
