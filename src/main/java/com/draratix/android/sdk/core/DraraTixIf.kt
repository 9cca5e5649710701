package com.draratix.android.sdk.core

import android.content.Context
import androidx.annotation.Keep
import com.draratix.android.sdk.consent.ConsentStatus
import com.draratix.android.sdk.placement.Placement

@Keep
interface DraraTixIf {

    /**
     * DraraTix forwards this to the other overload with an unknown consent status.
     */
    fun initialize(context: Context,
                   distributorId: String?,
                   userId: String?,
                   listener: DraraTixInitializationListener?)

    /**
     * In DraraTix, a null distributorId or userId throws instead of reaching the listener.
     */
    fun initialize(context: Context,
                   distributorId: String?,
                   userId: String?,
                   consentStatus: ConsentStatus,
                   listener: DraraTixInitializationListener?)

    fun getPlacement(placementName: String?): Placement

    fun getInitializationState(): DraraTixState

    fun setConsentStatus(consentStatus: ConsentStatus)

    fun getPlacements(): Set<Placement>

    @Keep
    interface DraraTixInitializationListener {
        fun initializationComplete()
        fun initializationFailed()
    }
}
