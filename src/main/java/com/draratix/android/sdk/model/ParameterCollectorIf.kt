/*
 * Declares a suspending source of request parameters as JSON.
 */
package com.draratix.android.sdk.model

import org.json.JSONObject

/**
 * A source of request parameters.
 */
interface ParameterCollectorIf {
    suspend fun getParameters(): JSONObject
}
