// Stand-in for the Open Measurement SDK (not served by any registry): it keeps session state and
// measures or sends nothing. Only the members the DraraTix code calls are here.
package a.c.a.a.a.d;

/** Session configuration. */
public final class c {
    public final f creativeType;
    public final h impressionType;
    public final i impressionOwner;
    public final i mediaEventsOwner;
    public final boolean isolateVerificationScripts;

    /**
     * Accepts NONE as impression owner, unlike the SDK's configuration factory, which throws
     * IllegalArgumentException for it.
     */
    public c(f creativeType, h impressionType, i impressionOwner, i mediaEventsOwner,
             boolean isolateVerificationScripts) {
        this.creativeType = creativeType;
        this.impressionType = impressionType;
        this.impressionOwner = impressionOwner;
        this.mediaEventsOwner = mediaEventsOwner;
        this.isolateVerificationScripts = isolateVerificationScripts;
    }
}
