package com.stripe.stripeterminal.model.internal

import java.util.Hashtable

/**
 * What the reader reports about itself, as the full table it sent.
 */
data class ReaderInfo(val deviceInfo: Hashtable<String, String>)
