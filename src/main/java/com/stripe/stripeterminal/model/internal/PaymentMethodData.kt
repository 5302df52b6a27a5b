package com.stripe.stripeterminal.model.internal

import java.util.Hashtable

/**
 * Card data collected by the reader: the table of a swipe with the reason it was swiped, or the
 * TLV of a chip read.
 */
class PaymentMethodData private constructor(
    val msrData: Hashtable<String, String>?,
    val swipeReason: SwipeReason?,
    val emvData: String?
) {
    companion object {
        @JvmStatic
        fun newMsrData(msrData: Hashtable<String, String>, swipeReason: SwipeReason) =
            PaymentMethodData(msrData, swipeReason, null)

        @JvmStatic
        fun newEmvData(emvData: String) = PaymentMethodData(null, null, emvData)
    }
}
