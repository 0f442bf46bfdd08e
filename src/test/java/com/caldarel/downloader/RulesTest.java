/* The rules the jobs rest on: patching, patch choice, notes and manifest parsing, the ledger, folders. */
package com.caldarel.downloader;

import static com.caldarel.downloader.AppRun.*;
import static org.junit.Assert.*;

import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static byte[] zlib(byte[] b) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(out)) { z.write(b); }
        return out.toByteArray();
    }

    /** int64 little-endian, sign-magnitude. */
    private static void offt(ByteArrayOutputStream out, long v) {
        long m = Math.abs(v) | (v < 0 ? Long.MIN_VALUE : 0);
        for (int i = 0; i < 8; i++) out.write((int) (m >>> (8 * i)));
    }

    @Test public void bsPatchRebuildsTheNewFileAndRejectsAForeignOne() throws Exception {
        byte[] old = bytes(1000);
        byte[] want = new byte[1100];
        for (int i = 0; i < want.length; i++) want[i] = (byte) (i * 7 + 3);
        // new[0..600) from old[0..600), 100 extra bytes, then new[700..1100) from old[300..700).
        ByteArrayOutputStream ctrl = new ByteArrayOutputStream();
        offt(ctrl, 600); offt(ctrl, 100); offt(ctrl, -300);
        offt(ctrl, 400); offt(ctrl, 0); offt(ctrl, 0);
        byte[] diff = new byte[1000];
        for (int i = 0; i < 600; i++) diff[i] = (byte) (want[i] - old[i]);
        for (int i = 0; i < 400; i++) diff[600 + i] = (byte) (want[700 + i] - old[300 + i]);
        byte[] c = zlib(ctrl.toByteArray()), d = zlib(diff), e = zlib(Arrays.copyOfRange(want, 600, 700));
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        patch.write("BSDIFF4Z".getBytes("US-ASCII"));
        offt(patch, c.length); offt(patch, d.length); offt(patch, want.length);
        patch.write(c); patch.write(d); patch.write(e);

        File dir = Files.createTempDirectory("bs").toFile();
        File oldFile = new File(dir, "old"), patchFile = new File(dir, "p"), out = new File(dir, "new");
        Files.write(oldFile.toPath(), old);
        Files.write(patchFile.toPath(), patch.toByteArray());
        BsPatch.INSTANCE.apply(oldFile, patchFile, out);
        assertArrayEquals(want, Files.readAllBytes(out.toPath()));

        byte[] foreign = patch.toByteArray();
        foreign[7] = '3';
        Files.write(patchFile.toPath(), foreign);
        assertThrows(BsPatch.BadPatch.class, () -> BsPatch.INSTANCE.apply(oldFile, patchFile, out));
    }

    @Test public void patchPlanTakesOnlyACheaperPatchFromTheInstalledApk() throws Exception {
        String sha = "ab".repeat(32), target = "cd".repeat(32);
        PatchSpec otherApk = new PatchSpec(1, "ef".repeat(32), "https://u/a", 10, target);
        PatchSpec otherVersion = new PatchSpec(2, sha, "https://u/b", 10, target);
        PatchSpec tooBig = new PatchSpec(1, sha, "https://u/c", 1000, target);
        PatchSpec good = new PatchSpec(1, sha.toUpperCase(), "https://u/d", 10, target);
        List<PatchSpec> all = Arrays.asList(otherApk, otherVersion, tooBig, good);
        assertSame(good, PatchPlan.INSTANCE.choose(1, sha, all, 1000));
        assertSame(tooBig, PatchPlan.INSTANCE.choose(1, sha, all, 0));
        assertNull(PatchPlan.INSTANCE.choose(1, "", all, 1000));

        File f = File.createTempFile("ver", null);
        Files.write(f.toPath(), bytes(100));
        String real = PatchPlan.INSTANCE.sha256Of(f);
        assertTrue(PatchPlan.INSTANCE.verify(f, 100, real.toUpperCase()));
        assertFalse(PatchPlan.INSTANCE.verify(f, 99, real));
        assertFalse(PatchPlan.INSTANCE.verify(f, 100, target));
    }

    @Test public void changelogKeepsEntriesWithRealNotes() {
        List<Changelog.Note> notes = Changelog.INSTANCE.parse("{\"versions\":[5,{\"code\":0,\"notes\":[\"a\"]},"
                + "{\"code\":2,\"notes\":[\"\",\" \"]},{\"code\":3,\"name\":\"1.2\",\"notes\":[\"  \",\" Fix \"]}]}");
        assertEquals(List.of(new Changelog.Note(3, "1.2", List.of("Fix"))), notes);
        assertEquals(Collections.emptyList(), Changelog.INSTANCE.parse("{versions"));
    }

    @Test public void updaterReadsItsEntryAndTrustsOnlyAMatchingFile() throws Exception {
        assertEquals("bad_manifest", assertThrows(IllegalArgumentException.class,
                () -> Updater.INSTANCE.parseRelease("{}", "hatha")).getMessage());
        assertEquals("app_missing", assertThrows(IllegalArgumentException.class,
                () -> Updater.INSTANCE.parseRelease("{\"apps\":{}}", "hatha")).getMessage());
        StringBuilder patches = new StringBuilder("[1");
        for (int i = 0; i < 9; i++) patches.append(",{\"from\":").append(i).append('}');
        Updater.Release r = Updater.INSTANCE.parseRelease("{\"apps\":{\"hatha\":{\"versionCode\":2,\"size\":100,"
                + "\"sha256\":\"ABC\",\"changes\":[\" x \",\"\"],\"patches\":" + patches + "]}}}", "hatha");
        assertEquals("abc", r.getSha256());
        assertEquals(List.of("x"), r.getChanges());
        assertEquals(7, r.getPatches().size());

        File ready = Updater.INSTANCE.cachedFile(app(), 2);
        Files.write(ready.toPath(), bytes(100));
        Updater.Release good = Updater.INSTANCE.parseRelease("{\"apps\":{\"hatha\":{\"versionCode\":2,\"size\":100,"
                + "\"sha256\":\"" + Updater.INSTANCE.sha256(ready) + "\"}}}", "hatha");
        assertEquals(ready, Updater.INSTANCE.readyFile(app(), good));
        assertNull(Updater.INSTANCE.readyFile(app(), r));
        assertFalse(ready.exists());
    }

    @Test public void tasksLoadUnfinishedRowsAsInterruptedAndRepairIds() throws Exception {
        newProcess();
        savedRows("[{\"id\":3,\"url\":\"a\",\"status\":\"running\",\"added\":1},\"damaged\","
                + "{\"id\":3,\"url\":\"b\",\"status\":\"queued\",\"added\":1},{\"url\":\"c\",\"status\":\"done\"}]");
        Tasks.init(app());
        List<DownloadTask> all = Tasks.all();
        assertEquals(3, all.size());
        assertEquals(Arrays.asList(3, 4, 5), Arrays.asList(all.get(0).id, all.get(1).id, all.get(2).id));
        assertTrue(all.get(0).interrupted && all.get(1).interrupted && !all.get(2).interrupted);
        assertEquals(Arrays.asList("paused", "paused", "done"), Arrays.asList(all.get(0).status, all.get(1).status, all.get(2).status));
        assertTrue(all.get(2).added > 0);
        assertEquals(6, Tasks.create("d").id);
        JSONArray saved = new JSONArray(app().getSharedPreferences("hat_tasks", 0).getString("list", ""));
        assertEquals(5, saved.getJSONObject(3).getInt("id"));
    }

    @Test public void storageSortsByTypeAndNamesPickedFolders() {
        assertEquals("Documents", StorageHelper.typeFolder("Report.PDF", "video/mp4"));
        assertEquals("Movies", StorageHelper.typeFolder("clip.unknown", "video/mp4"));
        assertEquals("Programs", StorageHelper.typeFolder("x", "application/vnd.android.package-archive"));
        assertEquals("Others", StorageHelper.typeFolder(null, null));

        String a = "com.android.externalstorage.documents";
        assertEquals("الذاكرة الداخلية/Download/هاتها",
                StorageHelper.labelForTree(DocumentsContract.buildTreeDocumentUri(a, "primary:Download/هاتها")));
        assertEquals("1234-5678/Music", StorageHelper.labelForTree(DocumentsContract.buildTreeDocumentUri(a, "1234-5678:Music")));
        assertEquals("الذاكرة الداخلية", StorageHelper.labelForTree(DocumentsContract.buildTreeDocumentUri(a, "primary:")));
        assertEquals("content://x/y", StorageHelper.labelForTree(Uri.parse("content://x/y")));
    }
}
