package com.stripe.stripeterminal.model.external

/**
 * A failure reported to the SDK, carrying its code and a message that says what went wrong.
 */
class TerminalException(
    val errorCode: TerminalErrorCode,
    val errorMessage: String
) : Exception(errorMessage) {
    enum class TerminalErrorCode {
        BLUETOOTH_ERROR,
        BLUETOOTH_PERMISSION_DENIED,
        BLUETOOTH_SCAN_TIMED_OUT,
        CANCELED,
        CARD_INSERT_NOT_READ,
        CARD_READ_TIMED_OUT,
        CARD_REMOVED,
        CARD_SWIPE_NOT_READ,
        LOCATION_SERVICES_DISABLED,
        NOT_CONNECTED_TO_READER,
        PAYMENT_DECLINED_BY_READER,
        READER_BUSY,
        READER_COMMUNICATION_ERROR,
        UNEXPECTED_SDK_ERROR
    }
}
