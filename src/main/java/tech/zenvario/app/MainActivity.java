/*
 * Runs a web app inside one full-screen WebView and connects it to Android media controls,
 * notifications and tone settings. onCreate sets up the WebView, the media session and the
 * notification manager. onPause shows a media notification and injects JavaScript polls that check
 * the site for unread calls and messages; onResume removes both again. Injected scripts report
 * back only by briefly setting document.title to a prefixed value such as DRCALL:, DRMSG:,
 * DRSOUND: or DREXTERNAL:, while notification buttons come back here as intents handled in
 * onNewIntent. Tone and lock-screen choices live in the "dr_sounds" preferences and are turned
 * into notification channels whose ids encode those choices.
 */
package tech.zenvario.app;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

public class MainActivity extends Activity {
    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on these three and
     * hands any other code to the superclass.
     */
    private static final int FILE_CHOOSER_REQUEST = 5173;
    private static final int CALL_SOUND_REQUEST = 5274;
    private static final int MESSAGE_SOUND_REQUEST = 5275;
    /**
     * Channel for the low-importance media-controls notification; call and message channels get
     * ids computed at runtime instead.
     */
    private static final String CHANNEL_ID = "discordian_media";

    private WebView webView;
    /**
     * File chooser callback still waiting for its answer. At most one is held; onActivityResult
     * answers it and clears it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Created in setupMediaSession and released in onDestroy; setPlaybackState and
     * showMediaNotification skip their work while it is null.
     */
    private MediaSession mediaSession;
    /**
     * Assigned only in setupMediaSession, so every show, hide and channel method depends on
     * onCreate having run that first.
     */
    private NotificationManager notificationManager;

    /**
     * Builds the WebView, configures it and the audio, media and cookie state, then loads the
     * site's start page. The notification permission is requested last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        setContentView(webView);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets play() from injected scripts start media without a user gesture, which mediaPlay
        // and the notification buttons depend on.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // File and content access, script-opened windows and multiple windows are all turned off,
        // so navigation stays inside this single WebView.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Focus is requested with no listener, so focus changes are never reported back; onDestroy
        // abandons it.
        if (audioManager != null) audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Must run before anything posts a notification, because it is where notificationManager
        // gets assigned.
        setupMediaSession();

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are refused; the first-party session cookie is what the injected
        // fetch calls send with credentials 'same-origin'.
        cookieManager.setAcceptThirdPartyCookies(webView, false);

        webView.setWebViewClient(new DiscordianTrustedWebViewClient(this));
        webView.setWebChromeClient(new DiscordianChromeClient(this));
        webView.setDownloadListener(new DiscordianDownloadListener(this));

        webView.loadUrl("https://music-app.example");

        // POST_NOTIFICATIONS is a runtime permission only from API 33. Its result code 6204 is not
        // matched in onRequestPermissionsResult, so it goes to the superclass.
        if (Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 6204);
            }
        }
    }

    /**
     * Starts a system picker for any file type, with multiple selection allowed. An earlier
     * callback that is still pending is answered with null first, which cancels it so the WebView
     * can ask again. The new callback is answered in onActivityResult.
     */
    public void openFileChooser(ValueCallback<Uri[]> callback) {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }
        filePathCallback = callback;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        startActivityForResult(Intent.createChooser(intent, "Choose file"), FILE_CHOOSER_REQUEST);
    }

    /**
     * Accepts only https URLs whose host is the site's own domain or a subdomain of it. The suffix
     * check includes the leading dot, so a host that merely ends with the same letters but lacks
     * that dot is rejected. Null input, an unparsable URL or a missing host all return false.
     */
    public boolean isTrustedUrl(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        if (uri == null) return false;
        if (!"https".equals(uri.getScheme())) return false;
        String host = uri.getHost();
        if (host == null) return false;
        return host.equals("music-app.example") || host.endsWith(".music-app.example");
    }

    /**
     * Hands https URLs to whatever app handles ACTION_VIEW. Null input and any other scheme return
     * silently without starting anything.
     */
    public void openExternalUrl(String url) {
        if (url == null) return;
        Uri uri = Uri.parse(url);
        if (uri == null) return;
        if (!"https".equals(uri.getScheme())) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivity(intent);
    }

  /**
   * Reacts to an Answer tap without native networking. The script fetches the page of unread call
   * notifications with the session cookie and parses the HTML. It finds the first unread item's
   * form whose action contains /notifications/ and ends in /open, POSTs it, and navigates to the
   * final redirected URL. A missing form, any network error or an empty response URL falls back to
   * /messages.
   */
  public void answerIncomingCall() {
      if (webView == null) return;
      String js =
          "(function(){"
          + "fetch('/notifications?type=call&unread=1',{credentials:'same-origin',cache:'no-store'})"
          + ".then(function(r){return r.text();})"
          + ".then(function(t){"
          + "var d=new DOMParser().parseFromString(t,'text/html');"
          + "var n=d.querySelector('.notification-item.unread');"
          + "var f=n&&n.querySelector('form[action*=\"/notifications/\"][action$=\"/open\"]');"
          + "if(!f){location.href='/messages';return;}"
          + "fetch(f.action,{method:'POST',credentials:'same-origin',redirect:'follow'})"
          + ".then(function(r){location.href=r.url||'/messages';})"
          + ".catch(function(){location.href='/messages';});"
          + "})"
          + ".catch(function(){location.href='/messages';});"
          + "})();";
      webView.evaluateJavascript(js, null);
  }

  /**
   * Adds a panel only on the cloud-drive path, and only once, since the element id doubles as the
   * guard. The panel goes after the first hero, panel or main element, else after body. Its button
   * sets a DREXTERNAL: title naming that same page and restores the old title after 300 ms unless
   * something else changed it first.
   */
  public void installCloudUi() {
      if (webView == null) return;
      String js =
          "(function(){"
          + "if(location.pathname!=='/meta-ai/cloud-drive'||document.getElementById('drAndroidCloudBrowser'))return;"
          + "var host=document.querySelector('.hero,.card.panel,main')||document.body;if(!host)return;"
          + "var box=document.createElement('div');box.id='drAndroidCloudBrowser';"
          + "box.className='card panel';box.style.cssText='border:1px solid #8f21ff;margin:10px 0;padding:12px';"
          + "box.innerHTML='<strong>ANDROID CLOUD SCAN</strong><p style=\"margin:6px 0 10px;opacity:.85\">"
          + "Google authorization opens in your phone browser so Google credentials and Drive tokens are never handled by the embedded app window.</p>"
          + "<button id=\"drAndroidCloudOpen\" type=\"button\">OPEN CLOUD SCAN IN BROWSER</button>';"
          + "host.insertAdjacentElement('afterend',box);"
          + "document.getElementById('drAndroidCloudOpen').onclick=function(){"
          + "var old=document.title;document.title="
          + "'DREXTERNAL:https://music-app.example/meta-ai/cloud-drive';"
          + "setTimeout(function(){if(document.title.indexOf('DREXTERNAL:')===0)document.title=old;},300);"
          + "};"
          + "})();";
      webView.evaluateJavascript(js, null);
  }

  /**
   * Set in onCreate and used again in onDestroy to give up audio focus.
   */
  private AudioManager audioManager;

  /**
   * Creates the media channel on API 26 and later, then creates an active session that starts in
   * the paused state. Called once from onCreate; calling it again would create a second session.
   */
  public void setupMediaSession() {
      notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= 26) {
          NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Discordian Records Media", NotificationManager.IMPORTANCE_LOW);
          notificationManager.createNotificationChannel(channel);
      }

      mediaSession = new MediaSession(this, "Discordian Records");
      mediaSession.setCallback(new DiscordianMediaCallback(this));
      mediaSession.setActive(true);
      setPlaybackState(PlaybackState.STATE_PAUSED);
  }

  /**
   * Always advertises the same five transport actions; only the state varies, with position 0 and
   * normal speed. Before the session exists the built state is simply dropped.
   */
  public void setPlaybackState(int state) {
      PlaybackState.Builder builder = new PlaybackState.Builder();
      long actions = PlaybackState.ACTION_PLAY
              | PlaybackState.ACTION_PAUSE
              | PlaybackState.ACTION_PLAY_PAUSE
              | PlaybackState.ACTION_SKIP_TO_NEXT
              | PlaybackState.ACTION_SKIP_TO_PREVIOUS;
      builder.setActions(actions);
      builder.setState(state, 0, 1.0f);
      PlaybackState playbackState = builder.build();
      if (mediaSession != null) mediaSession.setPlaybackState(playbackState);
  }

  /**
   * Posts an ongoing media notification under id 4242 with four buttons. Each button re-launches
   * this activity with its own action and request code (1 to 4), so FLAG_UPDATE_CURRENT replaces
   * only that button's own PendingIntent. CLEAR_TOP with SINGLE_TOP delivers the intent to the
   * running instance's onNewIntent.
   */
  public void showMediaNotification() {
      if (notificationManager == null || mediaSession == null) return;

      Intent playIntent = new Intent("tech.zenvario.app.MEDIA_PLAY");
      playIntent.setClassName("tech.zenvario.app", "tech.zenvario.app.MainActivity");
      playIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      PendingIntent playPending = PendingIntent.getActivity(this, 1, playIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      Intent pauseIntent = new Intent("tech.zenvario.app.MEDIA_PAUSE");
      pauseIntent.setClassName("tech.zenvario.app", "tech.zenvario.app.MainActivity");
      pauseIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      PendingIntent pausePending = PendingIntent.getActivity(this, 2, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      Intent prevIntent = new Intent("tech.zenvario.app.MEDIA_PREVIOUS");
      prevIntent.setClassName("tech.zenvario.app", "tech.zenvario.app.MainActivity");
      prevIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      PendingIntent prevPending = PendingIntent.getActivity(this, 3, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      Intent nextIntent = new Intent("tech.zenvario.app.MEDIA_NEXT");
      nextIntent.setClassName("tech.zenvario.app", "tech.zenvario.app.MainActivity");
      nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      PendingIntent nextPending = PendingIntent.getActivity(this, 4, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      Notification.Builder builder = new Notification.Builder(this);
      builder.setSmallIcon(R.mipmap.ic_launcher);
      builder.setContentTitle("Discordian Records");
      builder.setContentText("Background media controls");
      builder.setOngoing(true);
      builder.setVisibility(Notification.VISIBILITY_PUBLIC);
      // Only API 26 and later know about channels; on older versions the builder has no channel to
      // set.
      if (Build.VERSION.SDK_INT >= 26) builder.setChannelId(CHANNEL_ID);

      builder.addAction(R.drawable.ic_media_previous, "Previous", prevPending);
      builder.addAction(R.drawable.ic_media_play, "Play", playPending);
      builder.addAction(R.drawable.ic_media_pause, "Pause", pausePending);
      builder.addAction(R.drawable.ic_media_next, "Next", nextPending);

      Notification.MediaStyle style = new Notification.MediaStyle();
      style.setMediaSession(mediaSession.getSessionToken());
      // Indices follow the addAction order above (Previous 0, Play 1, Pause 2, Next 3), so the
      // compact view shows Previous, Play and Next.
      style.setShowActionsInCompactView(0, 1, 3);
      builder.setStyle(style);

      // Reusing id 4242 updates the existing notification in place; hideMediaNotification cancels
      // the same id.
      notificationManager.notify(4242, builder.build());
  }

  public void hideMediaNotification() {
      if (notificationManager != null) notificationManager.cancel(4242);
  }


  /**
   * Posts the ringing call notification under id 4444. ensureCallSoundChannel runs first so the
   * channel carrying the chosen sound and lock-screen setting exists before it is referenced.
   * Answer, Dismiss and open use request codes 32, 33 and 31, and each comes back through
   * onNewIntent.
   */
  public void showCallNotification(String callerName) {
      if (notificationManager == null) return;
      String soundCallChannelId = ensureCallSoundChannel();

      Intent answerIntent = new Intent("tech.zenvario.app.CALL_ANSWER");
      answerIntent.setClassName("tech.zenvario.app", "tech.zenvario.app.MainActivity");
      answerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      PendingIntent answerPending = PendingIntent.getActivity(this, 32, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      Intent dismissIntent = new Intent("tech.zenvario.app.CALL_DISMISS");
      dismissIntent.setClassName("tech.zenvario.app", "tech.zenvario.app.MainActivity");
      dismissIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      PendingIntent dismissPending = PendingIntent.getActivity(this, 33, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      Intent openFullScreenIntent = new Intent("tech.zenvario.app.CALL_OPEN");
      openFullScreenIntent.setClassName("tech.zenvario.app", "tech.zenvario.app.MainActivity");
      openFullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      PendingIntent openFullScreenPending = PendingIntent.getActivity(this, 31, openFullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      Notification.Builder builder = new Notification.Builder(this);
      builder.setSmallIcon(R.mipmap.ic_launcher);
      builder.setContentTitle(callerName);
      builder.setContentText("Incoming Discordian Records call");
      builder.setOngoing(true);
      // Before API 26 the notification's own visibility and sound apply; from API 26 the channel's
      // settings govern instead.
      builder.setVisibility(getCallVisibility());
      builder.setCategory(Notification.CATEGORY_CALL);
      builder.setPriority(Notification.PRIORITY_MAX);
      builder.setSound(getCallSoundUri());
      if (Build.VERSION.SDK_INT >= 26) builder.setChannelId(soundCallChannelId);
      // Tapping the notification opens the Messages screen.
      builder.setContentIntent(openFullScreenPending);
      // From API 34 a full-screen intent needs permission the user can withdraw, so it is attached
      // only when canUseFullScreenIntent allows it.
      if (Build.VERSION.SDK_INT < 34 || notificationManager.canUseFullScreenIntent()) builder.setFullScreenIntent(openFullScreenPending, true);

      // API 31 and later use the separate call-style helper; older versions fall back to two plain
      // action buttons.
      if (Build.VERSION.SDK_INT >= 31) {
          DiscordianCallStyle31.apply(builder, callerName, dismissPending, answerPending);
      } else {
          builder.addAction(R.drawable.ic_media_play, "Answer", answerPending);
          builder.addAction(R.drawable.ic_media_pause, "Dismiss", dismissPending);
      }

      notificationManager.notify(4444, builder.build());
  }

  public void hideCallNotification() {
      if (notificationManager != null) notificationManager.cancel(4444);
  }

  /**
   * Starts a page-side poll for unread calls: one check right away, then one every 3.5 s. The
   * channel is prepared even when there is no WebView. The window flag makes repeat calls do
   * nothing until disarmCallNotifications clears it.
   */
  public void armCallNotifications() {
      ensureCallSoundChannel();
      if (webView == null) return;
      // The caller name drops a trailing "is calling you." and is capped at 120 characters; for
      // example, a body of "Caller A is calling you." yields DRCALL:Caller A. The key of title,
      // body and form action is capped at 500 characters and kept in localStorage, so the same
      // call is not signalled twice, even after a reload.
      String js =
          "(function(){"
          + "if(window.__drAndroidCallPoll)return;"
          // Clearing the stored key once no call is unread lets a repeated
          // call from the same caller notify again.
          + "var last=localStorage.getItem('dr.android.activeCallNative')||'';"
          + "function signalClear(){"
          + "if(!last)return;"
          + "last='';try{localStorage.removeItem('dr.android.activeCallNative');}catch(e){}"
          + "var old=document.title;document.title='DRCALLCLEAR';"
          + "setTimeout(function(){if(document.title==='DRCALLCLEAR')document.title=old;},250);"
          + "}"
          + "function check(){"
          + "fetch('/notifications?type=call&unread=1',{credentials:'same-origin',cache:'no-store'})"
          + ".then(function(r){return r.text();})"
          + ".then(function(t){"
          + "var d=new DOMParser().parseFromString(t,'text/html');"
          + "var n=d.querySelector('.notification-item.unread');"
          + "if(!n){signalClear();return;}"
          + "var box=n.children&&n.children[1];if(!box){signalClear();return;}"
          + "var strong=box.querySelector('strong');"
          + "var title=(strong?strong.textContent:'Incoming call').replace(/[\\r\\n|]+/g,' ').trim();"
          + "var body=(box.children&&box.children[1]?box.children[1].textContent:'').replace(/[\\r\\n|]+/g,' ').trim();"
          + "var f=n.querySelector('form[action*=\"/notifications/\"][action$=\"/open\"]');"
          + "var action=f?f.getAttribute('action'):'';"
          + "var caller=(body||title).replace(/\\s+is calling you\\.?$/i,'').trim().slice(0,120)||'Incoming Discordian Records call';"
          + "var key=(title+'|'+body+'|'+action).slice(0,500);"
          + "if(!key||key===last)return;"
          + "last=key;try{localStorage.setItem('dr.android.activeCallNative',key);}catch(e){}"
          + "var old=document.title;document.title='DRCALL:'+caller;"
          + "setTimeout(function(){if(document.title.indexOf('DRCALL:')===0)document.title=old;},300);"
          + "})"
          + ".catch(function(){});"
          + "}check();"
          + "window.__drAndroidCallPoll=setInterval(check,3500);"
          + "})();";
      webView.evaluateJavascript(js, null);
  }

  /**
   * Stops the call poll by clearing its interval and flag, so a later arm call can start it again.
   */
  public void disarmCallNotifications() {
      if (webView == null) return;
      String js =
          "(function(){"
          + "if(window.__drAndroidCallPoll){clearInterval(window.__drAndroidCallPoll);window.__drAndroidCallPoll=null;}"
          + "})();";
      webView.evaluateJavascript(js, null);
  }


  /**
   * Polls unread messages right away, then every 12 s, with the same once-only window flag. A
   * message whose title, body and timestamp match the stored key is skipped. Newlines and pipes
   * become spaces and the text is capped at 180 characters: title "New message" with body "hi"
   * becomes DRMSG:New message: hi. Unlike the call poll, nothing signals when no messages are
   * unread.
   */
  public void armMessageNotifications() {
      ensureMessageSoundChannel();
      if (webView == null) return;
      String js =
          "(function(){"
          + "if(window.__drAndroidMessagePoll)return;"
          + "var last=localStorage.getItem('dr.android.lastMessageNative')||'';"
          + "function check(){"
          + "fetch('/notifications?type=message&unread=1',{credentials:'same-origin',cache:'no-store'})"
          + ".then(function(r){return r.text();})"
          + ".then(function(t){"
          + "var d=new DOMParser().parseFromString(t,'text/html');"
          + "var n=d.querySelector('.notification-item.unread');"
          + "if(!n)return;"
          + "var box=n.children&&n.children[1];if(!box)return;"
          + "var title=(box.querySelector('strong')||{}).textContent||'New message';"
          + "var body=(box.children&&box.children[1]?box.children[1].textContent:'').trim();"
          + "var small=box.querySelector('.small');"
          + "var stamp=small?small.textContent.trim():'';"
          + "var key=(title+'|'+body+'|'+stamp).slice(0,500);"
          + "if(!key||key===last)return;"
          + "last=key;try{localStorage.setItem('dr.android.lastMessageNative',key);}catch(e){}"
          + "var payload=(title+(body?': '+body:'')).replace(/[\\r\\n|]+/g,' ').trim().slice(0,180);"
          + "if(!payload)return;"
          + "var old=document.title;document.title='DRMSG:'+payload;"
          + "setTimeout(function(){if(document.title.indexOf('DRMSG:')===0)document.title=old;},300);"
          + "})"
          + ".catch(function(){});"
          + "}"
          + "check();"
          + "window.__drAndroidMessagePoll=setInterval(check,12000);"
          + "})();";
      webView.evaluateJavascript(js, null);
  }

  /**
   * Stops the message poll; the stored last-message key is kept, so messages already reported are
   * not reported again after re-arming.
   */
  public void disarmMessageNotifications() {
      if (webView == null) return;
      String js =
          "(function(){"
          + "if(window.__drAndroidMessagePoll){clearInterval(window.__drAndroidMessagePoll);window.__drAndroidMessagePoll=null;}"
          + "})();";
      webView.evaluateJavascript(js, null);
  }


  /**
   * Computes the call channel id from the saved sound and privacy preference, then creates that
   * channel on API 26 and later. The platform ignores sound changes on an existing channel, so
   * each choice gets its own id: a saved URI string with hash h and hide off gives
   * "discordian_call_sound_" + h + "_show". Recreating an existing id is harmless. The id is
   * returned even when no channel was created.
   */
  public String ensureCallSoundChannel() {
      SharedPreferences prefs = getSharedPreferences("dr_sounds", MODE_PRIVATE);
      String uriStr = prefs.getString("call_uri", "");
      boolean hide = prefs.getBoolean("call_hide", false);
      Uri uri = uriStr.isEmpty()
              ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
              : Uri.parse(uriStr);
      String channelId;
      if (uriStr.isEmpty()) {
          // With no custom sound, the default-visible case keeps the fixed id
          // "discordian_calls_v3", and only the hidden case gets a derived id.
          channelId = hide ? "discordian_call_sound_" + "default".hashCode() + "_hide" : "discordian_calls_v3";
      } else {
          channelId = "discordian_call_sound_" + uriStr.hashCode() + (hide ? "_hide" : "_show");
      }
      if (Build.VERSION.SDK_INT >= 26 && notificationManager != null) {
          NotificationChannel channel = new NotificationChannel(
                  channelId,
                  "Discordian Records Calls — DR Sounds",
                  NotificationManager.IMPORTANCE_HIGH
          );
          channel.setSound(uri, null);
          // The channel carries the lock-screen preference too.
          channel.setLockscreenVisibility(hide
                  ? Notification.VISIBILITY_PRIVATE
                  : Notification.VISIBILITY_PUBLIC);
          channel.enableVibration(true);
          notificationManager.createNotificationChannel(channel);
      }
      return channelId;
  }

  /**
   * Message version of ensureCallSoundChannel, using notification-tone defaults and
   * IMPORTANCE_DEFAULT. Hide defaults to true here, so with no saved choices the id is the fixed
   * "discordian_messages"; only a sound or privacy change derives another id.
   */
  public String ensureMessageSoundChannel() {
      SharedPreferences prefs = getSharedPreferences("dr_sounds", MODE_PRIVATE);
      String uriStr = prefs.getString("message_uri", "");
      boolean hide = prefs.getBoolean("message_hide", true);
      Uri uri = uriStr.isEmpty()
              ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
              : Uri.parse(uriStr);
      String channelId;
      if (uriStr.isEmpty()) {
          channelId = hide ? "discordian_messages" : "discordian_msg_sound_" + "default".hashCode() + "_show";
      } else {
          channelId = "discordian_msg_sound_" + uriStr.hashCode() + (hide ? "_hide" : "_show");
      }
      if (Build.VERSION.SDK_INT >= 26 && notificationManager != null) {
          NotificationChannel channel = new NotificationChannel(
                  channelId,
                  "Discordian Records Messages — DR Sounds",
                  NotificationManager.IMPORTANCE_DEFAULT
          );
          channel.setSound(uri, null);
          // The channel carries the lock-screen preference too.
          channel.setLockscreenVisibility(hide
                  ? Notification.VISIBILITY_PRIVATE
                  : Notification.VISIBILITY_PUBLIC);
          channel.enableVibration(true);
          notificationManager.createNotificationChannel(channel);
      }
      return channelId;
  }

  /**
   * Opens the document picker for audio only. TYPE_RINGTONE maps to the call request code, and any
   * other type maps to the message request code. Persistable read access is taken in
   * onActivityResult.
   */
  public void openSoundPicker(int type) {
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("audio/*");
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
      startActivityForResult(intent, type == RingtoneManager.TYPE_RINGTONE ? CALL_SOUND_REQUEST : MESSAGE_SOUND_REQUEST);
  }

  /**
   * Uses the file from the most recent store download recorded under "last_market_download_id",
   * which defaults to -1. When DownloadManager has no finished file for that id, the result is
   * null and a toast is shown instead.
   */
  public void applyLastMarketplaceSound(int type) {
      SharedPreferences prefs = getSharedPreferences("dr_sounds", MODE_PRIVATE);
      long id = prefs.getLong("last_market_download_id", -1);
      DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
      Uri uri = dm.getUriForDownloadedFile(id);
      if (uri == null) {
          Toast.makeText(this, "Store tone download is not finished yet", Toast.LENGTH_SHORT).show();
          return;
      }
      applySoundSelection(type, uri);
  }

  /**
   * Stores the chosen URI for calls when the type is TYPE_RINGTONE, and for messages otherwise,
   * then rebuilds the matching channel. apply() updates the in-memory preferences at once, so the
   * ensure call right after it already sees the new URI and derives the new channel id.
   */
  public void applySoundSelection(int type, Uri uri) {
      SharedPreferences prefs = getSharedPreferences("dr_sounds", MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      if (type == RingtoneManager.TYPE_RINGTONE) {
          editor.putString("call_uri", uri.toString());
          editor.apply();
          ensureCallSoundChannel();
          Toast.makeText(this, "DR call ringtone selected", Toast.LENGTH_SHORT).show();
      } else {
          editor.putString("message_uri", uri.toString());
          editor.apply();
          ensureMessageSoundChannel();
          Toast.makeText(this, "DR message tone selected", Toast.LENGTH_SHORT).show();
      }
  }

  /**
   * Removing the key makes the getters fall back to the phone's default tone, and the channel id
   * returns to its default form.
   */
  public void resetSoundSelection(int type) {
      SharedPreferences prefs = getSharedPreferences("dr_sounds", MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      if (type == RingtoneManager.TYPE_RINGTONE) {
          editor.remove("call_uri");
          editor.apply();
          ensureCallSoundChannel();
          Toast.makeText(this, "Call ringtone reset to phone default", Toast.LENGTH_SHORT).show();
      } else {
          editor.remove("message_uri");
          editor.apply();
          ensureMessageSoundChannel();
          Toast.makeText(this, "Message tone reset to phone default", Toast.LENGTH_SHORT).show();
      }
  }

  /**
   * The flag is part of the channel id, so toggling it makes the next notification use a different
   * channel with the new lock-screen visibility.
   */
  public void setSoundPrivacy(int type, boolean hide) {
      SharedPreferences prefs = getSharedPreferences("dr_sounds", MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      if (type == RingtoneManager.TYPE_RINGTONE) {
          editor.putBoolean("call_hide", hide);
          editor.apply();
          ensureCallSoundChannel();
          Toast.makeText(this, "Call lock-screen preference saved", Toast.LENGTH_SHORT).show();
      } else {
          editor.putBoolean("message_hide", hide);
          editor.apply();
          ensureMessageSoundChannel();
          Toast.makeText(this, "Message lock-screen preference saved", Toast.LENGTH_SHORT).show();
      }
  }

  /**
   * The default (false) must match ensureCallSoundChannel, or the notification and its channel
   * would disagree on visibility.
   */
  public int getCallVisibility() {
      SharedPreferences prefs = getSharedPreferences("dr_sounds", MODE_PRIVATE);
      return prefs.getBoolean("call_hide", false)
              ? Notification.VISIBILITY_PRIVATE
              : Notification.VISIBILITY_PUBLIC;
  }

  /**
   * The default is true, matching ensureMessageSoundChannel's default.
   */
  public int getMessageVisibility() {
      SharedPreferences prefs = getSharedPreferences("dr_sounds", MODE_PRIVATE);
      return prefs.getBoolean("message_hide", true)
              ? Notification.VISIBILITY_PRIVATE
              : Notification.VISIBILITY_PUBLIC;
  }

  /**
   * Used for the call notification's own sound, which takes effect only before API 26; channels
   * govern from then on.
   */
  public Uri getCallSoundUri() {
      SharedPreferences prefs = getSharedPreferences("dr_sounds", MODE_PRIVATE);
      String uri = prefs.getString("call_uri", "");
      if (uri.isEmpty()) return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
      return Uri.parse(uri);
  }

  public Uri getMessageSoundUri() {
      SharedPreferences prefs = getSharedPreferences("dr_sounds", MODE_PRIVATE);
      String uri = prefs.getString("message_uri", "");
      if (uri.isEmpty()) return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      return Uri.parse(uri);
  }

  /**
   * Injects a draggable "DR SOUNDS" button and a panel into the page, once per page as guarded by
   * a window flag, and retries every 150 ms until body exists. Each panel button briefly sets the
   * title to DRSOUND: plus its data-c code, such as DRSOUND:CALL_PICK.
   */
  public void installSoundsUi() {
      if (webView == null) return;
      // Button and panel positions are clamped 8 px inside the viewport: with a 400 px wide window
      // and a 120 px button, x stays within 8 to 272. The panel sits 8 px above the button and
      // flips below it when that would start above y = 8. A drag begins after a 180 ms hold or a
      // move of more than 7 px; the final position is saved. The click that ends a drag is
      // swallowed before it can toggle the panel. On store pages, decorate runs twice, once now
      // and again after 500 ms, to add tone options and help notes once.
      String js =
          "(function boot(){"
          + "if(window.__drSoundsInstalled)return;"
          + "if(!document.body){setTimeout(boot,150);return;}"
          + "window.__drSoundsInstalled=true;"
          + "function fire(x){var old=document.title;document.title=x;"
          + "setTimeout(function(){if(document.title.indexOf('DRSOUND:')===0)document.title=old;},250);}"
          + "function clamp(v,a,b){return Math.max(a,Math.min(b,v));}"
          + "var st=document.createElement('style');st.textContent="
          + "'#drSoundsButton{position:fixed;right:14px;bottom:128px;z-index:2147483000;border:1px solid #9b46ff;background:#160d20;color:#fff;border-radius:999px;padding:10px 14px;font-weight:800;box-shadow:0 8px 28px #0009;touch-action:none;user-select:none;-webkit-user-select:none;cursor:grab}"
          + "#drSoundsButton.drFloatDragging{cursor:grabbing;opacity:.92}"
          + "#drSoundsPanel{position:fixed;inset:auto 12px 76px auto;width:min(92vw,390px);max-height:75vh;overflow:auto;z-index:2147483001;background:#100b16;color:#fff;border:1px solid #8f21ff;border-radius:18px;padding:16px;box-shadow:0 12px 42px #000c;display:none}"
          + "#drSoundsPanel h2{margin:0 0 6px;color:#c88cff}#drSoundsPanel h3{margin:14px 0 7px}"
          + "#drSoundsPanel button{width:100%;margin:5px 0;padding:10px;border-radius:11px;border:1px solid #7137a8;background:#241331;color:#fff;font-weight:700}"
          + "#drSoundsPanel .drSoundNote{font-size:12px;opacity:.8;line-height:1.35}';document.head.appendChild(st);"
          + "var b=document.createElement('button');b.id='drSoundsButton';b.type='button';b.textContent='DR SOUNDS';b.title='Tap to open · hold and drag to move';"
          + "var panel=document.createElement('div');panel.id='drSoundsPanel';"
          + "panel.innerHTML="
          + "'<h2>DR SOUNDS</h2><div class=\"drSoundNote\">Use audio you own or purchased in Discordian Records. Download store tones first, then choose the audio here.</div>'"
          + "+'<h3>Call Ringtone</h3><button data-c=\"CALL_LAST\">USE LAST STORE DOWNLOAD</button><button data-c=\"CALL_PICK\">CHOOSE AUDIO FILE</button>'"
          + "+'<button data-c=\"CALL_RESET\">USE PHONE DEFAULT</button><button data-c=\"CALL_SHOW\">SHOW CALLER ON LOCK SCREEN</button>'"
          + "+'<button data-c=\"CALL_HIDE\">HIDE CALLER DETAILS</button>'"
          + "+'<h3>Message Tone</h3><button data-c=\"MSG_LAST\">USE LAST STORE DOWNLOAD</button><button data-c=\"MSG_PICK\">CHOOSE AUDIO FILE</button>'"
          + "+'<button data-c=\"MSG_RESET\">USE PHONE DEFAULT</button><button data-c=\"MSG_SHOW\">SHOW MESSAGE ON LOCK SCREEN</button>'"
          + "+'<button data-c=\"MSG_HIDE\">HIDE MESSAGE DETAILS</button>'"
          + "+'<button data-close=\"1\">CLOSE</button>';"
          + "document.body.appendChild(b);document.body.appendChild(panel);"
          + "function positionPanel(){"
          + "if(panel.style.display!=='block')return;"
          + "requestAnimationFrame(function(){"
          + "var br=b.getBoundingClientRect(),pr=panel.getBoundingClientRect(),gap=8;"
          + "var x=clamp(br.left,8,Math.max(8,innerWidth-pr.width-8));"
          + "var y=br.top-pr.height-gap;"
          + "if(y<8)y=br.bottom+gap;"
          + "y=clamp(y,8,Math.max(8,innerHeight-pr.height-8));"
          + "panel.style.left=x+'px';panel.style.top=y+'px';"
          + "panel.style.right='auto';panel.style.bottom='auto';"
          + "});"
          + "}"
          + "function place(x,y){"
          + "var r=b.getBoundingClientRect();"
          + "x=clamp(x,8,Math.max(8,innerWidth-r.width-8));"
          + "y=clamp(y,8,Math.max(8,innerHeight-r.height-8));"
          + "b.style.left=x+'px';b.style.top=y+'px';"
          + "b.style.right='auto';b.style.bottom='auto';"
          + "positionPanel();"
          + "return [x,y];"
          + "}"
          // The button's dragged position is remembered in localStorage.
          + "var dragKey='dr.float.position.v1.sounds',down=false,active=false,dragged=false,timer=0,sx=0,sy=0,ox=0,oy=0,pid=null;"
          + "try{var saved=JSON.parse(localStorage.getItem(dragKey)||'null');"
          + "if(saved&&Number.isFinite(saved.x)&&Number.isFinite(saved.y))requestAnimationFrame(function(){place(saved.x,saved.y);});}catch(e){}"
          + "function begin(){"
          + "if(active||!down)return;"
          + "active=true;b.classList.add('drFloatDragging');"
          + "try{b.setPointerCapture(pid);}catch(e){}"
          + "}"
          + "b.addEventListener('pointerdown',function(e){"
          + "if(e.button!==undefined&&e.button!==0)return;"
          + "down=true;active=false;dragged=false;pid=e.pointerId;sx=e.clientX;sy=e.clientY;"
          + "var r=b.getBoundingClientRect();ox=r.left;oy=r.top;"
          + "clearTimeout(timer);timer=setTimeout(begin,180);"
          + "});"
          + "b.addEventListener('pointermove',function(e){"
          + "if(!down||e.pointerId!==pid)return;"
          + "var dx=e.clientX-sx,dy=e.clientY-sy;"
          + "if(!active&&Math.hypot(dx,dy)>7)begin();"
          + "if(!active)return;"
          + "e.preventDefault();dragged=true;place(ox+dx,oy+dy);"
          + "});"
          + "function finish(){"
          + "if(!down)return;clearTimeout(timer);"
          + "if(active){var r=b.getBoundingClientRect();try{localStorage.setItem(dragKey,JSON.stringify({x:Math.round(r.left),y:Math.round(r.top)}));}catch(e){}}"
          + "down=false;active=false;b.classList.remove('drFloatDragging');"
          + "try{b.releasePointerCapture(pid);}catch(e){}pid=null;"
          + "}"
          + "b.addEventListener('pointerup',finish);b.addEventListener('pointercancel',finish);"
          + "b.addEventListener('click',function(e){if(dragged){e.preventDefault();e.stopImmediatePropagation();dragged=false;}},true);"
          + "b.onclick=function(){panel.style.display=panel.style.display==='block'?'none':'block';positionPanel();};"
          + "addEventListener('resize',function(){var r=b.getBoundingClientRect();var q=place(r.left,r.top);try{localStorage.setItem(dragKey,JSON.stringify({x:Math.round(q[0]),y:Math.round(q[1])}));}catch(e){}},{passive:true});"
          + "panel.addEventListener('click',function(e){"
          + "var t=e.target;if(t.dataset.close){panel.style.display='none';return;}"
          + "if(t.dataset.c)fire('DRSOUND:'+t.dataset.c);"
          + "});"
          + "function decorate(){"
          + "if(location.pathname==='/marketplace/products/new'){"
          + "var q=document.querySelector('select[name=\"product_type\"]');if(q){"
          + "['Ringtone','Message Tone'].forEach(function(v){"
          + "if(!Array.from(q.options).some(function(o){return o.value===v;})){var o=document.createElement('option');o.value=v;o.textContent=v;q.appendChild(o);}"
          + "});if(!document.getElementById('drSoundsSellerHelp')){var note=document.createElement('div');"
          + "note.id='drSoundsSellerHelp';note.className='drSoundNote';"
          + "note.textContent='DR Sounds: Ringtone and Message Tone products should upload an audio file. Buyers can download the purchased file and activate it from DR SOUNDS in the Android app.';"
          + "q.parentNode.appendChild(note);}"
          + "}}"
          + "if(location.pathname==='/marketplace/orders'){var hero=document.querySelector('.hero');"
          + "if(hero&&!document.getElementById('drSoundsOrderHelp')){var h=document.createElement('div');"
          + "h.id='drSoundsOrderHelp';h.className='card panel';"
          + "h.innerHTML='<strong>DR SOUNDS</strong><p>Purchased a ringtone or message tone? Download it below, then tap DR SOUNDS to activate it.</p>';"
          + "hero.insertAdjacentElement('afterend',h);}}}"
          + "decorate();setTimeout(decorate,500);"
          + "})();";
      webView.evaluateJavascript(js, null);
  }

  /**
   * Play and Pause act on the element that plays, else the first, as mediaNext picks it. A
   * rejected play() promise is swallowed. The session state and notification update whether or
   * not any media element exists.
   */
  public void mediaPlay() {
      // The playing element is the first unpaused one among all audio and video elements in
      // document order; with none playing, the first element is used.
      if (webView != null) webView.evaluateJavascript("(function(){var a=[].slice.call(document.querySelectorAll('audio,video')),m=a.find(function(x){return !x.paused;})||a[0];if(m){var p=m.play();if(p&&p.catch){p.catch(function(){});}}})();", null);
      setPlaybackState(PlaybackState.STATE_PLAYING);
      showMediaNotification();
  }

  public void mediaPause() {
      if (webView != null) webView.evaluateJavascript("(function(){var a=[].slice.call(document.querySelectorAll('audio,video')),m=a.find(function(x){return !x.paused;})||a[0];if(m){m.pause();}})();", null);
      setPlaybackState(PlaybackState.STATE_PAUSED);
      showMediaNotification();
  }

  /**
   * A page element with id drQueuePrev is clicked instead when present. Otherwise an element more
   * than 4 s into playback restarts from 0; else the previous element plays, wrapping around: with
   * 3 elements and index 0 playing, (0 - 1 + 3) % 3 = 2. A single element is not played again.
   */
  public void mediaPrevious() {
      if (webView != null) webView.evaluateJavascript("(function(){var b=document.getElementById('drQueuePrev');if(b){b.click();return;}var a=[].slice.call(document.querySelectorAll('audio,video'));if(!a.length)return;var m=a.find(function(x){return !x.paused;})||a[0];if(m.currentTime>4){m.currentTime=0;return;}var i=a.indexOf(m),n=a[(i-1+a.length)%a.length];if(n&&n!==m){m.pause();var p=n.play();if(p&&p.catch){p.catch(function(){});}}})();", null);
      // The state is reported as playing whether or not the script found anything to play.
      setPlaybackState(PlaybackState.STATE_PLAYING);
      showMediaNotification();
  }

  /**
   * Same choice as mediaPrevious, clicking drQueueNext when present and otherwise moving forward
   * with wrap-around, (i + 1) % length, without the 4-second restart rule.
   */
  public void mediaNext() {
      if (webView != null) webView.evaluateJavascript("(function(){var b=document.getElementById('drQueueNext');if(b){b.click();return;}var a=[].slice.call(document.querySelectorAll('audio,video'));if(!a.length)return;var m=a.find(function(x){return !x.paused;})||a[0];var i=a.indexOf(m),n=a[(i+1)%a.length];if(n&&n!==m){m.pause();var p=n.play();if(p&&p.catch){p.catch(function(){});}}})();", null);
      setPlaybackState(PlaybackState.STATE_PLAYING);
      showMediaNotification();
  }

  /**
   * Receives the notification button intents, since their CLEAR_TOP and SINGLE_TOP flags route
   * them to this running instance. Each call action also cancels the call notification. Unknown
   * actions and intents without an action are ignored.
   */
  @Override
  protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      if (intent == null || intent.getAction() == null) return;
      String action = intent.getAction();
      if ("tech.zenvario.app.CALL_OPEN".equals(action)) {
          hideCallNotification();
          // Loads the messages page of the site directly, replacing whatever page the WebView was
          // showing.
          if (webView != null) webView.loadUrl("https://music-app.example/messages");
      } else if ("tech.zenvario.app.CALL_ANSWER".equals(action)) {
          hideCallNotification();
          answerIncomingCall();
      } else if ("tech.zenvario.app.CALL_DISMISS".equals(action)) {
          hideCallNotification();
      } else if ("tech.zenvario.app.MEDIA_PLAY".equals(action)) {
          mediaPlay();
      } else if ("tech.zenvario.app.MEDIA_PAUSE".equals(action)) {
          mediaPause();
      } else if ("tech.zenvario.app.MEDIA_PREVIOUS".equals(action)) {
          mediaPrevious();
      } else if ("tech.zenvario.app.MEDIA_NEXT".equals(action)) {
          mediaNext();
      }
  }

  /**
   * Posts a message notification under id 4343, auto-cancelled on tap. Each new message replaces
   * the previous one, since they all share that id.
   */
  public void showMessageNotification(String text) {
      if (notificationManager == null) return;
      String channelId = ensureMessageSoundChannel();

      Intent intent = new Intent("tech.zenvario.app.MESSAGE_OPEN");
      intent.setClassName("tech.zenvario.app", "tech.zenvario.app.MainActivity");
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      PendingIntent pending = PendingIntent.getActivity(
              this,
              21,
              intent,
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );

      Notification.Builder builder = new Notification.Builder(this);
      builder.setSmallIcon(R.mipmap.ic_launcher);
      builder.setContentTitle("Discordian Records");
      builder.setContentText(text);
      builder.setContentIntent(pending);
      builder.setAutoCancel(true);
      builder.setVisibility(getMessageVisibility());
      if (Build.VERSION.SDK_INT >= 26) builder.setChannelId(channelId);
      else builder.setSound(getMessageSoundUri());
      notificationManager.notify(4343, builder.build());
  }

  /**
   * Back in the foreground, the media notification and both background polls are removed; the call
   * notification stays.
   */
  @Override
  protected void onResume() {
      super.onResume();
      hideMediaNotification();
      disarmMessageNotifications();
      disarmCallNotifications();
  }

  /**
   * Leaving the foreground reports the session as playing whatever the real page state is, shows
   * the media controls and starts both polls.
   */
  @Override
  protected void onPause() {
      super.onPause();
      setPlaybackState(PlaybackState.STATE_PLAYING);
      showMediaNotification();
      armMessageNotifications();
      armCallNotifications();
  }

  /**
   * Notifications are cancelled and the session is deactivated before release; audio focus is
   * given back last, before the superclass call.
   */
  @Override
  protected void onDestroy() {
      hideMediaNotification();
      hideCallNotification();
      if (mediaSession != null) {
          mediaSession.setActive(false);
          mediaSession.release();
      }
      if (audioManager != null) audioManager.abandonAudioFocus(null);
      super.onDestroy();
  }


  /**
   * Web request waiting for the runtime camera and microphone answer; only one is kept.
   */
  private PermissionRequest pendingWebPermissionRequest;

  /**
   * Grants every resource the page asked for, but only when both CAMERA and RECORD_AUDIO are
   * already held; otherwise it asks for both under code 6203. A request for the camera alone still
   * needs both permissions.
   */
  public void handleWebPermissionRequest(PermissionRequest request) {
      pendingWebPermissionRequest = request;
      boolean ok = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
              && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
      if (ok) {
          request.grant(request.getResources());
          pendingWebPermissionRequest = null;
      } else {
          requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 6203);
      }
  }

  /**
   * Code 6203 checks both permissions again instead of reading grantResults, and grants or denies
   * the pending web request once before clearing it. Other codes go to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      if (requestCode == 6203) {
          if (pendingWebPermissionRequest != null) {
              boolean ok = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                      && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
              if (ok) pendingWebPermissionRequest.grant(pendingWebPermissionRequest.getResources());
              else pendingWebPermissionRequest.deny();
              pendingWebPermissionRequest = null;
          }
          return;
      }
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * Routes results by request code. The chooser receives whatever parseResult returns (null when
   * cancelled) and is then cleared so it is answered only once. Sound picks with no data or no URI
   * change nothing.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == FILE_CHOOSER_REQUEST) {
          if (filePathCallback != null) {
              Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
              filePathCallback.onReceiveValue(result);
              filePathCallback = null;
          }
      } else if (requestCode == CALL_SOUND_REQUEST) {
          if (data != null) {
              Uri uri = data.getData();
              if (uri != null) {
                  // Persisting read access keeps the tone URI readable after the app restarts,
                  // which the channel needs whenever it plays the sound.
                  getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                  applySoundSelection(RingtoneManager.TYPE_RINGTONE, uri);
              }
          }
      } else if (requestCode == MESSAGE_SOUND_REQUEST) {
          if (data != null) {
              Uri uri = data.getData();
              if (uri != null) {
                  getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                  applySoundSelection(RingtoneManager.TYPE_NOTIFICATION, uri);
              }
          }
      } else {
          super.onActivityResult(requestCode, resultCode, data);
      }
  }

  /**
   * Back goes through the WebView history first and leaves the activity only when there is no
   * earlier page.
   */
  @Override
  public void onBackPressed() {
      if (webView != null && webView.canGoBack()) {
          webView.goBack();
      } else {
          super.onBackPressed();
      }
  }
}
