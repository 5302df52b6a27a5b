/*
 * Plays one whole session in a fixed order, from scan through card reads, a decline, cancel,
 * errors and low battery to disconnect, against a single adapter and controller created as fields.
 * Nothing is reset between steps, so each print shows accumulated state: the EMV read replaces the
 * swipe's payment data, and the unsupported card mode's failure replaces the DEVICE_BUSY one.
 * step() makes one listener call and then prints the adapter's slots and the controller's recorded
 * replies.
 */
package com.stripe.stripeterminal.bbpos

import android.bluetooth.BluetoothAdapter
import com.stripe.bbpos.bbdevice.BBDeviceController
import com.stripe.stripeterminal.adapter.BbposBluetoothAdapter
import java.util.Hashtable
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * An example, not a test: it starts the SDK's side as the SDK does, plays the reader's part through
 * the listener the reader was handed, and prints what the adapter holds and what the reader was
 * told after each step. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner::class)
class BbposReaderExample {
    private val adapter = BbposBluetoothAdapter()
    private val controller = BbposDeviceController(BbposDeviceControllerListener(), adapter)
    private val reader = controller.deviceController

    @Test
    fun run() {
        // Sends the android.util.Log lines Robolectric captures to standard output, so the
        // listener's redacted debug lines appear within each step.
        ShadowLog.stream = System.out
        val devices = listOf("00:11:22:33:44:01" to "Reader A", "00:11:22:33:44:02" to "Reader B").map {
            BluetoothAdapter.getDefaultAdapter().getRemoteDevice(it.first).also { device ->
                shadowOf(device).setName(it.second)
            }
        }
        step("scan") { onBTReturnScanResults(devices) }
        step("connect") { onBTConnected(devices[0]) }
        step("device info") { onReturnDeviceInfo(table("serialNumber" to "SN-0001", "firmwareVersion" to "1.0")) }
        step("waiting for card") { onWaitingForCard(BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP) }
        step("display text") { onRequestDisplayText(BBDeviceController.DisplayText.INSERT_OR_SWIPE_CARD, "en") }
        // Sets the pending swipe reason, so the swipe in the next step carries
        // EMPTY_CANDIDATE_LIST instead of CHIP_ERROR.
        step("no chip application") { onRequestDisplayText(BBDeviceController.DisplayText.NO_EMV_APPS, "en") }
        step("swipe") {
            onReturnCheckCardResult(BBDeviceController.CheckCardResult.MSR, table("maskedPAN" to "424242******4242"))
        }
        step("card inserted") { onRequestDisplayText(BBDeviceController.DisplayText.CARD_INSERTED, "en") }
        // The controller records index 0, the first application, as the reply.
        step("select application") { onRequestSelectApplication(arrayListOf("A0000000031010", "A0000000041010")) }
        // The chip TLV becomes the payment data, and the controller records EmvResult.DECLINE's
        // TLV as the reply.
        step("online process") { onRequestOnlineProcess("5A0842424242424242429F02060000000010") }
        // DECLINED records no failure, so the print still shows none here.
        step("transaction result") { onReturnTransactionResult(BBDeviceController.TransactionResult.DECLINED) }
        step("cancel") { onReturnCancelCheckCardResult(true) }
        // Becomes READER_BUSY with the message unchanged and, unlike the link errors, keeps the
        // connected device.
        step("reader error") { onError(BBDeviceController.Error.DEVICE_BUSY, "Device is busy") }
        step("low battery") { onBatteryLow(BBDeviceController.BatteryStatus.LOW) }
        step("unsupported card mode") { onWaitingForCard(BBDeviceController.CheckCardMode.QR_CODE) }
        step("disconnect") { onBTDisconnected() }
    }

    private fun table(vararg entries: Pair<String, String>) = Hashtable(entries.toMap())

    /**
     * The lambda has the listener as its receiver, so each step names listener methods directly.
     */
    private fun step(name: String, call: BBDeviceController.BBDeviceControllerListener.() -> Unit) {
        println("== $name")
        reader.listener.call()
        val payment = adapter.paymentMethodData
        println(
            "   adapter: readers=${adapter.discoveredReaders.map { it.bluetoothDevice?.name }}" +
                " connected=${adapter.connectedDevice?.name} info=${adapter.readerInfo?.deviceInfo?.keys}" +
                " input=${adapter.readerInputOptions?.options} message=${adapter.displayMessage}" +
                " event=${adapter.readerEvent}" +
                " payment=${payment?.let { "msr=${it.msrData?.keys} ${it.swipeReason} emv=${it.emvData}" }}" +
                " failure=${adapter.failure?.let { "${it.errorCode}: ${it.errorMessage}" }}" +
                " canceled=${adapter.collectCanceled} batteryLow=${adapter.batteryLow}"
        )
        println("   reader told: application=${reader.selectedApplication} online=${reader.onlineProcessResult}")
    }
}
