package com.draratix.android.sdk.preload

import androidx.annotation.Keep
import app.ads.preload.CacheApi

/**
 * Data structure that is able to
 * deserialize itself from a string.
 */
@Keep
interface Deserializable<T> {
    /**
     * @param value string to deserialize
     * @param cache cache implementation
     */
    fun deserialize(value: String, cache: CacheApi): T
}
