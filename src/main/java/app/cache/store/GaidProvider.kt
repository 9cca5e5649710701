/*
 * Declares a suspend lookup that returns a GaidResult for a context.
 */
package app.cache.store

import android.content.Context

/**
 * Fetches the Google advertising id.
 */
interface GaidProvider {
    suspend fun loadAdIdInfo(context: Context): GaidResult
}
