package com.draratix.android.sdk.core

import androidx.annotation.Keep

@Keep
enum class DraraTixState {
    /**
     * DraraTix reports NOT_INITIALIZED whenever it holds no controller.
     */
    NOT_INITIALIZED, INITIALIZING, INITIALIZATION_FAILED, INITIALIZATION_COMPLETE
}
