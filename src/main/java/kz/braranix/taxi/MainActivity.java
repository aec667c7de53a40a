package kz.braranix.taxi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ilova ekrani: veb-ilova WebView ichida; sahifa native qismlarni "Android" ko'prigi orqali chaqiradi.
 */
public class MainActivity extends Activity {
  /** Ilova ekranda — servislar bildirishnomani sahifaning o'ziga qoldiradi. */
  static volatile boolean visible;
  // The alert id that the open page shows; 0 for none
  private static volatile long pageAlert;

  WebView web;
  // The latest notification tap, kept for the page to take once
  private String tap = "";

  static boolean alertOnPage(long id) { return id == pageAlert; }

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.addJavascriptInterface(new Bridge(), "Android");
    setContentView(web);
    tapped(getIntent());
    web.loadUrl(getString(R.string.app_url));
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    tapped(intent);
  }

  @Override protected void onResume() { super.onResume(); visible = true; }

  @Override protected void onPause() { visible = false; super.onPause(); }

  /** Keeps a notification's extra as {"alert":42}, {"dm":"…"} or {"call":"accept"}. */
  private synchronized void tapped(Intent intent) {
    try {
      JSONObject out = new JSONObject();
      if (intent.hasExtra(AlertNotice.EXTRA)) out.put("alert", intent.getLongExtra(AlertNotice.EXTRA, 0));
      else if (intent.hasExtra(ChatAlert.EXTRA)) out.put("dm", intent.getStringExtra(ChatAlert.EXTRA));
      else if (intent.hasExtra(CallAlert.EXTRA)) {
        out.put("call", intent.getStringExtra(CallAlert.EXTRA));
        // Javob berildi — jiringni to'xtatamiz
        CallAlert.cancel(this);
      } else return;
      tap = out.toString();
    } catch (JSONException error) { }
  }

  /** What the page calls as window.Android; ids come as numbers, the rest as strings. */
  class Bridge {
    @JavascriptInterface public void session(String api, String token, String texts) {
      PushService.session(MainActivity.this, api, token, texts);
    }
    @JavascriptInterface public void alerts(String lang, String topicsCsv) { AlertNotice.session(MainActivity.this, lang, topicsCsv); }
    @JavascriptInterface public void clearAlerts() { AlertNotice.clear(MainActivity.this); }
    @JavascriptInterface public void cancelAlert(long id) { AlertNotice.cancel(MainActivity.this, id); }
    @JavascriptInterface public void alertShown(long id) { pageAlert = id; }
    @JavascriptInterface public void rideStart(String api, String token, String texts) {
      RideService.start(MainActivity.this, api, token, texts);
    }
    @JavascriptInterface public void rideStop() { RideService.stop(MainActivity.this); }
    /** The latest tap, once; "" when there is none. */
    @JavascriptInterface public String tap() {
      synchronized (MainActivity.this) { String out = tap; tap = ""; return out; }
    }
  }
}
