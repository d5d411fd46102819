/*
 * Stand-in for Google Play services' Wearable data layer, which only runs against the Play services
 * app on a watch: the events handed to a DataListener.
 */
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> events;

    DataEventBuffer(DataEvent... events) {
        this.events = new ArrayList<>(Arrays.asList(events));
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }

    /**
     * Releases the events; the buffer is empty afterwards.
     */
    public void close() {
        events.clear();
    }
}
