/*
 * Holds one slot per kind of reader report, each written only by its matching on* method and
 * readable by anyone, since every setter is private. Each call overwrites its slot, so a second
 * failure replaces the first and no history is kept. No method clears a slot except
 * onDisconnectReader, and the two flags only ever become true, so a reader of this state has to
 * treat them as sticky. BbposDeviceController hands this one instance to the listener, so the
 * listener's writes and the SDK's reads meet here.
 */
package com.stripe.stripeterminal.adapter

import android.bluetooth.BluetoothDevice
import com.stripe.stripeterminal.model.external.Reader
import com.stripe.stripeterminal.model.external.ReaderDisplayMessage
import com.stripe.stripeterminal.model.external.ReaderEvent
import com.stripe.stripeterminal.model.external.ReaderInputOptions
import com.stripe.stripeterminal.model.external.TerminalException
import com.stripe.stripeterminal.model.internal.PaymentMethodData
import com.stripe.stripeterminal.model.internal.ReaderInfo
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The SDK's side of a Bluetooth reader: it keeps what the reader last reported, for the SDK to
 * read.
 */
@Singleton
class BbposBluetoothAdapter @Inject constructor() {
    var discoveredReaders: List<Reader> = emptyList()
        private set

    /** The connected reader's device, or null when none is connected. */
    var connectedDevice: BluetoothDevice? = null
        private set

    var readerInfo: ReaderInfo? = null
        private set

    var readerInputOptions: ReaderInputOptions? = null
        private set

    var displayMessage: ReaderDisplayMessage? = null
        private set

    var readerEvent: ReaderEvent? = null
        private set

    var paymentMethodData: PaymentMethodData? = null
        private set

    /**
     * Later successful callbacks do not reset this, so a scan timeout followed by new scan results
     * still leaves the timeout failure set.
     */
    var failure: TerminalException? = null
        private set

    var collectCanceled = false
        private set

    var batteryLow = false
        private set

    /**
     * Stores the list as given, so an empty scan result replaces earlier readers rather than
     * adding to them.
     */
    fun onDiscoverReaders(readers: List<Reader>) {
        discoveredReaders = readers
    }

    fun onConnectDevice(device: BluetoothDevice) {
        connectedDevice = device
    }

    /**
     * Clears only the device; discoveredReaders, readerInfo and the other slots keep their last
     * values.
     */
    fun onDisconnectReader() {
        connectedDevice = null
    }

    fun onReportReaderInfo(info: ReaderInfo) {
        readerInfo = info
    }

    fun onRequestReaderInput(options: ReaderInputOptions) {
        readerInputOptions = options
    }

    fun onRequestDisplayReaderMessage(message: ReaderDisplayMessage) {
        displayMessage = message
    }

    fun onReportReaderEvent(event: ReaderEvent) {
        readerEvent = event
    }

    fun onCollectPaymentMethod(data: PaymentMethodData) {
        paymentMethodData = data
    }

    fun onCancelCollectPaymentMethod() {
        collectCanceled = true
    }

    fun onFailure(e: TerminalException) {
        failure = e
    }

    fun onReportLowBatteryWarning() {
        batteryLow = true
    }
}
