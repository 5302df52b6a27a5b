/*
 * Implements the BBPOS BBDeviceController listener and turns the reader library's callbacks into
 * calls on a BbposBluetoothAdapter: scan results become Reader objects, card-check and transaction
 * outcomes become payment data or TerminalException failures, and reader prompts become display
 * messages or reader events. Failures go through the private fail helper to adapter.onFailure
 * instead of being thrown back into the library. Only application selection and online processing
 * answer the reader, through the BbposDeviceController. The mutable swipeReason carries state from
 * display prompts to a later swipe result, and every callback logs one debug line, often through
 * redact helpers.
 */
package com.stripe.stripeterminal.bbpos

import android.bluetooth.BluetoothDevice
import com.google.common.collect.Lists
import com.stripe.bbpos.bbdevice.BBDeviceController
import com.stripe.bbpos.bbdevice.CAPK
import com.stripe.stripeterminal.adapter.BbposBluetoothAdapter
import com.stripe.stripeterminal.log.Log
import com.stripe.stripeterminal.model.external.DeviceType
import com.stripe.stripeterminal.model.external.Reader
import com.stripe.stripeterminal.model.external.ReaderDisplayMessage
import com.stripe.stripeterminal.model.external.ReaderEvent
import com.stripe.stripeterminal.model.external.ReaderInputOptions
import com.stripe.stripeterminal.model.external.TerminalException
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode
import com.stripe.stripeterminal.model.internal.EmvResult
import com.stripe.stripeterminal.model.internal.PaymentMethodData
import com.stripe.stripeterminal.model.internal.ReaderInfo
import com.stripe.stripeterminal.model.internal.SwipeReason
import java.util.Hashtable
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
internal class BbposDeviceControllerListener @Inject constructor() : BBDeviceController.BBDeviceControllerListener {
    companion object {
        /**
         * Each callback below writes one debug line through this logger before doing anything
         * else.
         */
        private val LOGGER = Log.getLogger(BbposDeviceControllerListener::class.java)
    }

    /**
     * Assigned from outside after construction. It must be set before onRequestSelectApplication
     * or onRequestOnlineProcess run, because they are the only handlers that read it; otherwise
     * Kotlin throws UninitializedPropertyAccessException.
     */
    internal lateinit var controller: BbposDeviceController
    /**
     * Receives every translated event. It must be assigned before the library delivers any
     * callback that reports to it, or Kotlin throws UninitializedPropertyAccessException.
     */
    internal lateinit var adapter: BbposBluetoothAdapter

    /**
     * Starts as CHIP_ERROR. Some display prompts switch it to EMPTY_CANDIDATE_LIST, and
     * PRESENT_CARD sets it back to CHIP_ERROR. It is read only when onReturnCheckCardResult builds
     * MSR data. Nothing else resets it, so a value set during one card attempt stays until one of
     * those prompts arrives again.
     */
    internal var swipeReason: SwipeReason = SwipeReason.CHIP_ERROR

    /**
     * Called when the reader is ready for a card. An unsupported mode throws inside
     * translateCheckCardMode, and the catch turns that into adapter.onFailure, so the exception
     * never propagates back into the reader library's callback.
     */
    override fun onWaitingForCard(checkCardMode: BBDeviceController.CheckCardMode) {
        LOGGER.d("onWaitingForCard($checkCardMode)")

        try {
            val inputOptions = translateCheckCardMode(checkCardMode)
            adapter.onRequestReaderInput(inputOptions)
        } catch (e: TerminalException) {
            adapter.onFailure(e)
        }
    }

    override fun onWaitingReprintOrPrintNext() {
        LOGGER.d("onWaitingReprintOrPrintNext()")
    }

    /**
     * Each device found becomes a Reader typed CHIPPER_2X, with no USB device and no location. The
     * whole list goes to the adapter in one call, so an empty scan result arrives as an empty
     * list. The log shows device names rather than the device objects.
     */
    override fun onBTReturnScanResults(devices: List<BluetoothDevice>) {
        LOGGER.d("onBTReturnScanResults(${devices.redact()})")
        adapter.onDiscoverReaders(devices.map {
            Reader(
                bluetoothDevice = it,
                usbDevice = null,
                deviceType = DeviceType.CHIPPER_2X,
                locationId = null
            )
        })
    }

    /**
     * A scan timeout is reported as a BLUETOOTH_SCAN_TIMED_OUT failure, whereas onBTScanStopped
     * below only logs.
     */
    override fun onBTScanTimeout() {
        LOGGER.d("onBTScanTimeout()")
        fail(
            TerminalErrorCode.BLUETOOTH_SCAN_TIMED_OUT,
            "Bluetooth scan timed out."
        )
    }

    override fun onBTScanStopped() {
        LOGGER.d("onBTScanStopped()")
    }

    /**
     * The adapter receives the connected BluetoothDevice itself; only its name goes to the log.
     */
    override fun onBTConnected(bluetoothDevice: BluetoothDevice) {
        LOGGER.d("onBTConnected(${bluetoothDevice.name})")
        adapter.onConnectDevice(bluetoothDevice)
    }

    /**
     * A dropped Bluetooth link is passed on as a reader disconnect. onError also calls
     * onDisconnectReader for link start-up failures, so the adapter can receive this from either
     * path.
     */
    override fun onBTDisconnected() {
        LOGGER.d("onBTDisconnected()")
        adapter.onDisconnectReader()
    }

    override fun onBTRequestPairing() {
        LOGGER.d("onBTRequestPairing")
    }

    /**
     * USB and serial connection changes are only logged; none of them reach the adapter.
     */
    override fun onUsbConnected() {
        LOGGER.d("onUsbConnected()")
    }

    override fun onUsbDisconnected() {
        LOGGER.d("onUsbDisconnected()")
    }

    override fun onSerialConnected() {
        LOGGER.d("onSerialConnected()")
    }

    override fun onSerialDisconnected() {
        LOGGER.d("onSerialDisconnected()")
    }

    /**
     * The display, settings, amount and debug-log callbacks from here to
     * onReturnUpdateDisplaySettingsProgress only log their arguments and make no adapter or
     * controller call.
     */
    override fun onReturnReadDisplayStringResult(
        success: Boolean,
        values: Hashtable<String, String>?
    ) {
        LOGGER.d("onReturnReadDisplayStringResult($success, $values)")
    }

    override fun onReturnUpdateDisplaySettingsResult(success: Boolean, data: String?) {
        LOGGER.d("onReturnUpdateDisplaySettingsResult($success, $data)")
    }

    override fun onReturnSetPinPadOrientationResult(success: Boolean) {
        LOGGER.d("onReturnSetPinPadOrientationResult($success)")
    }

    override fun onRequestSelectAccountType() {
        LOGGER.d("onRequestSelectAccountType()")
    }

    override fun onReturnUpdateDisplayStringResult(success: Boolean, data: String?) {
        LOGGER.d("onReturnUpdateDisplayStringResult($success, $data)")
    }

    override fun onRequestAmountConfirm(values: Hashtable<String, String>?) {
        LOGGER.d("onRequestAmountConfirm($values)")
    }

    override fun onReturnDebugLog(values: Hashtable<String, Any>?) {
        LOGGER.d("onReturnDebugLog($values)")
    }

    override fun onRequestOtherAmount(amountInputType: BBDeviceController.AmountInputType?) {
        LOGGER.d("onRequestOtherAmount($amountInputType)")
    }

    override fun onReturnUpdateTerminalSettingsResult(
        values: Hashtable<String, BBDeviceController.TerminalSettingStatus>?
    ) {
        LOGGER.d("onReturnUpdateTerminalSettingsResult($values)")
    }

    override fun onReturnReadDisplaySettingsResult(
        success: Boolean,
        values: Hashtable<String, Any>?
    ) {
        LOGGER.d("onReturnReadDisplaySettingsResult($success, $values)")
    }

    override fun onReturnUpdateDisplaySettingsProgress(progress: Double) {
        LOGGER.d("onReturnUpdateDisplaySettingsProgress($progress)")
    }

    /**
     * Handles the outcome of a card check. For MSR, the stripe data goes to the adapter tagged
     * with the current swipeReason; for example, after a NO_EMV_APPS prompt it carries
     * EMPTY_CANDIDATE_LIST. NOT_ICC and the two swipe faults become failures. Any other result
     * makes no adapter call from this handler.
     */
    override fun onReturnCheckCardResult(
        checkCardResult: BBDeviceController.CheckCardResult,
        msrData: Hashtable<String, String>
    ) {
        // Only the hashtable's keys are logged, never the track values.
        LOGGER.d("onReturnCheckCardResult($checkCardResult, ${msrData.redact()})")

        when (checkCardResult) {
            BBDeviceController.CheckCardResult.MSR -> adapter.onCollectPaymentMethod(
                PaymentMethodData.newMsrData(msrData, swipeReason)
            )
            BBDeviceController.CheckCardResult.NOT_ICC -> fail(
                TerminalErrorCode.CARD_INSERT_NOT_READ,
                "The card presented can not be inserted."
            )
            BBDeviceController.CheckCardResult.BAD_SWIPE,
            BBDeviceController.CheckCardResult.MAG_HEAD_FAIL -> fail(
                TerminalErrorCode.CARD_SWIPE_NOT_READ,
                "Failed to read card data via swipe."
            )
            else -> Unit // Do Nothing
        }
    }

    /**
     * The cancel is forwarded whatever the value of success, so the adapter is notified the same
     * way for a failed cancel as for a successful one.
     */
    override fun onReturnCancelCheckCardResult(success: Boolean) {
        LOGGER.d("onReturnCancelCheckCardResult($success)")

        adapter.onCancelCollectPaymentMethod()
    }

    /**
     * The raw key/value table from the reader is wrapped in ReaderInfo, while only its keys are
     * logged.
     */
    override fun onReturnDeviceInfo(deviceInfo: Hashtable<String, String>) {
        LOGGER.d("onReturnDeviceInfo(${deviceInfo.redact()})")
        adapter.onReportReaderInfo(ReaderInfo(deviceInfo))
    }

    override fun onReturnTransactionResult(transactionResult: BBDeviceController.TransactionResult) {
        LOGGER.d("onReturnTransactionResult($transactionResult)")

        // APPROVED and DECLINED map to null, so neither produces an adapter call from this
        // handler; every other result produces exactly one failure. For example, TIMEOUT and
        // CANCELED_OR_TIMEOUT both give CARD_READ_TIMED_OUT, and ICC_CARD_REMOVED gives
        // CARD_REMOVED.
        val error = when (transactionResult) {
            BBDeviceController.TransactionResult.APPROVED -> null
            BBDeviceController.TransactionResult.DECLINED -> null
            BBDeviceController.TransactionResult.CANCELED -> TerminalException(
                TerminalErrorCode.CANCELED,
                "Payment was canceled"
            )
            BBDeviceController.TransactionResult.TIMEOUT -> TerminalException(
                TerminalErrorCode.CARD_READ_TIMED_OUT,
                "Timeout during card read"
            )
            BBDeviceController.TransactionResult.CANCELED_OR_TIMEOUT -> TerminalException(
                TerminalErrorCode.CARD_READ_TIMED_OUT,
                "Timeout during card read"
            )
            BBDeviceController.TransactionResult.ICC_CARD_REMOVED -> TerminalException(
                TerminalErrorCode.CARD_REMOVED,
                "Card was removed unexpectedly"
            )
            // These card-side refusals all share PAYMENT_DECLINED_BY_READER, so the error code
            // alone cannot tell NO_EMV_APPS from CARD_BLOCKED; only the log line above records the
            // exact result.
            BBDeviceController.TransactionResult.NOT_ICC,
            BBDeviceController.TransactionResult.NO_EMV_APPS,
            BBDeviceController.TransactionResult.CARD_BLOCKED,
            BBDeviceController.TransactionResult.CARD_SCHEME_NOT_MATCHED,
            BBDeviceController.TransactionResult.TERMINATED -> TerminalException(
                TerminalErrorCode.PAYMENT_DECLINED_BY_READER,
                "Payment was declined by reader"
            )
            // These named results produce the same exception as the else branch. A case moved out
            // of this group changes behaviour only if it is given its own code.
            BBDeviceController.TransactionResult.CAPK_FAIL,
            BBDeviceController.TransactionResult.SELECT_APP_FAIL,
            BBDeviceController.TransactionResult.DEVICE_ERROR,
            BBDeviceController.TransactionResult.APPLICATION_BLOCKED,
            BBDeviceController.TransactionResult.CARD_NOT_SUPPORTED,
            BBDeviceController.TransactionResult.CONDITION_NOT_SATISFIED,
            BBDeviceController.TransactionResult.INVALID_ICC_DATA,
            BBDeviceController.TransactionResult.MISSING_MANDATORY_DATA -> TerminalException(
                TerminalErrorCode.UNEXPECTED_SDK_ERROR,
                "Unexpected error during payment"
            )
            else -> TerminalException(TerminalErrorCode.UNEXPECTED_SDK_ERROR, "Unexpected error during payment")
        }

        // Only a non-null error reaches onFailure.
        error?.let { adapter.onFailure(it) }
    }

    /**
     * Batch and reversal data are only logged, reduced to their length; for example, a
     * 120-character string logs as [String length 120].
     */
    override fun onReturnBatchData(batchData: String) {
        LOGGER.d("onReturnBatchData(${batchData.redact()})")
    }

    override fun onReturnReversalData(reversalData: String) {
        LOGGER.d("onReturnReversalData(${reversalData.redact()})")
    }

    /**
     * Amount confirmation, PIN, print and account-selection results are logged and otherwise not
     * acted on here.
     */
    override fun onReturnAmountConfirmResult(success: Boolean) {
        LOGGER.d("onReturnAmountConfirmResult($success)")
    }

    override fun onReturnPinEntryResult(
        pinEntryResult: BBDeviceController.PinEntryResult,
        hashtable: Hashtable<String, String>
    ) {
        LOGGER.d("onReturnPinEntryResult($pinEntryResult, ${hashtable.redact()})")
    }

    override fun onReturnPrintResult(printResult: BBDeviceController.PrintResult) {
        LOGGER.d("onReturnPrintResult($printResult)")
    }

    override fun onReturnAccountSelectionResult(
        accountSelectionResult: BBDeviceController.AccountSelectionResult,
        index: Int
    ) {
        LOGGER.d("onReturnAccountSelectionResult($accountSelectionResult, $index)")
    }

    override fun onReturnAmount(hashtable: Hashtable<String, String>) {
        LOGGER.d("onReturnAmount(${hashtable.redact()})")
    }

    override fun onReturnUpdateAIDResult(
        hashtable: Hashtable<String, BBDeviceController.TerminalSettingStatus>
    ) {
        LOGGER.d("onReturnUpdateAIDResult(${hashtable.redact()})")
    }

    override fun onReturnUpdateGprsSettingsResult(
        success: Boolean,
        hashtable: Hashtable<String, BBDeviceController.TerminalSettingStatus>
    ) {
        LOGGER.d("onReturnUpdateGprsSettingsResult($success, ${hashtable.redact()})")
    }

    override fun onReturnUpdateTerminalSettingResult(
        terminalSettingStatus: BBDeviceController.TerminalSettingStatus
    ) {
        LOGGER.d("onReturnUpdateTerminalSettingsResult($terminalSettingStatus)")
    }

    override fun onReturnUpdateWiFiSettingsResult(
        success: Boolean,
        hashtable: Hashtable<String, BBDeviceController.TerminalSettingStatus>
    ) {
        LOGGER.d("onReturnUpdateWiFiSettingsResult($success, ${hashtable.redact()})")
    }

    /**
     * Reads of AID, GPRS, terminal and Wi-Fi settings log only their keys, and nothing is
     * forwarded.
     */
    override fun onReturnReadAIDResult(hashtable: Hashtable<String, Any>) {
        LOGGER.d("onReturnReadAIDResult(${hashtable.redact()})")
    }

    override fun onReturnReadGprsSettingsResult(success: Boolean, hashtable: Hashtable<String, Any>) {
        LOGGER.d("onReturnReadGprsSettingsResult($success, ${hashtable.redact()})")
    }

    override fun onReturnReadTerminalSettingResult(hashtable: Hashtable<String, Any>) {
        LOGGER.d("onReturnReadTerminalSettingsResult(${hashtable.redact()})")
    }

    override fun onReturnReadWiFiSettingsResult(success: Boolean, hashtable: Hashtable<String, Any>) {
        LOGGER.d("onReturnReadWiFiSettingsResult($success, ${hashtable.redact()})")
    }

    override fun onReturnEnableAccountSelectionResult(success: Boolean) {
        LOGGER.d("onReturnEnableAccountSelectionResult($success)")
    }

    override fun onReturnEnableInputAmountResult(success: Boolean) {
        LOGGER.d("onReturnEnableInputAmountResult($success)")
    }

    /**
     * CAPK elements pass through List.redact, which prints each with its own toString, because
     * only BluetoothDevice elements are replaced.
     */
    override fun onReturnCAPKList(list: List<CAPK>) {
        LOGGER.d("onReturnCAPKList(${list.redact()})")
    }

    /**
     * A single CAPK is logged directly, without any redact helper.
     */
    override fun onReturnCAPKDetail(capk: CAPK) {
        LOGGER.d("onReturnCAPKDetail($capk)")
    }

    override fun onReturnCAPKLocation(location: String) {
        LOGGER.d("onReturnCAPKLocation(${location.redact()})")
    }

    override fun onReturnUpdateCAPKResult(success: Boolean) {
        LOGGER.d("onReturnUpdateCAPKResult($success)")
    }

    override fun onReturnRemoveCAPKResult(success: Boolean) {
        LOGGER.d("onReturnRemoveCAPKResult($success)")
    }

    override fun onReturnEmvReportList(hashtable: Hashtable<String, String>) {
        LOGGER.d("onReturnEmvReportList(${hashtable.redact()})")
    }

    override fun onReturnEmvReport(report: String) {
        LOGGER.d("onReturnEmvReport(${report.redact()})")
    }

    override fun onReturnDisableAccountSelectionResult(success: Boolean) {
        LOGGER.d("onReturnDisableAccountSelectionResult($success)")
    }

    override fun onReturnDisableInputAmountResult(success: Boolean) {
        LOGGER.d("onReturnDisableInputAmountResult($success)")
    }

    override fun onReturnPhoneNumber(
        phoneEntryResult: BBDeviceController.PhoneEntryResult,
        phoneNumber: String
    ) {
        LOGGER.d("onReturnPhoneNumber($phoneEntryResult, ${phoneNumber.redact()})")
    }

    /**
     * Card data and card numbers arrive here but are logged only as lengths and are not forwarded.
     */
    override fun onReturnEmvCardDataResult(success: Boolean, cardData: String) {
        LOGGER.d("onReturnEmvCardDataResult($success, ${cardData.redact()})")
    }

    override fun onReturnEmvCardNumber(success: Boolean, cardNumber: String) {
        LOGGER.d("onReturnEmvCardNumber($success, ${cardNumber.redact()})")
    }

    override fun onReturnEncryptPinResult(success: Boolean, hashtable: Hashtable<String, String>) {
        LOGGER.d("onReturnEncryptionPinResult($success, ${hashtable.redact()})")
    }

    override fun onReturnEncryptDataResult(success: Boolean, hashtable: Hashtable<String, String>) {
        LOGGER.d("onReturnEncryptDataResult($success, ${hashtable.redact()})")
    }

    override fun onReturnInjectSessionKeyResult(
        success: Boolean,
        hashtable: Hashtable<String, String>
    ) {
        LOGGER.d("onReturnInjectSessionKeyResult($success, ${hashtable.redact()})")
    }

    /**
     * The ATR and data strings are redacted to their lengths, while status is logged as a plain
     * number.
     */
    override fun onReturnPowerOnIccResult(
        success: Boolean,
        atr: String,
        data: String,
        status: Int
    ) {
        LOGGER.d("onReturnPowerOnIccResult($success, ${atr.redact()}, ${data.redact()}, $status)")
    }

    override fun onReturnPowerOffIccResult(success: Boolean) {
        LOGGER.d("onReturnPowerOffIccResult($success)")
    }

    override fun onReturnApduResult(success: Boolean, hashtable: Hashtable<String, Any>) {
        LOGGER.d("onReturnApduResult($success, ${hashtable.redact()})")
    }

    /**
     * The offered application names are logged through List.redact, which prints String elements
     * as they are. The list is not consulted when the choice is made.
     */
    override fun onRequestSelectApplication(applications: ArrayList<String>) {
        LOGGER.d("onRequestSelectApplication(${applications.redact()})")
        // Always select the first application offered.
        controller.selectApplication(0)
    }

    override fun onRequestSetAmount() {
        LOGGER.d("onRequestSetAmount()")
    }

    override fun onRequestPinEntry(pinEntrySource: BBDeviceController.PinEntrySource) {
        LOGGER.d("onRequestPinEntry($pinEntrySource)")
    }

    override fun onReturnSetPinPadButtonsResult(success: Boolean) {
        LOGGER.d("onReturnSetPinPadButtonsResult($success)")
    }

    /**
     * The card's EMV TLV is first handed to the adapter as payment method data, and only then is
     * the reader answered through the controller. The TLV is logged only as its length.
     */
    override fun onRequestOnlineProcess(tlv: String) {
        LOGGER.d("onRequestOnlineProcess(${tlv.redact()})")
        adapter.onCollectPaymentMethod(PaymentMethodData.newEmvData(tlv))
        // The reader is always answered with a decline.
        controller.sendOnlineProcessResult(EmvResult.DECLINE.tlv)
    }

    override fun onRequestTerminalTime() {
        LOGGER.d("onRequestTerminalTime()")
    }

    /**
     * Turns reader prompts into one of three outputs: a ReaderDisplayMessage for the app, a
     * ReaderEvent for card insertion or removal, or a change to swipeReason (sometimes alongside a
     * message). A null result from the when means no message is shown.
     */
    override fun onRequestDisplayText(
        displayText: BBDeviceController.DisplayText,
        displayTextLanguage: String
    ) {
        LOGGER.d("onRequestDisplayText($displayText)")
        val message = when (displayText) {
            BBDeviceController.DisplayText.INSERT_CARD ->
                ReaderDisplayMessage.INSERT_CARD
            BBDeviceController.DisplayText.INSERT_OR_SWIPE_CARD ->
                ReaderDisplayMessage.INSERT_OR_SWIPE_CARD
            // Insertion and removal are reported as events rather than messages, so these branches
            // yield null and skip onRequestDisplayReaderMessage.
            BBDeviceController.DisplayText.CARD_INSERTED -> {
                adapter.onReportReaderEvent(ReaderEvent.CARD_INSERTED)
                null
            }
            BBDeviceController.DisplayText.CARD_REMOVED -> {
                adapter.onReportReaderEvent(ReaderEvent.CARD_REMOVED)
                null
            }
            BBDeviceController.DisplayText.USE_MAG_STRIPE ->
                ReaderDisplayMessage.SWIPE_CARD
            BBDeviceController.DisplayText.PRESENT_CARD_AGAIN ->
                ReaderDisplayMessage.RETRY_CARD
            BBDeviceController.DisplayText.MULTIPLE_CARDS_DETECTED ->
                ReaderDisplayMessage.MULTIPLE_CONTACTLESS_CARDS_DETECTED
            BBDeviceController.DisplayText.NOT_ICC_CARD ->
                ReaderDisplayMessage.TRY_ANOTHER_READ_METHOD
            // When no usable chip application exists, the prompt asks for another read method and
            // also records EMPTY_CANDIDATE_LIST, so a swipe that follows is tagged with that
            // reason.
            BBDeviceController.DisplayText.NO_EMV_APPS -> {
                swipeReason = SwipeReason.EMPTY_CANDIDATE_LIST
                ReaderDisplayMessage.TRY_ANOTHER_READ_METHOD
            }
            // TRY_AGAIN is reported as a CARD_INSERTED event and shows no message.
            BBDeviceController.DisplayText.TRY_AGAIN -> {
                adapter.onReportReaderEvent(ReaderEvent.CARD_INSERTED)
                null
            }
            BBDeviceController.DisplayText.APPLICATION_EXPIRED,
            BBDeviceController.DisplayText.NOT_ACCEPTED ->
                ReaderDisplayMessage.TRY_ANOTHER_CARD
            BBDeviceController.DisplayText.REMOVE_CARD ->
                ReaderDisplayMessage.REMOVE_CARD
            BBDeviceController.DisplayText.CTL_NO_EMV_APPS,
            BBDeviceController.DisplayText.CTL_APP_NOT_SUPPORTED -> {
                swipeReason = SwipeReason.EMPTY_CANDIDATE_LIST
                ReaderDisplayMessage.TRY_ANOTHER_READ_METHOD
            }
            // The contactless limit case changes the reason without showing anything.
            BBDeviceController.DisplayText.CTL_TRANSACTION_LIMIT_EXCEEDED -> {
                swipeReason = SwipeReason.EMPTY_CANDIDATE_LIST
                null
            }
            // PRESENT_CARD is the only prompt that puts the reason back to CHIP_ERROR, so a later
            // swipe is tagged with the default unless another prompt changes it first.
            BBDeviceController.DisplayText.PRESENT_CARD -> {
                swipeReason = SwipeReason.CHIP_ERROR
                null
            }
            else -> null
        }

        // Event branches and unmapped prompts from the else branch end here with no display call.
        message?.let { adapter.onRequestDisplayReaderMessage(it) }
    }

    override fun onRequestDisplayAsterisk(count: Int) {
        LOGGER.d("onRequestDisplayAsterisk($count)")
    }

    override fun onRequestDisplayLEDIndicator(contactlessStatus: BBDeviceController.ContactlessStatus) {
        LOGGER.d("onRequestDisplayLEDIndicator($contactlessStatus)")
    }

    override fun onRequestProduceAudioTone(contactlessStatusTone: BBDeviceController.ContactlessStatusTone) {
        LOGGER.d("onRequestProduceAudioTone($contactlessStatusTone)")
    }

    override fun onRequestClearDisplay() {
        LOGGER.d("onRequestClearDisplay()")
    }

    override fun onRequestFinalConfirm() {
        LOGGER.d("onRequestFinalConfirm()")
    }

    override fun onRequestPrintData(count: Int, success: Boolean) {
        LOGGER.d("onRequestPrintData($count, $success)")
    }

    override fun onPrintDataCancelled() {
        LOGGER.d("onPrintDataCancelled()")
    }

    override fun onPrintDataEnd() {
        LOGGER.d("onPrintDataEnd()")
    }

    /**
     * The battery status passed in is only logged; the adapter gets the same warning for any
     * status.
     */
    override fun onBatteryLow(batteryStatus: BBDeviceController.BatteryStatus) {
        LOGGER.d("onBatteryLow($batteryStatus)")
        adapter.onReportLowBatteryWarning()
    }

    override fun onAudioDevicePlugged() {
        LOGGER.d("onAudioDevicePlugged()")
    }

    override fun onAudioDeviceUnplugged() {
        LOGGER.d("onAudioDeviceUnplugged()")
    }

    /**
     * Errors that leave no usable link (an uninitialised link, or Bluetooth, audio, USB or serial
     * start-up and permission failures) report a failure and then report the reader disconnected.
     * DEVICE_BUSY, COMM_ERROR and the remaining codes report only the failure. The reader's
     * message becomes the exception message, while the log shows only its length.
     */
    override fun onError(error: BBDeviceController.Error, message: String) {
        LOGGER.d("onError($error, ${message.redact()}")

        when (error) {
            BBDeviceController.Error.BLUETOOTH_PERMISSION_DENIED ->
                fail(
                    TerminalErrorCode.BLUETOOTH_PERMISSION_DENIED,
                    message
                )
            // A denied location permission is reported as LOCATION_SERVICES_DISABLED, not as a
            // permission error code.
            BBDeviceController.Error.BLUETOOTH_LOCATION_PERMISSION_DENIED ->
                fail(
                    TerminalErrorCode.LOCATION_SERVICES_DISABLED,
                    message
                )
            BBDeviceController.Error.COMM_LINK_UNINITIALIZED -> {
                fail(
                    TerminalErrorCode.NOT_CONNECTED_TO_READER,
                    message
                )
                adapter.onDisconnectReader()
            }
            BBDeviceController.Error.DEVICE_BUSY ->
                fail(
                    TerminalErrorCode.READER_BUSY,
                    message
                )
            BBDeviceController.Error.COMM_ERROR ->
                fail(
                    TerminalErrorCode.READER_COMMUNICATION_ERROR,
                    message
                )
            // Bluetooth start-up failures get BLUETOOTH_ERROR. The audio, USB and serial start-up
            // failures below all use UNEXPECTED_SDK_ERROR, so the code alone does not show which
            // link failed.
            BBDeviceController.Error.FAIL_TO_START_BT,
            BBDeviceController.Error.BTV4_NOT_SUPPORTED -> {
                fail(
                    TerminalErrorCode.BLUETOOTH_ERROR,
                    message
                )
                adapter.onDisconnectReader()
            }
            BBDeviceController.Error.AUDIO_PERMISSION_DENIED,
            BBDeviceController.Error.FAIL_TO_START_AUDIO,
            BBDeviceController.Error.VOLUME_WARNING_NOT_ACCEPTED -> {
                fail(
                    TerminalErrorCode.UNEXPECTED_SDK_ERROR,
                    message
                )
                adapter.onDisconnectReader()
            }
            BBDeviceController.Error.USB_DEVICE_NOT_FOUND,
            BBDeviceController.Error.USB_DEVICE_PERMISSION_DENIED,
            BBDeviceController.Error.USB_NOT_SUPPORTED -> {
                fail(
                    TerminalErrorCode.UNEXPECTED_SDK_ERROR,
                    message
                )
                adapter.onDisconnectReader()
            }
            BBDeviceController.Error.FAIL_TO_START_SERIAL,
            BBDeviceController.Error.SERIAL_PERMISSION_DENIED -> {
                fail(
                    TerminalErrorCode.UNEXPECTED_SDK_ERROR,
                    message
                )
                adapter.onDisconnectReader()
            }
            // These named errors and the else branch produce identical failures, and none of them
            // disconnects.
            BBDeviceController.Error.UNKNOWN,
            BBDeviceController.Error.INPUT_INVALID,
            BBDeviceController.Error.INPUT_INVALID_FORMAT,
            BBDeviceController.Error.INPUT_OUT_OF_RANGE,
            BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
            BBDeviceController.Error.PCI_ERROR,
            BBDeviceController.Error.CMD_NOT_AVAILABLE,
            BBDeviceController.Error.HARDWARE_NOT_SUPPORTED,
            BBDeviceController.Error.CASHBACK_NOT_SUPPORTED,
            BBDeviceController.Error.CHANNEL_BUFFER_FULL,
            BBDeviceController.Error.TAMPER ->
                fail(
                    TerminalErrorCode.UNEXPECTED_SDK_ERROR,
                    message
                )
            else ->
                fail(
                    TerminalErrorCode.UNEXPECTED_SDK_ERROR,
                    message
                )
        }
    }

    override fun onSessionInitialized() {
        LOGGER.d("onSessionInitialized()")
    }

    /**
     * Session errors are only logged; unlike onError, they never reach the adapter.
     */
    override fun onSessionError(sessionError: BBDeviceController.SessionError, message: String) {
        LOGGER.d("onSessionError($sessionError, ${message.redact()})")
    }

    override fun onAudioAutoConfigProgressUpdate(progress: Double) {
        LOGGER.d("onAudioAutoConfigProgressUpdate($progress)")
    }

    override fun onAudioAutoConfigCompleted(success: Boolean, s: String) {
        LOGGER.d("onAudioAutoConfigCompleted($success, ${s.redact()})")
    }

    override fun onAudioAutoConfigError(audioAutoConfigError: BBDeviceController.AudioAutoConfigError) {
        LOGGER.d("onAudioAutoConfigError($audioAutoConfigError)")
    }

    override fun onNoAudioDeviceDetected() {
        LOGGER.d("onNoAudioDeviceDetected()")
    }

    /**
     * From here on, device presence, power, reset, standby and NFC callbacks only log.
     */
    override fun onDeviceHere(success: Boolean) {
        LOGGER.d("onDeviceHere($success)")
    }

    override fun onPowerDown() {
        LOGGER.d("onPowerDown()")
    }

    override fun onPowerButtonPressed() {
        LOGGER.d("onPowerButtonPressed()")
    }

    override fun onDeviceReset(
        success: Boolean,
        resetReason: BBDeviceController.DeviceResetReason
    ) {
        LOGGER.d("onDeviceReset()")
    }

    override fun onEnterStandbyMode() {
        LOGGER.d("onEnterStandbyMode()")
    }

    override fun onReturnNfcDataExchangeResult(
        success: Boolean,
        hashtable: Hashtable<String, String>
    ) {
        LOGGER.d("onReturnNfcDataExchangeResult($success, ${hashtable.redact()})")
    }

    override fun onReturnNfcDetectCardResult(
        nfcDetectCardResult: BBDeviceController.NfcDetectCardResult,
        hashtable: Hashtable<String, Any>
    ) {
        LOGGER.d("onReturnNfcDetectCardResult($nfcDetectCardResult, ${hashtable.redact()})")
    }

    override fun onReturnControlLEDResult(success: Boolean, s: String) {
        LOGGER.d("onReturnControlLEDResult($success, ${s.redact()})")
    }

    override fun onReturnVasResult(
        vasResult: BBDeviceController.VASResult,
        hashtable: Hashtable<String, Any>
    ) {
        LOGGER.d("onReturnVasResult($vasResult, ${hashtable.redact()})")
    }

    /**
     * EMV start, prompt, keypad and function-key requests are logged only, and no reply is sent
     * through the controller.
     */
    override fun onRequestStartEmv() {
        LOGGER.d("onRequestStartEmv()")
    }

    override fun onDeviceDisplayingPrompt() {
        LOGGER.d("onDeviceDisplayingPrompt()")
    }

    override fun onRequestKeypadResponse() {
        LOGGER.d("onRequestKeypadResponse()")
    }

    override fun onReturnDisplayPromptResult(displayPromptResult: BBDeviceController.DisplayPromptResult) {
        LOGGER.d("onReturnDisplayPromptResult($displayPromptResult)")
    }

    override fun onReturnFunctionKey(functionKey: BBDeviceController.FunctionKey) {
        LOGGER.d("onReturnFunctionKey($functionKey)")
    }

    /**
     * Barcode reader connection changes are logged, and barcodes are logged only as their length.
     */
    override fun onBarcodeReaderConnected() {
        LOGGER.d("onBarcodeReaderConnected()")
    }

    override fun onBarcodeReaderDisconnected() {
        LOGGER.d("onBarcodeReaderDisconnected()")
    }

    override fun onReturnBarcode(barcode: String) {
        LOGGER.d("onReturnBarcode(${barcode.redact()})")
    }

    /**
     * Builds the exception and hands it to the adapter instead of throwing it, so execution
     * continues after the call. onError relies on this to call onDisconnectReader afterwards.
     */
    private fun fail(errorCode: TerminalErrorCode, errorMessage: String) {
        adapter.onFailure(
            TerminalException(errorCode, errorMessage)
        )
    }

    /**
     * Replaces the text with its length; for example, a 16-character value logs as [String length
     * 16], and an empty string as [String length 0].
     */
    private fun String.redact() = "[String length $length]"

    /**
     * BluetoothDevice elements are printed by name and all others by toString. The class test is
     * an exact match, so a subclass instance is printed as it is, and a null element prints as
     * null. Two devices named A and B give [List: {A, B}].
     */
    private fun List<*>.redact() = "[List: {" +
            map {
                if (it?.javaClass == BluetoothDevice::class.java) {
                    (it as BluetoothDevice).name
                } else {
                    it
                }
            }.joinToString(", ") +
            "}]"

    /**
     * Shows only the keys, in the Hashtable's own iteration order; a table with keys a and b logs
     * as [Hashtable: {a, b}] or [Hashtable: {b, a}], and its values never appear.
     */
    private fun Hashtable<*, *>.redact() = "[Hashtable: {" +
        keys.joinToString(", ") +
            "}]"

    @Throws(TerminalException::class)
    private fun translateCheckCardMode(
            checkCardMode: BBDeviceController.CheckCardMode
    ): ReaderInputOptions {
        // Options are added in a fixed order: SWIPE, then INSERT, then TAP. For example,
        // SWIPE_OR_TAP gives [SWIPE, TAP], and SWIPE_OR_INSERT_OR_TAP gives all three.
        val options = Lists.newArrayList<ReaderInputOptions.ReaderInputOption>()

        when (checkCardMode) {
            // Simple Modes and their combos
            BBDeviceController.CheckCardMode.SWIPE_OR_INSERT -> {
                options.add(ReaderInputOptions.ReaderInputOption.SWIPE)
                options.add(ReaderInputOptions.ReaderInputOption.INSERT)
            }
            BBDeviceController.CheckCardMode.SWIPE -> {
                options.add(ReaderInputOptions.ReaderInputOption.SWIPE)
            }
            BBDeviceController.CheckCardMode.INSERT -> {
                options.add(ReaderInputOptions.ReaderInputOption.INSERT)
            }
            BBDeviceController.CheckCardMode.TAP -> {
                options.add(ReaderInputOptions.ReaderInputOption.TAP)
            }
            BBDeviceController.CheckCardMode.SWIPE_OR_TAP -> {
                options.add(ReaderInputOptions.ReaderInputOption.SWIPE)
                options.add(ReaderInputOptions.ReaderInputOption.TAP)
            }
            BBDeviceController.CheckCardMode.INSERT_OR_TAP -> {
                options.add(ReaderInputOptions.ReaderInputOption.INSERT)
                options.add(ReaderInputOptions.ReaderInputOption.TAP)
            }
            BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP -> {
                options.add(ReaderInputOptions.ReaderInputOption.SWIPE)
                options.add(ReaderInputOptions.ReaderInputOption.INSERT)
                options.add(ReaderInputOptions.ReaderInputOption.TAP)
            }

            // Unsupported Modes
            BBDeviceController.CheckCardMode.MANUAL_PAN_ENTRY,
            BBDeviceController.CheckCardMode.QR_CODE ->
                throw TerminalException(
                        TerminalErrorCode.UNEXPECTED_SDK_ERROR,
                        "Reader expecting unsupported input mode."
                )
            else -> throw TerminalException(
                    TerminalErrorCode.UNEXPECTED_SDK_ERROR,
                    "Reader expecting unsupported input mode."
            )
        }

        // This line is reached only after a supported mode has added at least one option, so the
        // list is never empty here.
        return ReaderInputOptions(options)
    }
}
