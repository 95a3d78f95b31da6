/*
 * Drives the page-to-app channel. The page sets its document title to a command such as DRCALL:,
 * DRMSG:, DREXTERNAL: or DRSOUND:. These tests send such titles through the chrome client and
 * check the notifications, intents, toasts, saved preferences and scripts that follow. They also
 * cover the file chooser callback, notification action intents coming back through onNewIntent,
 * and the rule that titles are ignored once the WebView is on an untrusted page.
 */
package tech.zenvario.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.ValueCallback;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class PageCommandsTest extends AppTest {
    { shadowOf(activity).clearNextStartedActivities(); } // the POST_NOTIFICATIONS request

    /**
     * Gives the intent a PendingIntent would deliver, as Robolectric saved it.
     */
    private Intent sent(PendingIntent pending) { return shadowOf(pending).getSavedIntent(); }

    /**
     * Gives the channel of a posted notification. It throws if that notification is not posted, so
     * call it only after the title that posts it.
     */
    private NotificationChannel channelOf(int notification) {
        return notifications.getNotificationChannel(shadowNotifications.getNotification(notification).getChannelId());
    }

    @Test
    public void fileChooserHandsThePickedUrisOrNullToThePage() {
        List<Uri[]> answers = new ArrayList<>();
        // Each answer the page would get is appended, so the list shows how many times the
        // callback ran and with what.
        ValueCallback<Uri[]> callback = answers::add;
        assertTrue(chrome.onShowFileChooser(webView, callback, null));
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("*/*", content.getType());
        // The chooser wraps a GET_CONTENT intent for any type, with multi-select allowed.
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri a = Uri.parse("content://files/a"), b = Uri.parse("content://files/b");
        Intent picked = new Intent();
        picked.setClipData(new ClipData("picked", new String[]{"*/*"}, new ClipData.Item(a)));
        picked.getClipData().addItem(new ClipData.Item(b));
        // Two clip items come back as both URIs in order, through the stub parseResult.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{a, b}, answers.get(0));

        chrome.onShowFileChooser(webView, callback, null);
        chrome.onShowFileChooser(webView, callback, null);
        assertNull(answers.get(1)); // the pending chooser is answered before the second opens
        // A cancelled chooser answers null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));
        // Three calls in all: no callback is answered twice or left unanswered.
        assertEquals(3, answers.size());
    }

    @Test
    public void externalTitleOpensOnlyHttpsInAnotherApp() {
        // An https target opens as ACTION_VIEW in another app.
        title("DREXTERNAL:https://drive.example/scan");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://drive.example/scan", view.getDataString());
        // A javascript: target starts nothing.
        title("DREXTERNAL:javascript:alert(1)");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void messageTitlePostsTheMessageNotification() {
        title("DRMSG:Ada: hello");
        // 4343 is the message notification id; the text after DRMSG: becomes its body.
        Notification message = shadowNotifications.getNotification(4343);
        assertEquals("Ada: hello", message.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("discordian_messages", message.getChannelId());
        // Private visibility keeps the message text off a secure lock screen.
        assertEquals(Notification.VISIBILITY_PRIVATE, message.visibility);
    }

    @Test
    public void callTitlePostsTheCallAndItsActionsClearIt() {
        title("DRCALL:Ada");
        // The text after DRCALL: becomes the title, and the notification is ongoing.
        Notification call = shadowNotifications.getNotification(4444);
        assertEquals("Ada", call.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue((call.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Answer and decline are read from the extras a call-style notification keeps, and each
        // PendingIntent carries its own app action.
        Intent answer = sent(call.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class));
        assertEquals("tech.zenvario.app.CALL_ANSWER", answer.getAction());
        Intent decline = sent(call.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class));
        assertEquals("tech.zenvario.app.CALL_DISMISS", decline.getAction());
        Intent open = sent(call.contentIntent);
        assertEquals("tech.zenvario.app.CALL_OPEN", open.getAction());

        page.scripts.clear();
        // Answering removes the notification and sends the page a script that makes a POST
        // request.
        controller.newIntent(answer);
        assertNull(shadowNotifications.getNotification(4444));
        assertTrue(page.handed("method:'POST'"));

        title("DRCALL:Ada");
        // Each case first posts the call again, since every path removes it.
        controller.newIntent(decline);
        assertNull(shadowNotifications.getNotification(4444));

        title("DRCALL:Ada");
        // DRCALLCLEAR lets the page itself remove the call.
        title("DRCALLCLEAR");
        assertNull(shadowNotifications.getNotification(4444));

        title("DRCALL:Ada");
        controller.newIntent(open);
        assertNull(shadowNotifications.getNotification(4444));
        // Opening also loads the messages page in the WebView.
        assertEquals("https://music-app.example/messages", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void soundCommandsChooseTonesAndPrivacy() {
        // CALL_PICK opens a document picker for audio, and the pick comes back as an activity
        // result.
        title("DRSOUND:CALL_PICK");
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("audio/*", picker.intent.getType());
        Uri ringtone = Uri.parse("content://com.android.providers.media.documents/document/audio%3A7");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(ringtone));
        assertEquals("DR call ringtone selected", ShadowToast.getTextOfLatestToast());
        // The app keeps a persisted permission on the chosen tone so it still works later.
        assertEquals(ringtone, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        title("DRCALL:Ada");
        // The next call notification uses a channel whose sound is the picked tone.
        assertEquals(ringtone, channelOf(4444).getSound());

        // CALL_HIDE makes later call channels private on the lock screen.
        title("DRSOUND:CALL_HIDE");
        title("DRCALL:Ada");
        assertEquals(Notification.VISIBILITY_PRIVATE, channelOf(4444).getLockscreenVisibility());

        // CALL_RESET returns the call channel to the system default ringtone.
        title("DRSOUND:CALL_RESET");
        assertEquals("Call ringtone reset to phone default", ShadowToast.getTextOfLatestToast());
        title("DRCALL:Ada");
        assertEquals(Settings.System.DEFAULT_RINGTONE_URI, channelOf(4444).getSound());

        title("DRSOUND:MSG_LAST");
        // MSG_LAST with no finished marketplace download only shows a toast.
        assertEquals("Store tone download is not finished yet", ShadowToast.getTextOfLatestToast());
        // A marketplace download from the trusted host goes to DownloadManager, and its id is kept
        // in dr_sounds.
        shadowOf(webView).getDownloadListener().onDownloadStart(
                "https://music-app.example/marketplace/download/9", "TestAgent", null, "audio/mpeg", 10);
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        long id = activity.getSharedPreferences("dr_sounds", Context.MODE_PRIVATE).getLong("last_market_download_id", -1);
        // Marks the download done, so MSG_LAST can take its file as the message tone.
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        title("DRSOUND:MSG_LAST");
        assertEquals("DR message tone selected", ShadowToast.getTextOfLatestToast());
        title("DRMSG:hi");
        // The message channel's sound is the downloaded file's URI.
        assertEquals(downloads.getUriForDownloadedFile(id), channelOf(4343).getSound());
    }

    @Test
    public void trustedTitleChangeInjectsBothPanelsAndUntrustedTitlesDoNothing() {
        // Any title change on the trusted site injects the sounds panel and a link that sends a
        // DREXTERNAL title for the cloud drive page.
        title("Marketplace");
        assertTrue(page.handed("drSoundsPanel"));
        assertTrue(page.handed("'DREXTERNAL:https://music-app.example/meta-ai/cloud-drive'"));

        // After this load the WebView is on an untrusted page.
        webView.loadUrl("https://elsewhere.example/");
        page.scripts.clear();
        title("DRCALL:Ada");
        title("DRSOUND:CALL_HIDE");
        // On that page, command titles send no script, post nothing and save no preference.
        assertTrue(page.scripts.isEmpty());
        assertNull(shadowNotifications.getNotification(4444));
        assertFalse(activity.getSharedPreferences("dr_sounds", Context.MODE_PRIVATE).contains("call_hide"));
    }
}
