package kz.braranix.taxi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

/**
 * Rings for an incoming call until the user accepts, declines or the call ends.
 */
final class CallAlert {

    /** The answer ("accept" or "decline") that an action hands to MainActivity. */
    static final String EXTRA = "braranix.call";
    private static final String CHANNEL = "calls";
    private static final int ID = 300000;

    /** Id of the call that rings now; 0 when none. */
    static volatile long ringing;

    private CallAlert() {
    }

    static void show(Context ctx, String title, String name, String accept, String decline) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Qo‘ng‘iroqlar", NotificationManager.IMPORTANCE_HIGH);
            ch.setSound(ringtone, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            ch.enableVibration(true);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, CHANNEL)
                : new Notification.Builder(ctx);
        PendingIntent open = open(ctx, "");
        b.setSmallIcon(R.drawable.ic_notify)
                .setColor(0xFF22D17A)
                .setContentTitle(title)
                .setContentText(name)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setContentIntent(open)
                .setFullScreenIntent(open, true)
                .addAction(new Notification.Action.Builder(null, accept, open(ctx, "accept")).build())
                .addAction(new Notification.Action.Builder(null, decline, open(ctx, "decline")).build());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            b.setPriority(Notification.PRIORITY_MAX).setSound(ringtone);
        }
        Notification n = b.build();
        // Keeps ringing until the user reacts
        n.flags |= Notification.FLAG_INSISTENT;
        nm.notify(ID, n);
    }

    static void cancel(Context ctx) {
        ctx.getSystemService(NotificationManager.class).cancel(ID);
        ringing = 0;
    }

    private static PendingIntent open(Context ctx, String answer) {
        Intent intent = new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!answer.isEmpty()) intent.putExtra(EXTRA, answer);
        // One request code per answer, so the two actions keep their own extras.
        return PendingIntent.getActivity(ctx, ID + answer.length(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
