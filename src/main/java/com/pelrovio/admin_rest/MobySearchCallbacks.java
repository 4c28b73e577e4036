/*
 * Wraps a search listener. Each discovery callback is handed to the delivery executor and
 * forwarded only if the search is still current when it runs.
 */
package com.pelrovio.admin_rest;

import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.data.Device;

import java.util.concurrent.Executor;

/** Forwards search callbacks through the delivery executor and drops them once the search is no longer current. */
final class MobySearchCallbacks implements SearchListener {
    interface Current { boolean matches(); }

    private final Executor delivery;
    private final Current current;
    private final SearchListener target;

    MobySearchCallbacks(Executor delivery, Current current, SearchListener target) {
        this.delivery = delivery;
        this.current = current;
        this.target = target;
    }

    @Override
    public void onDeviceDiscovered(Device device) {
        // matches() is evaluated on the delivery executor, not on arrival. Callbacks queued before
        // a newer search therefore get dropped.
        delivery.execute(() -> { if (current.matches()) target.onDeviceDiscovered(device); });
    }

    @Override
    public void onDiscoveryComplete() {
        delivery.execute(() -> { if (current.matches()) target.onDiscoveryComplete(); });
    }
}
