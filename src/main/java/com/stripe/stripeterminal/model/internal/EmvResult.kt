package com.stripe.stripeterminal.model.internal

/**
 * Replies to the reader's online process request, as TLV.
 */
enum class EmvResult(val tlv: String) {
    /** Tag 8A (Authorisation Response Code), length 2, value "05" in ASCII: do not honour. */
    DECLINE("8A023035")
}
