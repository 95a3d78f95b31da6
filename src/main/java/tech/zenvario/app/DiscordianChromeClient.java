/*
 * Routes WebView events to the activity. Permission requests are filtered by origin before the
 * activity sees them, page titles from trusted URLs act as a command channel into the app, and
 * file chooser requests are delegated. Every handler works through the activity passed to the
 * constructor.
 */
package tech.zenvario.app;

import android.media.RingtoneManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class DiscordianChromeClient extends WebChromeClient {
    private MainActivity activity;
    public DiscordianChromeClient(MainActivity activity) { this.activity = activity; }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Only https origins whose host is music-app.example or ends in .music-app.example reach
        // the activity; a null origin, scheme or host is denied.
        Uri origin = request.getOrigin();

        boolean allow = false;

        if (origin != null) {
            String scheme = origin.getScheme();
            String host = origin.getHost();

            if ("https".equals(scheme) && host != null) {
                // The leading dot stops look-alike hosts such as xmusic-app.example from matching.
                allow = host.equals("music-app.example")
                        || host.endsWith(".music-app.example");
            }
        }

        if (!allow) {
            request.deny();
            return;
        }

        // Approved requests are neither granted nor denied here, so the activity is left to answer
        // them.
        activity.handleWebPermissionRequest(request);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);

        // A trust check needs both the activity and the URL now loaded in the view, so either
        // being null ends handling.
        if (activity == null || view == null) return;

        String url = view.getUrl();
        // Trust is judged by the view's current URL, not by the title. The sound and cloud UI are
        // installed again on every title change from a trusted page, even when the title is null.
        if (!activity.isTrustedUrl(url)) return;
        activity.installSoundsUi();
        activity.installCloudUi();
        if (title == null) return;

        // The trusted page sends commands to the app through its title.
        if (title.startsWith("DREXTERNAL:")) {
            String target = title.substring("DREXTERNAL:".length());
            if (activity != null) activity.openExternalUrl(target);
            return;
        }

        if (title.startsWith("DRMSG:")) {
            String previewText = title.substring("DRMSG:".length());
            if (activity != null) activity.showMessageNotification(previewText);
            return;
        }

        if (title.startsWith("DRCALL:")) {
            String previewText = title.substring("DRCALL:".length());
            if (activity != null) activity.showCallNotification(previewText);
            return;
        }

        // The clear command takes no argument, so it must match the whole title.
        if (title.equals("DRCALLCLEAR")) {
            if (activity != null) activity.hideCallNotification();
            return;
        }

        // Sound commands match only the exact title.
        if (title.equals("DRSOUND:CALL_LAST")) { activity.applyLastMarketplaceSound(RingtoneManager.TYPE_RINGTONE); return; }
        // Ringtone types act on call sounds and notification types on message sounds. SHOW passes
        // false as the privacy flag and HIDE passes true.
        if (title.equals("DRSOUND:CALL_PICK")) { activity.openSoundPicker(RingtoneManager.TYPE_RINGTONE); return; }
        if (title.equals("DRSOUND:MSG_LAST")) { activity.applyLastMarketplaceSound(RingtoneManager.TYPE_NOTIFICATION); return; }
        if (title.equals("DRSOUND:MSG_PICK")) { activity.openSoundPicker(RingtoneManager.TYPE_NOTIFICATION); return; }
        if (title.equals("DRSOUND:CALL_RESET")) { activity.resetSoundSelection(RingtoneManager.TYPE_RINGTONE); return; }
        if (title.equals("DRSOUND:MSG_RESET")) { activity.resetSoundSelection(RingtoneManager.TYPE_NOTIFICATION); return; }
        if (title.equals("DRSOUND:CALL_SHOW")) { activity.setSoundPrivacy(RingtoneManager.TYPE_RINGTONE, false); return; }
        if (title.equals("DRSOUND:CALL_HIDE")) { activity.setSoundPrivacy(RingtoneManager.TYPE_RINGTONE, true); return; }
        if (title.equals("DRSOUND:MSG_SHOW")) { activity.setSoundPrivacy(RingtoneManager.TYPE_NOTIFICATION, false); return; }
        // A title that matches no command, such as an ordinary page title, falls through and
        // changes nothing.
        if (title.equals("DRSOUND:MSG_HIDE")) { activity.setSoundPrivacy(RingtoneManager.TYPE_NOTIFICATION, true); return; }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Returning true tells the WebView that the chooser is handled and that the result will
        // arrive through filePathCallback, which the activity now holds.
        activity.openFileChooser(filePathCallback);
        return true;
    }
}
