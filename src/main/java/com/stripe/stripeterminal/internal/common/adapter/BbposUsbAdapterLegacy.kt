package com.stripe.stripeterminal.internal.common.adapter

import com.stripe.jvmcore.hardware.status.ReaderInfo
import io.reactivex.rxjava3.core.Observable

/** The USB reader adapter: its status streams and the controller that asks the reader. */
internal class BbposUsbAdapterLegacy(
    val readerStatusListener: ReaderStatusListener,
    val deviceController: DeviceController,
) {
    /** Reader info replies and disconnects, as the reader reports them. */
    class ReaderStatusListener(
        val readerInfoObservable: Observable<ReaderInfo>,
        val readerDisconnectObservable: Observable<*>,
    )

    /** Sends requests to the reader; replies arrive on the status listener. */
    fun interface DeviceController {
        /**
         * Returns at once with no result; the ReaderInfo comes later on readerInfoObservable.
         */
        fun getDeviceInfo()
    }
}
