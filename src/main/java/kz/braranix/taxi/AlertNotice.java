/*
 * Builds alarm-style notifications from a message data map, keeps the device's topic subscriptions
 * in line with a comma-separated list, and reports delivery to a server. show reads the language
 * that session stores in private preferences and picks a localized title and body, falling back to
 * Russian. It posts under a slot computed by tag, and cancel and the pending intent use that same
 * slot, so a notification can be removed or reopened by alert id. session and clear share a stored
 * "topics" set that records what was last subscribed, so later calls change only the difference.
 * delivered runs its POST on a new thread and ignores any failure.
 */
package kz.braranix.taxi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class AlertNotice {

    /**
     * Extra key under which the alert id reaches MainActivity when the notification is tapped.
     */
    static final String EXTRA = "braranix.alert";
    /**
     * DailyNotice reads its language from this same preference file.
     */
    private static final String PREFS = "orgontaxi.alerts";
    private static final String CHANNEL = "braranix_alerts";

    private AlertNotice() {
    }

    static void show(Context ctx, Map<String, String> data) {
        long id = parseId(data.get("alertId"));
        // A missing or unparsable alertId yields 0, and then no notification is shown.
        if (id == 0) return;
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String lang = sp.getString("lang", "ru");
        String title = pick(data, "t_", lang);
        String body = pick(data, "b_", lang);
        boolean emergency = "emergency".equals(data.get("level"));
        boolean confirm = "1".equals(data.get("confirm"));

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Used for the channel and, below Android O, directly on the builder.
        Uri sound = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.alert);
        // Vibration timings in milliseconds: no delay, then 700 on, 300 off, 700 on, 300 off and
        // 1200 on.
        long[] vibration = new long[]{0, 700, 300, 700, 300, 1200};

        // Creation is skipped when the channel already exists, so its sound and vibration come
        // from the first call that created it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Dak Alert", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Dak: muhim va favqulodda xabarlar");
            ch.setSound(sound, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            ch.enableVibration(true);
            ch.setVibrationPattern(vibration);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, CHANNEL)
                : new Notification.Builder(ctx);
        PendingIntent open = open(ctx, id);
        b.setSmallIcon(R.drawable.ic_notify)
                .setColor(0xFF22D17A)
                .setSubText("Dak")
                .setContentTitle(emergency ? "⚠️ " + title : title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setCategory(emergency ? Notification.CATEGORY_ALARM : Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(open);
        // Emergency alerts also pass the open intent as the full-screen intent, not only as the
        // tap action.
        if (emergency) b.setFullScreenIntent(open, true);
        // Below O there are no channels, so priority, sound and vibration go on the notification
        // itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            b.setPriority(Notification.PRIORITY_MAX).setSound(sound).setVibrate(vibration);
        }
        Notification n = b.build();
        // Emergency alerts that need confirmation keep sounding until the user reacts
        if (emergency && confirm) n.flags |= Notification.FLAG_INSISTENT;
        // Posting under a tag already in use replaces the earlier alert in that slot.
        nm.notify(tag(id), n);
    }

    /**
     * The language is stored even when topicsCsv is null or Firebase is not initialized, and an
     * empty or null value becomes "ru"; topic handling needs both a list and a ready Firebase.
     */
    static void session(Context ctx, String lang, String topicsCsv) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sp.edit().putString("lang", lang == null || lang.isEmpty() ? "ru" : lang).apply();
        if (topicsCsv == null || !ready(ctx)) return;
        Set<String> wanted = new HashSet<>();
        Set<String> have = sp.getStringSet("topics", new HashSet<>());
        for (String t : topicsCsv.split(",")) {
            // Only names of 3 to 60 lowercase letters or underscores are kept, so "news,Bad,ab"
            // keeps just "news".
            if (t.matches("[a-z_]{3,60}")) wanted.add(t);
        }
        // Equal sets mean the subscriptions already match, and no Firebase calls are made.
        if (wanted.equals(have)) return;
        FirebaseMessaging fm = FirebaseMessaging.getInstance();
        for (String t : have) if (!wanted.contains(t)) fm.unsubscribeFromTopic(t);
        // Every wanted topic is subscribed again, including ones already held.
        for (String t : wanted) fm.subscribeToTopic(t);
        // This stored set is what clear later unsubscribes from.
        sp.edit().putStringSet("topics", wanted).apply();
    }

    /**
     * Unsubscribes from the stored topics only when Firebase is ready, but forgets the stored set
     * in either case.
     */
    static void clear(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (ready(ctx)) {
            for (String t : sp.getStringSet("topics", new HashSet<>())) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(t);
            }
        }
        sp.edit().remove("topics").apply();
    }

    static void cancel(Context ctx, long id) {
        ctx.getSystemService(NotificationManager.class).cancel(tag(id));
    }

    /**
     * Returns without a request when base or token is empty or id is 0; base and token must not be
     * null.
     */
    static void delivered(Context ctx, String base, String token, long id) {
        if (base.isEmpty() || token.isEmpty() || id == 0) return;
        // A base ending in "/api/call" becomes the alert's delivery endpoint, so "x/api/call" with
        // id 7 gives "x/api/alerts/7/delivered"; a base without that suffix is used unchanged.
        String url = base.replaceAll("/api/call$", "/api/alerts/" + id + "/delivered");
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                c.setRequestMethod("POST");
                c.setRequestProperty("authorization", "Bearer " + token);
                // Declares an empty body, so the POST is sent with a content length of 0.
                c.setFixedLengthStreamingMode(0);
                c.setDoOutput(true);
                // Reading the response code sends the request and waits for the reply; the code
                // itself is discarded.
                c.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (c != null) c.disconnect();
            }
        }).start();
    }

    /**
     * True when at least one FirebaseApp exists; a runtime exception counts as not ready.
     */
    private static boolean ready(Context ctx) {
        try {
            return !FirebaseApp.getApps(ctx).isEmpty();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static long parseId(String value) {
        if (value == null) return 0;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Looks up prefix plus language, such as "t_kk", then falls back to "t_ru" and finally to an
     * empty string.
     */
    private static String pick(Map<String, String> data, String prefix, String lang) {
        String v = data.get(prefix + lang);
        if (v == null || v.isEmpty()) v = data.get(prefix + "ru");
        return v == null ? "" : v;
    }

    /**
     * Maps an id to a notification and request slot below ChatAlert's, so 123456 gives 33456. Ids
     * differing by a multiple of 95000 share a slot, and the newer alert replaces the older.
     */
    private static int tag(long id) {
        return 5000 + (int) (id % 95000L);
    }

    private static PendingIntent open(Context ctx, long id) {
        Intent intent = new Intent(ctx, MainActivity.class)
                .putExtra(EXTRA, id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(
                ctx,
                tag(id),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }
}
