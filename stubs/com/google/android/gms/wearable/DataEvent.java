/*
 * Stand-in for Google Play services' Wearable data layer, which only runs against the Play services
 * app on a watch: one change of a DataItem.
 */
package com.google.android.gms.wearable;

public class DataEvent {
    public static final int TYPE_CHANGED = 1;

    private final int type;
    private final DataItem dataItem;

    DataEvent(int type, DataItem dataItem) {
        this.type = type;
        this.dataItem = dataItem;
    }

    public int getType() {
        return type;
    }

    public DataItem getDataItem() {
        return dataItem;
    }
}
