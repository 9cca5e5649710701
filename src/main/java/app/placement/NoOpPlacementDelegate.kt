/*
 * A placement delegate whose show and load requests do nothing.
 */
package app.placement

import app.placement.PlacementImpl.PlacementDelegate

internal class NoOpPlacementDelegate : PlacementDelegate {
    override fun showAd(placementName: String) {
    }

    override fun loadAd(placementName: String) {
    }
}
