/*
 * Sets up what every test shares. JUnit makes a new instance per test, so each test gets a freshly
 * built and resumed MainActivity, and its WebView, chrome client, notification manager and media
 * session are reached through Robolectric shadows and reflection. Tests play the page by sending
 * titles through the chrome client and read results back from these fields.
 */
package tech.zenvario.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

/** Starts MainActivity as Android does and reaches the WebView and the clients it attached. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * setup() runs create, start and resume, so the first page load and the notification
     * permission request have already happened when a test begins.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    /**
     * Relies on the WebView being the first child of the content view; a wrapper layout around it
     * would break every test.
     */
    final WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    /**
     * The cast holds only while ScriptRecordingWebView is the shadow in use for WebView.
     */
    final ScriptRecordingWebView page = Shadow.extract(webView);
    final WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
    final NotificationManager notifications = activity.getSystemService(NotificationManager.class);
    final ShadowNotificationManager shadowNotifications = shadowOf(notifications);
    /**
     * Looked up by field name, so renaming mediaSession in MainActivity breaks this lookup.
     */
    final MediaSession session = ReflectionHelpers.getField(activity, "mediaSession");

    /** The state the activity last set on its session. */
    int state() {
        // Reads the state through the framework session's internal field mPlaybackState, by name.
        return ((PlaybackState) ReflectionHelpers.getField(session, "mPlaybackState")).getState();
    }

    /** Plays the page's part: an injected script sets document.title. */
    void title(String title) { chrome.onReceivedTitle(webView, title); }
}
