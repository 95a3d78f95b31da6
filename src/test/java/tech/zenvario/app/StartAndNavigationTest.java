/*
 * Checks the state right after start and the navigation rules. The trusted site is loaded with
 * JavaScript and DOM storage on and file and content access off. The app's own clients and
 * listener are attached, the media session is active but paused, and notification permission is
 * requested. The tests then check which links stay in the WebView and which leave, and that back
 * walks page history before closing.
 */
package tech.zenvario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.session.PlaybackState;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import org.junit.Test;

public class StartAndNavigationTest extends AppTest {
    @Test
    public void startLoadsTheSiteWithItsClientsAndSession() {
        assertEquals("https://music-app.example", shadowOf(webView).getLastLoadedUrl());
        // The application icon resource must resolve.
        assertNotNull(activity.getDrawable(activity.getApplicationInfo().icon));
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
        assertTrue(shadowOf(webView).getWebViewClient() instanceof DiscordianTrustedWebViewClient);
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof DiscordianChromeClient);
        assertTrue(shadowOf(webView).getDownloadListener() instanceof DiscordianDownloadListener);
        assertTrue(session.isActive());
        // Nothing is playing yet, so the session starts paused.
        assertEquals(PlaybackState.STATE_PAUSED, state());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void onlyTrustedLinksStayAndOnlyHttpsLinksLeave() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        shadowOf(activity).getNextStartedActivity(); // the POST_NOTIFICATIONS request
        // False keeps a trusted subdomain link in the WebView and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://cdn.music-app.example/a"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An untrusted https link is handed to another app as ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/b"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://elsewhere.example/b", view.getDataString());

        // http and intent: links are blocked too: true stops the load, and no activity is started
        // for them.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://music-app.example/c"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://music-app.example/e"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backWalksHistoryThenLeaves() {
        shadowOf(webView).pushEntryToHistory("https://music-app.example");
        shadowOf(webView).pushEntryToHistory("https://music-app.example/messages");
        // With two history entries, back returns to the earlier page and the activity stays open.
        activity.onBackPressed();
        assertEquals("https://music-app.example", webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // With no history left, back finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
