/*
 * Hands downloads from trusted URLs to the system download manager, carrying over the page's
 * cookies and user agent so that its separate request runs in the same session. Files are saved in
 * the app's external Downloads folder. Marketplace download ids are recorded for the activity's
 * sound handling.
 */
package tech.zenvario.app;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

public class DiscordianDownloadListener implements DownloadListener {
    private MainActivity activity;
    public DiscordianDownloadListener(MainActivity activity) { this.activity = activity; }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        if (activity == null) return;
        if (!activity.isTrustedUrl(url)) return;

        Uri uri = Uri.parse(url);

        DownloadManager.Request req = new DownloadManager.Request(uri);

        // Cookies are read for the download URL itself, not for the page that started it.
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) req.addRequestHeader("Cookie", cookies);
        if (userAgent != null) req.addRequestHeader("User-Agent", userAgent);
        if (mimeType != null) req.setMimeType(mimeType);

        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // The name comes from Content-Disposition when present, and otherwise from the URL and
        // MIME type.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        req.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, fileName);

        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = dm.enqueue(req);

        // Remember marketplace downloads so the sound can be applied later.
        if (url.startsWith("https://music-app.example/marketplace/download/")) {
            // Only the newest id is kept, so each marketplace download overwrites the previous
            // one.
            activity.getSharedPreferences("dr_sounds", Context.MODE_PRIVATE)
                    .edit()
                    .putLong("last_market_download_id", id)
                    .apply();
        }
        Toast.makeText(activity, "Download started", Toast.LENGTH_SHORT).show();
    }
}
