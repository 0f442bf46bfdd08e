/*
 * Static, process-wide event hub between download code and its observers. Producers call one of
 * the seven static methods with a task id. Each method forwards its arguments unchanged to the
 * matching callback of every registered listener, in registration order. Events are not stored, so
 * a listener added later sees only later events.
 */
package com.caldarel.downloader;

import java.util.concurrent.CopyOnWriteArrayList;

/** Thread-safe fan-out of download events to registered listeners.
 *  Callbacks run on the caller's thread; listener exceptions are swallowed. */
public final class ProgressBus {

    public interface Listener {
        void onProgress(int id, double pct, String speed, String eta);
        void onStatus(int id, String status);
        void onTitle(int id, String title);
        void onNote(int id, String note);
        void onFail(int id, String err);
        void onSize(int id, long loaded, long total);
        void onRange(int id, boolean ok);
    }

    /**
     * Dispatch iterates a snapshot of this list, so adding or removing a listener during a
     * callback neither throws nor changes the pass already running.
     */
    private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private ProgressBus() {}

    /**
     * Null is ignored, and addIfAbsent keeps an equal listener from being registered twice, so
     * each listener gets one call per event.
     */
    public static void addListener(Listener l)    { if (l != null) LISTENERS.addIfAbsent(l); }
    public static void removeListener(Listener l) { LISTENERS.remove(l); }

    // ── Producer side ───────────────────────────────────────────────────
    public static void update(int id, double pct, String speed, String eta) {
        // A throwing listener is skipped without stopping delivery to the listeners after it.
        for (Listener l : LISTENERS) try { l.onProgress(id, pct, speed, eta); } catch (Throwable ignored) {}
    }
    public static void setTitle(int id, String title) {
        for (Listener l : LISTENERS) try { l.onTitle(id, title); } catch (Throwable ignored) {}
    }
    public static void setStatus(int id, String status) {
        for (Listener l : LISTENERS) try { l.onStatus(id, status); } catch (Throwable ignored) {}
    }
    public static void note(int id, String note) {
        for (Listener l : LISTENERS) try { l.onNote(id, note); } catch (Throwable ignored) {}
    }
    public static void fail(int id, String err) {
        for (Listener l : LISTENERS) try { l.onFail(id, err); } catch (Throwable ignored) {}
    }
    public static void size(int id, long loaded, long total) {
        for (Listener l : LISTENERS) try { l.onSize(id, loaded, total); } catch (Throwable ignored) {}
    }
    public static void setRange(int id, boolean ok) {
        for (Listener l : LISTENERS) try { l.onRange(id, ok); } catch (Throwable ignored) {}
    }
}
