/*
 * An immutable holder of a required field's title and name.
 */
package app.offer.model

internal class RequiredInfoImpl(override val title: String, override val name: String) : RequiredInfo
