/*
 * Checks how the chrome client answers a site's camera and microphone request and how the download
 * listener handles files. Requests from the trusted host or its subdomains are granted at once
 * when the app holds both permissions, or after the system dialog grants them. They are denied
 * when the dialog refuses or the origin is another host. Downloads from the trusted host go to
 * DownloadManager with the page's cookie and user agent, and the id is saved in the dr_sounds
 * preferences.
 */
package tech.zenvario.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class SitePermissionAndDownloadTest extends AppTest {
    private static final String[] CAMERA_AND_MIC = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    /** Plays the WebView's part: records the one answer a request gets. */
    private static class Request extends PermissionRequest {
        /**
         * These fields stay null or false until the client answers, so the asserts can tell no
         * answer from a denial.
         */
        final Uri origin;
        String[] granted;
        boolean denied;
        Request(String origin) { this.origin = Uri.parse(origin); }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    /** Plays the system's permission dialog: answers the request that is open. */
    private void answerPermissionDialog() {
        // Delivers the result of the open permission dialog to the activity; whether the site ends
        // up granted follows from what the test granted beforehand.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
    }

    @Test
    public void siteCameraAndMicAreGrantedWhenHeldOrAllowedOtherOriginsDenied() {
        answerPermissionDialog(); // POST_NOTIFICATIONS, asked at start
        // The first request to the trusted host, with neither permission held, asks the system
        // under request code 6203 and leaves the site waiting.
        Request asked = new Request("https://music-app.example");
        chrome.onPermissionRequest(asked);
        assertEquals(6203, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(asked.granted);
        // Granting before the dialog answers makes the site receive exactly the resources it asked
        // for.
        shadowOf(activity).grantPermissions(CAMERA_AND_MIC);
        answerPermissionDialog();
        assertArrayEquals(asked.getResources(), asked.granted);

        // A subdomain counts as trusted, and with both permissions already held it is granted
        // without a dialog.
        Request held = new Request("https://live.music-app.example");
        chrome.onPermissionRequest(held);
        assertArrayEquals(held.getResources(), held.granted);

        // A host that ends with the trusted name but is neither it nor a subdomain of it is denied
        // at once.
        Request lookAlike = new Request("https://xmusic-app.example");
        chrome.onPermissionRequest(lookAlike);
        assertTrue(lookAlike.denied);
        assertNull(lookAlike.granted);
    }

    @Test
    public void refusedPermissionDeniesTheSiteRequest() {
        answerPermissionDialog();
        Request asked = new Request("https://music-app.example");
        chrome.onPermissionRequest(asked);
        // The request is still waiting while the dialog is open; the denial comes only with its
        // answer.
        assertFalse(asked.denied);
        answerPermissionDialog();
        assertTrue(asked.denied);
        assertNull(asked.granted);
    }

    @Test
    public void siteDownloadGoesToDownloadManagerAndMarketplaceIdIsKept() {
        String url = "https://music-app.example/marketplace/download/42";
        // Set so the test can see the listener copy the page's cookie onto the request.
        CookieManager.getInstance().setCookie(url, "sid=abc");
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "TestAgent", null, "audio/mpeg", 10);

        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = shadowOf(dm);
        assertEquals(1, shadowDm.getRequestCount());
        // The listener saves the request's id under last_market_download_id, which MSG_LAST reads
        // later.
        long id = activity.getSharedPreferences("dr_sounds", Context.MODE_PRIVATE).getLong("last_market_download_id", -1);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowDm.getRequest(id));
        List<Pair<String, String>> headers = request.getRequestHeaders();
        assertTrue(headers.contains(Pair.create("Cookie", "sid=abc")));
        assertTrue(headers.contains(Pair.create("User-Agent", "TestAgent")));
        // The file goes to the app's own external Downloads folder.
        assertTrue(request.getDestination().getPath()
                .startsWith(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath()));
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());

        // A download from another host starts no request, so the count stays at one.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://elsewhere.example/f.mp3", "TestAgent", null, "audio/mpeg", 10);
        assertEquals(1, shadowDm.getRequestCount());
    }
}
