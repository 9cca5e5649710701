// Stand-in for the Open Measurement SDK (not served by any registry): it keeps session state and
// measures or sends nothing. Only the members the DraraTix code calls are here.
package a.c.a.a.a.e;

import a.c.a.a.a.d.l;
import java.util.ArrayList;
import java.util.Collection;

/** The registry of sessions. */
public final class a_2 {
    /**
     * Nothing in these classes removes a session from either list, unlike the SDK's registry,
     * which drops a session when it finishes; a() turns true with the first started session.
     */
    public static final a_2 c = new a_2();

    /** All sessions. */
    public final Collection<l> a = new ArrayList<>();
    /** Started sessions. */
    public final Collection<l> b = new ArrayList<>();

    /** Whether a session is active. */
    public boolean a() {
        return !b.isEmpty();
    }
}
