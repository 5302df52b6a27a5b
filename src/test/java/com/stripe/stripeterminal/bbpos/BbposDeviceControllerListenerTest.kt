/*
 * Checks how the listener turns reader callbacks into adapter state and controller replies, by
 * calling it and then reading BbposBluetoothAdapter and the controller's recorded fields. start()
 * builds a new adapter, listener and controller, and tests that loop over an enum call it for each
 * case, so one case's failure or prompt cannot leak into the next. The four tests that cover a
 * whole enum either assert that their table's keys equal the enum's values or loop over values()
 * directly, so a constant added to the enum is exercised. Robolectric supplies the Bluetooth
 * devices and captures the log, and a Mockito spy checks call order on errors.
 */
package com.stripe.stripeterminal.bbpos

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.util.Log
import com.stripe.bbpos.bbdevice.BBDeviceController
import com.stripe.bbpos.bbdevice.BBDeviceController.CheckCardMode
import com.stripe.bbpos.bbdevice.BBDeviceController.CheckCardResult
import com.stripe.bbpos.bbdevice.BBDeviceController.DisplayText
import com.stripe.bbpos.bbdevice.BBDeviceController.TransactionResult
import com.stripe.stripeterminal.adapter.BbposBluetoothAdapter
import com.stripe.stripeterminal.model.external.DeviceType
import com.stripe.stripeterminal.model.external.Reader
import com.stripe.stripeterminal.model.external.ReaderDisplayMessage
import com.stripe.stripeterminal.model.external.ReaderEvent
import com.stripe.stripeterminal.model.external.ReaderInputOptions.ReaderInputOption.INSERT
import com.stripe.stripeterminal.model.external.ReaderInputOptions.ReaderInputOption.SWIPE
import com.stripe.stripeterminal.model.external.ReaderInputOptions.ReaderInputOption.TAP
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode
import com.stripe.stripeterminal.model.internal.SwipeReason
import java.util.Hashtable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The listener joined as the SDK joins it: callbacks go through the listener the reader was
 * handed, and results are read from the adapter and from what the reader was told.
 */
@RunWith(RobolectricTestRunner::class)
class BbposDeviceControllerListenerTest {
    /**
     * Reassigned by every start(), so it is the adapter the current listener writes into;
     * readerErrors replaces it with a Mockito spy.
     */
    private lateinit var adapter: BbposBluetoothAdapter
    private lateinit var reader: BBDeviceController
    /**
     * A getter, not a stored value: it rereads reader.listener on each use, so after start() swaps
     * the controller the tests reach the new listener, where a field set once would keep calling
     * the old one.
     */
    private val listener get() = reader.listener

    /**
     * Gives every test a fresh adapter and controller; loops that test one enum constant per pass
     * call start() again for the same reason.
     */
    @Before
    fun start() = start(BbposBluetoothAdapter())

    /**
     * Constructing BbposDeviceController is what joins the pieces, because its init sets the
     * listener's controller and adapter, so the listener must not be called before this line. The
     * adapter passed in is the one the listener writes to, which is why readerErrors passes its
     * spy here rather than spying afterwards: a Mockito spy is a separate copy of the object.
     */
    private fun start(adapter: BbposBluetoothAdapter) {
        this.adapter = adapter
        reader = BbposDeviceController(BbposDeviceControllerListener(), adapter).deviceController
    }

    /**
     * getRemoteDevice takes a colon-separated MAC address and rejects malformed ones; the name is
     * set through the Robolectric shadow because a device's name otherwise comes from the system.
     */
    private fun device(address: String, name: String): BluetoothDevice =
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).also { shadowOf(it).setName(name) }

    /**
     * Builds the Hashtable the vendor callbacks take; with a repeated key, toMap keeps the last
     * value.
     */
    private fun table(vararg entries: Pair<String, String>) = Hashtable(entries.toMap())

    /**
     * A successful swipe with one track entry, used after a prompt to read which swipe reason the
     * listener has pending.
     */
    private fun swipe() = listener.onReturnCheckCardResult(CheckCardResult.MSR, table("track2" to "4242"))

    @Test
    fun discoverReaders() {
        val a = device("00:11:22:33:44:01", "A")
        val b = device("00:11:22:33:44:02", "B")
        listener.onBTReturnScanResults(listOf(a, b))
        // Reader is a data class, so this compares field by field and in scan order: each device
        // must become a CHIPPER_2X reader with no USB device and no location.
        assertEquals(
            listOf(Reader(a, null, DeviceType.CHIPPER_2X, null), Reader(b, null, DeviceType.CHIPPER_2X, null)),
            adapter.discoveredReaders
        )

        // A scan timeout is recorded as a failure but keeps the readers already found, so the list
        // still has 2.
        listener.onBTScanTimeout()
        assertEquals(TerminalErrorCode.BLUETOOTH_SCAN_TIMED_OUT, adapter.failure?.errorCode)
        assertEquals(2, adapter.discoveredReaders.size)
    }

    @Test
    fun connectAndDisconnect() {
        val a = device("00:11:22:33:44:01", "A")
        listener.onBTConnected(a)
        // assertSame: the adapter must hold the very device the reader reported, not an equal one.
        assertSame(a, adapter.connectedDevice)
        listener.onBTDisconnected()
        assertNull(adapter.connectedDevice)
    }

    @Test
    fun readerInfo() {
        val info = table("serialNumber" to "SN1", "firmwareVersion" to "1.0")
        listener.onReturnDeviceInfo(info)
        // Hashtable equality compares entries, so this passes whether the listener stores the
        // table itself or a copy with the same entries.
        assertEquals(info, adapter.readerInfo?.deviceInfo)
    }

    @Test
    fun askForCard() {
        // Each card mode the reader can wait for, with the input options the adapter should
        // receive; null marks a mode the SDK refuses.
        val expected = mapOf(
            CheckCardMode.SWIPE to listOf(SWIPE),
            CheckCardMode.INSERT to listOf(INSERT),
            CheckCardMode.TAP to listOf(TAP),
            CheckCardMode.SWIPE_OR_INSERT to listOf(SWIPE, INSERT),
            CheckCardMode.SWIPE_OR_TAP to listOf(SWIPE, TAP),
            CheckCardMode.INSERT_OR_TAP to listOf(INSERT, TAP),
            CheckCardMode.SWIPE_OR_INSERT_OR_TAP to listOf(SWIPE, INSERT, TAP),
            CheckCardMode.MANUAL_PAN_ENTRY to null,
            CheckCardMode.QR_CODE to null
        )
        // Fails as soon as CheckCardMode gains a constant that the table does not map.
        assertEquals(CheckCardMode.values().toSet(), expected.keys)
        for ((mode, options) in expected) {
            // Without a fresh start the failure from MANUAL_PAN_ENTRY would still be present when
            // QR_CODE is checked, so that check could pass without QR_CODE setting one.
            start()
            listener.onWaitingForCard(mode)
            // The mode name is the assertion message; a refused mode must set no input options at
            // all, not even an empty list.
            assertEquals(mode.name, options, adapter.readerInputOptions?.options)
            // Supported modes must leave failure null, and a refused mode must give exactly that
            // code and message.
            assertEquals(
                mode.name,
                if (options == null) "UNEXPECTED_SDK_ERROR: Reader expecting unsupported input mode." else null,
                adapter.failure?.let { "${it.errorCode}: ${it.errorMessage}" }
            )
        }
    }

    @Test
    fun promptsAndEvents() {
        val empty = SwipeReason.EMPTY_CANDIDATE_LIST
        // display text to (message, event, swipe tag of a swipe that follows)
        val expected = mapOf(
            DisplayText.INSERT_CARD to Triple(ReaderDisplayMessage.INSERT_CARD, null, null),
            DisplayText.INSERT_OR_SWIPE_CARD to Triple(ReaderDisplayMessage.INSERT_OR_SWIPE_CARD, null, null),
            DisplayText.CARD_INSERTED to Triple(null, ReaderEvent.CARD_INSERTED, null),
            DisplayText.CARD_REMOVED to Triple(null, ReaderEvent.CARD_REMOVED, null),
            DisplayText.TRY_AGAIN to Triple(null, ReaderEvent.CARD_INSERTED, null),
            DisplayText.USE_MAG_STRIPE to Triple(ReaderDisplayMessage.SWIPE_CARD, null, null),
            DisplayText.PRESENT_CARD_AGAIN to Triple(ReaderDisplayMessage.RETRY_CARD, null, null),
            DisplayText.MULTIPLE_CARDS_DETECTED to
                Triple(ReaderDisplayMessage.MULTIPLE_CONTACTLESS_CARDS_DETECTED, null, null),
            DisplayText.NOT_ICC_CARD to Triple(ReaderDisplayMessage.TRY_ANOTHER_READ_METHOD, null, null),
            DisplayText.NO_EMV_APPS to Triple(ReaderDisplayMessage.TRY_ANOTHER_READ_METHOD, null, empty),
            DisplayText.CTL_NO_EMV_APPS to Triple(ReaderDisplayMessage.TRY_ANOTHER_READ_METHOD, null, empty),
            DisplayText.CTL_APP_NOT_SUPPORTED to Triple(ReaderDisplayMessage.TRY_ANOTHER_READ_METHOD, null, empty),
            DisplayText.CTL_TRANSACTION_LIMIT_EXCEEDED to Triple(null, null, empty),
            DisplayText.APPLICATION_EXPIRED to Triple(ReaderDisplayMessage.TRY_ANOTHER_CARD, null, null),
            DisplayText.NOT_ACCEPTED to Triple(ReaderDisplayMessage.TRY_ANOTHER_CARD, null, null),
            DisplayText.REMOVE_CARD to Triple(ReaderDisplayMessage.REMOVE_CARD, null, null),
            DisplayText.PRESENT_CARD to Triple(null, null, null)
        )
        // Same guard for DisplayText: an unmapped constant fails here.
        assertEquals(DisplayText.values().toSet(), expected.keys)
        for ((text, result) in expected) {
            start()
            listener.onRequestDisplayText(text, "en")
            // A text may set a prompt, an event, both or neither; TRY_AGAIN, for example, is
            // expected as the CARD_INSERTED event with no prompt, and PRESENT_CARD sets nothing.
            assertEquals(text.name, result.first, adapter.displayMessage)
            assertEquals(text.name, result.second, adapter.readerEvent)
            // The following swipe exposes the pending swipe reason: NO_EMV_APPS, CTL_NO_EMV_APPS,
            // CTL_APP_NOT_SUPPORTED and CTL_TRANSACTION_LIMIT_EXCEEDED tag it
            // EMPTY_CANDIDATE_LIST, the last without setting any prompt or event, and every other
            // text leaves the default CHIP_ERROR, which result.third ?: CHIP_ERROR expresses.
            swipe()
            assertEquals(text.name, result.third ?: SwipeReason.CHIP_ERROR, adapter.paymentMethodData?.swipeReason)
        }
    }

    @Test
    fun swipeTagIsKeptAcrossSwipesUntilPresentCard() {
        // A swipe does not consume the tag: the second of two swipes after NO_EMV_APPS still
        // carries EMPTY_CANDIDATE_LIST, and only the later PRESENT_CARD resets it to CHIP_ERROR.
        listener.onRequestDisplayText(DisplayText.NO_EMV_APPS, "en")
        swipe()
        swipe()
        assertEquals(SwipeReason.EMPTY_CANDIDATE_LIST, adapter.paymentMethodData?.swipeReason)

        listener.onRequestDisplayText(DisplayText.PRESENT_CARD, "en")
        swipe()
        assertEquals(SwipeReason.CHIP_ERROR, adapter.paymentMethodData?.swipeReason)
    }

    @Test
    fun swipeRead() {
        val track = table("track2" to "4242")
        // A good swipe stores the reader's table as msrData and, with no earlier prompt, the
        // reason CHIP_ERROR.
        listener.onReturnCheckCardResult(CheckCardResult.MSR, track)
        assertEquals(track, adapter.paymentMethodData?.msrData)
        assertEquals(SwipeReason.CHIP_ERROR, adapter.paymentMethodData?.swipeReason)
        assertNull(adapter.failure)

        val expected = mapOf(
            CheckCardResult.NOT_ICC to TerminalErrorCode.CARD_INSERT_NOT_READ,
            CheckCardResult.BAD_SWIPE to TerminalErrorCode.CARD_SWIPE_NOT_READ,
            CheckCardResult.MAG_HEAD_FAIL to TerminalErrorCode.CARD_SWIPE_NOT_READ
        )
        // There is no start() between passes: each error overwrites the previous failure, so
        // reading errorCode right after the call checks only that call. NOT_ICC becomes
        // CARD_INSERT_NOT_READ, and both swipe faults become CARD_SWIPE_NOT_READ.
        for ((result, code) in expected) {
            listener.onReturnCheckCardResult(result, Hashtable())
            assertEquals(result.name, code, adapter.failure?.errorCode)
        }
    }

    @Test
    fun chipRead() {
        // Offered two applications, the listener is expected to pick the first, index 0, and tell
        // the reader through the controller.
        listener.onRequestSelectApplication(arrayListOf("A0000000031010", "A0000000041010"))
        assertEquals(0, reader.selectedApplication)

        // The chip TLV is stored unchanged as emvData, and the controller records
        // EmvResult.DECLINE's TLV as the reply to the reader.
        listener.onRequestOnlineProcess("5A08424242")
        assertEquals("5A08424242", adapter.paymentMethodData?.emvData)
        assertEquals("8A023035", reader.onlineProcessResult)
    }

    @Test
    fun transactionResult() {
        val declined = setOf(
            TransactionResult.NOT_ICC, TransactionResult.NO_EMV_APPS, TransactionResult.CARD_BLOCKED,
            TransactionResult.CARD_SCHEME_NOT_MATCHED, TransactionResult.TERMINATED
        )
        for (result in TransactionResult.values()) {
            // Fresh state per result, so an expectation of no failure cannot be spoiled by an
            // earlier pass.
            start()
            listener.onReturnTransactionResult(result)
            // The when takes the first matching branch: APPROVED and DECLINED must record no
            // failure, the five results in declined map to PAYMENT_DECLINED_BY_READER, and the
            // rest, such as CAPK_FAIL or DEVICE_ERROR, fall to UNEXPECTED_SDK_ERROR.
            val expected = when (result) {
                TransactionResult.APPROVED, TransactionResult.DECLINED -> null
                TransactionResult.CANCELED -> TerminalErrorCode.CANCELED
                TransactionResult.TIMEOUT, TransactionResult.CANCELED_OR_TIMEOUT -> TerminalErrorCode.CARD_READ_TIMED_OUT
                TransactionResult.ICC_CARD_REMOVED -> TerminalErrorCode.CARD_REMOVED
                in declined -> TerminalErrorCode.PAYMENT_DECLINED_BY_READER
                else -> TerminalErrorCode.UNEXPECTED_SDK_ERROR
            }
            assertEquals(result.name, expected, adapter.failure?.errorCode)
        }
    }

    @Test
    fun cancelCollecting() {
        // Even a cancel the reader reports as unsuccessful (false) is expected to set
        // collectCanceled.
        listener.onReturnCancelCheckCardResult(false)
        assertTrue(adapter.collectCanceled)
    }

    @Test
    fun lowBattery() {
        listener.onBatteryLow(BBDeviceController.BatteryStatus.LOW)
        assertTrue(adapter.batteryLow)
    }

    @Test
    fun readerErrors() {
        // Errors with a dedicated code; every other Error constant must become
        // UNEXPECTED_SDK_ERROR.
        val codes = mapOf(
            BBDeviceController.Error.BLUETOOTH_PERMISSION_DENIED to TerminalErrorCode.BLUETOOTH_PERMISSION_DENIED,
            BBDeviceController.Error.BLUETOOTH_LOCATION_PERMISSION_DENIED to TerminalErrorCode.LOCATION_SERVICES_DISABLED,
            BBDeviceController.Error.COMM_LINK_UNINITIALIZED to TerminalErrorCode.NOT_CONNECTED_TO_READER,
            BBDeviceController.Error.DEVICE_BUSY to TerminalErrorCode.READER_BUSY,
            BBDeviceController.Error.COMM_ERROR to TerminalErrorCode.READER_COMMUNICATION_ERROR,
            BBDeviceController.Error.FAIL_TO_START_BT to TerminalErrorCode.BLUETOOTH_ERROR,
            BBDeviceController.Error.BTV4_NOT_SUPPORTED to TerminalErrorCode.BLUETOOTH_ERROR
        )
        // Errors that must also mark the reader as disconnected in the adapter; they are held as
        // names and matched against error.name.
        val linkLost = setOf(
            "COMM_LINK_UNINITIALIZED", "FAIL_TO_START_BT", "BTV4_NOT_SUPPORTED", "AUDIO_PERMISSION_DENIED",
            "FAIL_TO_START_AUDIO", "VOLUME_WARNING_NOT_ACCEPTED", "USB_DEVICE_NOT_FOUND",
            "USB_DEVICE_PERMISSION_DENIED", "USB_NOT_SUPPORTED", "FAIL_TO_START_SERIAL", "SERIAL_PERMISSION_DENIED"
        )
        for (error in BBDeviceController.Error.values()) {
            // A new spy per pass, so Mockito's record of calls starts empty for each error.
            start(Mockito.spy(BbposBluetoothAdapter()))
            listener.onError(error, "text")
            // Every error must record a failure; a null here fails the test with a
            // NullPointerException.
            val failure = adapter.failure!!
            assertEquals(error.name, codes[error] ?: TerminalErrorCode.UNEXPECTED_SDK_ERROR, failure.errorCode)
            assertEquals("text", failure.errorMessage)
            if (error.name in linkLost) {
                // The failure must be recorded before the disconnect, e.g. FAIL_TO_START_BT gives
                // BLUETOOTH_ERROR and then onDisconnectReader.
                val order = Mockito.inOrder(adapter)
                order.verify(adapter).onFailure(failure)
                order.verify(adapter).onDisconnectReader()
            } else {
                // Any other error, such as DEVICE_BUSY, must leave the adapter's connection
                // untouched.
                Mockito.verify(adapter, Mockito.never()).onDisconnectReader()
            }
        }
    }

    @Test
    fun redactedLogging() {
        // Logging must not carry values: a table shows only its keys, a string only its length and
        // a device list only the device names.
        listener.onReturnDeviceInfo(table("serialNumber" to "SN-SECRET"))
        listener.onRequestOnlineProcess("5A0842424242")
        listener.onBTReturnScanResults(listOf(device("00:11:22:33:44:01", "Reader A")))
        // Lines are looked up under the listener's simple class name as the tag.
        val logs = ShadowLog.getLogsForTag("BbposDeviceControllerListener")
        // Exactly these three lines must appear, in call order: "5A0842424242" is 12 characters so
        // it shows only as length 12, and the serial number's value never appears.
        assertEquals(
            listOf(
                "onReturnDeviceInfo([Hashtable: {serialNumber}])",
                "onRequestOnlineProcess([String length 12])",
                "onBTReturnScanResults([List: {Reader A}])"
            ),
            logs.map { it.msg }
        )
        assertTrue(logs.all { it.type == Log.DEBUG })
    }
}
