/*
 * Records every evaluateJavascript call so tests can ask whether any script so far held a given
 * text; tests clear the list to look only at later calls.
 */
package tech.zenvario.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script handed to the WebView, where ShadowWebView keeps only the last. */
@Implements(WebView.class)
public class ScriptRecordingWebView extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        // Passing the call on keeps ShadowWebView's own handling of it.
        super.evaluateJavascript(script, callback);
    }

    boolean handed(String part) {
        // Does a plain substring test over every recorded script.
        return scripts.stream().anyMatch(s -> s.contains(part));
    }
}
