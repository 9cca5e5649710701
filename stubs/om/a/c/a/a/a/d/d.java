// Stand-in for the Open Measurement SDK (not served by any registry): it keeps session state and
// measures or sends nothing. Only the members the DraraTix code calls are here.
package a.c.a.a.a.d;

import android.webkit.WebView;
import java.util.List;

/** Session context. */
public final class d {
    public final j partner;
    public final WebView webView;
    public final String omidJs;
    public final List<k> verificationScriptResources;
    public final String contentUrl;
    public final String customReferenceData;
    public final e type;

    /**
     * Checks nothing, unlike the SDK's context factories, which throw IllegalArgumentException for
     * a null partner.
     */
    public d(j partner, WebView webView, String omidJs, List<k> verificationScriptResources,
             String contentUrl, String customReferenceData, e type) {
        this.partner = partner;
        this.webView = webView;
        this.omidJs = omidJs;
        this.verificationScriptResources = verificationScriptResources;
        this.contentUrl = contentUrl;
        this.customReferenceData = customReferenceData;
        this.type = type;
    }
}
