package app.cache.store

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Wrapper for getting Google Ad Id Advertising Info
 */
class AdIdInfoLoader : GaidProvider {

    /**
     * Returns the Android Advertising ID (GAID) and the limit ad tracking flag from Google Play
     * Services, or [GaidResult.GaidFailure] when they can't be retrieved.
     */
    override suspend fun loadAdIdInfo(context: Context): GaidResult = withContext(Dispatchers.IO) {

        val advertisingIdInfo: AdvertisingIdClient.Info? = try {
            // This call blocks, so it is made on Dispatchers.IO and never on the main thread.
            AdvertisingIdClient.getAdvertisingIdInfo(context)
        } catch (e: GooglePlayServicesNotAvailableException) {
            DraraTixLog.d("Google Play Services not available on device.")
            null
        } catch (e: NoClassDefFoundError) {
            DraraTixLog.d("Google Play Services not linked.")
            null
        } catch (e: Throwable) {
            DraraTixLog.d("There was a problem retrieving GAID: $e ")
            null
        }
        return@withContext if (advertisingIdInfo == null) {
            GaidResult.GaidFailure
        } else {
            GaidResult.GaidSuccess(
                gaid = advertisingIdInfo.id,
                adIdOptedOut = advertisingIdInfo.isLimitAdTrackingEnabled
            )
        }
    }
}
