package kz.braranix.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import stubs.ApiStub;

/** One test for each thing the app does, started as Android and the page start it; the server is stubs/ApiStub. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
  private static final String TEXTS = "{\"searching\":\"Searching\",\"found\":\"Found\",\"arrived\":\"Arrived\","
    + "\"message\":\"Message\",\"done\":\"Done\",\"cancelled\":\"Cancelled\",\"coming\":\"Coming\",\"incoming\":\"Call\"}";
  private static final String PICKUP = "\"id\":5,\"fromLat\":\"41.3\",\"fromLng\":\"69.24\"";
  // About 2 km from the pickup (6 minutes by RideService's estimate), and about 50 m
  private static final String FAR = "\"driver\":{\"name\":\"Ali\",\"car\":\"Cobalt\",\"lat\":\"41.318\",\"lng\":\"69.24\"}";
  private static final String NEAR = "\"driver\":{\"name\":\"Ali\",\"car\":\"Cobalt\",\"lat\":\"41.3005\",\"lng\":\"69.24\"}";

  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = app.getSystemService(NotificationManager.class);
  private ApiStub stub;
  private String api;
  private ServiceController<RideService> ride;

  @Before public void setUp() throws Exception {
    stub = new ApiStub(0);
    api = "http://127.0.0.1:" + stub.port() + "/api/call";
    stub.state.put("s1", "{}");
    MainActivity.visible = false;
    CallAlert.ringing = 0;
  }

  @After public void tearDown() {
    if (ride != null) ride.destroy();
    stub.stop();
    FirebaseApp.clearInstancesForTest();
  }

  // 1
  @Test public void openLoadsThePageAndTracksVisibility() {
    ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
    assertEquals(app.getString(R.string.app_url), shadowOf(screen.get().web).getLastLoadedUrl());
    assertNotNull(bridge(screen));
    assertTrue(MainActivity.visible);
    screen.pause();
    assertFalse(MainActivity.visible);
  }

  // 2
  @Test public void logInSavesTheSessionAndLogOutDropsTheSentToken() {
    firebase();
    MainActivity.Bridge page = bridge(Robolectric.buildActivity(MainActivity.class).create());
    page.session(api, "s1", TEXTS);
    assertEquals("s1", prefs("orgontaxi.push").getString("session", ""));
    prefs("orgontaxi.push").edit().putString("sent", "old").apply();
    page.session(api, "", TEXTS);
    assertFalse(prefs("orgontaxi.push").contains("sent"));
  }

  // 3
  @Test public void newTokenIsPostedWithTheSessionAndSavedOn200() throws Exception {
    PushService.session(app, api, "s1", TEXTS);
    Robolectric.buildService(PushService.class).create().get().onNewToken("t1");
    assertTrue(next("push-token").contains("\"platform\":\"android\""));
    assertEquals("t1", stub.tokens.get("s1"));
    waitFor(() -> "t1".equals(prefs("orgontaxi.push").getString("sent", "")));
    // a session the server refuses: nothing is saved
    PushService.session(app, api, "gone", TEXTS);
    Robolectric.buildService(PushService.class).create().get().onNewToken("t2");
    next("push-token");
    Thread.sleep(300);
    assertEquals("t1", prefs("orgontaxi.push").getString("sent", ""));
  }

  // 4
  @Test public void alertSessionSavesLanguageAndValidTopics() {
    MainActivity.Bridge page = bridge(Robolectric.buildActivity(MainActivity.class).create());
    page.alerts("", "drivers");
    // without Firebase only the language, empty meaning "ru"
    assertEquals("ru", prefs("orgontaxi.alerts").getString("lang", ""));
    assertNull(prefs("orgontaxi.alerts").getStringSet("topics", null));
    firebase();
    page.alerts("uz", "drivers,Bad,ab,city_news,x-y");
    assertEquals("uz", prefs("orgontaxi.alerts").getString("lang", ""));
    assertEquals(Set.of("drivers", "city_news"), prefs("orgontaxi.alerts").getStringSet("topics", null));
  }

  // 5
  @Test public void clearForgetsTheTopics() {
    prefs("orgontaxi.alerts").edit().putStringSet("topics", Set.of("drivers")).apply();
    firebase();
    bridge(Robolectric.buildActivity(MainActivity.class).create()).clearAlerts();
    assertFalse(prefs("orgontaxi.alerts").contains("topics"));
  }

  // 6
  @Test public void pageTellsItsAlertAndCancelsItsNotification() {
    push("type", "sos", "alertId", "42", "t_ru", "SOS");
    MainActivity.Bridge page = bridge(Robolectric.buildActivity(MainActivity.class).create());
    page.alertShown(42);
    assertTrue(MainActivity.alertOnPage(42));
    assertFalse(MainActivity.alertOnPage(7));
    page.cancelAlert(42);
    assertEquals(0, shadowOf(nm).size());
  }

  // 7
  @Test public void callPushRingsOnceWithBothAnswers() {
    push("type", "call", "callId", "9", "name", "Ali");
    Notification n = shadowOf(nm).getAllNotifications().get(0);
    assertEquals("Ali", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("Qabul qilish", n.actions[0].title.toString());
    assertEquals("Rad etish", n.actions[1].title.toString());
    assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
    assertEquals(9, CallAlert.ringing);
    nm.cancelAll();
    push("type", "call", "callId", "9", "name", "Ali");
    MainActivity.visible = true;
    push("type", "call", "callId", "10", "name", "Vali");
    assertEquals(0, shadowOf(nm).size());
  }

  // 8
  @Test public void callEndStopsThatCallOnly() {
    push("type", "call", "callId", "9", "name", "Ali");
    push("type", "call-end", "callId", "8");
    assertEquals(1, shadowOf(nm).size());
    push("type", "call-end", "callId", "9");
    assertEquals(0, shadowOf(nm).size());
    assertEquals(0, CallAlert.ringing);
  }

  // 9
  @Test public void chatMessagesGiveOneNotificationPerChat() {
    push("type", "dm", "fromId", "7", "username", "ali", "name", "Ali", "text", "hi");
    push("type", "dm", "fromId", "7", "username", "ali", "name", "Ali", "text", "again");
    push("type", "dm", "fromId", "8", "username", "vali", "name", "Vali", "text", "yo");
    assertEquals(2, shadowOf(nm).size());
    assertEquals("again", shadowOf(nm).getNotification(100007).extras.getString(Notification.EXTRA_TEXT));
  }

  // 10
  @Test public void sosUsesTheSavedLanguageOrRussianAndNeedsANumericId() {
    prefs("orgontaxi.alerts").edit().putString("lang", "uz").apply();
    push("type", "sos", "alertId", "x", "t_ru", "SOS");
    assertEquals(0, shadowOf(nm).size());
    push("type", "sos", "alertId", "3", "t_ru", "SOS", "t_uz", "Yordam", "b_ru", "help");
    Notification n = shadowOf(nm).getNotification(5003);
    assertEquals("Yordam", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("help", n.extras.getString(Notification.EXTRA_TEXT));
    push("type", "dm", "fromId", "1", "username", "ali", "name", "Ali", "text", "hi");
    push("type", "sos", "alertId", "95001", "t_ru", "SOS");
    assertEquals(3, shadowOf(nm).size());
  }

  // 11
  @Test public void dailyBurnHasItsOwnSlotAndNeedsATitle() {
    push("type", "daily", "body_uz", "no title");
    assertEquals(0, shadowOf(nm).size());
    push("type", "daily", "title_uz", "Gift");
    push("type", "daily", "kind", "burn", "title_uz", "Burn");
    assertEquals("Gift", shadowOf(nm).getNotification(200000).extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Burn", shadowOf(nm).getNotification(200001).extras.getString(Notification.EXTRA_TITLE));
  }

  // 12
  @Test public void operatorAlertIsDeliveredAndShownUnlessOnTheOpenPage() throws Exception {
    PushService.session(app, api, "s1", TEXTS);
    MainActivity.Bridge page = bridge(Robolectric.buildActivity(MainActivity.class).setup());
    page.alertShown(42);
    push("type", "alert", "alertId", "42", "t_ru", "Road closed");
    assertTrue(next("/api/alerts/42/delivered").contains(" s1 "));
    assertEquals(0, shadowOf(nm).size());
    push("type", "alert", "alertId", "42", "t_ru", "Fire", "level", "emergency");
    assertEquals(1, shadowOf(nm).size());
  }

  // 13
  @Test public void tapsReachThePageOnce() {
    push("type", "sos", "alertId", "42", "t_ru", "SOS");
    Intent tap = shadowOf(shadowOf(nm).getNotification(5042).contentIntent).getSavedIntent();
    ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, tap).setup();
    MainActivity.Bridge page = bridge(screen);
    assertEquals("{\"alert\":42}", page.tap());
    assertEquals("", page.tap());
    MainActivity.visible = false;
    push("type", "call", "callId", "9", "name", "Ali");
    Notification call = shadowOf(nm).getNotification(300000);
    screen.newIntent(shadowOf(call.actions[1].actionIntent).getSavedIntent());
    assertEquals("{\"call\":\"decline\"}", page.tap());
    assertEquals(0, CallAlert.ringing);
    assertNull(shadowOf(nm).getNotification(300000));
  }

  // 14
  @Test public void rideIsFollowedUntilDone() throws Exception {
    startRide("{\"active\":{" + PICKUP + ",\"status\":\"Yangi\"}}");
    poll(() -> "Searching".equals(text(1, Notification.EXTRA_TEXT)));
    stub.state.put("s1", "{\"active\":{" + PICKUP + ",\"status\":\"Qabul qilindi\"," + FAR + "}}");
    poll(() -> "Coming · Ali · Cobalt".equals(text(1, Notification.EXTRA_TEXT)));
    assertEquals("Found", text(2, Notification.EXTRA_TITLE));
    assertEquals("Ali · Cobalt", text(2, Notification.EXTRA_TEXT));
    stub.state.put("s1", "{\"active\":{" + PICKUP + ",\"status\":\"Qabul qilindi\"," + NEAR + "}}");
    poll(() -> "Arrived · Ali · Cobalt".equals(text(1, Notification.EXTRA_TEXT)));
    assertEquals("Arrived", text(2, Notification.EXTRA_TITLE));
    stub.state.put("s1", "{\"active\":{" + PICKUP + ",\"status\":\"Qabul qilindi\"," + NEAR
      + ",\"messages\":[{\"id\":3,\"author\":\"driver\",\"text\":\"Here\"}]}}");
    poll(() -> "Here".equals(text(2, Notification.EXTRA_TEXT)));
    stub.state.put("s1", "{\"history\":[{\"id\":5,\"status\":\"Bajarildi\",\"price\":15000}]}");
    poll(() -> !prefs(RideService.PREFS).getBoolean("on", true));
    assertEquals("Done", text(2, Notification.EXTRA_TITLE));
    // the poller clears "on" a moment before it stops the service
    Intent[] stopped = {null};
    waitFor(() -> stopped[0] != null || (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
  }

  // 14: the other ends
  @Test public void rideStopsOnCancelStopOr401() throws Exception {
    String searching = "{\"active\":{" + PICKUP + ",\"status\":\"Yangi\"}}";
    startRide(searching);
    next("\"me\"");
    stub.state.put("s1", "{\"history\":[{\"id\":5,\"status\":\"Bekor qilindi\"}]}");
    poll(() -> !prefs(RideService.PREFS).getBoolean("on", true));
    assertEquals("Cancelled", text(2, Notification.EXTRA_TITLE));
    ride.destroy();
    MainActivity.Bridge page = startRide(searching);
    next("\"me\"");
    page.rideStop();
    assertFalse(prefs(RideService.PREFS).getBoolean("on", true));
    ride.destroy();
    stub.state.remove("s1");
    startRide(null);
    next("\"me\"");
    waitFor(() -> !prefs(RideService.PREFS).getBoolean("on", true));
  }

  // 15
  @Test public void callDuringARideRingsUntilItIsGone() throws Exception {
    startRide("{\"incomingCall\":{\"id\":77,\"other\":{\"name\":\"Vali\"}},\"active\":{" + PICKUP + ",\"status\":\"Yangi\"}}");
    poll(() -> CallAlert.ringing == 77);
    assertEquals("Vali", shadowOf(nm).getNotification(300000).extras.getString(Notification.EXTRA_TEXT));
    // the call and the ride are gone: the tick's last step is stopping the service
    stub.state.put("s1", "{}");
    poll(() -> !prefs(RideService.PREFS).getBoolean("on", true));
    assertEquals(0, CallAlert.ringing);
    assertNull(shadowOf(nm).getNotification(300000));
  }

  // 16
  @Test public void rideSpeaksFoundMinutesAndFareInItsLanguage() throws Exception {
    startRide("{\"active\":{" + PICKUP + ",\"status\":\"Yangi\"}}", TEXTS.replace("{", "{\"lang\":\"ru\","));
    poll(() -> text(1, Notification.EXTRA_TEXT) != null);
    stub.state.put("s1", "{\"active\":{" + PICKUP + ",\"status\":\"Qabul qilindi\"," + FAR + "}}");
    poll(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
    assertEquals("[Водитель найден, Приедет через 6 минут]", spoken().toString());
    stub.state.put("s1", "{\"history\":[{\"id\":5,\"status\":\"Bajarildi\",\"price\":15000.4}]}");
    TextToSpeech found = ShadowTextToSpeech.getLastTextToSpeechInstance();
    poll(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != found);
    assertEquals("[Стоимость поездки 15000 сум]", spoken().toString());
  }

  private MainActivity.Bridge startRide(String me) { return startRide(me, TEXTS); }

  /** The page starts the ride through the bridge; Android then starts the service it asked for. */
  private MainActivity.Bridge startRide(String me, String texts) {
    if (me != null) stub.state.put("s1", me);
    MainActivity.Bridge page = bridge(Robolectric.buildActivity(MainActivity.class).create());
    page.rideStart(api, "s1", texts);
    ride = Robolectric.buildService(RideService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    return page;
  }

  /** Lets the engine come up, as a device's would, and returns what the last one spoke. */
  private static java.util.List<String> spoken() {
    ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    return tts.getSpokenTextList();
  }

  private String text(int id, String key) {
    Notification n = shadowOf(nm).getNotification(id);
    CharSequence value = n == null ? null : n.extras.getCharSequence(key);
    return value == null ? null : value.toString();
  }

  private static MainActivity.Bridge bridge(ActivityController<MainActivity> screen) {
    return (MainActivity.Bridge) shadowOf(screen.get().web).getJavascriptInterface("Android");
  }

  private void push(String... pairs) {
    RemoteMessage.Builder message = new RemoteMessage.Builder("test");
    for (int i = 0; i < pairs.length; i += 2) message.addData(pairs[i], pairs[i + 1]);
    Robolectric.buildService(PushService.class).create().get().onMessageReceived(message.build());
  }

  private void firebase() {
    FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:1:android:1")
      .setApiKey("AIzaSyTestTestTestTestTestTestTestTestT").setProjectId("test").setGcmSenderId("1").build());
  }

  private SharedPreferences prefs(String name) { return app.getSharedPreferences(name, 0); }

  /** The next request the stand-in answered that contains part. */
  private String next(String part) throws InterruptedException {
    for (String line; (line = stub.log.poll(10, TimeUnit.SECONDS)) != null; ) if (line.contains(part)) return line;
    throw new AssertionError("no request with " + part);
  }

  /** Waits for RideService's next poll, then for its effect. */
  private void poll(BooleanSupplier effect) throws InterruptedException {
    next("\"me\"");
    waitFor(effect);
  }

  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) Thread.sleep(100);
    assertTrue(condition.getAsBoolean());
  }
}
