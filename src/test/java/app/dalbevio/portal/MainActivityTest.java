/*
 * Robolectric tests drive MainActivity only through the WebView it builds. Each test calls launch,
 * which can first seed the saved server address, then takes the WebView out of the content frame
 * and reaches its WebViewClient and WebChromeClient through shadows. Fake requests are fed to
 * those clients, and the tests check what gets loaded, served, opened, granted or stored. The gear
 * dialog, the permission prompts and the file picker are driven from the test side, and their
 * answers are fed back through the activity's result callbacks.
 */
package app.dalbevio.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The file-chooser shadow is registered so that FileChooserParams.parseResult works here and the
 * picker result can reach the page's callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileChooserParams.class)
public class MainActivityTest {

  /**
   * LIVE has no trailing slash but LOCAL has one, and tests compare exact URL strings, so the
   * slashes matter.
   */
  private static final String LIVE = "https://portal.example";
  /**
   * local(path) appends the path straight after this origin, so paths passed to it must not start
   * with a slash.
   */
  private static final String LOCAL = "https://local.portal.example/";
  /**
   * Whitespace and newlines must match the served page exactly, since tests check for this text
   * with contains.
   */
  private static final String ENGINE_AFTER_HEAD = "<head>\n  <script src=\"/shared/local-demo-engine.js\"></script>\n";

  private MainActivity activity;
  private WebView webView;

  /**
   * Uses the same preference file the activity reads; the server_url key holds the saved address.
   */
  private static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("dalbevio_prefs", Context.MODE_PRIVATE);
  }

  /**
   * The address is stored before the activity is built because setup reads it. A null argument
   * leaves any earlier value in place, and the WebView is assumed to be the first child of the
   * first child of the content frame.
   */
  private String launch(String saved) {
    if (saved != null) prefs().edit().putString("server_url", saved).commit();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    FrameLayout content = activity.findViewById(android.R.id.content);
    webView = (WebView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
    return shadowOf(webView).getLastLoadedUrl();
  }

  private WebViewClient client() {
    return shadowOf(webView).getWebViewClient();
  }

  private WebChromeClient chrome() {
    return shadowOf(webView).getWebChromeClient();
  }

  /**
   * Only the URL and the main-frame flag vary; every fake request is a GET with a gesture and null
   * headers.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return null; }
    };
  }

  /**
   * Asks the interceptor for a local-origin path as a main-frame request and returns its answer,
   * or null if it is not intercepted.
   */
  private WebResourceResponse local(String path) {
    return client().shouldInterceptRequest(webView, request(LOCAL + path, true));
  }

  /**
   * Reads the whole stream, so a second call on the same response would find it already consumed.
   */
  private static String body(WebResourceResponse r) throws Exception {
    return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
  }

  /**
   * The gear control is the second child of the frame that holds the WebView, and clicking it
   * shows the dialog returned here.
   */
  private AlertDialog openGear() {
    ((FrameLayout) webView.getParent()).getChildAt(1).performClick();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  // The dialog's button handlers run from the main looper's queue.
  private static void press(AlertDialog dialog, int which) {
    dialog.getButton(which).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Assumes the dialog's custom view is the EditText itself.
   */
  private static EditText field(AlertDialog dialog) {
    return (EditText) shadowOf(dialog).getView();
  }

  @Test
  public void launchLoadsSavedAddressOrFallsBackToLiveServer() {
    // Null must come first because stored values persist across launches within one test. Blank
    // and unrecognised saved addresses both fall back to LIVE.
    assertEquals(LIVE, launch(null));
    assertEquals(LIVE, launch("  "));
    assertEquals(LIVE, launch("https://legacy.portal.example"));
    assertEquals(LOCAL, launch(LOCAL));
  }

  @Test
  public void gearConnectSavesAndLoadsAnAddressWithScheme() {
    launch(null);
    AlertDialog dialog = openGear();
    // The surrounding spaces are trimmed before the address is saved and loaded.
    field(dialog).setText(" http://localhost:3000 ");
    press(dialog, AlertDialog.BUTTON_POSITIVE);
    assertEquals("http://localhost:3000", prefs().getString("server_url", null));
    assertEquals("http://localhost:3000", shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void gearRefusesAnAddressWithoutScheme() {
    launch(null);
    for (String typed : new String[]{ "portal.example", "" }) {
      AlertDialog dialog = openGear();
      field(dialog).setText(typed);
      press(dialog, AlertDialog.BUTTON_POSITIVE);
      assertTrue(ShadowToast.getTextOfLatestToast().contains("https://"));
    }
    // After both refusals nothing is stored and the page stays on LIVE.
    assertNull(prefs().getString("server_url", null));
    assertEquals(LIVE, shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void gearLocalModeSavesLocalOriginAndPrefillsLiveAddress() {
    launch("http://localhost:3000");
    AlertDialog dialog = openGear();
    assertEquals("http://localhost:3000", field(dialog).getText().toString());
    // The neutral button switches to local mode.
    press(dialog, AlertDialog.BUTTON_NEUTRAL);
    assertEquals(LOCAL, prefs().getString("server_url", null));
    assertEquals(LOCAL, shadowOf(webView).getLastLoadedUrl());
    // Once the saved address is the local origin, reopening the dialog prefills LIVE instead.
    assertEquals(LIVE, field(openGear()).getText().toString());
  }

  @Test
  public void localBookingPageCarriesSlugBranding() throws Exception {
    launch(LOCAL);
    WebResourceResponse known = local("b/king-cuts/services");
    assertEquals(200, known.getStatusCode());
    assertEquals("text/html", known.getMimeType());
    String html = body(known);
    assertTrue(html.contains(ENGINE_AFTER_HEAD));
    assertTrue(html.contains("<title>ברברשופ לדוגמה</title>"));
    assertTrue(html.contains("data-theme=\"obsidian_gold\""));
    assertTrue(html.contains("content=\"#f59e0b\""));
    assertTrue(html.contains("/b/king-cuts/manifest.webmanifest"));
    assertTrue(html.contains("lang=\"he\" dir=\"rtl\""));

    // A different slug gets another theme and colour, and the dot in some.shop is dropped in its
    // asset path, giving /b/someshop/icon.png.
    String other = body(local("b/some.shop"));
    assertTrue(other.contains("data-theme=\"royal_crystal\""));
    assertTrue(other.contains("content=\"#38bdf8\""));
    assertTrue(other.contains("/b/someshop/icon.png"));
  }

  @Test
  public void localPageRoutesInjectEngineAndUnknownRoutesAnswerJson404() throws Exception {
    launch(LOCAL);
    // The empty path is the root, and deeper paths under superadmin and pay are page routes too.
    for (String path : new String[]{ "", "studio", "superadmin/x", "join", "simulator", "pay/demo" }) {
      WebResourceResponse r = local(path);
      assertEquals(path, 200, r.getStatusCode());
      assertTrue(path, body(r).contains(ENGINE_AFTER_HEAD));
    }
    // Matching is by whole segment: studios fails although studio works, and a bare pay fails
    // although pay/demo works.
    for (String path : new String[]{ "studios", "pay", "nothing" }) {
      WebResourceResponse r = local(path);
      assertEquals(404, r.getStatusCode());
      assertEquals("{\"error\":\"LOCAL_ROUTE_NOT_FOUND\"}", body(r));
    }
  }

  @Test
  public void localSharedAssetsServiceWorkerIconAndManifest() throws Exception {
    launch(LOCAL);
    WebResourceResponse engine = local("shared/local-demo-engine.js");
    assertEquals(200, engine.getStatusCode());
    assertEquals("application/javascript", engine.getMimeType());
    assertTrue(body(engine).contains("register('/sw.js')"));
    // Only known shared files are served; others get a 404.
    assertEquals(404, local("shared/missing.js").getStatusCode());

    WebResourceResponse sw = local("sw.js");
    assertEquals("application/javascript", sw.getMimeType());
    assertTrue(body(sw).contains("skipWaiting"));

    // Any slug's icon is served from the bundled default icon asset, and the bytes are compared in
    // full.
    WebResourceResponse icon = local("b/any/icon.png");
    assertEquals("image/png", icon.getMimeType());
    assertArrayEquals(activity.getAssets().open("www/icons/default.png").readAllBytes(), icon.getData().readAllBytes());
    // A relative icon or manifest on /b/<slug> without a trailing slash resolves directly under /b/.
    assertEquals("image/png", local("b/icon.png").getMimeType());
    assertTrue(body(local("b/manifest.webmanifest")).contains("\"start_url\":\"/b/\""));

    // For a slug path the manifest start_url is that path without a trailing slash.
    WebResourceResponse manifest = local("b/demo-law/manifest.webmanifest");
    assertEquals("application/manifest+json", manifest.getMimeType());
    assertTrue(body(manifest).contains("\"start_url\":\"/b/demo-law\""));
  }

  @Test
  public void localGuardForbidsTraversalAndOtherHostsGoToNetwork() throws Exception {
    launch(LOCAL);
    // A parent-directory segment is refused with 403 even under the shared prefix.
    assertEquals(403, local("shared/../secret").getStatusCode());
    // Null from the interceptor leaves requests to other hosts to the WebView's own network
    // loading.
    assertNull(client().shouldInterceptRequest(webView, request(LIVE + "/app.js", false)));
  }

  @Test
  public void externalLinksOpenOtherAppsAndOnlyWebSchemesStay() {
    launch(null);
    ShadowActivity sa = shadowOf(activity);
    // Phone, mail and links to another https host each return true and start an ACTION_VIEW intent
    // for the same URI.
    for (String url : new String[]{ "tel:+972500000000", "mailto:a@b.example", "https://wa.me/972500000000" }) {
      assertTrue(url, client().shouldOverrideUrlLoading(webView, request(url, true)));
      Intent started = sa.getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, started.getAction());
      assertEquals(Uri.parse(url), started.getData());
    }
    // Pages on the LIVE host stay in the WebView.
    assertFalse(client().shouldOverrideUrlLoading(webView, request(LIVE + "/b/x", true)));
    // The intent scheme is consumed but opens nothing, as the empty started-activity queue on the
    // next line shows.
    assertTrue(client().shouldOverrideUrlLoading(webView, request("intent://x#Intent;end", true)));
    assertNull(sa.getNextStartedActivity());
  }

  @Test
  public void mainFrameErrorOnServerShowsOfflineLauncher() {
    launch("http://localhost:3000");
    // A subresource error and an error on the local origin both leave the page as it is.
    client().onReceivedError(webView, request(LIVE + "/logo.png", false), null);
    client().onReceivedError(webView, request(LOCAL + "x", true), null);
    assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());

    // A main-frame error on the saved server replaces the page through loadDataWithBaseURL with
    // HTML showing that address and a link to the local origin.
    client().onReceivedError(webView, request("http://localhost:3000/", true), null);
    String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
    assertTrue(html.contains("<code>http://localhost:3000</code>"));
    assertTrue(html.contains("location.href='" + LOCAL + "'"));
  }

  /**
   * The stub always asks for video capture and records whether it was granted, and with what, or
   * denied.
   */
  private static class Permission extends PermissionRequest {
    final String origin;
    String[] granted;
    boolean denied;
    Permission(String origin) { this.origin = origin; }
    public Uri getOrigin() { return Uri.parse(origin); }
    public String[] getResources() { return new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE }; }
    public void grant(String[] resources) { granted = resources; }
    public void deny() { denied = true; }
  }

  @Test
  public void mediaIsGrantedToAppOriginsOnly() {
    launch(LOCAL);
    Permission app = new Permission(LOCAL);
    chrome().onPermissionRequest(app);
    // The page waits for the system prompt and is granted only once the user allows.
    assertNull(app.granted);
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    // The camera and microphone request uses code 4002 and asks for both permissions together.
    assertEquals(4002, asked.requestCode);
    assertArrayEquals(new String[]{ Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO }, asked.requestedPermissions);
    // Granting at application level keeps the system permission state in line with the results
    // passed back on the next lines.
    shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
    int[] allowed = { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED };
    activity.onRequestPermissionsResult(4002, asked.requestedPermissions, allowed);
    assertArrayEquals(app.getResources(), app.granted);

    Permission refused = new Permission(LOCAL);
    // With audio refused, a mixed result on the same request code ends in a deny for the page.
    shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
    chrome().onPermissionRequest(refused);
    int[] denied = { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED };
    activity.onRequestPermissionsResult(4002, asked.requestedPermissions, denied);
    assertTrue(refused.denied);

    // A foreign origin is denied at once, without a system prompt or any result callback.
    Permission other = new Permission("https://other.example/");
    chrome().onPermissionRequest(other);
    assertTrue(other.denied);
    assertNull(other.granted);
  }

  /**
   * Stub parameters for a single-file image chooser; only createIntent feeds the picker intent.
   */
  private static class Chooser extends WebChromeClient.FileChooserParams {
    public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    public int getMode() { return MODE_OPEN; }
    public String[] getAcceptTypes() { return new String[]{ "image/*" }; }
    public boolean isCaptureEnabled() { return false; }
    public CharSequence getTitle() { return null; }
    public String getFilenameHint() { return null; }
  }

  @Test
  public void fileChooserResultReachesPageAndPendingChooserIsAnswered() {
    launch(null);
    List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>();
    ValueCallback<Uri[]> firstCb = first::add, secondCb = second::add;
    // Opening a second chooser while the first is pending answers the first callback with null, so
    // that page is not left waiting.
    assertTrue(chrome().onShowFileChooser(webView, firstCb, new Chooser()));
    assertTrue(chrome().onShowFileChooser(webView, secondCb, new Chooser()));
    assertEquals(1, first.size());
    assertNull(first.get(0));

    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    // The picker is started for result with code 4001.
    assertEquals(4001, started.requestCode);
    Uri picked = Uri.parse("content://media/picked/1");
    // The result goes through the activity's result handling and the shadow parseResult, which
    // wraps the picked URI into a one-element array.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
    assertArrayEquals(new Uri[]{ picked }, second.get(0));
  }

  @Test
  public void backGoesThroughHistoryThenFinishes() {
    launch(null);
    // With history, back calls goBack once and the activity stays open; without history it
    // finishes.
    shadowOf(webView).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(webView).setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}
