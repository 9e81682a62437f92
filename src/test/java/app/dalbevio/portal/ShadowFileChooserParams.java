// Test-only shadow: under Robolectric FileChooserParams.parseResult needs a WebView provider that is
// absent, so this answers it from the picker's result as the host would.
package app.dalbevio.portal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
  @Implementation
  protected static Uri[] parseResult(int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
    return new Uri[]{ data.getData() };
  }
}
