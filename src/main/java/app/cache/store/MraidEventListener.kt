package app.cache.store

import webview.MraidInterface

/**
 * Receives the MRAID commands that MraidBridge gets from the page.
 */
interface MraidEventListener : MraidInterface
