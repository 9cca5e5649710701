// Stand-in for the Open Measurement SDK (not served by any registry): it keeps session state and
// measures or sends nothing. Only the members the DraraTix code calls are here.
package a.c.a.a.a.a_2;

import android.content.Context;

/** Activation of the SDK. */
public final class a {
    /** Whether the SDK was activated. */
    public static boolean activated;

    public static void a(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Application Context cannot be null");
        }
        activated = true;
    }
}
