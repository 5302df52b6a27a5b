package com.stripe.stripeterminal.model.external

/**
 * A prompt the reader asks the SDK to show to the cardholder.
 */
enum class ReaderDisplayMessage {
    INSERT_CARD,
    INSERT_OR_SWIPE_CARD,
    MULTIPLE_CONTACTLESS_CARDS_DETECTED,
    REMOVE_CARD,
    RETRY_CARD,
    SWIPE_CARD,
    TRY_ANOTHER_CARD,
    TRY_ANOTHER_READ_METHOD
}
