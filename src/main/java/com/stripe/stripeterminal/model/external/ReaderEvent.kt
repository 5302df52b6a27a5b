/*
 * Card insertion and removal, reported apart from ReaderDisplayMessage prompts.
 */
package com.stripe.stripeterminal.model.external

enum class ReaderEvent {
    CARD_INSERTED,
    CARD_REMOVED
}
