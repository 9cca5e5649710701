/*
 * Builds the JSON parameter set that describes the app, user, device, network security policy,
 * granted permissions, advertising ID and SIM carrier. `fetchGaid` loads the advertising ID on the
 * main thread and stores it with its opt-out flag in two volatile fields. `getParameters` later
 * reads those fields, so `fetchGaid` must finish first for the advertising ID to be sent. The
 * Android ID is read once at construction, and `mobileJsVersion` is set from outside and sent only
 * while it is non-null.
 */
package app.parameters

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.security.NetworkSecurityPolicy
import android.telephony.TelephonyManager
import android.text.TextUtils
import androidx.core.content.ContextCompat
import app.cache.store.DeviceUtils
import app.cache.store.AdIdInfoLoader
import app.cache.store.GaidProvider
import app.cache.store.GaidResult
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.model.ParameterCollectorIf
import com.draratix.android.sdk.utility.DraraTixConnection
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The lint suppression covers the hardware-ID read of ANDROID_ID done in init.
 */
@SuppressLint("HardwareIds")
internal class DeviceParameterCollector(
    private val context: Context,
    private val distributorID: String,
    private val userID: String,
    private val gaidController: GaidProvider = AdIdInfoLoader(),
    private val assert: ThreadAssert
) : ParameterCollectorIf {

    /**
     * Written by fetchGaid on the main thread and read by getParameters on whatever thread calls
     * it, so it is volatile. It stays null until a load succeeds, and a later failed load does not
     * clear it.
     */
    @Volatile
    private var gaid: String? = null

    /**
     * Sent only together with gaid, so its value matters only after a successful load.
     */
    @Volatile
    private var adIdOptedOut: Boolean = false
    /**
     * Read once in init and sent only when no gaid is known.
     */
    private var androidId: String = ""

    /**
     * Not volatile, and omitted from the output while null.
     */
    var mobileJsVersion: Int? = null

    init {
        // Settings may return null, and the elvis operator turns that into an empty string so the
        // field stays non-null.
        androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    /**
     * Builds a new JSONObject on each call and changes no fields, so repeated calls only differ as
     * device state or the gaid fields change.
     */
    override suspend fun getParameters(): JSONObject {
        val parameters = JSONObject()

        parameters.put("distributor_id", distributorID)
        parameters.put("uid", userID)
        parameters.put("msdkv", 235)
        parameters.put("sdk_version", "5.1.2")
        parameters.put("device_os_version", Build.VERSION.RELEASE)
        parameters.put("device_type", "android")
        parameters.put("device_model", Build.MODEL)
        parameters.put("device_fingerprint", Build.FINGERPRINT)
        parameters.put("device_manufacturer", Build.MANUFACTURER)
        parameters.put("device_brand", Build.BRAND)
        parameters.put("device", Build.DEVICE)
        parameters.put("device_product", Build.PRODUCT)
        parameters.put("connection_type", DraraTixConnection.getConnectionTypeForRequest(context))
        parameters.put("bundle_id", context.packageName)

        // NetworkSecurityPolicy exists from API 23 on; older devices are reported as permitting
        // cleartext traffic.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val networkSecurityPolicy = NetworkSecurityPolicy.getInstance()
            parameters.put("cleartext_traffic_permitted", networkSecurityPolicy.isCleartextTrafficPermitted)
        } else {
            parameters.put( "cleartext_traffic_permitted", true)
        }

        // If the package lookup throws, target_sdk_version is left out and nothing else is
        // affected.
        try {
            val appInfo = context.packageManager.getApplicationInfo(context.packageName, 0)
            appInfo?.let {
                parameters.put("target_sdk_version", appInfo.targetSdkVersion)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // this shouldn't ever happen
        }

        // A lookup failure leaves only the permissions key out; the rest of the parameters are
        // still returned.
        try {
            val requestedPermissions = DeviceUtils.getRequestedPermissions(context)
            val permissionsJSONArray = JSONArray(requestedPermissions)
            parameters.put("permissions", permissionsJSONArray)
        } catch (e: PackageManager.NameNotFoundException) {
            DraraTixLog.d("Unable to get list of permissions from Android Manifest")
        }

        // The field is copied to a local so that the null check and the put calls use one value,
        // even if fetchGaid writes the field concurrently.
        val gaid = gaid
        if (gaid != null) {
            parameters.put("gaid", gaid)
            parameters.put("ad_id_opted_out", adIdOptedOut)

            // The persistent ID is the GAID if available
            parameters.put("persistent_id", gaid)
        } else {
            // org.json removes a key that is put with a null value, so without a gaid
            // persistent_id is absent rather than JSON null.
            parameters.put("android_id", androidId)
            parameters.put("persistent_id", null)
        }

        mobileJsVersion?.let {
            parameters.put("mobile_js_version", it)
        }

        // using the telephonyManager information
        val telephonyManager: TelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // The whole carrier_data object is added only while the SIM is ready; otherwise the key is
        // missing.
        if (telephonyManager.simState == TelephonyManager.SIM_STATE_READY) {
            val carrierName = telephonyManager.networkOperatorName

            val mcc: String?
            val mnc: String?
            val networkOperator = telephonyManager.networkOperator
            // The operator string holds the country code in its first three characters and the
            // network code in the rest, so "12345" gives mcc "123" and mnc "45". An empty string
            // leaves both null.
            if (TextUtils.isEmpty(networkOperator)) {
                mcc = null
                mnc = null
            } else {
                mcc = networkOperator.substring(0, 3)
                mnc = networkOperator.substring(3)
            }

            // Cell Radio Type
            var networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN

            // check if we have read enabled
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                // dataNetworkType is used from API 24 on, and the older networkType is used below
                // that.
                networkType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    telephonyManager.dataNetworkType
                } else {
                    telephonyManager.networkType
                }
            }

            val carrierData = JSONObject()
            val cellularRadioType: String

            // Any type not listed here, including NETWORK_TYPE_UNKNOWN, maps to "UNKNOWN".
            when (networkType) {
                TelephonyManager.NETWORK_TYPE_1xRTT -> cellularRadioType = "CDMA - 1xRTT"
                TelephonyManager.NETWORK_TYPE_CDMA -> cellularRadioType = "CDMA"
                TelephonyManager.NETWORK_TYPE_EDGE -> cellularRadioType = "EDGE"
                TelephonyManager.NETWORK_TYPE_EHRPD -> cellularRadioType = "CDMA - eHRPD"
                TelephonyManager.NETWORK_TYPE_EVDO_0 -> cellularRadioType = "CDMA - EvDo rev. 0"
                TelephonyManager.NETWORK_TYPE_EVDO_A -> cellularRadioType = "CDMA - EvDo rev. A"
                TelephonyManager.NETWORK_TYPE_EVDO_B -> cellularRadioType = "CDMA - EvDo rev. B"
                TelephonyManager.NETWORK_TYPE_GPRS -> cellularRadioType = "GPRS"
                TelephonyManager.NETWORK_TYPE_HSDPA -> cellularRadioType = "HSDPA"
                TelephonyManager.NETWORK_TYPE_HSPA -> cellularRadioType = "HSPA"
                TelephonyManager.NETWORK_TYPE_HSPAP -> cellularRadioType = "HSPA+"
                TelephonyManager.NETWORK_TYPE_HSUPA -> cellularRadioType = "HSUPA"
                TelephonyManager.NETWORK_TYPE_IDEN -> cellularRadioType = "iDEN"
                TelephonyManager.NETWORK_TYPE_LTE -> cellularRadioType = "LTE"
                TelephonyManager.NETWORK_TYPE_UMTS -> cellularRadioType = "UMTS"
                TelephonyManager.NETWORK_TYPE_NR -> cellularRadioType = "5G"
                else -> cellularRadioType = "UNKNOWN"
            }

            // Null mcc or mnc values remove those keys, so they are simply absent from
            // carrier_data.
            carrierData.put("carrier_name", carrierName)
            carrierData.put("mobile_country_code", mcc)
            carrierData.put("mobile_network_code", mnc)
            carrierData.put("cellular_radio_type", cellularRadioType)
            parameters.put("carrier_data", carrierData)
        }

        return parameters
    }

    /**
     * Switches to the main dispatcher and asserts it before loading. A success overwrites both
     * gaid fields, while a failure only logs and keeps any earlier values. The context parameter
     * shadows the constructor's context.
     */
    suspend fun fetchGaid(context: Context) {
        withContext(Dispatchers.Main) {
            assert.runningOnMainThread()
            when (val gaidResult = gaidController.loadAdIdInfo(context)) {
                is GaidResult.GaidSuccess -> {
                    gaid = gaidResult.gaid
                    adIdOptedOut = gaidResult.adIdOptedOut
                }
                is GaidResult.GaidFailure -> {
                    DraraTixLog.d("gaid fetched failed")
                }
            }
        }
    }
}
