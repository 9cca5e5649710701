package webview

import android.annotation.TargetApi
import android.os.Build
import android.webkit.WebView

/**
 * Values are inlined into script text and calls go to the page's draratix object.
 */
class WebViewBridge(val webView: WebView) : JsBridge {

    override fun sendSizeAndPosition(screenWidth: Int, screenHeight: Int, width: Int, height: Int) {
        // Position is always the origin, and the max size equals the view size.
        evaluateJs("setDefaultPosition(0, 0, $width, $height)")
        evaluateJs("setCurrentPosition(0, 0, $width, $height)")
        evaluateJs("setMaxSize($width, $height)")
        evaluateJs("setScreenSize($screenWidth, $screenHeight)")
        // The size event fires last, so page handlers see the values set above.
        evaluateJs("fireSizeChangeEvent($width, $height)")
    }

    override fun sendViewableChange(viewable: Boolean) {
        evaluateJs("fireViewableChangeEvent($viewable)")
    }

    override fun sendStateChange(state: PlayerState) {
        // state.value becomes a single-quoted JavaScript string literal.
        evaluateJs("fireStateChangeEvent('${state.value}')")
    }

    override fun sendSupports(
        sms: Boolean,
        tel: Boolean,
        calendar: Boolean,
        storePicture: Boolean,
        inlineVideo: Boolean
    ) {
        evaluateJs("setSupports($sms, $tel, $calendar, $storePicture, $inlineVideo)")
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    fun evaluateJs(script: String) {
        // The typeof guard makes calls no-ops before the page defines draratix. For example,
        // "setMaxSize(320, 50)" runs draratix.setMaxSize(320, 50). The result is ignored.
        webView.evaluateJavascript("""
            if (typeof draratix !== 'undefined') {
                draratix.$script;
            }
        """, null)
    }
}
