/*
 * Keeps a foreground service running during an active order: it polls the server every few seconds
 * and reports changes as notifications and speech while the app is closed. start() saves the API
 * URL, bearer token and texts to preferences and launches the service. onStartCommand reads them
 * back, goes foreground and schedules tick() on a single worker thread. Each tick posts a "me"
 * request, rings or cancels incoming calls, and passes the active order to follow(), which
 * compares it with state kept from the previous tick. With no active order, ended() announces the
 * result and stops the service.
 */
package kz.braranix.taxi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Zakaz paytida ekran o'chib yotganda ham bildirishnomalar kelsin.
 *
 * Har bir necha soniyada serverdan zakaz holatini so'raydi va o'zgarishlarni bildirishnoma hamda ovoz bilan aytadi.
 */
public class RideService extends Service {
  /**
   * The "on" flag in this file decides whether a started or recreated service keeps running.
   */
  static final String PREFS = "orgontaxi.ride";
  private static final String CHANNEL_RIDE = "ride";
  private static final String CHANNEL_ALERTS = "ride_alerts";
  /**
   * RIDE_ID is the ongoing status notification used for startForeground and updated by follow().
   * Every alert reuses ALERT_ID, so each new alert replaces the previous one.
   */
  private static final int RIDE_ID = 1;
  private static final int ALERT_ID = 2;
  /**
   * Used with scheduleWithFixedDelay, so the pause counts from the end of one poll and a slow
   * request stretches the cycle.
   */
  private static final int POLL_SECONDS = 6;
  // Bu masofadan yaqin kelsa — "yetib keldi" ni aytamiz
  private static final double ARRIVED_KM = 0.08;
  // Shahar ichidagi o'rtacha tezlik + havo→yo'l koeffitsient. Taxminiy — bu haqiqiy ETA emas
  private static final double CITY_KMH = 27.0;
  private static final double ROAD_CURVE = 1.3;

  private String api, token;
  private JSONObject texts = new JSONObject();

  /**
   * State carried between ticks on the worker thread. lastMessage is the highest message id
   * already seen and starts at -1. arrived records whether the arrival alert was given for the
   * current order.
   */
  private long orderId;
  private String status = "";
  private long lastMessage = -1;
  private boolean arrived;
  // Hozir jiringlayotgan kiruvchi qo'ng'iroq id'si
  private long ringingCall;
  private ScheduledExecutorService worker;

  static void start(Context context, String api, String token, String texts) {
    context.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
      .putString("api", api).putString("token", token).putString("texts", texts)
      .putBoolean("on", true).apply();
    Intent intent = new Intent(context, RideService.class);
    // From O on, a service started this way must call startForeground promptly, which
    // onStartCommand does before polling.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
    else context.startService(intent);
  }

  static void stop(Context context) {
    // The flag is cleared first, so if the system recreates this sticky service, onStartCommand
    // stops it at once.
    context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("on", false).apply();
    context.stopService(new Intent(context, RideService.class));
  }

  @Override public void onCreate() {
    super.onCreate();
    createChannels();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    api = prefs.getString("api", "");
    token = prefs.getString("token", "");
    // Unreadable texts fall back to an empty object, and text() then returns the default title for
    // every key.
    try { texts = new JSONObject(prefs.getString("texts", "{}")); } catch (Exception error) { texts = new JSONObject(); }
    // Without the flag, URL or token there is nothing to poll, and START_NOT_STICKY keeps the
    // system from recreating the service.
    if (!prefs.getBoolean("on", false) || api.isEmpty() || token.isEmpty()) { stopSelf(); return START_NOT_STICKY; }
    Notification notification = rideNotification(text("searching"));
    try {
      // From UPSIDE_DOWN_CAKE on, startForeground is given an explicit data-sync type; if going
      // foreground is refused, the service stops instead.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(RIDE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      else startForeground(RIDE_ID, notification);
    } catch (RuntimeException error) { stopSelf(); return START_NOT_STICKY; }
    // The null check keeps repeated start commands from scheduling a second poll loop. An initial
    // delay of 0 runs the first poll immediately.
    if (worker == null) {
      worker = Executors.newSingleThreadScheduledExecutor();
      worker.scheduleWithFixedDelay(this::tick, 0, POLL_SECONDS, TimeUnit.SECONDS);
    }
    // START_STICKY lets the system recreate the service after it is killed; the re-read "on" flag
    // then decides whether it continues.
    return START_STICKY;
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public void onDestroy() {
    if (worker != null) worker.shutdownNow();
    worker = null;
    super.onDestroy();
  }

  /**
   * Runs on the worker thread. Every exception is swallowed, because an exception escaping a
   * scheduled task would cancel all later polls.
   */
  private void tick() {
    try {
      String[] reply = new String[1];
      int code = post("{\"action\":\"me\"}", reply);
      // A 401 means the bearer token is no longer accepted, so polling stops for good.
      if (code == 401) { finish(); return; }
      // Any other failure, including -1 from post() on network errors, just waits for the next
      // tick.
      if (code != 200 || reply[0] == null) return;
      JSONObject me = new JSONObject(reply[0]);
      // Kiruvchi qo'ng'iroq — ilova yopiq bo'lsa jiringlatamiz, tugasa to'xtatamiz
      JSONObject call = me.optJSONObject("incomingCall");
      // ringingCall remembers the last call id seen, so the same call is handled only once across
      // ticks.
      if (call != null && call.optLong("id") != ringingCall) {
        ringingCall = call.optLong("id");
        JSONObject person = call.optJSONObject("other");
        // CallAlert.ringing is also checked, so a call that PushService already rang is not shown
        // twice.
        if (!MainActivity.visible && CallAlert.ringing != ringingCall) {
          CallAlert.show(this, text("incoming"), person == null ? "" : person.optString("name"),
            texts.optString("accept", "Qabul qilish"), texts.optString("decline", "Rad etish"));
          CallAlert.ringing = ringingCall;
        }
      } else if (call == null && ringingCall != 0) {
        ringingCall = 0;
        CallAlert.cancel(this);
      }
      JSONObject order = me.optJSONObject("active");
      // No active order means it has ended; ended() looks it up in history and then stops the
      // service.
      if (order == null) { ended(me.optJSONArray("history")); return; }
      follow(order);
    } catch (Exception error) { }
  }

  private void follow(JSONObject order) {
    long id = order.optLong("id");
    String nextStatus = order.optString("status");
    JSONObject driver = order.optJSONObject("driver");
    JSONArray messages = order.optJSONArray("messages");
    long messageTop = 0;
    JSONObject newest = null;
    // messageTop is the highest message id overall; newest is the last driver message, in list
    // order, whose id exceeds lastMessage.
    for (int i = 0; messages != null && i < messages.length(); i++) {
      JSONObject message = messages.optJSONObject(i);
      if (message == null) continue;
      messageTop = Math.max(messageTop, message.optLong("id"));
      if ("driver".equals(message.optString("author")) && message.optLong("id") > lastMessage) newest = message;
    }
    boolean changed = id != orderId;
    // A different order id resets the baseline without alerting, so on the first tick for an order
    // existing status and messages count as already seen.
    if (changed) { orderId = id; status = nextStatus; lastMessage = messageTop; arrived = false; }
    // seen requires an attached driver and one of the two assigned statuses.
    boolean seen = driver != null && ("Qabul qilindi".equals(nextStatus) || "Kechikmoqda".equals(nextStatus));
    // Haydovchi tayinlangan va manzilga yaqin yoki kutish boshlangan bo'lsa — yetib kelgan deb hisoblaymiz
    JSONObject wait = order.optJSONObject("wait");
    boolean near = seen && (nearPickup(order, driver) || (wait != null && wait.optBoolean("on")));
    List<String> speak = new ArrayList<>();
    // The found alert fires once, because status still holds the previous tick's value here and is
    // overwritten below; a driver who is already near is announced with 0 minutes.
    if (!changed && "Yangi".equals(status) && seen) {
      alert(text("found"), driverLine(driver));
      speak.addAll(Voice.found(lang(), near ? 0 : minutesAway(order, driver)));
    }
    // arrived is set only after this check, so the arrival alert fires once per order; for
    // example, near on ticks 5 and 6 alerts only on tick 5.
    if (!changed && near && !arrived) { alert(text("arrived"), driverLine(driver)); speak.add("arrived"); }
    // Spoken only on the transition into "Yo‘lda", compared against the previous tick's status.
    if (!changed && "Yo‘lda".equals(nextStatus) && !"Yo‘lda".equals(status)) speak.add("onway");
    Voice.say(this, lang(), speak);
    // Haydovchining xabari faqat yangilari — eskisi har safar ekranni jirillatmasin
    if (!changed && newest != null) alert(text("message"), newest.optString("text"));
    if (near) arrived = true;
    status = nextStatus;
    // Taking the max keeps lastMessage from moving backwards when older messages drop out of the
    // list.
    lastMessage = Math.max(lastMessage, messageTop);
    // The ongoing line shows searching, on the way, arrived when near, and otherwise coming;
    // driver details are appended once a driver is seen or the trip is under way.
    String line = "Yangi".equals(nextStatus) ? text("searching")
      : "Yo‘lda".equals(nextStatus) ? text("onTheWay")
      : near ? text("arrived") : text("coming");
    if (seen || "Yo‘lda".equals(nextStatus)) line += " · " + driverLine(driver);
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(RIDE_ID, rideNotification(line));
  }

  private void ended(JSONArray history) {
    // Tugagan zakazni tarixdan topib, natijasini bildiramiz; keyin xizmat to'xtaydi
    if (orderId != 0 && history != null) for (int i = 0; i < history.length(); i++) {
      JSONObject item = history.optJSONObject(i);
      if (item == null || item.optLong("id") != orderId) continue;
      String done = item.optString("status");
      if ("Bajarildi".equals(done)) {
        alert(text("done"), text("rate"));
        // Yo'l haqini ovoz bilan aytamiz
        long fare = Math.round(item.optDouble("price", 0));
        if (fare > 0 && fare < 1000000) Voice.say(this, lang(), Voice.fare(lang(), fare));
      } else if (done.startsWith("Bekor")) alert(text("cancelled"), "");
      break;
    }
    finish();
  }

  /** Xizmatni to'xtatadi. */
  private void finish() { stop(this); }

  /** Havo bo'ylab masofa bo'yicha. */
  private static boolean nearPickup(JSONObject order, JSONObject driver) {
    double km = kmToPickup(order, driver);
    // A result of -1 means unknown coordinates and never counts as near.
    return km >= 0 && km < ARRIVED_KM;
  }

  /** Taxminiy daqiqalar; koordinata bo'lmasa 0. */
  private static int minutesAway(JSONObject order, JSONObject driver) {
    double km = kmToPickup(order, driver);
    if (km < 0) return 0;
    // The straight-line distance is scaled by ROAD_CURVE and converted at CITY_KMH, with a floor
    // of 1. For example, 2 km gives 2.6/27*60 ≈ 5.8, which rounds to 6, while 0.1 km rounds to 0
    // and is raised to 1.
    return (int) Math.max(1, Math.round((km * ROAD_CURVE) / CITY_KMH * 60));
  }

  /**
   * Haversine distance between the pickup fromLat/fromLng and the driver's lat/lng. A null driver,
   * or a missing or non-numeric coordinate, throws during parsing and returns -1.
   */
  private static double kmToPickup(JSONObject order, JSONObject driver) {
    try {
      double fromLat = Double.parseDouble(order.optString("fromLat"));
      double fromLng = Double.parseDouble(order.optString("fromLng"));
      double lat = Double.parseDouble(driver.optString("lat"));
      double lng = Double.parseDouble(driver.optString("lng"));
      double r = 1.7453292519943295E-2;
      double a = Math.pow(Math.sin(r * (lat - fromLat) / 2), 2)
        + Math.cos(r * fromLat) * Math.cos(r * lat) * Math.pow(Math.sin(r * (lng - fromLng) / 2), 2);
      return 12742 * Math.asin(Math.sqrt(a));
    } catch (Exception error) { return -1; }
  }

  /**
   * Joins name, car and plate with " · " and skips an empty car or plate; a null driver gives an
   * empty string.
   */
  private static String driverLine(JSONObject driver) {
    if (driver == null) return "";
    StringBuilder out = new StringBuilder(driver.optString("name"));
    for (String key : new String[]{"car", "plate"}) {
      String value = driver.optString(key);
      if (!value.isEmpty()) out.append(" · ").append(value);
    }
    return out.toString();
  }

  private String lang() { return texts.optString("lang", "uz"); }
  /**
   * Missing keys fall back to a fixed default title, so every notification still has text.
   */
  private String text(String key) { return texts.optString(key, "Dak Taxi"); }

  private void alert(String title, String body) {
    // Ilova ochiq — ekranning o'zi ko'rsatadi, ikkinchi bildirishnoma kerak emas
    if (MainActivity.visible) return;
    Notification.Builder builder = builder(CHANNEL_ALERTS).setContentTitle(title).setAutoCancel(true)
      .setContentIntent(openApp());
    if (!body.isEmpty()) builder.setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body));
    // Before O there are no channels, so priority, sound and vibration are set on each
    // notification to match the alerts channel.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) builder.setPriority(Notification.PRIORITY_HIGH).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
      .setVibrate(new long[]{0, 300, 150, 300});
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(ALERT_ID, builder.build());
  }

  private Notification rideNotification(String line) {
    // Ongoing and alert-only-once, so the frequent updates from follow() replace the text
    // silently.
    return builder(CHANNEL_RIDE).setContentTitle(text("title")).setContentText(line).setOngoing(true)
      .setOnlyAlertOnce(true).setContentIntent(openApp()).build();
  }

  private Notification.Builder builder(String channel) {
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, channel) : new Notification.Builder(this))
      .setSmallIcon(R.drawable.ic_notify).setColor(0xFF1FA35A).setShowWhen(true);
  }

  private PendingIntent openApp() {
    // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one PendingIntent;
    // SINGLE_TOP reuses a MainActivity already at the top of the task.
    return PendingIntent.getActivity(this, 0,
      new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private void createChannels() {
    // The low-importance ride channel stays quiet, while the high-importance alerts channel
    // carries sound, vibration and public lock-screen visibility.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = getSystemService(NotificationManager.class);
    NotificationChannel ride = new NotificationChannel(CHANNEL_RIDE, "Buyurtma holati", NotificationManager.IMPORTANCE_LOW);
    ride.setShowBadge(false);
    NotificationChannel alerts = new NotificationChannel(CHANNEL_ALERTS, "Haydovchi va safar", NotificationManager.IMPORTANCE_HIGH);
    alerts.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
      new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
    alerts.enableVibration(true);
    alerts.setVibrationPattern(new long[]{0, 300, 150, 300});
    alerts.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    manager.createNotificationChannel(ride);
    manager.createNotificationChannel(alerts);
  }

  /**
   * Returns the HTTP status, and stores the UTF-8 body in out[0] only on 200. A return of -1 means
   * the request failed before a status was read.
   */
  private int post(String body, String[] out) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(api).openConnection();
      connection.setConnectTimeout(10000); connection.setReadTimeout(10000);
      connection.setRequestMethod("POST"); connection.setDoOutput(true);
      connection.setRequestProperty("content-type", "application/json");
      connection.setRequestProperty("authorization", "Bearer " + token);
      try (OutputStream outStream = connection.getOutputStream()) { outStream.write(body.getBytes(StandardCharsets.UTF_8)); }
      int code = connection.getResponseCode();
      if (code == 200) try (InputStream in = connection.getInputStream()) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192]; int read;
        while ((read = in.read(chunk)) > 0) buffer.write(chunk, 0, read);
        out[0] = buffer.toString("UTF-8");
      }
      return code;
    } catch (Exception error) { return -1; }
    finally { if (connection != null) connection.disconnect(); }
  }
}
