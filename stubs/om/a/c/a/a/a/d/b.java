// Stand-in for the Open Measurement SDK (not served by any registry): it keeps session state and
// measures or sends nothing. Only the members the DraraTix code calls are here.
package a.c.a.a.a.d;

import android.view.View;

/** An ad session. */
public abstract class b {
    /** Creates a session and adds it to the registry. */
    public static b a(c configuration, d context) {
        // Never reads the activated flag of a_2.a, unlike the SDK, which throws
        // IllegalStateException when a session is created before activation.
        if (configuration == null) {
            throw new IllegalArgumentException("AdSessionConfiguration is null");
        }
        if (context == null) {
            throw new IllegalArgumentException("AdSessionContext is null");
        }
        l session = new l(configuration, context);
        a.c.a.a.a.e.a_2.c.a.add(session);
        return session;
    }

    /** Starts the session. */
    public abstract void a();

    /** Adds a friendly obstruction. */
    public abstract void a(View view, g purpose, String reason);
}
