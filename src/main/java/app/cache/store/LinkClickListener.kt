/*
 * A single callback that receives the URL of a clicked link.
 */
package app.cache.store

interface LinkClickListener {
    fun onLinkedClicked(url: String)
}
