/*
 * Stand-in for the host: on a phone the system WebView answers
 * WebChromeClient.FileChooserParams.parseResult, and Robolectric has no system WebView. This
 * Robolectric shadow gives the picked URIs (the intent's clip data, else its data) on RESULT_OK
 * and null otherwise. Registered for every test in src/test/resources/robolectric.properties.
 */
package tech.zenvario.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK || intent == null) return null;
        ClipData clip = intent.getClipData();
        if (clip == null) return intent.getData() == null ? null : new Uri[]{intent.getData()};
        Uri[] uris = new Uri[clip.getItemCount()];
        for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
        return uris;
    }
}
