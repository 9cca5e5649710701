/*
 * Keeps a downloaded core JavaScript file in the app's private files directory and supplies core
 * JS source, preferring that cached copy over the bundled sdk_core.min.js asset. getCoreJsFilePath
 * builds the path and creates its directory on first use, and every read, write, existence check
 * and delete goes through it. storeSdkBuildVersion compares a build number kept in private shared
 * preferences with the current one and deletes the cached file when they differ. Calling it before
 * getCoreJsSource keeps a file cached under another build from being returned.
 */
package app.controller

import android.content.Context
import androidx.annotation.CheckResult
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.DraraTixProperties
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * manage files delivered by core
 */
class CoreJsFileStore(val applicationContext: Context) : CoreJsSource{

    /**
     * Set on the first getCoreJsFilePath call and reused after that; a value assigned here
     * directly skips the directory creation.
     */
    @VisibleForTesting
    lateinit var coreJSFilePath: String

    @CheckResult
    suspend fun getCoreJsFilePath(): String = withContext(Dispatchers.IO) {
        if (::coreJSFilePath.isInitialized) {
            return@withContext coreJSFilePath
        }

        val coreJsDirectoryPath = "${applicationContext.filesDir.absolutePath}/draraTix_js"
        val coreJsDirectory = File(coreJsDirectoryPath)
        if (!coreJsDirectory.exists()) {
            coreJsDirectory.mkdirs()
        }

        coreJSFilePath = "$coreJsDirectoryPath/draraTix_sdk_core.js"
        return@withContext coreJSFilePath
    }

    @WorkerThread
    @CheckResult
    override suspend fun writeToCoreJsFile(javascriptString: String): Boolean = withContext(Dispatchers.IO) {
        DraraTixLog.d("writetoCoreJSFile")
        return@withContext writeFile(getCoreJsFilePath(), javascriptString)
    }

    @WorkerThread
    suspend fun writeFile(filePath: String, fileContents: String): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            val file = File(filePath)
            // FileOutputStream opens without append, so each write replaces the whole previous
            // file contents.
            val writer = BufferedWriter(OutputStreamWriter(FileOutputStream(file), Charsets.UTF_8))

            writer.use { it.write(fileContents) }
            true
        } catch (e: IOException) {
            DraraTixLog.e("Failed writing to file.")
            false
        }
    }

    @CheckResult
    override suspend fun isCoreJsPresent(): Boolean {
        return fileExists(getCoreJsFilePath())
    }

    @WorkerThread
    @CheckResult
    suspend fun fileExists(filePath: String): Boolean {
        return File(filePath).exists()
    }

    @WorkerThread
    override suspend fun getCoreJsSource(): String = withContext(Dispatchers.IO) {
        // A cached core JS file takes precedence over the bundled asset
        val coreJsFile = "sdk_core.min.js"
        // If the file disappears between the check and the read, readCachedCoreJs returns null and
        // the asset is used instead.
        val cachedCoreJs: String? = if (isCoreJsPresent()) {
            readCachedCoreJs()
        } else {
            null
        }

        return@withContext if (cachedCoreJs != null) {
            cachedCoreJs
        } else {
            applicationContext.assets.open(coreJsFile).bufferedReader(Charsets.UTF_8).use { it.readText() }
        }
    }

    @WorkerThread
    @CheckResult
    suspend fun readCachedCoreJs(): String? = withContext(Dispatchers.IO) {
        val filePath = getCoreJsFilePath()
        return@withContext readFileText(filePath)
    }

    @WorkerThread
    @CheckResult
    suspend fun readFileText(filePath: String): String? {
        return try {
            FileInputStream(File(filePath)).bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: FileNotFoundException) {
            DraraTixLog.e("Error reading file for path $filePath", e)
            null
        }
    }

    /**
     * Deletes the JavaScript core file.
     * @return true if the file was deleted, false otherwise
     */
    @CheckResult
    override suspend fun deleteCoreJs(): Boolean = withContext(Dispatchers.IO) {
        val filePath = getCoreJsFilePath()

        try {
            // File.delete returns false when no cached file exists, so the result is false on a
            // clean install.
            File(filePath).delete()
        } catch (e: SecurityException) {
            DraraTixLog.e("Failed to delete core JS file", e)
            false
        }
    }

    /**
     * Update the prefs with the SDK build version, if the version has changed delete any cached core JS
     */
    override suspend fun storeSdkBuildVersion(): Unit = withContext(Dispatchers.IO) {
        val preferences = applicationContext.getSharedPreferences(
            PREFS_PATH,
            Context.MODE_PRIVATE
        )

        // A missing entry reads as 0, so the first run deletes and stores; for example, stored 41
        // and current 42 deletes the cache and writes 42.
        if (preferences.getInt(SDK_BUILD_VERSION_KEY, 0) != DraraTixProperties.buildNumber) {
            deleteCoreJs()

            preferences.edit()
                .putInt(SDK_BUILD_VERSION_KEY, DraraTixProperties.buildNumber)
                .apply()
        }
    }

    private companion object {
        const val PREFS_PATH = "draratix_prefs_internal"
        const val SDK_BUILD_VERSION_KEY = "sdk_build_version"
    }
}
