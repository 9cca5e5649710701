/*
 * Declares one suspend call that delivers a named event with its data to the page.
 */
package app.cache.store

/**
 * Sends an event with its detail to the page.
 */
interface ScriptRunnerContract {
    suspend fun injectScript(eventName: String, eventData: String)
}
