package com.stripe.stripeterminal.model.internal

/**
 * Why a card was swiped instead of read by chip.
 */
enum class SwipeReason {
    CHIP_ERROR,
    EMPTY_CANDIDATE_LIST
}
