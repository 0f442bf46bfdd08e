/*
 * Test helper: opens the app (through Start) on a device with shared storage, plays the
 * system's part (started services, the main looper) and serves files over local HTTP.
 */
package com.caldarel.downloader;

import android.app.Application;
import android.content.Context;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import device.Device;
import device.Start;

final class AppRun {
    private AppRun() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** A fresh process: the statics a real restart would clear, and a device with storage. */
    static void newProcess() throws Exception {
        set(Tasks.class, "loaded", false);
        set(Tasks.class, "prefs", null);
        set(Tasks.class, "app", null);
        set(Tasks.class, "lastSave", 0L);
        ((List<?>) get(Tasks.class, "LIST")).clear();
        ((AtomicInteger) get(Tasks.class, "SEQ")).set(1);
        ((List<?>) get(ProgressBus.class, "LISTENERS")).clear();
        set(UpdateUi.class, "readyShowing", false);
        set(UpdateUi.class, "readyOffered", false);
        Device.installStorage();
    }

    /** Rows the last process saved, as Tasks stores them. */
    static void savedRows(String json) {
        app().getSharedPreferences("hat_tasks", Context.MODE_PRIVATE).edit().putString("list", json).commit();
    }

    static ActivityController<MainActivity> launch() { return Start.launch(); }

    static void download(MainActivity a, String url) { Start.download(a, url); }

    static void runServices() throws Exception { Device.runStartedServices(); }

    static List<String> rows(MainActivity a) { return Start.rows(a); }

    static String text(android.view.View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    static boolean waitFor(BooleanSupplier done) throws InterruptedException { return Device.waitFor(done, 20_000); }

    /** Files over HTTP on this machine; honours Range with 206 (416 past the end) unless ranges is false. */
    static final class Server implements AutoCloseable {
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        final Map<String, String> names = new ConcurrentHashMap<>();
        final List<String> asked = new CopyOnWriteArrayList<>();
        volatile boolean ranges = true;
        private final HttpServer http;

        Server() throws Exception {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", x -> {
                byte[] body = files.get(x.getRequestURI().getPath());
                String range = x.getRequestHeaders().getFirst("Range");
                asked.add(x.getRequestURI().getPath() + (range == null ? "" : " " + range));
                if (body == null) { x.sendResponseHeaders(404, -1); x.close(); return; }
                String name = names.get(x.getRequestURI().getPath());
                if (name != null) x.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + name + "\"");
                int from = 0;
                if (ranges && range != null && range.startsWith("bytes=")) {
                    from = Integer.parseInt(range.substring(6, range.indexOf('-')));
                    if (from >= body.length) { x.sendResponseHeaders(416, -1); x.close(); return; }
                    x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                }
                x.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
                try (OutputStream out = x.getResponseBody()) { out.write(body, from, body.length - from); }
            });
            http.start();
        }

        String url(String path) { return "http://127.0.0.1:" + http.getAddress().getPort() + path; }

        @Override public void close() { http.stop(0); }
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + i / 251);
        return b;
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(Class<?> c, String name) throws Exception { return field(c, name).get(null); }

    private static void set(Class<?> c, String name, Object v) throws Exception { field(c, name).set(null, v); }
}
