/*
 * Stores the face's settings as one Wearable data item at a fixed path and reads it back
 * asynchronously. Readers go through fetchConfigDataMap, whose callback gets the stored map or an
 * empty one. Writers go through putConfigDataItem, which overwrites the whole item, so a writer
 * must pass every key it wants kept.
 */
package brarevia.nowaweb.com.lunawatch;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

/**
 * Reads and writes the face's settings, kept as the Wearable DataItem "/moonwatch_config/analog".
 */
public final class MoonWatchAnalogUtil {
    public static final String PATH_WITH_FEATURE = "/moonwatch_config/analog";

    /**
     * Receives the stored config, or an empty map when nothing is stored yet.
     */
    public interface FetchConfigDataMapCallback {
        void onConfigDataMapFetched(DataMap config);
    }

    public static void fetchConfigDataMap(GoogleApiClient client,
                                          final FetchConfigDataMapCallback callback) {
        // The URI carries only the wear scheme and the path; no node is set.
        Uri uri = new Uri.Builder().scheme("wear").path(PATH_WITH_FEATURE).build();
        Wearable.DataApi.getDataItem(client, uri).setResultCallback(
                new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(DataApi.DataItemResult dataItemResult) {
                        DataItem configDataItem = dataItemResult.getDataItem();
                        // A missing item is reported as an empty DataMap rather than null, so
                        // callbacks need no null check.
                        if (configDataItem != null) {
                            callback.onConfigDataMapFetched(
                                    DataMapItem.fromDataItem(configDataItem).getDataMap());
                        } else {
                            callback.onConfigDataMapFetched(new DataMap());
                        }
                    }
                }
        );
    }

    /**
     * Replaces the stored config with newConfig.
     */
    public static void putConfigDataItem(GoogleApiClient client, DataMap newConfig) {
        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(PATH_WITH_FEATURE);
        // A fresh map at the path receives newConfig's entries, so keys that newConfig lacks are
        // not carried over from the stored item.
        putDataMapRequest.getDataMap().putAll(newConfig);
        // The returned pending result is not kept, so the caller gets no sign of success or
        // failure.
        Wearable.DataApi.putDataItem(client, putDataMapRequest.asPutDataRequest());
    }

    private MoonWatchAnalogUtil() {
    }
}
