package app.util;

/**
 * When run, destroys the web view it holds.
 */
public final class DeferredInvoker implements Runnable {
    public final ManagedWebView target;

    public DeferredInvoker(ManagedWebView webView) {
        this.target = webView;
    }

    @Override
    public final void run() {
        this.target.destroy();
    }
}
