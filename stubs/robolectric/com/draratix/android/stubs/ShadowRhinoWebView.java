/*
 * STAND-IN for the WebView's JavaScript engine, under Robolectric (test support only, never shipped).
 * Robolectric's WebView runs no scripts; this shadow hands them to Mozilla Rhino (interpreted, one
 * global scope per page, `window` is that global). Registered in src/test/resources/robolectric.properties.
 * It covers only: evaluateJavascript (JSON result to the callback), addJavascriptInterface
 * (@JavascriptInterface methods; String/int/long/float/double/boolean arguments), loadDataWithBaseURL
 * and loadData (inline and src= <script>s, in order), loadUrl/postUrl for http(s) (fetched with
 * HttpURLConnection), javascript: URLs, about:blank (an empty page), onPageStarted/onPageFinished,
 * onConsoleMessage for console.* and "Uncaught <ErrorName>: <message>", XMLHttpRequest,
 * setTimeout/setInterval, window.addEventListener/dispatchEvent with CustomEvent.
 * Everything runs on the main looper (network on background threads; interface methods, as in Chromium,
 * on a "JavaBridge" thread while the script waits). No DOM, no layout.
 */
package com.draratix.android.stubs;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowRhinoWebView extends ShadowWebView {
  /** The browser globals, in ES5 on top of the native helpers N (log, timer, clear, xhr). */
  private static final String PRELUDE = String.join("\n",
      "(function (g, N) {",
      "  g.window = g.self = g;",
      "  function text(a) { var s = []; for (var i = 0; i < a.length; i++) s.push(String(a[i])); return s.join(' '); }",
      "  function level(l) { return function () { N.log(l, text(arguments)); }; }",
      "  g.console = { log: level('LOG'), info: level('LOG'), debug: level('DEBUG'), warn: level('WARNING'), error: level('ERROR') };",
      "  function timer(repeat) { return function (f, ms) { var a = Array.prototype.slice.call(arguments, 2);",
      "    return N.timer(function () { f.apply(g, a); }, ms || 0, repeat); }; }",
      "  g.setTimeout = timer(false); g.setInterval = timer(true);",
      "  g.clearTimeout = g.clearInterval = function (id) { N.clear(id); };",
      "  var listeners = {};",
      "  g.addEventListener = function (type, f) { (listeners[type] = listeners[type] || []).push(f); };",
      "  g.removeEventListener = function (type, f) { var l = listeners[type] || [], i = l.indexOf(f); if (i >= 0) l.splice(i, 1); };",
      "  g.dispatchEvent = function (e) { var l = (listeners[e.type] || []).slice(); e.target = e.currentTarget = g;",
      "    for (var i = 0; i < l.length; i++) l[i].call(g, e); return true; };",
      "  g.Event = function (type) { this.type = type; };",
      "  g.CustomEvent = function (type, init) { this.type = type; this.detail = init && init.detail !== undefined ? init.detail : null; };",
      "  function XMLHttpRequest() { this.readyState = 0; this.status = 0; this.responseText = ''; }",
      "  XMLHttpRequest.DONE = 4;",
      "  XMLHttpRequest.prototype.open = function (method, url) { this._m = method; this._u = url; this._h = {}; this.readyState = 1; };",
      "  XMLHttpRequest.prototype.setRequestHeader = function (k, v) { this._h[k] = String(v); };",
      "  XMLHttpRequest.prototype.send = function (body) { var x = this;",
      "    N.xhr(x._m, x._u, x._h, body == null ? null : String(body), function (status, text, headers) {",
      "      x.status = status; x.responseText = x.response = text; x._r = headers; x.readyState = 4;",
      "      if (x.onreadystatechange) x.onreadystatechange.call(x, { type: 'readystatechange', target: x });",
      "      var f = status ? x.onload : x.onerror; if (f) f.call(x, { type: status ? 'load' : 'error', target: x }); }); };",
      "  XMLHttpRequest.prototype.getAllResponseHeaders = function () { return this._r || ''; };",
      "  XMLHttpRequest.prototype.getResponseHeader = function (n) { var l = (this._r || '').split('\\r\\n'), k = n.toLowerCase() + ': ';",
      "    for (var i = 0; i < l.length; i++) if (l[i].indexOf(k) === 0) return l[i].slice(k.length); return null; };",
      "  g.XMLHttpRequest = XMLHttpRequest;",
      "})(this, __native); delete this.__native;");
  private static final Pattern SCRIPT = Pattern.compile("<script\\b([^>]*)>([\\s\\S]*?)</script\\s*>", Pattern.CASE_INSENSITIVE);
  private static final Pattern SRC = Pattern.compile("(?:^|\\s)src\\s*=\\s*[\"']?([^\"'\\s>]+)", Pattern.CASE_INSENSITIVE);
  private static final Pattern TYPE = Pattern.compile("(?:^|\\s)type\\s*=\\s*[\"']?([^\"'\\s>]+)", Pattern.CASE_INSENSITIVE);

  private interface Body { Object run(Context cx, Scriptable global); }

  private static final ExecutorService BRIDGE = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "JavaBridge");
    t.setDaemon(true);
    return t;
  });

  @RealObject private WebView real;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Map<String, Object> interfaces = new LinkedHashMap<>();
  private final Map<Integer, Runnable> timers = new HashMap<>();
  private Scriptable global; // the current page's `window`; built on first use
  private String url = "about:blank", base;
  private int page, timerIds;

  @Implementation @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    main.post(() -> {
      Object r = js((cx, g) -> NativeJSON.stringify(cx, g, cx.evaluateString(g, script, url, 1, null), null, null));
      if (callback != null) callback.onReceiveValue(r instanceof String ? (String) r : "null");
    });
  }

  @Implementation @Override
  protected void addJavascriptInterface(Object obj, String name) {
    super.addJavascriptInterface(obj, name);
    interfaces.put(name, obj);
    // The object becomes callable on the current page at once, while WebView injects it only when
    // the next page loads.
    if (global != null) js((cx, g) -> expose(cx, g, name, obj));
  }

  @Implementation @Override
  protected void removeJavascriptInterface(String name) {
    super.removeJavascriptInterface(name);
    interfaces.remove(name);
  }

  @Implementation @Override
  protected void loadUrl(String url, Map<String, String> headers) {
    super.loadUrl(url, headers);
    if (url.startsWith("javascript:")) main.post(() -> js((cx, g) -> cx.evaluateString(g, url.substring(11), url, 1, null)));
    else if (url.startsWith("http:") || url.startsWith("https:")) open(url, url, () -> http("GET", url, headers, null)[1], true);
    else if (url.equals("about:blank")) open(url, null, () -> "", false);
  }

  @Implementation
  protected void postUrl(String url, byte[] postData) {
    if (!url.startsWith("http:") && !url.startsWith("https:")) { loadUrl(url, null); return; }
    super.loadUrl(url, null);
    Map<String, String> form = Map.of("Content-Type", "application/x-www-form-urlencoded");
    open(url, url, () -> http("POST", url, form, postData)[1], true);
  }

  @Implementation @Override
  protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
    super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    open(baseUrl != null ? baseUrl : "about:blank", baseUrl, () -> data, false);
  }

  @Implementation @Override
  protected void loadData(String data, String mimeType, String encoding) {
    super.loadData(data, mimeType, encoding);
    boolean b64 = "base64".equalsIgnoreCase(encoding);
    // Data without base64 encoding is used as it is, with no %xx decoding, whereas WebView reads
    // such data as URL-encoded.
    String html = b64 ? new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8) : data;
    open("data:" + mimeType + (b64 ? ";base64," : ",") + data, null, () -> html, false);
  }

  /** A new page: fresh global, the old page's timers and requests dropped; then its scripts and the client callbacks. */
  private void open(String pageUrl, String pageBase, Supplier<String> html, boolean network) {
    int p = ++page;
    main.post(() -> {
      if (p != page || wasDestroyCalled()) return;
      timers.values().forEach(main::removeCallbacks);
      timers.clear();
      global = null;
      url = pageUrl;
      base = pageBase;
      WebViewClient client = getWebViewClient();
      if (client != null) client.onPageStarted(real, pageUrl, null);
      if (!network) finish(p, scripts(html.get()));
      else background(() -> { List<String[]> s = scripts(html.get()); main.post(() -> finish(p, s)); });
    });
  }

  private void finish(int p, List<String[]> scripts) {
    for (String[] s : scripts) if (p == page) js((cx, g) -> cx.evaluateString(g, s[0], s[1], 1, null));
    WebViewClient client = getWebViewClient();
    // No load or DOMContentLoaded event reaches the page's listeners here, whereas a browser page
    // fires both as it finishes loading.
    if (client != null && p == page && !wasDestroyCalled()) client.onPageFinished(real, url);
  }

  /** The <script> blocks of a page as {source, name}; src= scripts are fetched (blocking). */
  private List<String[]> scripts(String html) {
    List<String[]> out = new ArrayList<>();
    Matcher m = SCRIPT.matcher(html);
    while (m.find()) {
      Matcher type = TYPE.matcher(m.group(1)), src = SRC.matcher(m.group(1));
      // Only types that name javascript run, so type=module and text/ecmascript scripts are
      // skipped here, whereas Chromium runs both.
      if (type.find() && !type.group(1).toLowerCase().contains("javascript")) continue;
      String u = src.find() ? resolve(src.group(1)) : null;
      out.add(u == null ? new String[] {m.group(2), url} : new String[] {http("GET", u, null, null)[1], u});
    }
    return out;
  }

  /** Runs body in an entered Rhino context on the page's global; script errors go to the console as uncaught. */
  private Object js(Body body) {
    if (wasDestroyCalled()) return null;
    Context cx = Context.enter();
    try {
      cx.setOptimizationLevel(-1);
      cx.setLanguageVersion(Context.VERSION_ES6);
      if (global == null) global = newGlobal(cx);
      return body.run(cx, global);
    } catch (EcmaError e) {
      // Apart from this rewrite of the not-defined case, Rhino's message wording is kept, so other
      // errors read differently from Chromium's console.
      String msg = e.getErrorMessage().replaceAll("^\"(.*)\" is not defined\\.$", "$1 is not defined");
      console(ConsoleMessage.MessageLevel.ERROR, "Uncaught " + e.getName() + ": " + msg, e.sourceName(), e.lineNumber());
    } catch (JavaScriptException e) {
      console(ConsoleMessage.MessageLevel.ERROR, "Uncaught " + Context.toString(e.getValue()), e.sourceName(), e.lineNumber());
    } catch (EvaluatorException e) {
      if (e instanceof WrappedException) throw e;
      console(ConsoleMessage.MessageLevel.ERROR, "Uncaught SyntaxError: " + e.details(), e.sourceName(), e.lineNumber());
    } finally {
      Context.exit();
    }
    return null;
  }

  private Scriptable newGlobal(Context cx) {
    Scriptable g = cx.initStandardObjects();
    Scriptable n = cx.newObject(g);
    fn(g, n, "log", (c, s, t, a) -> {
      console(ConsoleMessage.MessageLevel.valueOf((String) a[0]), Context.toString(a[1]), url, 0);
      return Undefined.instance;
    });
    fn(g, n, "timer", (c, s, t, a) -> timer((Function) a[0], (long) Context.toNumber(a[1]), Context.toBoolean(a[2])));
    fn(g, n, "clear", (c, s, t, a) -> {
      Runnable r = timers.remove((int) Context.toNumber(a[0]));
      if (r != null) main.removeCallbacks(r);
      return Undefined.instance;
    });
    fn(g, n, "xhr", (c, s, t, a) -> xhr(Context.toString(a[0]), resolve(Context.toString(a[1])), (Map<?, ?>) a[2], a[3], (Function) a[4]));
    ScriptableObject.putProperty(g, "__native", n);
    cx.evaluateString(g, PRELUDE, "prelude", 1, null);
    interfaces.forEach((name, obj) -> expose(cx, g, name, obj));
    return g;
  }

  /**
   * The prelude wraps the handler in a function that calls f.apply, so a string handler, which
   * browsers evaluate as code, ends here in an uncaught TypeError when the timer fires.
   */
  private int timer(Function f, long ms, boolean repeat) {
    int id = ++timerIds;
    long delay = Math.max(repeat ? 1 : 0, ms);
    Runnable r = new Runnable() {
      @Override public void run() {
        if (repeat) main.postDelayed(this, delay); else timers.remove(id);
        js((cx, g) -> f.call(cx, g, g, new Object[0]));
      }
    };
    timers.put(id, r);
    main.postDelayed(r, delay);
    return id;
  }

  /**
   * The async flag of open is never passed on, so every request here completes later on the main
   * looper, and readystatechange fires only once, at state 4; browsers also allow synchronous
   * requests and report the states before 4.
   */
  private Object xhr(String method, String u, Map<?, ?> jsHeaders, Object body, Function done) {
    int p = page;
    Map<String, String> headers = new HashMap<>();
    jsHeaders.forEach((k, v) -> headers.put(String.valueOf(k), String.valueOf(v)));
    byte[] bytes = body == null ? null : Context.toString(body).getBytes(StandardCharsets.UTF_8);
    background(() -> {
      String[] r = http(method, u, headers, bytes);
      main.post(() -> {
        if (p == page) js((cx, g) -> done.call(cx, g, g, new Object[] {Integer.parseInt(r[0]), r[1], r[2]}));
      });
    });
    return Undefined.instance;
  }

  /** obj under `name`, with only its @JavascriptInterface methods callable. */
  private Object expose(Context cx, Scriptable g, String name, Object obj) {
    Scriptable o = cx.newObject(g);
    for (Method m : obj.getClass().getMethods()) {
      if (m.isAnnotationPresent(JavascriptInterface.class)) fn(g, o, m.getName(), (c, s, t, a) -> call(obj, m.getName(), a));
    }
    ScriptableObject.putProperty(g, name, o);
    return null;
  }

  private Object call(Object obj, String name, Object[] args) {
    for (Method m : obj.getClass().getMethods()) {
      if (!m.getName().equals(name) || !m.isAnnotationPresent(JavascriptInterface.class) || m.getParameterCount() != args.length) continue;
      Object[] javaArgs = new Object[args.length];
      for (int i = 0; i < args.length; i++) javaArgs[i] = toJava(args[i], m.getParameterTypes()[i]);
      try {
        m.setAccessible(true);
        // As in Chromium, the page waits while the method runs on the "JavaBridge" thread.
        Object r = BRIDGE.submit(() -> m.invoke(obj, javaArgs)).get();
        if (m.getReturnType() == void.class) return Undefined.instance;
        return r instanceof Number ? (Object) ((Number) r).doubleValue() : Context.javaToJS(r, global);
      } catch (ExecutionException e) {
        Throwable cause = e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e.getCause();
        if (cause instanceof RuntimeException) throw (RuntimeException) cause;
        if (cause instanceof Error) throw (Error) cause;
        throw new RuntimeException(cause);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
    throw ScriptRuntime.constructError("Error", "Method not found");
  }

  private static Object toJava(Object v, Class<?> type) {
    if (type == String.class) return v == null || v instanceof Undefined ? null : Context.toString(v);
    if (type == boolean.class) return Context.toBoolean(v);
    if (!type.isPrimitive()) return Context.jsToJava(v, type);
    double d = Context.toNumber(v);
    return type == int.class ? (Object) (int) d : type == long.class ? (Object) (long) d : type == float.class ? (Object) (float) d : d;
  }

  private static void fn(Scriptable scope, Scriptable target, String name, Callable body) {
    ScriptableObject.putProperty(target, name, new LambdaFunction(scope, name, 0, body));
  }

  private void console(ConsoleMessage.MessageLevel level, String message, String source, int line) {
    WebChromeClient client = getWebChromeClient();
    if (client == null || !client.onConsoleMessage(new ConsoleMessage(message, source, line, level))) {
      Log.i("chromium", "[CONSOLE:" + level + "] " + message + " (" + source + ":" + line + ")");
    }
  }

  private String resolve(String u) {
    try {
      return new URL(new URL(base), u).toString();
    } catch (Exception e) {
      return u;
    }
  }

  private static void background(Runnable r) {
    Thread t = new Thread(r, "webview-net");
    t.setDaemon(true);
    t.start();
  }

  /** {status, text, "name: value\r\n" headers}; status 0 when the request fails. */
  private static String[] http(String method, String url, Map<String, String> headers, byte[] body) {
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      c.setRequestMethod(method);
      // Cookies from CookieManager are not sent here, and HttpURLConnection does not follow a
      // redirect that switches between http and https, which WebView does.
      if (headers != null) headers.forEach(c::setRequestProperty);
      if (body != null) {
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) { out.write(body); }
      }
      int status = c.getResponseCode();
      String text;
      try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
        text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      StringBuilder h = new StringBuilder();
      c.getHeaderFields().forEach((k, v) -> { if (k != null) h.append(k.toLowerCase()).append(": ").append(String.join(", ", v)).append("\r\n"); });
      return new String[] {String.valueOf(status), text, h.toString()};
    } catch (Exception e) {
      // A failed page load becomes an empty page that still gets onPageFinished, whereas WebView
      // reports the failure through WebViewClient.onReceivedError.
      return new String[] {"0", "", ""};
    }
  }
}
