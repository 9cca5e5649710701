// Stand-in for the Open Measurement SDK (not served by any registry): it keeps session state and
// measures or sends nothing. Only the members the DraraTix code calls are here.
package a.c.a.a.a.e;

/** The observer of the ad views of all sessions. */
public final class h {
    private static final h INSTANCE = new h();

    public static h c() {
        return INSTANCE;
    }

    /** Stops observing. */
    public void b() {
    }
}
