/*
 * Copies a finished file into shared storage and can later delete it again. publishAny is the
 * entry point: it first tries a user-chosen document tree stored in preferences, sorting files
 * into a type subfolder. If that fails, it falls back to publishNamed. On Android 10 and later
 * publishNamed inserts into the MediaStore collection matching the MIME type; on older releases it
 * writes under the public Download directory. Every publish path returns a pair of display path
 * and URI string, and deletePublished accepts either value back.
 */
package com.caldarel.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * دوال حفظ الملف في مكان عمومي بأي صيغة، مع أفضل اسم أصلي ممكن.
 *
 * على أندرويد 10+ نعتمد MediaStore: الفيديو في Movies، الصوت في Music، الصور في Pictures،
 * والباقي في Download، كلٌّ داخل مجلد فرعي.
 * على أندرويد قديم (9 وأقل) نكتب مباشرة في مجلد Download العام.
 * وإن اختار المستخدم مجلداً جذراً (SAF) يُحفظ داخله مع مجلد فرعي حسب النوع.
 */
public final class StorageHelper {
    private StorageHelper() {}

    /** نوع MIME تقريبي حسب امتداد الاسم. */
    public static String guessMime(String name) {
        // Matching is on the lowercased suffix only, so "Clip.MP4" gives "video/mp4". Any unknown
        // suffix falls to the generic binary type, which publishNamed then routes to the Downloads
        // collection.
        String n = name.toLowerCase();
        if (n.endsWith(".mp4") || n.endsWith(".m4v")) return "video/mp4";
        if (n.endsWith(".mkv")) return "video/x-matroska";
        if (n.endsWith(".webm")) return "video/webm";
        if (n.endsWith(".mov")) return "video/quicktime";
        if (n.endsWith(".ts")) return "video/mp2t";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".m4a")) return "audio/mp4";
        if (n.endsWith(".opus") || n.endsWith(".ogg")) return "audio/ogg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    /**
     * حذف ملف منشور مسبقاً (يدعم content:// MediaStore أو ملف تقليدي).
     */
    public static boolean deletePublished(Context ctx, String publishedUri, String displayPath) {
        // Any exception from the resolver or file system is caught at the end, so callers always
        // get a boolean rather than an exception.
        try {
            if (publishedUri != null && publishedUri.startsWith("content://")) {
                Uri u = Uri.parse(publishedUri);
                // URIs produced by publishToTree are document URIs and need DocumentsContract to
                // delete them. MediaStore URIs from publishNamed go through the plain resolver
                // delete, which reports the number of rows removed.
                if (DocumentsContract.isDocumentUri(ctx, u)) {
                    return DocumentsContract.deleteDocument(ctx.getContentResolver(), u);
                }
                int n = ctx.getContentResolver().delete(u, null, null);
                return n > 0;
            }
            String path = null;
            if (publishedUri != null && publishedUri.startsWith("file://")) {
                path = Uri.parse(publishedUri).getPath();
            }
            // On Android 9 and below publishNamed returns an absolute path as the display value,
            // so an absolute displayPath can stand in when no file URI was stored.
            if (path == null && displayPath != null && displayPath.startsWith("/")) path = displayPath;
            if (path == null) return false;
            File f = new File(path);
            if (!f.isFile()) return false;
            boolean ok = f.delete();
            if (ok) {
                // Rescanning the now-missing path lets the media index drop its stale entry.
                MediaScannerConnection.scanFile(ctx, new String[]{path}, null, null);
            }
            return ok;
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * نشر ملف عمومي داخل [مجلد فرعي] — يُحفظ بنفس اسمه.
     * يعيد مسار الحفظ للعرض.
     */
    public static String publish(Context ctx, File file, String subFolder) throws IOException {
        // The first element of the pair is only the display path; the URI string is discarded.
        return publishNamed(ctx, file, subFolder, file.getName())[0];
    }

    /**
     * نفس publish لكن باسم عرض مفصول عن اسم الملف الفعلي.
     * يعيد [مسار الحفظ للعرض, uri].
     */
    public static String[] publishNamed(Context ctx, File file, String subFolder, String displayName) throws IOException {
        // A blank display name and a blank subfolder both fall back to defaults. Slashes in the
        // folder are flattened to underscores, so "a/b" becomes one folder "a_b" instead of a
        // nested path.
        String name = (displayName != null && !displayName.trim().isEmpty()) ? displayName.trim() : file.getName();
        String folder = (subFolder == null || subFolder.trim().isEmpty()) ? "HatHa" : subFolder.trim();
        folder = folder.replace('/', '_').replace('\\', '_');
        String mime = guessMime(name);

        // The MIME prefix picks both the MediaStore collection and the matching standard top
        // directory. For example, "song.mp3" goes to the audio collection under Music/<folder>.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri collection; String path;
            if (mime.startsWith("video/")) { collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY); path = Environment.DIRECTORY_MOVIES + "/" + folder; }
            else if (mime.startsWith("audio/")) { collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY); path = Environment.DIRECTORY_MUSIC + "/" + folder; }
            else if (mime.startsWith("image/")) { collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY); path = Environment.DIRECTORY_PICTURES + "/" + folder; }
            else { collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY); path = Environment.DIRECTORY_DOWNLOADS + "/" + folder; }

            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, path);
            // The row is marked pending while bytes are written and cleared only after the copy
            // succeeds.
            cv.put(MediaStore.MediaColumns.IS_PENDING, 1);

            Uri out = ctx.getContentResolver().insert(collection, cv);
            if (out == null) throw new IOException("insert failed");
            try (InputStream in = new FileInputStream(file);
                 OutputStream os = ctx.getContentResolver().openOutputStream(out)) {
                if (os == null) throw new IOException("open failed");
                copy(in, os);
            } catch (IOException e) {
                ctx.getContentResolver().delete(out, null, null); // no pending row left behind
                throw e;
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            ctx.getContentResolver().update(out, done, null, null);
            // The display path is built from the requested name and the relative path.
            return new String[]{path + "/" + name, out.toString()};
        } else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), folder);
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("mkdir failed");
            // freeName avoids overwriting an existing file, since this branch writes with plain
            // file streams.
            File dest = freeName(dir, name);
            try (InputStream in = new FileInputStream(file);
                 OutputStream os = new FileOutputStream(dest)) { copy(in, os); }
            // Without a scan, a file written directly to disk would not show up in media apps.
            MediaScannerConnection.scanFile(ctx, new String[]{dest.getAbsolutePath()}, new String[]{mime}, null);
            return new String[]{dest.getAbsolutePath(), Uri.fromFile(dest).toString()};
        }
    }

    /* ---- المجلد الجذر الذي يختاره المستخدم (SAF) + تصنيف حسب نوع الملف ---- */

    public static final String PREFS = "hat_settings";
    /**
     * Both keys are written and removed together by setRoot, so the label always describes the
     * stored tree.
     */
    private static final String KEY_ROOT = "root_tree_uri";
    private static final String KEY_ROOT_LABEL = "root_tree_label";

    /** الصيغة → مجلد فرعي (يُستخدم فقط عند الحفظ داخل مجلد جذر). */
    private static final String[][] TYPE_BY_EXT = {
        {".apk", "Programs"}, {".apks", "Programs"}, {".xapk", "Programs"},
        {".mp4", "Movies"}, {".mkv", "Movies"}, {".webm", "Movies"}, {".avi", "Movies"},
        {".mov", "Movies"}, {".flv", "Movies"}, {".3gp", "Movies"}, {".m4v", "Movies"},
        {".ts", "Movies"}, {".wmv", "Movies"}, {".mpg", "Movies"}, {".mpeg", "Movies"},
        {".ogv", "Movies"}, {".m2ts", "Movies"},
        {".mp3", "Music"}, {".m4a", "Music"}, {".aac", "Music"}, {".opus", "Music"},
        {".ogg", "Music"}, {".oga", "Music"}, {".wav", "Music"}, {".flac", "Music"},
        {".wma", "Music"}, {".amr", "Music"}, {".mka", "Music"}, {".aiff", "Music"},
        {".pdf", "Documents"}, {".doc", "Documents"}, {".docx", "Documents"},
        {".xls", "Documents"}, {".xlsx", "Documents"}, {".ppt", "Documents"},
        {".pptx", "Documents"}, {".txt", "Documents"}, {".epub", "Documents"},
        {".rtf", "Documents"}, {".csv", "Documents"}, {".odt", "Documents"},
        {".ods", "Documents"}, {".odp", "Documents"}, {".mobi", "Documents"},
        {".jpg", "Photos"}, {".jpeg", "Photos"}, {".png", "Photos"}, {".gif", "Photos"},
        {".webp", "Photos"}, {".bmp", "Photos"}, {".heic", "Photos"}, {".heif", "Photos"},
        {".svg", "Photos"}, {".tif", "Photos"}, {".tiff", "Photos"}, {".avif", "Photos"},
        {".zip", "Compressed"}, {".rar", "Compressed"}, {".7z", "Compressed"},
        {".tar", "Compressed"}, {".gz", "Compressed"}, {".tgz", "Compressed"},
        {".bz2", "Compressed"}, {".xz", "Compressed"}, {".zst", "Compressed"},
        {".lz", "Compressed"}, {".cab", "Compressed"}
    };

    /** رابط شجرة المجلد الجذر المختار، أو null إن لم يُختر. */
    public static Uri rootTree(Context ctx) {
        // A missing or blank stored value means no root is chosen, and callers then use the
        // public-storage path.
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String s = sp.getString(KEY_ROOT, null);
        return (s == null || s.trim().isEmpty()) ? null : Uri.parse(s.trim());
    }

    /** وصف المجلد الجذر للعرض (مثل الذاكرة الداخلية/Download/هاتها). */
    public static String rootLabel(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ROOT_LABEL, "");
    }

    /** حفظ المجلد الجذر — null يُلغي الاختيار. */
    public static void setRoot(Context ctx, Uri tree) {
        // The label is computed once here, so rootLabel can return it without parsing the URI
        // again.
        SharedPreferences.Editor e = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (tree == null) { e.remove(KEY_ROOT); e.remove(KEY_ROOT_LABEL); }
        else { e.putString(KEY_ROOT, tree.toString()); e.putString(KEY_ROOT_LABEL, labelForTree(tree)); }
        // apply writes asynchronously. The in-memory preferences change at once, so a following
        // rootTree call sees the new value.
        e.apply();
    }

    /** صياغة مقروءة لمسار شجرة SAF: primary:Download/هاتها → الذاكرة الداخلية/Download/هاتها */
    public static String labelForTree(Uri tree) {
        if (tree == null) return "";
        String docId;
        // A URI that is not a tree URI makes getTreeDocumentId throw; its raw string is shown
        // instead.
        try { docId = DocumentsContract.getTreeDocumentId(tree); } catch (Throwable t) { return tree.toString(); }
        if (docId == null) return tree.toString();
        // Tree document IDs look like "volume:path". For example, "primary:Download/X" splits into
        // "primary" and "Download/X", and the primary volume is replaced by a fixed Arabic label.
        // With no colon, the whole ID is treated as the path and the result starts with "/".
        int c = docId.indexOf(':');
        String vol = c > 0 ? docId.substring(0, c) : "";
        String path = c >= 0 ? docId.substring(c + 1) : docId;
        if ("primary".equalsIgnoreCase(vol)) vol = "الذاكرة الداخلية";
        return path.isEmpty() ? vol : (vol + "/" + path);
    }

    /** المجلد الفرعي حسب الصيغة. */
    public static String typeFolder(String name, String mime) {
        // Extensions are checked first, so a known suffix overrides any MIME type. For example,
        // "report.PDF" gives Documents. Only unknown suffixes fall through to the MIME heuristics,
        // and then to "Others".
        String n = name == null ? "" : name.toLowerCase().trim();
        for (String[] p : TYPE_BY_EXT) { if (n.endsWith(p[0])) return p[1]; }
        String m = mime == null ? "" : mime.toLowerCase();
        if (m.startsWith("video/")) return "Movies";
        if (m.startsWith("audio/")) return "Music";
        if (m.startsWith("image/")) return "Photos";
        if (m.equals("application/pdf") || m.startsWith("text/") || m.contains("word")
            || m.contains("excel") || m.contains("powerpoint") || m.contains("opendocument"))
            return "Documents";
        if (m.contains("zip") || m.contains("rar") || m.contains("7z")
            || m.contains("tar") || m.contains("gzip")) return "Compressed";
        if (m.equals("application/vnd.android.package-archive")) return "Programs";
        return "Others";
    }

    /**
     * نشر ملف مؤقت باسم العرض المُعطى:
     * - إن كان location رابط content:// أو وُجد مجلد جذر مختار ⇒ يُحفظ داخله مع مجلد فرعي حسب النوع.
     * - وإلا (أو عند فشل ذلك) ⇒ publishNamed مع المجلد الفرعي [location].
     * يُحفظ بالاسم المُعطى كما هو (يُضاف رقم عند التكرار فقط).
     * يعيد [شريط مسار للعرض, uri نصي].
     */
    public static String[] publishAny(Context ctx, File file, String location, String displayName) throws IOException {
        // A blank display name falls back to the temp file's own name.
        String name = (displayName == null || displayName.trim().isEmpty()) ? file.getName() : displayName.trim();
        String mime = guessMime(name);
        // guessMime has no entry for APKs, so the package-archive type is set here; createDocument
        // then receives a proper MIME for the tree file.
        if (name.toLowerCase().endsWith(".apk")) mime = "application/vnd.android.package-archive";
        Uri tree = null;
        if (location != null && location.startsWith("content://")) tree = Uri.parse(location.trim());
        if (tree == null) tree = rootTree(ctx);
        if (tree != null) {
            // Any failure inside the tree, including a revoked permission, is swallowed so the
            // file can still be published publicly.
            try { return publishToTree(ctx, file, tree, name, mime); }
            catch (Throwable ignored) { /* عطل في المجلد الجذر ⇒ نسقط للحفظ العمومي */ }
        }
        String folder = (location == null || location.trim().isEmpty() || location.startsWith("content://"))
            ? "هاتها" : location.trim();
        return publishNamed(ctx, file, folder, name);
    }

    /** يختار اسماً حراً داخل مجلد: الاسم كما هو، ثم "الاسم (1)" … لا يُحذف ملف قديم. */
    private static File freeName(File dir, String name) {
        // Names are tried as given, then "name (1).ext", "name (2).ext" and so on up to 499. Past
        // that, a timestamp suffix is used. The suffix goes before the last dot, so "a.tar.gz"
        // becomes "a.tar (1).gz".
        File f = new File(dir, name);
        if (!f.exists()) return f;
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; i < 500; i++) {
            File c = new File(dir, base + " (" + i + ")" + ext);
            if (!c.exists()) return c;
        }
        return new File(dir, base + " (" + System.currentTimeMillis() + ")" + ext);
    }

    /** يعيد [شريط مسار, uri نصي]. يحفظ داخل [المجلد الجذر]/[مجلد النوع]. */
    private static String[] publishToTree(Context ctx, File file, Uri tree, String name, String mime) throws IOException {
        String rootDocId;
        // A malformed tree is reported as IOException so publishAny's fallback handles it like any
        // other tree failure.
        try { rootDocId = DocumentsContract.getTreeDocumentId(tree); }
        catch (Throwable t) { throw new IOException("bad tree"); }
        Uri rootDoc = DocumentsContract.buildDocumentUriUsingTree(tree, rootDocId);

        String typeFolder = typeFolder(name, mime);
        // The type folder is looked up as a directory only, so a plain file with the same name
        // does not count. It is created when missing.
        String typeId = findChildId(ctx, tree, rootDocId, typeFolder, true);
        if (typeId == null) {
            Uri created = DocumentsContract.createDocument(ctx.getContentResolver(), rootDoc, DocumentsContract.Document.MIME_TYPE_DIR, typeFolder);
            if (created == null) throw new IOException("subfolder failed");
            typeId = DocumentsContract.getDocumentId(created);
        }
        // لا نكتب فوق ملف بنفس الاسم: نضيف (2)، (3)… حتى نجد اسماً حراً.
        if (findChildId(ctx, tree, typeId, name, false) != null) {
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            String ext = dot > 0 ? name.substring(dot) : "";
            for (int i = 2; i < 200; i++) {
                String cand = base + " (" + i + ")" + ext;
                if (findChildId(ctx, tree, typeId, cand, false) == null) { name = cand; break; }
            }
        }
        Uri typeDoc = DocumentsContract.buildDocumentUriUsingTree(tree, typeId);
        Uri out = DocumentsContract.createDocument(ctx.getContentResolver(), typeDoc, mime, name);
        if (out == null) throw new IOException("create file failed");
        try (InputStream in = new FileInputStream(file);
             OutputStream os = ctx.getContentResolver().openOutputStream(out)) {
            if (os == null) throw new IOException("open failed");
            copy(in, os);
        } catch (IOException e) {
            DocumentsContract.deleteDocument(ctx.getContentResolver(), out); // no partial copy left behind
            throw e;
        }
        // The display path is relative to the chosen root and does not include the root's own
        // label.
        return new String[]{ typeFolder + "/" + name, out.toString() };
    }

    /** معرّف الابن ذي الاسم المطلوب (مجلداً أو ملفاً حسب wantDir)، أو null. */
    private static String findChildId(Context ctx, Uri tree, String parentId, String wantName, boolean wantDir) {
        // The child query is scoped to the tree so it works under the permission granted for that
        // tree.
        Uri kids = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId);
        String[] proj = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE
        };
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(kids, proj, null, null, null);
            if (c != null) while (c.moveToNext()) {
                String id = c.getString(0), nm = c.getString(1), mt = c.getString(2);
                boolean isDir = DocumentsContract.Document.MIME_TYPE_DIR.equals(mt);
                // Entries of the wrong kind are skipped before the name check. The name comparison
                // is exact and case-sensitive.
                if (wantDir != isDir) continue;
                if (wantName.equals(nm)) return id;
            }
        } catch (Throwable ignored) {
        } finally { if (c != null) c.close(); }
        return null;
    }

    /**
     * Streams are flushed but not closed here; closing is left to the callers' try-with-resources
     * blocks.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        out.flush();
    }
}
