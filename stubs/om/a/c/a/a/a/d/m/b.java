// Stand-in for the Open Measurement SDK (not served by any registry): it keeps session state and
// measures or sends nothing. Only the members the DraraTix code calls are here.
package a.c.a.a.a.d.m;

import a.c.a.a.a.d.l;

/** Media events of one session. */
public final class b {
    /** The session. */
    public final l a_4;

    private b(l session) {
        this.a_4 = session;
    }

    /**
     * Refuses only null, and the calls below check no arguments, unlike the SDK, whose media start
     * call throws IllegalArgumentException for a volume outside 0 to 1.
     */
    public static b a(a.c.a.a.a.d.b session) {
        if (session == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        return new b((l) session);
    }

    /** Loaded. */
    public void a(d properties) {
    }

    /** Start. */
    public void a(float duration, float volume) {
    }

    /** User interaction. */
    public void a(a_2 interaction) {
        if (interaction == null) {
            throw new IllegalArgumentException("InteractionType is null");
        }
    }
}
