/*
 * Starts the download service, through a broadcast or a direct call to restart, when the task
 * store holds any interrupted, running or queued task. If starting the service throws, it posts a
 * notification instead. Any failure while reading tasks ends the attempt and starts nothing. tell
 * registers its channel before building and posting the notice, so the notice has a channel to
 * use.
 */
package com.caldarel.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Wakes the download service again when there is interrupted, running or queued
 * work left. If the service can't be started, posts a "download stopped / open
 * Hatha to finish it" notification instead.
 */
public class ResumeReceiver extends BroadcastReceiver {
    // own stop-notice id
    public static final int NOTIF_STOPPED = 1100;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        restart(ctx);
    }

    /** Start the download service if there is unfinished work; otherwise do nothing. */
    public static void restart(Context ctx) {
        try {
            Tasks.init(ctx);
            boolean unfinished = false;
            for (DownloadTask t : Tasks.all()) {
                // One matching task is enough, so the loop stops at the first. For example, with
                // tasks done, queued and running, the scan stops at the queued one.
                if (DownloadService.unfinished(t)) {
                    unfinished = true;
                    break;
                }
            }
            if (!unfinished) return;
        } catch (Throwable t) {
            return;
        }
        try {
            Intent svc = new Intent(ctx, DownloadService.class)
                    .setAction("com.caldarel.downloader.RESUME");
            // On Android 8 and later, a service started this way must call startForeground soon
            // after it starts.
            ctx.startForegroundService(svc);
        } catch (Throwable t) {
            // the OS blocked the foreground-service start — tell the user instead of
            // leaving progress silently stuck.
            tell(ctx);
        }
    }

    /** Post the "stopped — open Hatha to finish" notification (manual-open fallback). */
    static void tell(Context ctx) {
        try {
            android.app.NotificationManager nm =
                    (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // The channel must exist before notify on Android 8 and later; registering the same id
            // again leaves the existing channel in place.
            android.app.NotificationChannel ch = new android.app.NotificationChannel(
                    "downloads_v3", "التحميلات", android.app.NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);

            Intent open = new Intent(ctx, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE is required on Android 12 and later.
            android.app.PendingIntent pi = android.app.PendingIntent.getActivity(
                    ctx, 0, open,
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT
                            | android.app.PendingIntent.FLAG_IMMUTABLE);

            android.app.Notification.Builder b =
                    new android.app.Notification.Builder(ctx, "downloads_v3");
            b.setSmallIcon(R.drawable.ic_stat_hatha)
                    .setContentTitle("التحميل وقف")
                    .setContentText("افتح هاتها يكمّل التحميل اللي كان شغال")
                    .setAutoCancel(true)
                    .setContentIntent(pi);
            // A fixed id means repeated failures replace a single notice instead of stacking.
            nm.notify(NOTIF_STOPPED, b.build());
        } catch (Throwable ignored) { /* notification is best-effort */ }
    }
}
