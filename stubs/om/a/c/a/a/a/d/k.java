// Stand-in for the Open Measurement SDK (not served by any registry): it keeps session state and
// measures or sends nothing. Only the members the DraraTix code calls are here.
package a.c.a.a.a.d;

import java.net.URL;

/** Verification script resource. */
public final class k {
    public final String vendorKey;
    public final URL resourceUrl;
    public final String verificationParameters;

    /**
     * Checks nothing, unlike the SDK's factories, which throw IllegalArgumentException for a null
     * resource URL.
     */
    public k(String vendorKey, URL resourceUrl, String verificationParameters) {
        this.vendorKey = vendorKey;
        this.resourceUrl = resourceUrl;
        this.verificationParameters = verificationParameters;
    }
}
