/*
 * Declares suspend access to the core script: checking for it, reading, writing and deleting it,
 * and recording the SDK build version.
 */
package app.controller

/**
 * Where the core JavaScript comes from: the cached download or the bundled asset.
 */
interface CoreJsSource {
    suspend fun isCoreJsPresent(): Boolean

    suspend fun getCoreJsSource(): String

    suspend fun storeSdkBuildVersion()

    suspend fun writeToCoreJsFile(javascriptString: String): Boolean

    suspend fun deleteCoreJs(): Boolean
}
