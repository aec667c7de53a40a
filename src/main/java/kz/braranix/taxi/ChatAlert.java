/*
 * Posts a chat message notification that opens MainActivity with the sender's username. Each chat
 * id maps to a slot from 100000 upward, which serves as both the notification id and the
 * pending-intent request code, so a new message from the same chat replaces the previous one. For
 * non-negative ids this range sits above AlertNotice's slots and below DailyNotice's.
 */
package kz.braranix.taxi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

final class ChatAlert {

    /**
     * Extra key carrying the username to MainActivity; a null username is sent as an empty string.
     */
    static final String EXTRA = "braranix.dm";
    private static final String CHANNEL = "chats";
    private static final int BASE_ID = 100000;

    private ChatAlert() {
    }

    static void show(Context ctx, long chatId, String username, String title, String body) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Chatlar", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Boshqa mijozlardan kelgan xabarlar");
            ch.enableVibration(true);
            ch.setShowBadge(true);
            nm.createNotificationChannel(ch);
        }
        Intent intent = new Intent(ctx, MainActivity.class)
                .putExtra(EXTRA, username == null ? "" : username)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Chat ids that differ by 100000 share a slot, so 7 and 100007 both give 100007.
        int tag = BASE_ID + (int) (chatId % 100000L);
        // Uses the same slot as the notification, so FLAG_UPDATE_CURRENT swaps in the latest
        // username extra.
        PendingIntent open = PendingIntent.getActivity(
                ctx, tag, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, CHANNEL)
                : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_notify)
                .setColor(0xFF22D17A)
                .setContentTitle(title == null || title.isEmpty() ? "Dak Taxi" : title)
                .setContentText(body == null ? "" : body)
                .setStyle(new Notification.BigTextStyle().bigText(body == null ? "" : body))
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(open);
        // Below O, priority and the default sound, vibration and lights stand in for the channel
        // settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        }
        nm.notify(tag, b.build());
    }
}
