package com.draratix.android.sdk.utility

import androidx.annotation.Keep

@Keep
object DraraTixProperties {

    const val version = "5.1.2"

    /**
     * Build number of the SDK.
     */
    const val buildNumber: Int = 235

    /**
     * Build number of the SDK.
     */
    @Suppress("ConstPropertyName")
    @Deprecated(
        "No longer being used as of 5.1.0",
        level = DeprecationLevel.WARNING,
        replaceWith = ReplaceWith("DraraTixProperties.buildNumber")
    )
    /**
     * Holds the same value as buildNumber and must be changed together with it.
     */
    const val number: Int = 235

    /**
     * Defines the base URL used for connecting to the server.
     */
    @Suppress("MemberVisibilityCanPrivate")
    var baseUrl: String = "https://marketplace-android-b235.sdk.example"

    /**
     * Resets the base URL to its default value.
     */
    fun resetBaseUrlToDefault() {
        // Must match the initializer of baseUrl above, or a reset will point somewhere else.
        baseUrl = "https://marketplace-android-b235.sdk.example"
    }
}
