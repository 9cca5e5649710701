/*
 * Android helpers for permission checks, media scanning and playability probing, MD5 hashing, UTC
 * timestamps, free storage, screen orientation mapping and validated URL reads from JSON. Each
 * function takes what it needs as a Context, Activity or argument, queries the system or library,
 * and returns a plain value without storing it. getNetworkErrorMessage supplies the text
 * ConfirmDialog displays.
 */
package app.cache.store

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Surface
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import app.util.AdWebViewClient.WebUtils.getStringOrNull
import com.draratix.android.R
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.utility.DraraTixLog
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.URISyntaxException
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicInteger

/**
 * Device, file and parsing helpers shared across the app; the only state is counter and
 * durationUpdateSampleRate.
 */
internal object DeviceUtils {

    /**
     * Starts at 1; being atomic, it can be incremented from several threads without lost updates.
     */
    @JvmField
    val counter = AtomicInteger(1)

    /**
     * Stays -1 until something assigns a sample rate for duration updates.
     */
    var durationUpdateSampleRate: Float = -1f

    @JvmStatic
    fun hasWriteStoragePermission(context: Context) = hasPermission(
        context,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    @JvmStatic
    fun getRequestedPermissions(context: Context): List<String> =
        ArrayList<String>().apply {
            // requestedPermissions is null when the manifest declares no permissions, and the safe
            // call then leaves the list empty.
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions?.forEach {
                add(it)
            }
        }

    @JvmStatic
    fun scanMediaFile(context: Context, photoPath: String) {
        // Broadcasts a scan request for the file URI so the media scanner picks up the file at
        // photoPath.
        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val contentUri = Uri.fromFile(File(photoPath))
        mediaScanIntent.data = contentUri
        context.sendBroadcast(mediaScanIntent)
    }

    fun md5(data: String): String {
        val digest = MessageDigest.getInstance("MD5")
        // toByteArray encodes as UTF-8, and the 16-byte digest becomes 32 lowercase hex
        // characters.
        return digest.digest(data.toByteArray()).toHexString()
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun getAvailableStorageBytes(): Long {
        val path = Environment.getDataDirectory()
        val stat = StatFs(path.path)
        // Multiplies blocks available to apps by block size, e.g. 1000 blocks of 4096 bytes gives
        // 4,096,000 bytes on the data partition.
        val blockSize = stat.blockSizeLong
        val availableBlocks = stat.availableBlocksLong

        return availableBlocks * blockSize
    }

    fun getUtcTimestamp(): String {
        // A new formatter per call avoids sharing SimpleDateFormat across threads; the literal 'Z'
        // is correct only because the zone is forced to UTC, and Locale.US keeps the digits ASCII.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(Date())
    }

    fun isPlayableMedia(mediaFilePath: String): Boolean {
        // Attempt to check if on disk video can be played
        var mediaPlayer: MediaPlayer? = null
        try {
            mediaPlayer = MediaPlayer()
            mediaPlayer.setDataSource(mediaFilePath)
            // prepare() loads the source synchronously, so any failure to open or decode surfaces
            // here as an exception.
            mediaPlayer.prepare()
        } catch (e: Exception) {
            return false
        } finally {
            // Runs on both the success and the failure return, so the player is always released.
            mediaPlayer?.release()
        }
        return true
    }

    fun getNetworkErrorMessage(context: Context): String {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network counts as disconnected and selects the no-internet message;
        // otherwise the generic display error is used.
        val isConnected = connectivityManager.activeNetworkInfo?.isConnected ?: false
        val errorMessageTextRes = if (!isConnected) {
            R.string.draratix_no_internet_error_message
        } else {
            R.string.draratix_ad_display_error
        }
        return context.getString(errorMessageTextRes)
    }

    fun isPreLollipop() = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP

    fun isWebScheme(scheme: String) = when {
        // Only these four schemes match, ignoring case: "HTTPS" gives true, "file" or "intent"
        // give false.
        scheme.equals("http", ignoreCase = true) -> true
        scheme.equals("https", ignoreCase = true) -> true
        scheme.equals("about", ignoreCase = true) -> true
        scheme.equals("javascript", ignoreCase = true) -> true
        else -> false
    }

    fun getScreenOrientation(activity: Activity): Int {
        val rotation: Int = activity.windowManager.defaultDisplay.rotation
        val dm = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(dm)
        val width = dm.widthPixels
        val height = dm.heightPixels
        // The condition infers the natural orientation: for example, a phone at ROTATION_90
        // reporting 1920x1080 has width > height, so it is natural-portrait and maps to LANDSCAPE.
        val orientation: Int

        // if the device's natural orientation is portrait:
        orientation = if ((rotation == Surface.ROTATION_0
            || rotation == Surface.ROTATION_180) && height > width || (rotation == Surface.ROTATION_90
            || rotation == Surface.ROTATION_270) && width > height
        ) {
            when (rotation) {
                Surface.ROTATION_0 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                Surface.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                Surface.ROTATION_270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                else -> {
                    DraraTixLog.e("Unknown screen orientation. Defaulting to portrait.")
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
        } else {
            // Natural-landscape devices, and square screens where width equals height, land here;
            // a tablet at ROTATION_90 reporting 800x1280 maps to PORTRAIT.
            when (rotation) {
                Surface.ROTATION_0 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Surface.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                Surface.ROTATION_270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                else -> {
                    DraraTixLog.e("Unknown screen orientation. Defaulting to landscape.")
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
            }
        }
        return orientation
    }

    fun canInsertCalendarEvent(context: Context):Boolean {
        val intent = Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event")
        return try {
            // An empty result means no installed activity accepts a calendar-event insert, so the
            // caller should not fire the intent.
            val list = context.packageManager.queryIntentActivities(intent, 0);
            list.isNotEmpty()
        } catch (e: NullPointerException) {
            false
        }
    }

    fun hasPermission(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Get a URL String.
     *
     * @param json               JSONObject to read the value from.
     * @param key                The name of the property to find.
     * @param fallback           Fallback should we be unable to get a String for key.
     * @param isCritical         Whether an invalid URL is logged and reported.
     * @param clientErrorController Controller to log errors.
     * @return The String if it is not null, empty, and a valid URL.
     */
    fun optValidUrl(json: JSONObject, key: String, fallback: String?, isCritical: Boolean, clientErrorController: ClientErrorControllerIf): String? {
        try {
            // get throws when the key is absent, so a missing key returns the fallback silently
            // without logging.
            json.get(key)
        } catch (e: JSONException) {
            // Nothing to do, early return
            return fallback
        }

        val url = json.getStringOrNull(key)
        // Covers both a null and an empty string.
        if (TextUtils.isEmpty(url)) {
            DraraTixLog.d("URL for $key is null or empty")
            return fallback
        }

        try {
            // Check URL is valid
            val validUrl = URL(url!!)
            // Verify all characters are valid
            validUrl.toURI()
        } catch (e: IOException) {
            // Only critical keys are logged and reported; either way the caller receives the
            // fallback.
            if (isCritical) {
                val errorMessage = "URL for $key is invalid"
                DraraTixLog.e(errorMessage)
                clientErrorController.sendClientError(ClientErrorType.HYPRErrorTypeJSONParsingFailure, errorMessage, 3)
            }
            return fallback
        } catch (e: URISyntaxException) {
            if (isCritical) {
                val errorMessage = "URL for $key contains invalid characters"
                DraraTixLog.e(errorMessage)
                clientErrorController.sendClientError(ClientErrorType.HYPRErrorTypeJSONParsingFailure, errorMessage, 3)
            }
            return fallback
        }

        // The string is returned exactly as read, not normalized by URL or URI.
        return url
    }

    /**
     * Method to handle deprecation of Html.fromHtml()
     */
    @Suppress("DEPRECATION")
    fun fromHtmlCompat(spanText: String): Spanned {
        // From API 24 the flag form is used, so CSS color styles are applied; older versions use
        // the single-argument call.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(spanText, Html.FROM_HTML_OPTION_USE_CSS_COLORS)
        } else {
            Html.fromHtml(spanText)
        }
    }

    //Extension function for Kotlin byte arrays
    private fun ByteArray.toHexString(): String {
        // For a Byte, %02x formats negative values as unsigned, so -1 becomes "ff" and 10 becomes
        // "0a".
        return joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
