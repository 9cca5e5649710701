// Stand-in for the Open Measurement SDK (not served by any registry): it keeps session state and
// measures or sends nothing. Only the members the DraraTix code calls are here.
package a.c.a.a.a.d;

/** Ad events of one session. */
public final class a_2 {
    private final b session;

    private a_2(b session) {
        this.session = session;
    }

    /**
     * Refuses only null; a() on the result records nothing, unlike the SDK, whose impression call
     * reports an impression for the session.
     */
    public static a_2 a(b session) {
        if (session == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        return new a_2(session);
    }

    /** Impression occurred. */
    public void a() {
    }
}
