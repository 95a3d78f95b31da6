/*
 * Routes each link the page follows: the activity's trust check decides whether the WebView loads
 * it or the activity opens it elsewhere.
 */
package tech.zenvario.app;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class DiscordianTrustedWebViewClient extends WebViewClient {
    private MainActivity activity;
    public DiscordianTrustedWebViewClient(MainActivity activity) { this.activity = activity; }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Trusted links load in the WebView; any other link goes to openExternalUrl, which drops
        // every scheme but https. From API 24 the WebResourceRequest form calls this one.
        if (activity.isTrustedUrl(url)) return false;
        activity.openExternalUrl(url);
        // True tells the WebView the link is handled, so it never loads it, even when
        // openExternalUrl drops it.
        return true;
    }
}
