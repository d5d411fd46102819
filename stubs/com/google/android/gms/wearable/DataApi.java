/*
 * Stand-in for Google Play services' Wearable data layer, which only runs against the Play services
 * app on a watch: one store of DataItems for the whole process, keyed by path. A put replaces the
 * item at its path and tells every added listener with one TYPE_CHANGED event.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataApi {
    private final Map<String, DataItem> items = new HashMap<>();
    private final List<DataListener> listeners = new ArrayList<>();

    public void addListener(GoogleApiClient client, DataListener listener) {
        listeners.add(listener);
    }

    public void removeListener(GoogleApiClient client, DataListener listener) {
        listeners.remove(listener);
    }

    /**
     * Hands on the item stored at the uri's path, or null when there is none.
     */
    public PendingResult<DataItemResult> getDataItem(GoogleApiClient client, Uri uri) {
        // Only the path is matched, and a real uri's node host is ignored.
        return result(items.get(uri.getPath()));
    }

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client,
                                                     PutDataRequest request) {
        DataItem item = new DataItem(request.path, request.dataMap);
        items.put(request.path, item);
        // Listeners run within this call for every put, even of equal data, while the real layer
        // notifies later and only on a change.
        for (DataListener listener : new ArrayList<>(listeners)) {
            listener.onDataChanged(new DataEventBuffer(new DataEvent(DataEvent.TYPE_CHANGED, item)));
        }
        return result(item);
    }

    private static PendingResult<DataItemResult> result(final DataItem item) {
        return new PendingResult<DataItemResult>(new DataItemResult() {
            @Override
            public DataItem getDataItem() {
                return item;
            }
        });
    }

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public interface DataItemResult {
        DataItem getDataItem();
    }
}
