/*
 * Each value is the constant's name in lower case, so BACK_PRESSED sends back_pressed. Renaming a
 * constant leaves what the core receives unchanged, while editing a value string changes it.
 */
package com.draratix.android.sdk.analytics

/**
 * How an ad was closed; [value] is what the JavaScript core receives.
 */
enum class AdClosedAction(val value: String) {
    UNKNOWN("unknown"),
    BACK_PRESSED("back_pressed"),
    NATIVE_CLOSE_BUTTON("native_close_button"),
    COMPLETE_NO_THANK_YOU("complete_no_thank_you"),
    VAST_VIDEO_DOES_NOT_EXIST("vast_video_does_not_exist"),
    CANCELLATION_DIALOG_OK("cancellation_dialog_ok"),
    CLOSE_AD("close_ad"),
    PRESENT_DIALOG_OK("present_dialog_ok"),
    ABORT("abort"),
    ERROR_DIALOG_OK("error_dialog_ok")
}
