/*
 * Stand-in for the card reader's vendor SDK, which no registry serves. The reader is a device and is
 * not rebuilt here: this keeps the listener it is handed, so a caller can play the reader's part
 * through it, and keeps what the reader was told. The enums hold only the constants the listener
 * names.
 */
package com.stripe.bbpos.bbdevice

import android.bluetooth.BluetoothDevice
import java.util.Hashtable

/**
 * In this stub the controller is built directly from the listener, whereas the vendor SDK hands it
 * out through BBDeviceController.getInstance, which also takes a Context.
 */
class BBDeviceController(val listener: BBDeviceControllerListener) {
    /** The application index last selected, or null if none was. */
    var selectedApplication: Int? = null
        private set

    /** The TLV last sent as the online process result, or null if none was. */
    var onlineProcessResult: String? = null
        private set

    /**
     * Only stores the index in this stub; the vendor call passes the chosen application to the
     * connected reader.
     */
    fun selectApplication(index: Int) {
        selectedApplication = index
    }

    /**
     * Only stores the TLV here, whereas the vendor SDK sends it to the reader so that the EMV
     * transaction continues.
     */
    fun sendOnlineProcessResult(tlv: String) {
        onlineProcessResult = tlv
    }

    interface BBDeviceControllerListener {
        fun onWaitingForCard(checkCardMode: CheckCardMode)
        fun onWaitingReprintOrPrintNext()
        fun onBTReturnScanResults(devices: List<BluetoothDevice>)
        fun onBTScanTimeout()
        fun onBTScanStopped()
        fun onBTConnected(bluetoothDevice: BluetoothDevice)
        fun onBTDisconnected()
        fun onBTRequestPairing()
        fun onUsbConnected()
        fun onUsbDisconnected()
        fun onSerialConnected()
        fun onSerialDisconnected()
        fun onReturnReadDisplayStringResult(success: Boolean, values: Hashtable<String, String>?)
        fun onReturnUpdateDisplaySettingsResult(success: Boolean, data: String?)
        fun onReturnSetPinPadOrientationResult(success: Boolean)
        fun onRequestSelectAccountType()
        fun onReturnUpdateDisplayStringResult(success: Boolean, data: String?)
        fun onRequestAmountConfirm(values: Hashtable<String, String>?)
        fun onReturnDebugLog(values: Hashtable<String, Any>?)
        fun onRequestOtherAmount(amountInputType: AmountInputType?)
        fun onReturnUpdateTerminalSettingsResult(values: Hashtable<String, TerminalSettingStatus>?)
        fun onReturnReadDisplaySettingsResult(success: Boolean, values: Hashtable<String, Any>?)
        fun onReturnUpdateDisplaySettingsProgress(progress: Double)
        fun onReturnCheckCardResult(checkCardResult: CheckCardResult, msrData: Hashtable<String, String>)
        fun onReturnCancelCheckCardResult(success: Boolean)
        fun onReturnDeviceInfo(deviceInfo: Hashtable<String, String>)
        fun onReturnTransactionResult(transactionResult: TransactionResult)
        fun onReturnBatchData(batchData: String)
        fun onReturnReversalData(reversalData: String)
        fun onReturnAmountConfirmResult(success: Boolean)
        fun onReturnPinEntryResult(pinEntryResult: PinEntryResult, hashtable: Hashtable<String, String>)
        fun onReturnPrintResult(printResult: PrintResult)
        fun onReturnAccountSelectionResult(accountSelectionResult: AccountSelectionResult, index: Int)
        fun onReturnAmount(hashtable: Hashtable<String, String>)
        fun onReturnUpdateAIDResult(hashtable: Hashtable<String, TerminalSettingStatus>)
        fun onReturnUpdateGprsSettingsResult(success: Boolean, hashtable: Hashtable<String, TerminalSettingStatus>)
        fun onReturnUpdateTerminalSettingResult(terminalSettingStatus: TerminalSettingStatus)
        fun onReturnUpdateWiFiSettingsResult(success: Boolean, hashtable: Hashtable<String, TerminalSettingStatus>)
        fun onReturnReadAIDResult(hashtable: Hashtable<String, Any>)
        fun onReturnReadGprsSettingsResult(success: Boolean, hashtable: Hashtable<String, Any>)
        fun onReturnReadTerminalSettingResult(hashtable: Hashtable<String, Any>)
        fun onReturnReadWiFiSettingsResult(success: Boolean, hashtable: Hashtable<String, Any>)
        fun onReturnEnableAccountSelectionResult(success: Boolean)
        fun onReturnEnableInputAmountResult(success: Boolean)
        fun onReturnCAPKList(list: List<CAPK>)
        fun onReturnCAPKDetail(capk: CAPK)
        fun onReturnCAPKLocation(location: String)
        fun onReturnUpdateCAPKResult(success: Boolean)
        fun onReturnRemoveCAPKResult(success: Boolean)
        fun onReturnEmvReportList(hashtable: Hashtable<String, String>)
        fun onReturnEmvReport(report: String)
        fun onReturnDisableAccountSelectionResult(success: Boolean)
        fun onReturnDisableInputAmountResult(success: Boolean)
        fun onReturnPhoneNumber(phoneEntryResult: PhoneEntryResult, phoneNumber: String)
        fun onReturnEmvCardDataResult(success: Boolean, cardData: String)
        fun onReturnEmvCardNumber(success: Boolean, cardNumber: String)
        fun onReturnEncryptPinResult(success: Boolean, hashtable: Hashtable<String, String>)
        fun onReturnEncryptDataResult(success: Boolean, hashtable: Hashtable<String, String>)
        fun onReturnInjectSessionKeyResult(success: Boolean, hashtable: Hashtable<String, String>)
        fun onReturnPowerOnIccResult(success: Boolean, atr: String, data: String, status: Int)
        fun onReturnPowerOffIccResult(success: Boolean)
        fun onReturnApduResult(success: Boolean, hashtable: Hashtable<String, Any>)
        fun onRequestSelectApplication(applications: ArrayList<String>)
        fun onRequestSetAmount()
        fun onRequestPinEntry(pinEntrySource: PinEntrySource)
        fun onReturnSetPinPadButtonsResult(success: Boolean)
        fun onRequestOnlineProcess(tlv: String)
        fun onRequestTerminalTime()
        fun onRequestDisplayText(displayText: DisplayText, displayTextLanguage: String)
        fun onRequestDisplayAsterisk(count: Int)
        fun onRequestDisplayLEDIndicator(contactlessStatus: ContactlessStatus)
        fun onRequestProduceAudioTone(contactlessStatusTone: ContactlessStatusTone)
        fun onRequestClearDisplay()
        fun onRequestFinalConfirm()
        fun onRequestPrintData(count: Int, success: Boolean)
        fun onPrintDataCancelled()
        fun onPrintDataEnd()
        fun onBatteryLow(batteryStatus: BatteryStatus)
        fun onAudioDevicePlugged()
        fun onAudioDeviceUnplugged()
        fun onError(error: Error, message: String)
        fun onSessionInitialized()
        fun onSessionError(sessionError: SessionError, message: String)
        fun onAudioAutoConfigProgressUpdate(progress: Double)
        fun onAudioAutoConfigCompleted(success: Boolean, s: String)
        fun onAudioAutoConfigError(audioAutoConfigError: AudioAutoConfigError)
        fun onNoAudioDeviceDetected()
        fun onDeviceHere(success: Boolean)
        fun onPowerDown()
        fun onPowerButtonPressed()
        fun onDeviceReset(success: Boolean, resetReason: DeviceResetReason)
        fun onEnterStandbyMode()
        fun onReturnNfcDataExchangeResult(success: Boolean, hashtable: Hashtable<String, String>)
        fun onReturnNfcDetectCardResult(nfcDetectCardResult: NfcDetectCardResult, hashtable: Hashtable<String, Any>)
        fun onReturnControlLEDResult(success: Boolean, s: String)
        fun onReturnVasResult(vasResult: VASResult, hashtable: Hashtable<String, Any>)
        fun onRequestStartEmv()
        fun onDeviceDisplayingPrompt()
        fun onRequestKeypadResponse()
        fun onReturnDisplayPromptResult(displayPromptResult: DisplayPromptResult)
        fun onReturnFunctionKey(functionKey: FunctionKey)
        fun onBarcodeReaderConnected()
        fun onBarcodeReaderDisconnected()
        fun onReturnBarcode(barcode: String)
    }

    enum class CheckCardMode {
        SWIPE, INSERT, TAP, SWIPE_OR_INSERT, SWIPE_OR_TAP, INSERT_OR_TAP,
        SWIPE_OR_INSERT_OR_TAP, MANUAL_PAN_ENTRY, QR_CODE
    }

    enum class CheckCardResult {
        MSR, NOT_ICC, BAD_SWIPE, MAG_HEAD_FAIL
    }

    enum class TransactionResult {
        APPROVED, DECLINED, CANCELED, TIMEOUT, CANCELED_OR_TIMEOUT, ICC_CARD_REMOVED, NOT_ICC,
        NO_EMV_APPS, CARD_BLOCKED, CARD_SCHEME_NOT_MATCHED, TERMINATED, CAPK_FAIL,
        SELECT_APP_FAIL, DEVICE_ERROR, APPLICATION_BLOCKED, CARD_NOT_SUPPORTED,
        CONDITION_NOT_SATISFIED, INVALID_ICC_DATA, MISSING_MANDATORY_DATA
    }

    enum class DisplayText {
        INSERT_CARD, INSERT_OR_SWIPE_CARD, CARD_INSERTED, CARD_REMOVED, USE_MAG_STRIPE,
        PRESENT_CARD_AGAIN, MULTIPLE_CARDS_DETECTED, NOT_ICC_CARD, NO_EMV_APPS, TRY_AGAIN,
        APPLICATION_EXPIRED, NOT_ACCEPTED, REMOVE_CARD, CTL_NO_EMV_APPS, CTL_APP_NOT_SUPPORTED,
        CTL_TRANSACTION_LIMIT_EXCEEDED, PRESENT_CARD
    }

    enum class Error {
        BLUETOOTH_PERMISSION_DENIED, BLUETOOTH_LOCATION_PERMISSION_DENIED,
        COMM_LINK_UNINITIALIZED, DEVICE_BUSY, COMM_ERROR, FAIL_TO_START_BT, BTV4_NOT_SUPPORTED,
        AUDIO_PERMISSION_DENIED, FAIL_TO_START_AUDIO, VOLUME_WARNING_NOT_ACCEPTED,
        USB_DEVICE_NOT_FOUND, USB_DEVICE_PERMISSION_DENIED, USB_NOT_SUPPORTED,
        FAIL_TO_START_SERIAL, SERIAL_PERMISSION_DENIED, UNKNOWN, INPUT_INVALID,
        INPUT_INVALID_FORMAT, INPUT_OUT_OF_RANGE, INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
        PCI_ERROR, CMD_NOT_AVAILABLE, HARDWARE_NOT_SUPPORTED, CASHBACK_NOT_SUPPORTED,
        CHANNEL_BUFFER_FULL, TAMPER
    }

    enum class AmountInputType { AMOUNT }
    enum class TerminalSettingStatus { SUCCESS }
    enum class PinEntryResult { ENTERED }
    enum class PrintResult { SUCCESS }
    enum class AccountSelectionResult { SUCCESS }
    enum class PhoneEntryResult { ENTERED }
    enum class PinEntrySource { KEYPAD }
    enum class ContactlessStatus { IDLE }
    enum class ContactlessStatusTone { SUCCESS }
    enum class BatteryStatus { LOW }
    enum class SessionError { UNKNOWN }
    enum class AudioAutoConfigError { UNKNOWN }
    enum class DeviceResetReason { UNKNOWN }
    enum class NfcDetectCardResult { DETECTED }
    enum class VASResult { SUCCESS }
    enum class DisplayPromptResult { SUCCESS }
    enum class FunctionKey { CANCEL }
}

/** A certificate authority public key entry; the listener only receives and logs it. */
class CAPK
