/*
 * Turns a device-info request into one result for a coroutine producer: it races reader-info
 * against disconnect, requests the info, then suspends until the first event closes the producer,
 * finally disposing the subscription.
 */
package com.stripe.stripeterminal.internal.common.adapter

import android.hardware.usb.UsbDevice
import com.stripe.core.hardware.Optional
import com.stripe.jvmcore.hardware.status.ReaderInfo
import io.reactivex.rxjava3.core.Observable
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking

internal suspend fun BbposUsbAdapterLegacy.sendDeviceInfo(
    usbDevice: UsbDevice,
    scope: ProducerScope<Pair<UsbDevice, ReaderInfo>?>
) {
    // The first of reader info or a disconnect wins; a disconnect yields null.
    val disposable = Observable.ambArray(
        readerStatusListener.readerInfoObservable.map { Optional.of(usbDevice to it) },
        readerStatusListener.readerDisconnectObservable.map { Optional.absent<Pair<UsbDevice, ReaderInfo>>() }
    ).subscribe { data ->
        data.getOrNull().also { scope.trySendBlocking(it) }
        // Closing lets awaitClose below return.
        scope.close()
    }

    // Subscribing first means the reply this request triggers can be observed.
    deviceController.getDeviceInfo()

    scope.awaitClose { disposable.dispose() }
}
