/*
 * Decides whether the app may write to shared external storage. WRITE_EXTERNAL_STORAGE must be
 * both declared in the manifest and granted at run time.
 */
package app.cache.store

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import com.draratix.android.sdk.utility.DraraTixLog

/**
 * Checks if the app has access to required Android permissions
 */
internal object PermissionChecker {

    /**
     * Checks to see if the WRITE_EXTERNAL_STORAGE permission has been granted to the app
     *
     * @param context the context to get package information from
     * @return `true` if permission to access the SD card is granted, `false` otherwise
     */
    fun hasStoragePermission(context: Context): Boolean {
        return try {
            val permissions = DeviceUtils.getRequestedPermissions(context)
            // Declared in the manifest and granted at run time.
            permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                DeviceUtils.hasWriteStoragePermission(context)
        } catch (e: PackageManager.NameNotFoundException) {
            // If the package lookup fails, the check reports no permission instead of throwing.
            DraraTixLog.e(e)
            false
        }
    }
}
