/*
 * Keeps one process-wide, newest-first list of DownloadTask rows and mirrors it to
 * SharedPreferences as a JSON array under the key "list". init must run first: it loads the saved
 * rows once, turns running or queued rows into interrupted paused ones, repairs ids and moves the
 * id counter past the highest id. create, delete and clearFinished call changedNow, which notifies
 * the single listener and writes at once, while changed notifies on every call but writes at most
 * once every two seconds. Before init, save does nothing and defaultNet returns 1.
 */
package com.caldarel.downloader;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ledger of every download the manager knows about, persisted as JSON inside
 * SharedPreferences so the list survives process death.
 *
 * <p>The {@code LIST} is a CopyOnWriteArrayList so that iterating it never throws
 * while another thread changes it.
 */
public final class Tasks {

    private Tasks() {}

    private static final CopyOnWriteArrayList<DownloadTask> LIST =
            new CopyOnWriteArrayList<>();
    /**
     * Source of new task ids, starting at 1; init and migrate move it past the highest loaded id.
     */
    private static final AtomicInteger SEQ = new AtomicInteger(1);

    /**
     * Null until init runs, so any save before that returns without writing.
     */
    private static SharedPreferences prefs;
    private static boolean loaded;
    /**
     * Application context kept for defaultNet, which returns 1 while this is null.
     */
    private static Context app;

    /** Listener notified on the thread that finished the mutation. */
    public interface Listener { void onTasksChanged(); }
    /**
     * Volatile so a listener set on one thread is seen by the threads that mutate the list.
     */
    private static volatile Listener listener;

    public static void setListener(Listener l) { listener = l; }

    /**
     * Hands out the live list, not a copy; changes made through it skip both the listener and
     * save.
     */
    public static List<DownloadTask> all() { return LIST; }

    /** An existing task for {@code url} (trimmed, case-insensitive), or null. */
    public static DownloadTask findByUrl(String url) {
        if (url == null) return null;
        String key = url.trim();
        if (key.isEmpty()) return null;
        for (DownloadTask t : LIST) {
            if (t.url != null && t.url.trim().equalsIgnoreCase(key)) return t;
        }
        return null;
    }

    /** @return the new task, added in front so the newest appears first. */
    public static DownloadTask create(String url) {
        // getAndIncrement returns the current value before bumping it: after loading a highest id
        // of 7, SEQ holds 8 and this task gets 8.
        DownloadTask t = new DownloadTask(SEQ.getAndIncrement(), url);
        t.added = System.currentTimeMillis();
        t.net = defaultNet();
        // Index 0 keeps the newest first, which also means save's 500-row cap drops the oldest
        // rows.
        LIST.add(0, t);
        changedNow();
        return t;
    }

    /** The global default network setting for new tasks: 0 if so configured, otherwise 1. */
    public static int defaultNet() {
        if (app == null) return 1;
        try {
            // Only a stored 0 yields 0; a missing key or any other value such as 2 yields 1.
            return app.getSharedPreferences("hat_settings", Context.MODE_PRIVATE)
                    .getInt("net_default", 1) == 0
                    ? 0 : 1;
        } catch (Throwable ignored) {
            return 1;
        }
    }

    public static DownloadTask get(int id) {
        for (DownloadTask t : LIST) {
            // Linear scan that returns the first row with this id.
            if (t.id == id) return t;
        }
        return null;
    }

    public static boolean delete(DownloadTask task) {
        if (task == null) return false;
        // Saving and notifying happen only when a row was actually removed.
        boolean removed = LIST.remove(task);
        if (removed) changedNow();
        return removed;
    }

    public static void delete(int id) {
        for (DownloadTask t : LIST) {
            // Stops at the first match; changedNow below runs whether or not any row matched.
            if (t.id == id) { LIST.remove(t); break; }
        }
        changedNow();
    }

    /** Removes finished rows, keeps the running, queued and paused ones. */
    public static void clearFinished() {
        java.util.List<DownloadTask> keep = new java.util.ArrayList<>();
        for (DownloadTask t : LIST) {
            String s = t.status;
            // Any other status, including null, is dropped.
            if ("running".equals(s) || "queued".equals(s) || "paused".equals(s)) {
                keep.add(t);
            }
        }
        LIST.clear();
        LIST.addAll(keep);
        changedNow();
    }

    /** Notifies the listener but writes to disk at most once every two seconds. */
    public static void changed() {
        notifyListener();
        long now = System.currentTimeMillis();
        // With a last save at 10000 ms, a call at 11500 only notifies; one at 12000 writes, and
        // that write includes the changes skipped in between.
        if (now - lastSave < 2000) return;
        save();
    }

    /** Notifies the listener and writes immediately. */
    public static void changedNow() {
        notifyListener();
        save();
    }

    /**
     * Written only by save; starting at 0 lets the first changed call write.
     */
    private static long lastSave;

    private static void notifyListener() {
        // Reading the field once means a concurrent setListener(null) cannot null it between the
        // check and the call.
        Listener l = listener;
        if (l != null) l.onTasksChanged();
    }

    private static final int MAX_ROWS = 500;

    private static synchronized void save() {
        if (prefs == null) return;
        try {
            JSONArray arr = new JSONArray();
            int n = 0;
            for (DownloadTask t : LIST) {
                // n counts rows before the test, so rows 0 to 499 are written and the loop stops
                // at the 501st.
                if (n++ >= MAX_ROWS) break;
                JSONObject o = new JSONObject();
                o.put("id", t.id);
                o.put("url", t.url);
                o.put("title", t.title);
                o.put("pct", t.pct);
                o.put("loaded", t.loaded);
                o.put("total", t.total);
                o.put("status", t.status);
                o.put("error", t.error);
                o.put("saved", t.saved);
                o.put("note", t.note);
                o.put("rangesOk", t.rangesOk);
                o.put("interrupted", t.interrupted);
                o.put("added", t.added);
                o.put("customName", t.customName);
                o.put("customFolder", t.customFolder);
                o.put("format", t.format);
                o.put("formatLabel", t.formatLabel);
                o.put("savedUri", t.savedUri);
                o.put("missing", t.missing);
                o.put("net", t.net);
                arr.put(o);
            }
            // apply queues the disk write asynchronously; lastSave records when it was queued.
            prefs.edit().putString("list", arr.toString()).apply();
            lastSave = System.currentTimeMillis();
        } catch (Throwable t) {
            android.util.Log.e("Tasks", "could not save the list", t);
        }
    }

    /**
     * Loads the saved list exactly once. Damaged rows are skipped, and a row that
     * was running or queued loads back as paused and flagged as interrupted.
     */
    public static synchronized void init(Context context) {
        if (loaded) return;
        // Set before anything is read, so a failed parse below is not retried by a later call.
        loaded = true;
        app = context.getApplicationContext();
        prefs = app.getSharedPreferences("hat_tasks", Context.MODE_PRIVATE);
        String raw = prefs.getString("list", "");
        // With nothing stored, SEQ stays at 1 and migrate does not run.
        if (raw == null || raw.isEmpty()) return;

        JSONArray arr;
        try {
            arr = new JSONArray(raw);
        } catch (Throwable t) {
            android.util.Log.e("Tasks", "the saved list cannot be read", t);
            return;
        }
        int maxId = 0;
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject o = arr.getJSONObject(i);
                if (o == null) continue;
                DownloadTask t = new DownloadTask(o.optInt("id", 0), o.optString("url", ""));
                t.title = o.optString("title", "");
                t.pct = o.optDouble("pct", 0);
                t.loaded = o.optLong("loaded", 0);
                t.total = o.optLong("total", 0);
                t.status = o.optString("status", "paused");
                t.error = o.optString("error", "");
                t.saved = o.optString("saved", "");
                t.note = o.optString("note", "");
                t.rangesOk = o.optBoolean("rangesOk", true);
                t.interrupted = o.optBoolean("interrupted", false);
                t.added = o.optLong("added", 0);
                t.customName = o.optString("customName", "");
                t.customFolder = o.optString("customFolder", "");
                t.format = o.optString("format", "");
                t.formatLabel = o.optString("formatLabel", "");
                t.savedUri = o.optString("savedUri", "");
                t.missing = o.optBoolean("missing", false);
                // Rows saved without a net value load as 0.
                t.net = o.optInt("net", 0);
                // A task that was running when the process died returns as paused:
                // the worker thread that owned it is gone.
                if ("running".equals(t.status) || "queued".equals(t.status)) {
                    t.status = "paused";
                    t.interrupted = true;
                }
                LIST.add(t);
                // Tracks the highest id seen so new ids start above every loaded row.
                if (t.id > maxId) maxId = t.id;
            } catch (Throwable t) {
                android.util.Log.e("Tasks", "skipped a damaged row " + i, t);
            }
        }
        SEQ.set(maxId + 1);
        // migrate may change ids after SEQ was set, so it sets SEQ again itself.
        migrate();
    }

    /**
     * Gives rows with a missing or duplicate id a fresh one and stamps rows
     * without an added time with the current time; saves if anything changed.
     */
    private static void migrate() {
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        int nextId = 1;
        // nextId ends one past the highest id: for ids 3, 3 and 0 it becomes 4.
        for (DownloadTask t : LIST) if (t.id >= nextId) nextId = t.id + 1;
        long now = System.currentTimeMillis();
        boolean fixed = false;
        for (DownloadTask t : LIST) {
            // With ids 3, 3 and 0, the first 3 is kept, the second becomes 4 and the 0 becomes 5,
            // leaving SEQ at 6.
            if (t.id <= 0 || !seen.add(t.id)) {
                t.id = nextId++;
                // Recording the new id keeps a later row that already holds it from being treated
                // as unique.
                seen.add(t.id);
                fixed = true;
            }
            if (t.added <= 0) { t.added = now; fixed = true; }
        }
        SEQ.set(nextId);
        if (fixed) {
            android.util.Log.w("Tasks", "repaired old rows with a missing or duplicate id");
            // Saving makes the repaired ids and times persist, so the next load keeps the same
            // ids.
            save();
        }
    }
}
