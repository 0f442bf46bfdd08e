/*
 * Downloads the unfinished tasks of Tasks one at a time on a single worker thread, in the
 * foreground. Each download goes into a partial file in the app's own storage; a later run asks
 * for the rest with an HTTP Range and appends when the server answers 206, or starts over on 200.
 * A finished file is published with StorageHelper.publishAny and the partial file removed. Every
 * change is written into the task and reported through ProgressBus and Tasks. The service stops
 * itself once no unfinished task is left.
 */
package com.caldarel.downloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.format.Formatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadService extends Service {
    private static final String CHANNEL = "downloads_v3";
    private static final int NOTIF_RUNNING = 1000;
    private static final Pattern FILENAME =
            Pattern.compile("filename\\*?=(?:UTF-8'')?\"?([^\";]+)", Pattern.CASE_INSENSITIVE);

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Ids handed to the worker and not yet finished, so a second start doesn't queue them twice. */
    private final Set<Integer> queued = ConcurrentHashMap.newKeySet();

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Tasks.init(this);
        startForeground(NOTIF_RUNNING, notice());
        for (DownloadTask t : Tasks.all()) {
            if (!unfinished(t) || !queued.add(t.id)) continue;
            worker.execute(() -> {
                try { run(t); } finally { queued.remove(t.id); }
            });
        }
        // Runs after the tasks above; a later start has a newer id, so this stop can't cut it short.
        worker.execute(() -> {
            for (DownloadTask t : Tasks.all()) if (unfinished(t)) return;
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }

    /** Interrupted, running or queued: what the service runs, and what ResumeReceiver starts it for. */
    static boolean unfinished(DownloadTask t) {
        return t.interrupted || "running".equals(t.status) || "queued".equals(t.status);
    }

    /** Where a task's bytes gather until the download is complete. */
    static File partFile(Context ctx, DownloadTask t) {
        File dir = new File(ctx.getFilesDir(), "partial");
        dir.mkdirs();
        return new File(dir, t.id + ".part");
    }

    private Notification notice() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(
                CHANNEL, "التحميلات", NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_hatha)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("بيحمّل…")
                .setOngoing(true)
                .build();
    }

    private void run(DownloadTask t) {
        File part = partFile(this, t);
        HttpURLConnection c = null;
        try {
            t.status = "running";
            t.interrupted = false;
            t.error = "";
            ProgressBus.setStatus(t.id, t.status);
            Tasks.changedNow();

            long start = t.rangesOk && part.isFile() ? part.length() : 0;
            c = (HttpURLConnection) new URL(t.url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            if (start > 0) c.setRequestProperty("Range", "bytes=" + start + "-");
            int code = c.getResponseCode();
            if (code < 200 || code > 299) throw new IOException("HTTP " + code);
            if (start > 0 && code != 206) {
                // The server sent the whole file again: start over, and ask for no range next time.
                start = 0;
                t.rangesOk = false;
                ProgressBus.setRange(t.id, false);
            }
            long length = c.getContentLengthLong();
            t.total = length < 0 ? 0 : start + length;
            t.loaded = start;
            t.title = fileName(c.getHeaderField("Content-Disposition"), t.url);
            ProgressBus.setTitle(t.id, t.title);

            try (InputStream in = c.getInputStream();
                 OutputStream out = new FileOutputStream(part, start > 0)) {
                byte[] buf = new byte[64 * 1024];
                long tick = System.currentTimeMillis(), tickLoaded = t.loaded;
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    t.loaded += n;
                    long now = System.currentTimeMillis();
                    if (now - tick < 500) continue;
                    if (Tasks.get(t.id) != t) break; // deleted meanwhile
                    report(t, (t.loaded - tickLoaded) * 1000 / (now - tick));
                    tick = now;
                    tickLoaded = t.loaded;
                }
            }
            if (Tasks.get(t.id) != t) {
                part.delete();
                return;
            }
            if (t.total > 0 && t.loaded < t.total) throw new IOException("الاتصال اتقطع");
            t.total = t.loaded;

            String[] where = StorageHelper.publishAny(this, part, t.customFolder,
                    t.customName.isEmpty() ? t.title : t.customName);
            part.delete();
            t.saved = where[0];
            t.savedUri = where[1];
            t.pct = 100;
            t.speed = "";
            t.eta = "";
            t.status = "done";
            t.interrupted = false;
            ProgressBus.size(t.id, t.loaded, t.total);
            ProgressBus.update(t.id, t.pct, t.speed, t.eta);
            ProgressBus.setStatus(t.id, t.status);
            Tasks.changedNow();
        } catch (Exception e) {
            t.status = "failed";
            t.error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            t.speed = "";
            t.eta = "";
            ProgressBus.fail(t.id, t.error);
            Tasks.changedNow();
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private void report(DownloadTask t, long bytesPerSecond) {
        t.pct = t.total > 0 ? t.loaded * 100.0 / t.total : 0;
        t.speed = Formatter.formatShortFileSize(this, bytesPerSecond) + "/ث";
        t.eta = t.total > 0 && bytesPerSecond > 0 ? (t.total - t.loaded) / bytesPerSecond + " ث" : "";
        ProgressBus.size(t.id, t.loaded, t.total);
        ProgressBus.update(t.id, t.pct, t.speed, t.eta);
        Tasks.changed();
    }

    /** The name from Content-Disposition, else the link's last path segment. */
    static String fileName(String disposition, String url) {
        String name = null;
        if (disposition != null) {
            Matcher m = FILENAME.matcher(disposition);
            if (m.find()) name = Uri.decode(m.group(1).trim());
        }
        if (name == null || name.isEmpty()) name = Uri.parse(url).getLastPathSegment();
        if (name != null) name = new File(name).getName();
        return name == null || name.isEmpty() ? "download" : name;
    }
}
