/*
 * SessionController stores each endpoint on its event controller, and initOmSdk creates the ad
 * session that shutdown later finishes.
 */
package app.init

/**
 * Receives the settings the JavaScript core sends during initialization.
 */
interface InitializationDelegator {
    suspend fun setSharingEndpoint(endpoint: String)

    suspend fun setCompletionEndpoint(endpoint: String)

    suspend fun setDurationUpdateEndpoint(endpoint: String)

    suspend fun initOmSdk(omSdkUrl: String, omPartnerName: String, omApiVersion: String)
}
