/* Jobs 6 to 9 (save folder, app update, what's new, pages) through MainActivity. */
package com.caldarel.downloader;

import static com.caldarel.downloader.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import device.ExternalStorageStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private Server server;

    @Before public void setUp() throws Exception {
        newProcess();
        server = new Server();
        MainActivity.MANIFEST_URL = server.url("/updates.json");
    }

    @After public void tearDown() { server.close(); }

    private static void swipe(View pager, float fromX, float toX) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the shown page is laid out
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test public void tabsAndSwipesSwitchPages() {
        MainActivity a = launch().get();
        ViewGroup pager = (ViewGroup) ((ViewGroup) a.findViewById(R.id.nav_bar).getParent()).getChildAt(0);
        View home = pager.getChildAt(0), settings = pager.getChildAt(1);
        a.findViewById(R.id.tab_settings).performClick();
        assertEquals(View.GONE, home.getVisibility());
        assertEquals(View.VISIBLE, settings.getVisibility());
        a.findViewById(R.id.tab_home).performClick();
        assertEquals(View.VISIBLE, home.getVisibility());
        swipe(pager, 250, 40);
        assertEquals(View.VISIBLE, settings.getVisibility());
        swipe(pager, 40, 250);
        assertEquals(View.VISIBLE, home.getVisibility());

        SwipePager bare = new SwipePager(a); // a page that takes no touch leaves the gesture to the pager
        bare.addView(new View(a));
        bare.layout(0, 0, 300, 300);
        List<Integer> swiped = new java.util.ArrayList<>();
        bare.setOnPageSwipe(swiped::add);
        swipe(bare, 250, 40);
        assertEquals(List.of(1), swiped);
    }

    @Test public void aPickedFolderIsKeptAndDownloadsLandUnderIt() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "Download/هاتها");
        assertTrue(root.mkdirs());
        Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageStandIn.AUTHORITY, "primary:Download/هاتها");
        MainActivity a = launch().get();
        ((View) a.findViewById(R.id.set_folder_value).getParent()).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals("الذاكرة الداخلية/Download/هاتها", text(a.getWindow().getDecorView(), R.id.set_folder_value));

        server.files.put("/v.mp4", bytes(4000));
        download(a, server.url("/v.mp4"));
        runServices();
        assertTrue(new File(root, "Movies/v.mp4").isFile());
    }

    private byte[] release(String sha256) throws Exception {
        byte[] apk = bytes(70_000);
        server.files.put("/app-2.apk", apk);
        server.files.put("/updates.json", ("{\"apps\":{\"hatha\":{\"package\":\"com.caldarel.downloader\",\"versionCode\":2,"
                + "\"versionName\":\"1.1\",\"size\":70000,\"sha256\":\"" + sha256 + "\",\"url\":\"" + server.url("/app-2.apk")
                + "\",\"changes\":[\"أسرع\"]}}}").getBytes("UTF-8"));
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        return apk;
    }

    /** Serves a release whose checksum matches its apk, and returns a copy of that apk. */
    private File goodRelease() throws Exception {
        File f = File.createTempFile("apk", null);
        java.nio.file.Files.write(f.toPath(), bytes(70_000));
        release(Updater.INSTANCE.sha256(f));
        return f;
    }

    private static AlertDialog offer() throws Exception {
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "فيه تحديث جديد".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void anUpdateFoundAtLaunchIsDownloadedVerifiedAndInstalled() throws Exception {
        goodRelease();
        org.robolectric.android.controller.ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        offer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PackageInstaller installer = app().getPackageManager().getPackageInstaller();
        assertTrue(waitFor(() -> installer.getAllSessions().size() == 1));
        assertTrue(Updater.INSTANCE.cachedFile(a, 2).isFile());
        c.pause().resume();
        assertTrue(waitFor(() -> a.getString(R.string.set_update_ready)
                .equals(text(a.getWindow().getDecorView(), R.id.set_update_value))));

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        app().sendBroadcast(new Intent(Updater.ACTION_INSTALL_RESULT).setPackage(a.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        shadowOf(installer).setSessionFails(installer.getAllSessions().get(0).getSessionId());
        assertTrue(waitFor(() -> "التثبيت مش ماشي. جرّب تاني.".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test public void anInstallerLeftWithoutInstallingIsOfferedAgainLater() throws Exception {
        goodRelease();
        app().getSharedPreferences("updater", 0).edit().putLong("last_check_ms", System.currentTimeMillis()).commit();
        MainActivity a = launch().get();
        a.findViewById(R.id.row_check_updates).performClick();
        offer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> app().getPackageManager().getPackageInstaller().getAllSessions().size() == 1));
        a.getSharedPreferences("updater", 0).edit().putInt("install_state", 1).putLong("install_launched_at_ms", 0).commit();
        newProcess();
        launch();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "التحديث جاهز للتثبيت".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }

    @Test public void aCompletePartLeftByAKilledProcessStillEndsInAnInstall() throws Exception {
        File f = goodRelease();
        MainActivity a = launch().get();
        java.nio.file.Files.copy(f.toPath(), Updater.INSTANCE.partFile(a, 2).toPath());
        a.findViewById(R.id.row_check_updates).performClick();
        offer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> app().getPackageManager().getPackageInstaller().getAllSessions().size() == 1));
    }

    @Test public void aWrongChecksumIsNotInstalled() throws Exception {
        release("00".repeat(32));
        MainActivity a = launch().get();
        a.findViewById(R.id.row_check_updates).performClick();
        offer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> "معرفناش ننزّل التحديث. جرّب تاني بعدين.".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(app().getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertFalse(Updater.INSTANCE.cachedFile(a, 2).exists());
    }

    private static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    @Test public void whatsNewShowsTheBundledNotes() throws Exception {
        MainActivity a = launch().get();
        a.findViewById(R.id.row_whats_new).performClick();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        List<String> shown = new java.util.ArrayList<>();
        texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.contains("أول نسخة من هاتها")));
    }
}
