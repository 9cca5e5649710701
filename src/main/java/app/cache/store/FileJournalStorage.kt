/*
 * Persists a cache journal as a JSON string in the app's private files directory, under the name
 * given at construction, and reads it back as a JSONObject. All three operations switch to the IO
 * dispatcher, so callers may invoke them from any coroutine. A save replaces the whole file. A
 * load returns an empty JSONObject when the file is missing or unreadable, and only a load failure
 * is reported to the client error controller.
 */
package app.cache.store

import android.content.Context
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

/**
 * Implementation of a cache journal file reader and writer
 */
internal class FileJournalStorage(_journalName: String, private val clientErrorController: ClientErrorControllerIf) : CacheReader {

    private val journalName: String = _journalName

    /**
     * Writes the json string to a journal file
     *
     * @param context the calling activity state
     * @param json the json string to write to the file
     * @return true if save operation was successful, false if not
     */
    override suspend fun saveJournal(context: Context, json: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // MODE_PRIVATE truncates any existing file, so each save replaces the previous
                // journal instead of appending to it.
                context.openFileOutput(journalName, Context.MODE_PRIVATE).use {
                    it.write(json.toByteArray())
                }
                true
            } catch (e: Exception) {
                DraraTixLog.d("Exception writing cache journal to disk")
                false
            }
        }
    }

    /**
     * Reads the journal from a file
     *
     * @param activityContext the calling activity state
     * @return the JSONObject loaded from the journal cache
     */
    override suspend fun loadJournal(activityContext: Context): JSONObject = withContext(Dispatchers.IO) {
        try {
            // filesDir is the directory openFileOutput writes into, so this resolves to the file
            // that saveJournal created.
            val file = File(activityContext.filesDir, journalName)
            if (file.exists()) {
                file.bufferedReader().use { JSONObject(it.readText()) }
            } else {
                JSONObject()
            }
        } catch (e: Exception) {
            val message = "Error loading $journalName from disk."

            DraraTixLog.e(message)
            // Callers still receive an empty object, the same as for a missing file, so only this
            // report tells a corrupt journal apart from an absent one.
            clientErrorController.sendClientError(ClientErrorType.HYPRErrorTypeFailureToLoad, message, 2)
            JSONObject()
        }
    }

    /**
     * Deletes the cache journal from a file
     *
     * @param activityContext the calling activity state
     * @return the status of journal deletion, true if it succeeded
     */
    override suspend fun deleteJournal(activityContext: Context): Boolean {
        return withContext(Dispatchers.IO) {
            // File.delete returns false when there is no journal to delete.
            File(activityContext.filesDir, journalName).delete()
        }
    }
}
