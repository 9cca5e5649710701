/*
 * A single read-only property; implementers choose which CacheApi instance it returns.
 */
package app.parameters

import app.ads.preload.CacheApi

/**
 * Gives [PreloadedAdsCollector] its cache.
 */
interface PreloadContext {
    val cacheManager: CacheApi
}
