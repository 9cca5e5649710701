/*
 * Suspending video download yielding Skipped, flagging a cache attempt, or Timed with playability
 * and length.
 */
package app.cache.store

interface ResultTypes {
    suspend fun downloadVideo(url: String): Outcome

    sealed class Outcome {
        class Skipped(@JvmField val didAttemptCache: Boolean = false): Outcome()
        class Timed(@JvmField val isPlayable: Boolean, @JvmField val length: Long): Outcome()
    }
}
