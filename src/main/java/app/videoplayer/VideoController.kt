/*
 * Declares no members, so it only marks a type as a video controller.
 */
package app.videoplayer

interface VideoController
