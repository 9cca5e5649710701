// Stand-in for the Open Measurement SDK (not served by any registry): it keeps session state and
// measures or sends nothing. Only the members the DraraTix code calls are here.
package a.c.a.a.a.d;

import android.view.View;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** The ad session. */
public final class l extends b {
    /** Finished. */
    public boolean g;
    /** The registered ad view. */
    public WeakReference<View> d = new WeakReference<>(null);
    /** The friendly obstructions. */
    public final List<View> c = new ArrayList<>();
    /** Where the session state would be published; null once finished. */
    public Publisher e_2 = new Publisher();

    public final a.c.a.a.a.d.c configuration;
    public final a.c.a.a.a.d.d context;
    private boolean started;

    l(a.c.a.a.a.d.c configuration, a.c.a.a.a.d.d context) {
        this.configuration = configuration;
        this.context = context;
    }

    @Override
    public void a() {
        if (started || g) {
            return;
        }
        started = true;
        a.c.a.a.a.e.a_2.c.b.add(this);
    }

    @Override
    public void a(View view, g purpose, String reason) {
        if (view == null) {
            throw new IllegalArgumentException("FriendlyObstruction is null");
        }
        // Only the view is kept and the purpose and reason are dropped, unlike the SDK, which
        // keeps both with each friendly obstruction.
        if (!g && !c.contains(view)) {
            c.add(view);
        }
    }

    /** The registered ad view. */
    public View b() {
        return d.get();
    }

    /** Registers the ad view. */
    public void a(View view) {
        d = new WeakReference<>(view);
    }

    /** Started. */
    public boolean d() {
        return started;
    }

    /** Tears down before finishing. */
    public void e() {
    }

    /** Publishes the session state; here it records the media events only. */
    public static final class Publisher {
        public final List<String> events = new ArrayList<>();

        /** Publishes a media event. */
        public void a(String event) {
            events.add(event);
        }

        /** The ad view changed. */
        public void f() {
        }

        /** Finish. */
        public void c() {
        }

        /** Destroy. */
        public void b() {
        }
    }
}
