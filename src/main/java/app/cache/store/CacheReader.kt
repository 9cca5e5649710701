/*
 * Declares suspend calls to save, load and delete one journal; save and delete report whether they
 * succeeded.
 */
package app.cache.store

import android.content.Context
import org.json.JSONObject

/**
 * Reads and writes one cache journal file.
 */
interface CacheReader {
    suspend fun saveJournal(context: Context, json: String): Boolean
    suspend fun loadJournal(activityContext: Context): JSONObject
    suspend fun deleteJournal(activityContext: Context): Boolean
}
