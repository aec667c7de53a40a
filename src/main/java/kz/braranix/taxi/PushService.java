/*
 * Receives Firebase data messages and turns them into on-device alerts, and registers this
 * device's push token with the app's server. onMessageReceived branches on the "type" field to
 * CallAlert, ChatAlert, AlertNotice or DailyNotice, and skips several of them while MainActivity
 * is visible. session() must run first: it stores the API URL, session token and UI texts in the
 * preferences file that send(), texts() and the alert receipt read back. Token uploads run on a
 * background thread and keep the last accepted token under "sent".
 */
package kz.braranix.taxi;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * FCM: serverdan keladigan qo'ng'iroq, xabar va ogohlantirish hodisalarini ilova yopiq bo'lganda ko'rsatadi.
 */
public class PushService extends FirebaseMessagingService {
  /**
   * Preferences file shared by session(), send(), texts() and the alert branch, holding the keys
   * api, session, texts and sent.
   */
  private static final String PREFS = "orgontaxi.push";

  @Override public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    // A missing or non-numeric callId parses to 0, which both call branches treat as no call.
    long id = parse(data.get("callId"));
    if ("call".equals(data.get("type")) && id != 0) {
      // Ilova yopiq va bu chaqiruv hali jiringlamayotgan bo'lsa — ko'rsatamiz
      if (MainActivity.visible || CallAlert.ringing == id) return;
      JSONObject texts = texts(this);
      String name = data.get("name");
      // Labels come from the texts JSON saved by session(), and each falls back to a built-in
      // default when the key is missing or the JSON is unreadable.
      CallAlert.show(this, texts.optString("incoming", "Dak Taxi"), name != null ? name : "",
        texts.optString("accept", "Qabul qilish"), texts.optString("decline", "Rad etish"));
      // Recording the id after showing is what stops a repeated push, or RideService polling the
      // same call, from ringing a second time.
      CallAlert.ringing = id;
      return;
    }
    // Chaqiruv tugadi — jiringni shu zahoti to'xtatamiz
    if ("call-end".equals(data.get("type")) && id != 0 && CallAlert.ringing == id) {
      // The cancel happens only when the ending call is the one recorded as ringing, so an end
      // message for another call leaves the current ring alone.
      CallAlert.cancel(this);
      return;
    }
    if ("dm".equals(data.get("type"))) {
      if (MainActivity.visible) return;
      // fromId goes through parse(), so a missing sender reaches ChatAlert as 0; the other fields
      // pass through as they are and may be null.
      ChatAlert.show(this, parse(data.get("fromId")), data.get("username"),
        data.get("name"), data.get("text"));
      return;
    }
    if ("sos".equals(data.get("type"))) {
      if (MainActivity.visible) return;
      AlertNotice.show(this, data);
      return;
    }
    if ("daily".equals(data.get("type"))) {
      if (MainActivity.visible) return;
      DailyNotice.show(this, data);
      return;
    }
    // Operator alert — mark it delivered first, then show it unless it is already on the open page (emergency always)
    if ("alert".equals(data.get("type"))) {
      long alertId = parse(data.get("alertId"));
      SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
      // The receipt is sent before the visibility check, so delivery is reported even when nothing
      // is shown; the URL and session are empty strings if session() never ran.
      AlertNotice.delivered(this, prefs.getString("api", ""), prefs.getString("session", ""), alertId);
      if (!MainActivity.visible || !MainActivity.alertOnPage(alertId) || "emergency".equals(data.get("level"))) AlertNotice.show(this, data);
    }
  }

  /**
   * Called when the device token rotates; send() does nothing until session() has stored both an
   * API URL and a session.
   */
  @Override public void onNewToken(String token) { send(this, token); }

  /** Yangi seansni saqlaydi va tokenni serverga yuboradi. Firebase yo'q (config o'chirilgan) bo'lsa jim o'tadi. */
  static void session(Context context, String api, String token, String texts) {
    // Settings are saved before the Firebase check, so the texts and URL are still available when
    // Firebase is not configured.
    SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
    prefs.edit().putString("api", api).putString("session", token).putString("texts", texts).apply();
    if (!ready(context)) return;
    // An empty token means sign-out, and clearing "sent" keeps the next upload from reporting a
    // stale token as "old".
    if (token.isEmpty()) {
      // Chiqishda tokenni ham o'chiramiz
      prefs.edit().remove("sent").apply();
      FirebaseMessaging.getInstance().deleteToken();
      return;
    }
    FirebaseMessaging.getInstance().getToken().addOnSuccessListener(current -> send(context, current));
  }

  /**
   * A missing value yields "{}" and a corrupt one an empty object, so callers can always rely on
   * optString defaults.
   */
  private static JSONObject texts(Context context) {
    try { return new JSONObject(context.getSharedPreferences(PREFS, MODE_PRIVATE).getString("texts", "{}")); }
    catch (Exception error) { return new JSONObject(); }
  }

  private static void send(Context context, String token) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
    String api = prefs.getString("api", "");
    String session = prefs.getString("session", "");
    // No retry is scheduled here; a later onNewToken or session() call is what uploads the token
    // after a skip or a failure.
    if (api.isEmpty() || session.isEmpty() || token == null) return;
    new Thread(() -> {
      HttpURLConnection connection = null;
      try {
        String body = new JSONObject().put("action", "push-token").put("token", token)
          .put("old", prefs.getString("sent", "")).put("platform", "android").toString();
        connection = (HttpURLConnection) new URL(api).openConnection();
        connection.setConnectTimeout(10000); connection.setReadTimeout(10000);
        connection.setRequestMethod("POST"); connection.setDoOutput(true);
        connection.setRequestProperty("content-type", "application/json");
        connection.setRequestProperty("authorization", "Bearer " + session);
        try (OutputStream out = connection.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        // Only HTTP 200 records the token as sent; any other outcome keeps the previous value to
        // be sent as "old" next time.
        if (connection.getResponseCode() == 200) prefs.edit().putString("sent", token).apply();
      } catch (Exception error) { }
      finally { if (connection != null) connection.disconnect(); }
    }).start();
  }

  private static boolean ready(Context context) {
    // The list is empty when no Firebase app was initialised, and a RuntimeException from the
    // lookup counts as not ready too.
    try { return !FirebaseApp.getApps(context).isEmpty(); } catch (RuntimeException error) { return false; }
  }

  private static long parse(String value) {
    // Null or non-numeric input such as "12x" returns 0, so 0 doubles as the no-id marker.
    if (value == null) return 0;
    try { return Long.parseLong(value); } catch (NumberFormatException error) { return 0; }
  }
}
