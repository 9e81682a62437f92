// The start: launches MainActivity under Robolectric as the launcher icon does and prints what the
// WebView loaded. Run by README's start command; not part of the test suite.
package app.dalbevio.portal;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    FrameLayout root = activity.findViewById(android.R.id.content);
    WebView webView = (WebView) ((FrameLayout) root.getChildAt(0)).getChildAt(0);
    System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
  }
}
