/*
 * Hosts one full-screen WebView that loads either a saved server address or a local https origin
 * whose requests are all answered in-process from bundled assets. onCreate builds the views,
 * configures the WebView and then loads the address kept in shared preferences. A floating gear
 * opens a dialog that rewrites that preference and reloads. The WebViewClient routes local-host
 * requests to serveLocalAsset, hands some schemes and hosts to other apps, and shows an offline
 * launcher page when a main-frame load on any other host fails. The WebChromeClient grants media
 * only to known origins and keeps one file-chooser callback in a field until onActivityResult
 * answers it.
 */
package app.dalbevio.portal;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * StarQ Portal — WebView shell that loads the live server or a local offline mode.
 *
 * - Local origin (https, intercepted host) is served from the bundled assets.
 * - Local JS engine: /shared/local-demo-engine.js
 */
public class MainActivity extends Activity {

  private static final String PREFS = "dalbevio_prefs";
  private static final String KEY_SERVER_URL = "server_url";
  /**
   * Request code that onActivityResult matches to route the picker result back to the pending
   * WebView callback.
   */
  private static final int FILE_CHOOSER_REQ = 4001;
  /**
   * Request code passed with the runtime camera and microphone permission request.
   */
  private static final int CAMERA_PERM_REQ = 4002;

  /**
   * Used in three places: the default when nothing usable is saved, the retry target on the
   * offline launcher, and one of the origins allowed to use media.
   */
  private static final String LIVE_PROD_URL = "https://portal.example";
  /**
   * Compared case-insensitively with each request's host; serveLocalAsset returns a response on
   * every path, so requests for this host are always answered locally.
   */
  private static final String LOCAL_HOST = "local.portal.example";
  /**
   * Saved as the server address to mean local mode; the dialog detects that mode with equals, so
   * the trailing slash must match exactly.
   */
  private static final String LOCAL_ORIGIN_URL = "https://local.portal.example/";

  private WebView webView;
  /**
   * The chooser callback WebView is waiting on, or null when no chooser is open; at most one is
   * held at a time.
   */
  private ValueCallback<Uri[]> filePathCallback;
  /** The page's media request waiting on the system permission prompt, or null. */
  private PermissionRequest pendingPermission;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().setStatusBarColor(Color.parseColor("#070b1a"));
    getWindow().setNavigationBarColor(Color.parseColor("#070b1a"));

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.parseColor("#070b1a"));

    webView = new WebView(this);
    webView.setBackgroundColor(Color.parseColor("#070b1a"));
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    );
    root.addView(webView, lp);

    TextView settingsBtn = new TextView(this);
    settingsBtn.setText("⚙");
    settingsBtn.setTextColor(Color.parseColor("#c7d2fe"));
    settingsBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    // Padding and margins here are raw pixels, not density-scaled units.
    settingsBtn.setPadding(22, 10, 22, 10);
    settingsBtn.setBackgroundColor(Color.parseColor("#880f172a"));

    FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT,
      FrameLayout.LayoutParams.WRAP_CONTENT,
      Gravity.TOP | Gravity.LEFT
    );
    slp.setMargins(18, 28, 18, 18);
    settingsBtn.setOnClickListener(v -> showServerUrlDialog());
    root.addView(settingsBtn, slp);

    setContentView(root);
    // Configuration must come before the first load, or a saved local-origin address would reach
    // the network before the interceptor exists.
    configureWebView();
    loadCurrentServer();
  }

  private void configureWebView() {
    WebSettings s = webView.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    // Pages reach bundled files through the intercepted https host rather than file URLs, so file
    // access can stay off.
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(true);
    s.setAllowFileAccessFromFileURLs(false);
    s.setAllowUniversalAccessFromFileURLs(false);
    // Lets pages start audio and video without a tap.
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setLoadWithOverviewMode(true);
    s.setUseWideViewPort(true);
    s.setCacheMode(WebSettings.LOAD_DEFAULT);

    CookieManager cm = CookieManager.getInstance();
    cm.setAcceptCookie(true);
    cm.setAcceptThirdPartyCookies(webView, true);

    webView.setWebViewClient(new WebViewClient() {
      
      /**
       * Serves requests to the local host from the bundled assets.
       */
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri reqUri = (request != null) ? request.getUrl() : null;
        if (reqUri != null && LOCAL_HOST.equalsIgnoreCase(reqUri.getHost())) {
          return serveLocalAsset(reqUri);
        }
        // The default returns null, which lets WebView fetch the request from the network as
        // usual.
        return super.shouldInterceptRequest(view, request);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        final Uri uri = request.getUrl();
        if (uri == null) return false;

        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase() : "";
        String host = uri.getHost() != null ? uri.getHost().toLowerCase() : "";

        boolean isExternal = scheme.equals("tel") || scheme.equals("mailto") ||
                             scheme.equals("whatsapp") || scheme.equals("waze") ||
                             host.equals("wa.me") || host.contains("whatsapp.com") ||
                             host.contains("waze.com");

        if (isExternal) {
          try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
          } catch (Exception e) {
            Toast.makeText(MainActivity.this, "Cannot open external link", Toast.LENGTH_SHORT).show();
          }
          // Returning true stops WebView from loading the link even when no app could open it.
          return true;
        }
        // Only http and https stay inside the WebView; any other scheme, such as intent:, is
        // dropped without being opened.
        return !scheme.equals("http") && !scheme.equals("https");
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Subresource failures are ignored; only a failed top-level page swaps in the launcher.
        if (request != null && request.isForMainFrame()) {
          Uri failedUrl = request.getUrl();
          // Errors on the local host never show the launcher, so local mode keeps its own error
          // responses.
          if (failedUrl != null && LOCAL_HOST.equalsIgnoreCase(failedUrl.getHost())) return;
          showOfflineLauncher(getSavedServerUrl());
        }
      }
    });

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onPermissionRequest(final PermissionRequest request) {
        boolean needCam = checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
        boolean needMic = checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
        // Origins outside the three known bases are denied before any OS permission is requested.
        if (!isAppOrigin(request.getOrigin())) {
          runOnUiThread(request::deny);
          return;
        }
        if (needCam || needMic) {
          // Both permissions are requested together whenever either one is missing; the page is
          // answered in onRequestPermissionsResult, once capture can work.
          pendingPermission = request;
          requestPermissions(new String[]{ Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO }, CAMERA_PERM_REQ);
          return;
        }
        // Grants exactly the resources the page asked for, posted to the UI thread like the deny
        // above.
        runOnUiThread(() -> request.grant(request.getResources()));
      }

      @Override
      public boolean onShowFileChooser(WebView w, ValueCallback<Uri[]> cb, FileChooserParams p) {
        // A new chooser while one is pending first answers the old callback with null, so WebView
        // is never left waiting on it.
        if (filePathCallback != null) filePathCallback.onReceiveValue(null);
        filePathCallback = cb;
        try {
          Intent i = p.createIntent();
          startActivityForResult(i, FILE_CHOOSER_REQ);
          return true;
        } catch (Exception e) {
          // Returning false tells WebView no chooser was shown, so the callback must not be kept
          // for onActivityResult.
          filePathCallback = null;
          return false;
        }
      }
    });
  }

  private boolean isAppOrigin(Uri origin) {
    if (origin == null || origin.getHost() == null || origin.getScheme() == null) return false;
    for (String base : new String[]{ getSavedServerUrl(), LIVE_PROD_URL, LOCAL_ORIGIN_URL }) {
      Uri b = Uri.parse(base);
      if (origin.getHost().equalsIgnoreCase(b.getHost())
          && origin.getScheme().equalsIgnoreCase(b.getScheme())
          && origin.getPort() == b.getPort()) {
        return true;
      }
    }
    return false;
  }

  // ── Local Mock Server Emulation ──────────────────────────────────────
  
  private WebResourceResponse serveLocalAsset(Uri uri) {
    String path = uri.getPath();
    // An empty path is treated as the root and ends up on the showcase page.
    if (path == null || path.isEmpty()) path = "/";

    // Security guard
    if (path.contains("..") || path.contains("\\")) {
      return makeTextResponse(403, "text/plain", "Forbidden");
    }

    // 1. Shared Assets (e.g. /shared/local-demo-engine.js)
    if (path.startsWith("/shared/")) {
      // Maps the URL path onto the assets folder, e.g. /shared/x.js becomes www/shared/x.js.
      String assetPath = "www" + path;
      byte[] bytes = readAssetBytes(assetPath);
      if (bytes == null) return makeTextResponse(404, "text/plain", "Not Found");
      return makeBinaryResponse(200, getMimeType(path), bytes);
    }

    // 2. Mock SW
    if (path.equals("/sw.js")) {
      // A minimal service worker that activates immediately and claims open pages; it registers no
      // other handlers.
      String swCode = "self.addEventListener('install',()=>self.skipWaiting());" +
                      "self.addEventListener('activate',e=>e.waitUntil(self.clients.claim()));";
      return makeTextResponse(200, "application/javascript", swCode);
    }

    // 3. Mock Manifest & Icons
    if (path.startsWith("/b/") && path.endsWith("/icon.png")) {
      // For /b/king-cuts/icon.png, substring(3) starts after "/b/" and the end index drops
      // "/icon.png", giving king-cuts; /b/icon.png gives an empty id. The filter keeps only
      // letters, digits, underscore and hyphen, so /b/a.b/icon.png looks up ab.png.
      String tenantId = path.substring(3, Math.max(3, path.length() - "/icon.png".length())).replaceAll("[^a-zA-Z0-9_-]", "");
      byte[] bytes = readAssetBytes("www/icons/" + tenantId + ".png");
      // Any tenant without its own icon gets the default icon.
      if (bytes == null) bytes = readAssetBytes("www/icons/default.png");
      return (bytes != null) ? makeBinaryResponse(200, "image/png", bytes) : makeTextResponse(404, "text/plain", "No icon");
    }

    if (path.startsWith("/b/") && path.endsWith("/manifest.webmanifest")) {
      String tenantId = path.substring(3, Math.max(3, path.length() - "/manifest.webmanifest".length())).replaceAll("[^a-zA-Z0-9_-]", "");
      // The filtered tenant id holds no quotes or backslashes, so it can be placed in the JSON
      // string without escaping.
      String json = "{\"name\":\"StarQ\",\"short_name\":\"StarQ\",\"start_url\":\"/b/" + tenantId + "\",\"display\":\"standalone\",\"background_color\":\"#070b1a\",\"theme_color\":\"#38bdf8\"}";
      return makeTextResponse(200, "application/manifest+json", json);
    }

    // 4. Booking Routes + Generic HTML Routes
    String htmlAssetPath = null;
    if (path.startsWith("/b/")) {
      String slugPath = path.substring(3); // remove /b/
      // Only the first segment counts: /b/demo-law/services gives demo-law, while /b/ gives an
      // empty slug that falls back to demo-beauty. Icon and manifest paths under /b/ are handled
      // above, so this block never sees them.
      String slug = slugPath.split("/")[0].replaceAll("[^a-zA-Z0-9_-]", "");
      if (slug.isEmpty()) slug = "demo-beauty";
      
      // Load Booking Index Template
      String template = readAssetText("www/booking/index.html");
      if (template == null) return makeTextResponse(404, "text/plain", "Missing booking template");

      // Inject Branding Variables based on slug
      String tTitle = "StarQ 3D", tTheme = "royal_crystal", tColor = "#38bdf8";
      // Three known slugs get a fixed title, theme and colour; any other slug keeps the defaults
      // set on the line above.
      if (slug.equals("demo-beauty")) { tTitle = "סטודיו יופי לדוגמה"; tTheme = "velvet_rose"; tColor = "#f472b6"; }
      else if (slug.equals("king-cuts")) { tTitle = "ברברשופ לדוגמה"; tTheme = "obsidian_gold"; tColor = "#f59e0b"; }
      else if (slug.equals("demo-law")) { tTitle = "משרד עורכי דין לדוגמה"; tTheme = "executive_indigo"; tColor = "#6366f1"; }

      // Each replace swaps every occurrence literally. "__THEME__" is not contained in
      // "__THEME_COLOR__", so the two replacements do not collide.
      String html = template
        .replace("__LANG__", "he")
        .replace("__DIR__", "rtl")
        .replace("__THEME__", tTheme)
        .replace("__MODE__", "dark")
        .replace("__TITLE__", tTitle)
        .replace("__THEME_COLOR__", tColor)
        .replace("__SLUG__", slug);

      return makeTextResponse(200, "text/html", injectLocalEngine(html));
    }

    // Prefixes are checked with a trailing slash, so /studio and /studio/x match but /studios
    // falls through to the JSON 404. /pay needs a subpath.
    if (path.equals("/") || path.equals("/index.html")) {
      htmlAssetPath = "www/showcase/index.html";
    } else if (path.equals("/studio") || path.startsWith("/studio/")) {
      htmlAssetPath = "www/studio/index.html";
    } else if (path.equals("/superadmin") || path.startsWith("/superadmin/")) {
      htmlAssetPath = "www/superadmin/index.html";
    } else if (path.equals("/join") || path.startsWith("/join/")) {
      htmlAssetPath = "www/join/index.html";
    } else if (path.equals("/simulator") || path.startsWith("/simulator/")) {
      htmlAssetPath = "www/simulator/index.html";
    } else if (path.startsWith("/pay/")) {
      htmlAssetPath = "www/pay/index.html";
    }

    if (htmlAssetPath != null) {
      String html = readAssetText(htmlAssetPath);
      // A route whose asset is missing also falls through to the JSON 404 below.
      if (html != null) return makeTextResponse(200, "text/html", injectLocalEngine(html));
    }

    return makeTextResponse(404, "application/json", "{\"error\":\"LOCAL_ROUTE_NOT_FOUND\"}");
  }

  /**
   * Inserts the engine script right after the first literal "<head>", whose length is 6. A head
   * tag with attributes or in capitals is not found, and the script is then placed before the
   * whole document.
   */
  private String injectLocalEngine(String html) {
    String tag = "\n  <script src=\"/shared/local-demo-engine.js\"></script>\n";
    int headIdx = html.indexOf("<head>");
    if (headIdx >= 0) {
      return html.substring(0, headIdx + 6) + tag + html.substring(headIdx + 6);
    }
    return "<script src=\"/shared/local-demo-engine.js\"></script>\n" + html;
  }

  /**
   * Returns null on any failure, including a missing asset, which callers turn into a 404 or a
   * fallback.
   */
  private byte[] readAssetBytes(String path) {
    try (InputStream is = getAssets().open(path);
         ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
      byte[] buf = new byte[8192];
      int n;
      while ((n = is.read(buf)) > 0) baos.write(buf, 0, n);
      return baos.toByteArray();
    } catch (Exception e) {
      return null;
    }
  }

  private String readAssetText(String path) {
    byte[] b = readAssetBytes(path);
    return b != null ? new String(b, StandardCharsets.UTF_8) : null;
  }

  private WebResourceResponse makeTextResponse(int code, String mime, String text) {
    return makeBinaryResponse(code, mime, text.getBytes(StandardCharsets.UTF_8));
  }

  private WebResourceResponse makeBinaryResponse(int code, String mime, byte[] data) {
    Map<String, String> h = new HashMap<>();
    h.put("Cache-Control", "no-store");
    h.put("Access-Control-Allow-Origin", "*");
    // The reason text covers only 200, 403 and 404, the only codes callers pass.
    String status = code == 200 ? "OK" : code == 403 ? "Forbidden" : "Not Found";
    return new WebResourceResponse(mime, "UTF-8", code, status, h, new ByteArrayInputStream(data));
  }

  /**
   * The path is lowercased first, so suffix matching ignores case; unknown suffixes get a generic
   * binary type.
   */
  private String getMimeType(String path) {
    String p = path.toLowerCase();
    if (p.endsWith(".js") || p.endsWith(".mjs")) return "application/javascript";
    if (p.endsWith(".css")) return "text/css";
    if (p.endsWith(".html")) return "text/html";
    if (p.endsWith(".png")) return "image/png";
    if (p.endsWith(".svg")) return "image/svg+xml";
    if (p.endsWith(".json") || p.endsWith(".webmanifest")) return "application/json";
    return "application/octet-stream";
  }

  // ── Navigation / Setup ────────────────────────────────────────────────────

  private String getSavedServerUrl() {
    SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
    // A blank saved value also falls back to the live server, so callers always get a non-empty
    // address.
    String v = sp.getString(KEY_SERVER_URL, LIVE_PROD_URL);
    if (v == null || v.trim().isEmpty()) return LIVE_PROD_URL;
    // A saved legacy server address falls back to the live server
    if (v.equals("https://legacy.portal.example")) return LIVE_PROD_URL;
    return v;
  }

  private void loadCurrentServer() {
    webView.loadUrl(getSavedServerUrl());
  }

  private void showOfflineLauncher(String serverUrl) {
    String html = "<!DOCTYPE html><html dir='rtl' lang='he'><head><meta charset='UTF-8'/>" +
      "<meta name='viewport' content='width=device-width,initial-scale=1'/>" +
      "<style>body{margin:0;min-height:100vh;display:grid;place-items:center;background:radial-gradient(circle at top," +
      "#1b2452,#070b1a);color:#f8fcff;font-family:sans-serif;padding:24px;text-align:center;}" +
      ".card{max-width:380px;padding:26px;border-radius:24px;background:rgba(255,255,255,0.08);border:1px solid rgba(255,255,255,0.22);}" +
      "h2{margin:0 0 10px;}p{color:#cbd5e1;font-size:14px;line-height:1.55;}" +
      "code{display:block;padding:8px;border-radius:10px;background:rgba(0,0,0,0.35);margin:12px 0;direction:ltr;word-break:break-all;}" +
      "button{width:100%;padding:13px;border:none;border-radius:14px;background:linear-gradient(135deg,#38bdf8,#818cf8);color:#041122;font-weight:800;font-size:15px;margin-top:8px;}</style></head><body>" +
      "<div class='card'><h2>💎 StarQ</h2>" +
      "<p>השרת אינו זמין כרגע בכתובת:</p><code>" + serverUrl.replace("<", "").replace(">", "").replace("\"", "") + "</code>" +
      "<p>בדוק חיבור אינטרנט, או עבור מיד למצב טלפון מקומי (אופליין).</p>" +
      "<button onclick=\"location.href='" + LIVE_PROD_URL + "'\">🔄 נסה שוב (" + LIVE_PROD_URL + ")</button>" +
      "<button onclick=\"location.href='" + LOCAL_ORIGIN_URL + "'\">📱 הפעל במצב טלפון מקומי (אופליין)</button></div></body></html>";
    // Loaded with a null base URL, so both buttons use absolute addresses.
    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
  }

  private void showServerUrlDialog() {
    final EditText input = new EditText(this);
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    String current = getSavedServerUrl();
    // In local mode the field is prefilled with the live address rather than the local origin.
    input.setText(current.equals(LOCAL_ORIGIN_URL) ? LIVE_PROD_URL : current);
    input.setHint(LIVE_PROD_URL);

    new AlertDialog.Builder(this)
      .setTitle("⚙ מצב עבודה — StarQ")
      .setMessage("כרגע האפליקציה פועלת " + (current.equals(LOCAL_ORIGIN_URL) ? "במצב טלפון מקומי (אופליין)." : "מול השרת החי: " + current) + "\n\nאפשר להתחבר לשרת החי (" + LIVE_PROD_URL + ") או לעבור למצב מקומי:")
      .setView(input)
      .setPositiveButton("🌐 התחבר לשרת", (d, w) -> {
        String url = input.getText().toString().trim();
        // Only the scheme prefix is checked; any text after it is saved and loaded as entered.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
          Toast.makeText(this, "יש להזין כתובת שמתחילה ב-https:// או http://", Toast.LENGTH_LONG).show();
          return;
        }
        // apply writes in the background, and the load uses the local url value, so it does not
        // wait for the write.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_SERVER_URL, url).apply();
        webView.loadUrl(url);
      })
      .setNeutralButton("📱 מצב טלפון מקומי", (d, w) -> {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_SERVER_URL, LOCAL_ORIGIN_URL).apply();
        Toast.makeText(this, "✅ הופעל מצב טלפון מקומי (אופליין)", Toast.LENGTH_SHORT).show();
        webView.loadUrl(LOCAL_ORIGIN_URL);
      })
      .setNegativeButton("ביטול", null)
      .show();
  }

  @Override
  protected void onActivityResult(int req, int res, Intent data) {
    // parseResult yields null on cancel, which still tells WebView the chooser closed. Clearing
    // the field afterwards keeps the next chooser from answering a finished callback.
    if (req == FILE_CHOOSER_REQ && filePathCallback != null) {
      Uri[] out = WebChromeClient.FileChooserParams.parseResult(res, data);
      filePathCallback.onReceiveValue(out);
      filePathCallback = null;
      return;
    }
    super.onActivityResult(req, res, data);
  }

  @Override
  public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
    if (req == CAMERA_PERM_REQ && pendingPermission != null) {
      PermissionRequest request = pendingPermission;
      pendingPermission = null;
      // An empty result means the prompt was cancelled; any refusal denies the page.
      boolean granted = results.length > 0;
      for (int r : results) granted &= r == PackageManager.PERMISSION_GRANTED;
      if (granted) request.grant(request.getResources()); else request.deny();
    }
  }

  @Override
  public void onBackPressed() {
    // Back steps through WebView history first and closes the activity only when no earlier page
    // remains.
    if (webView != null && webView.canGoBack()) {
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }
}
