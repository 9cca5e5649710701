/*
 * SessionController answers it from the placement registry, which is filled once initialization
 * gets placements.
 */
package app.presentation

import com.draratix.android.sdk.placement.Placement

/**
 * Looks up the placements that presentation callbacks name.
 */
interface PresentationDelegator {
    fun getPlacement(name: String): Placement
}
