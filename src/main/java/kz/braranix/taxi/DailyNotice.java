/*
 * Shows a daily-gift style notification from a data map. It reads the language that
 * AlertNotice.session stores in the shared preference file, and uses Uzbek as both the default
 * language and the fallback text. Tapping the notice opens MainActivity with no extras. A message
 * whose "kind" is "burn" posts to slot 200001 and any other kind to 200000, so each kind replaces
 * only its own previous notice.
 */
package kz.braranix.taxi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Map;

final class DailyNotice {

  private static final String PREFS = "orgontaxi.alerts";
  private static final String CHANNEL = "daily";
  private static final int ID = 200000;

  private DailyNotice() {}

  static void show(Context ctx, Map<String, String> data) {
    SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // The "uz" default applies only until AlertNotice.session has saved a language.
    String lang = sp.getString("lang", "uz");
    String title = pick(data, "title_", lang);
    String body = pick(data, "body_", lang);
    // Nothing is shown without a title in the chosen language or in Uzbek; an empty body is
    // allowed.
    if (title.isEmpty()) return;

    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && nm.getNotificationChannel(CHANNEL) == null) {
      NotificationChannel ch =
          new NotificationChannel(CHANNEL, "Sovg‘alar", NotificationManager.IMPORTANCE_DEFAULT);
      ch.setDescription("Kunlik sovg‘a va Dak ball eslatmalari");
      nm.createNotificationChannel(ch);
    }

    // The request code is always ID, so every notice here shares one pending intent.
    PendingIntent open =
        PendingIntent.getActivity(
            ctx,
            ID,
            new Intent(ctx, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification.Builder b =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(ctx, CHANNEL)
            : new Notification.Builder(ctx);
    b.setSmallIcon(R.drawable.ic_notify)
        .setColor(0xFF00D978)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new Notification.BigTextStyle().bigText(body))
        .setAutoCancel(true)
        .setContentIntent(open);

    // "burn" notices get their own slot so they don't replace the daily gift notice
    String kind = data.get("kind");
    nm.notify(("burn".equals(kind) ? 1 : 0) + ID, b.build());
  }

  /**
   * Tries prefix plus language, such as "title_ru", then the "uz" key, and returns an empty string
   * when both are missing or empty.
   */
  private static String pick(Map<String, String> d, String prefix, String lang) {
    String v = d.get(prefix + lang);
    if (v == null || v.isEmpty()) v = d.get(prefix + "uz");
    return v == null ? "" : v;
  }
}
