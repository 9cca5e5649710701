package app.cache.store

interface ResultTypes {
    /**
     * Sealed, so a when over it needs only the Skipped and Timed branches.
     */
    sealed class Outcome {
        class Skipped(@JvmField val value: Boolean = false): Outcome()
        class Timed(@JvmField val flag: Boolean, @JvmField val delayMillis: Long): Outcome()
    }
}
