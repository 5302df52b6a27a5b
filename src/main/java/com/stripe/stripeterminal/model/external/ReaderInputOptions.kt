package com.stripe.stripeterminal.model.external

/**
 * The ways the reader will accept a card, in the order they are offered.
 */
data class ReaderInputOptions(val options: List<ReaderInputOption>) {
    enum class ReaderInputOption {
        SWIPE,
        INSERT,
        TAP
    }
}
