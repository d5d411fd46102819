/*
 * Stand-in for Google Play services' Wearable data layer, which only runs against the Play services
 * app on a watch: an item of the store: its uri and the map it holds.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {
    private final Uri uri;
    final DataMap dataMap = new DataMap();

    DataItem(String path, DataMap dataMap) {
        // No host here, while real item uris name the source node.
        uri = new Uri.Builder().scheme("wear").path(path).build();
        this.dataMap.putAll(dataMap);
    }

    public Uri getUri() {
        return uri;
    }
}
