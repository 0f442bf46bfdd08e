/* Jobs 1 to 5 (start, add, resume, remove, missing files) through MainActivity and DownloadService. */
package com.caldarel.downloader;

import static com.caldarel.downloader.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    private Server server;

    @Before public void setUp() throws Exception {
        newProcess();
        server = new Server();
    }

    @After public void tearDown() { server.close(); }

    private static File shared(String path) { return new File(Environment.getExternalStorageDirectory(), path); }

    @Test public void startListsTheSavedDownloads() {
        savedRows("[{\"id\":3,\"url\":\"http://h/a.zip\",\"title\":\"a.zip\",\"pct\":100,\"status\":\"done\","
                + "\"saved\":\"Compressed/هاتها/a.zip\",\"added\":5},"
                + "{\"id\":4,\"url\":\"http://h/b.mp3\",\"pct\":40,\"status\":\"running\",\"added\":6}]");
        MainActivity a = launch().get();
        assertEquals(Arrays.asList("a.zip | 100% | خلص — اتحفظ في Compressed/هاتها/a.zip",
                "http://h/b.mp3 | 40% | وقف في النص — هيكمّل لوحده"), rows(a));
        assertEquals(View.GONE, a.findViewById(R.id.home_empty).getVisibility());
    }

    @Test public void addDownloadsAndPublishes() throws Exception {
        byte[] body = bytes(300_000);
        server.files.put("/get", body);
        server.names.put("/get", "report.pdf");
        MainActivity a = launch().get();
        download(a, server.url("/get"));
        assertEquals("بدأ التحميل", text(a.getWindow().getDecorView(), R.id.status_text));
        runServices();
        assertEquals(List.of("report.pdf | 100% | خلص — اتحفظ في Download/هاتها/report.pdf"), rows(a));
        assertArrayEquals(body, Files.readAllBytes(shared("Download/هاتها/report.pdf").toPath()));
    }

    @Test public void anEmptyOrListedLinkAddsNothing() {
        MainActivity a = launch().get();
        download(a, "  ");
        assertEquals("اكتب اللينك الأول", text(a.getWindow().getDecorView(), R.id.status_text));
        assertEquals(View.VISIBLE, a.findViewById(R.id.home_empty).getVisibility());
        download(a, "http://h/Clip.mp4");
        download(a, " HTTP://H/clip.mp4 ");
        assertEquals("اللينك ده موجود في القائمة", text(a.getWindow().getDecorView(), R.id.status_text));
        assertEquals(1, Tasks.all().size());
    }

    /** A row that was running when the process died, with half its bytes in the partial file. */
    private byte[] interruptedRow() throws Exception {
        byte[] body = bytes(200_000);
        server.files.put("/big.bin", body);
        savedRows("[{\"id\":5,\"url\":\"" + server.url("/big.bin") + "\",\"title\":\"big.bin\",\"loaded\":80000,"
                + "\"total\":200000,\"pct\":40,\"status\":\"running\",\"added\":6}]");
        Files.write(DownloadService.partFile(app(), new DownloadTask(5, "")).toPath(), Arrays.copyOf(body, 80_000));
        return body;
    }

    @Test public void openingTheAppResumesWithARange() throws Exception {
        byte[] body = interruptedRow();
        MainActivity a = launch().get();
        Intent started = shadowOf(app()).peekNextStartedService();
        assertEquals("com.caldarel.downloader.RESUME", started.getAction());
        runServices();
        assertEquals(List.of("/big.bin bytes=80000-"), server.asked);
        assertEquals(List.of("big.bin | 100% | خلص — اتحفظ في Download/هاتها/big.bin"), rows(a));
        assertArrayEquals(body, Files.readAllBytes(shared("Download/هاتها/big.bin").toPath()));
    }

    @Test public void bootResumesAndStartsOverWhenTheServerIgnoresTheRange() throws Exception {
        byte[] body = interruptedRow();
        server.ranges = false;
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(waitFor(() -> shadowOf(app()).peekNextStartedService() != null));
        runServices();
        DownloadTask t = Tasks.get(5);
        assertEquals("done", t.status);
        assertFalse(t.rangesOk);
        assertArrayEquals(body, Files.readAllBytes(shared("Download/هاتها/big.bin").toPath()));
    }

    @Test public void deleteOneThenClearFinished() throws Exception {
        server.files.put("/a.mp3", bytes(1000));
        MainActivity a = launch().get();
        download(a, server.url("/a.mp3"));
        download(a, server.url("/gone"));
        runServices();
        assertEquals(Arrays.asList(server.url("/gone") + " | 0% | فشل: HTTP 404", "a.mp3 | 100% | خلص — اتحفظ في Music/هاتها/a.mp3"), rows(a));

        ViewGroup list = a.findViewById(R.id.home_list);
        list.getChildAt(1).findViewById(R.id.item_btn_cancel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> rows(a).size() == 1));
        assertFalse(shared("Music/هاتها/a.mp3").exists());

        ((ViewGroup) a.findViewById(R.id.status_text).getParent()).getChildAt(3).performClick();
        assertTrue(waitFor(() -> rows(a).isEmpty()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.home_empty).getVisibility());
    }

    @Test public void aRemovedFileShowsAsMissingUntilItIsBack() throws Exception {
        byte[] body = bytes(5000);
        server.files.put("/p.jpg", body);
        ActivityController<MainActivity> c = launch();
        download(c.get(), server.url("/p.jpg"));
        runServices();
        File saved = shared("Pictures/هاتها/p.jpg");
        assertTrue(saved.delete());
        c.pause().resume();
        assertTrue(waitFor(() -> rows(c.get()).equals(List.of("p.jpg | 100% | " + Reconcile.MISSING))));
        Files.write(saved.toPath(), body);
        c.pause().resume();
        assertTrue(waitFor(() -> rows(c.get()).equals(List.of("p.jpg | 100% | خلص — اتحفظ في Pictures/هاتها/p.jpg"))));
    }
}
