/*
 * INPROGRESS is the one constant whose value, in_progress, isn't simply its name in lower case.
 */
package com.draratix.android.sdk.analytics

/**
 * The progress of a shown ad; [value] is what the JavaScript core receives.
 */
enum class AdProgressState(val value: String) {
    INPROGRESS("in_progress"),
    BACKGROUNDED("backgrounded"),
    COMPLETED("completed"),
    PAYOUT_COMPLETE("payout_complete")
}
