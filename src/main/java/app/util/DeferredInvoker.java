package app.util;

/**
 * When run, destroys the web view the task holds at that moment.
 */
public final class DeferredInvoker implements Runnable {
    public final WebViewTask target;

    public DeferredInvoker(WebViewTask webViewTask) {
        this.target = webViewTask;
    }

    @Override
    public final void run() {
        ManagedWebView.destroy(this.target.webView);
    }
}
