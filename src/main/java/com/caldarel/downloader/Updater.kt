/*
 * Checks a JSON manifest for a newer build of this app, downloads and verifies it, and hands it to
 * the system package installer. check validates the entry built by parseRelease and compares its
 * versionCode with the installed one. download tries a patch path first, then a resumable full
 * download into a .part file that is size- and SHA-256-checked before being renamed to the ready
 * APK, and install streams that file into a PackageInstaller session. Network, hashing and
 * download work run on the single io thread, and every callback is posted back to the main looper.
 * Files live under cache/updates keyed by versionCode, and SharedPreferences keep the last patch
 * failure.
 */
package com.caldarel.downloader

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.Executors
import kotlin.math.min
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no mutable fields of its own; the shared state is the io executor's queue, the updates
 * cache directory and the updater preferences.
 */
object Updater {

    /**
     * One app's entry from the manifest; missing fields default to empty strings or 0, and sha256
     * is lowercased so it compares directly with the hex from sha256(file).
     */
    data class Release(
        val appId: String,
        val name: String,
        val pkg: String,
        val versionCode: Long,
        val versionName: String,
        val minSupported: Long,
        val size: Long,
        val sha256: String,
        val url: String,
        val changes: List<String>,
        val patches: List<PatchSpec> = emptyList(),
    )

    /**
     * One thread means queued checks, size lookups, verifications and downloads run one at a time
     * in submission order, so two queued downloads never write the same .part file at once.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Lazy, so the main-looper Handler is built on first use; every result callback goes through
     * it.
     */
    private val main by lazy { Handler(Looper.getMainLooper()) }

    /** versionCode الحقيقي (يميّز حتى الـ hotfixes — نفس versionName). */
    fun currentVersionCode(ctx: Context): Long {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // longVersionCode exists from API 28; older devices widen the int versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
    }

    /** versionName للعرض فقط — لا يُقارَن به حداثة (نفس الاسم تحت versionCode مختلف). */
    fun currentVersionName(ctx: Context): String =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""

    /**
     * يجلب الـ manifest ويعيد [Release] إذا كان هناك تحديث حقيقي، أو null إذا كنت بأحدث منه.
     * يعيد (release, errorKey): errorKey لا يكون null إلا عند تعذّر الفحص.
     */
    fun check(
        ctx: Context,
        manifestUrl: String,
        appId: String,
        onDone: (Release?, String?) -> Unit,
    ) {
        io.execute {
            var result: Release? = null
            var error: String? = null
            try {
                val json = fetch(manifestUrl)
                val rel = parseRelease(json, appId)
                // An empty package field is accepted; a non-empty one must equal this app's
                // package, or the check reports wrong_app even when the version is newer.
                if (rel.pkg.isNotEmpty() && rel.pkg != ctx.packageName) {
                    error = "wrong_app"
                } else if (rel.url.isEmpty() || !rel.url.startsWith("http")) {
                    error = "bad_url"
                } else if (rel.versionCode > currentVersionCode(ctx)) {
                    result = rel
                } else {
                    result = null
                }
            } catch (e: Throwable) {
                // Any failure, including parse errors, becomes a short key, and result stays null.
                error = classify(e)
            }
            main.post { onDone(result, error) }
        }
    }

    /**
     * Branches are tried top to bottom and the first match wins. fetch's own messages such as
     * http_503 pass through unchanged. too_large and JSON errors become bad_manifest.
     * IllegalArgumentException carries keys such as app_missing from parseRelease, and anything
     * unmatched reports offline.
     */
    private fun classify(e: Throwable): String = when {
        e is SocketTimeoutException -> "timeout"
        e is UnknownHostException || e is ConnectException -> "offline"
        e is FileNotFoundException -> "http_404"
        e is IOException && e.message?.startsWith("http_") == true -> e.message ?: "http_error"
        e is IOException && e.message == "too_large" || e is JSONException -> "bad_manifest"
        e is IllegalArgumentException -> e.message ?: "bad_manifest"
        else -> "offline"
    }

    /** يجلب النص ويرفضه إن تجاوز الحد الأقصى للحجم أو لم يكن كائن JSON. */
    private fun fetch(url: String, maxBytes: Int = 128 * 1024): String {
        // The whole body is read before the size check, so maxBytes (128 KiB by default) limits
        // what is accepted rather than what is read.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        conn.requestMethod = "GET"
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("Cache-Control", "no-cache")
        try {
            val code = conn.responseCode
            // A non-2xx status becomes IOException("http_<code>"), which classify reports as is.
            if (code !in 200..299) throw IOException("http_$code")
            val bytes = conn.inputStream.use { it.readBytes() }
            if (bytes.size > maxBytes) throw IOException("too_large")
            val text = String(bytes, Charsets.UTF_8)
            // Only a leading brace after whitespace is checked here; real parsing happens in
            // parseRelease.
            if (!text.trimStart().startsWith("{")) throw IllegalArgumentException("bad_manifest")
            return text
        } finally {
            // Runs on both the success and the throwing path.
            conn.disconnect()
        }
    }

    /**
     * The manifest must hold an apps object keyed by appId. A missing apps object throws
     * bad_manifest, a missing entry throws app_missing, and invalid JSON throws JSONException from
     * the constructor.
     */
    fun parseRelease(json: String, appId: String): Release {
        val root = JSONObject(json)
        val apps = root.optJSONObject("apps") ?: throw IllegalArgumentException("bad_manifest")
        val a = apps.optJSONObject(appId) ?: throw IllegalArgumentException("app_missing")
        val changes = mutableListOf<String>()
        a.optJSONArray("changes")?.let { arr ->
            for (i in 0 until arr.length()) {
                // Items are trimmed, and blank ones are dropped.
                val s = arr.optString(i, "").trim()
                if (s.isNotEmpty()) changes += s
            }
        }
        return Release(
            appId = appId,
            name = a.optString("name", appId),
            pkg = a.optString("package", ""),
            versionCode = a.optLong("versionCode", 0L),
            versionName = a.optString("versionName", ""),
            minSupported = a.optLong("minSupported", 0L),
            size = a.optLong("size", 0L),
            sha256 = a.optString("sha256", "").lowercase(),
            url = a.optString("url", ""),
            changes = changes,
            patches = parsePatches(a),
        )
    }

    /**
     * مسارات التحديث المصغّرة (patches، حتى 8). أي عطل هنا يعيد قائمة فارغة —
     * لا يُسقط الـ manifest ولا التحديث.
     */
    private fun parsePatches(a: JSONObject): List<PatchSpec> {
        return try {
            val arr = a.optJSONArray("patches") ?: return emptyList()
            val out = ArrayList<PatchSpec>()
            // The cap counts array positions, not accepted items: with ten items where item 2 is
            // not an object, positions 0–7 are read and seven specs result.
            for (i in 0 until minOf(arr.length(), 8)) {
                val o = arr.optJSONObject(i) ?: continue
                out += PatchSpec(
                    o.optLong("from", 0L),
                    o.optString("fromSha256", "").lowercase(),
                    o.optString("url", ""),
                    o.optLong("size", 0L),
                    o.optString("sha256", "").lowercase(),
                )
            }
            out
        } catch (e: Throwable) {
            emptyList()
        }
    }

    /**
     * حجم تنزيل الإصدار الحقيقي على هذا الجهاز: الـ patch إن انطبق على الـ APK المثبَّت،
     * وإلا الكامل. أي عطل يرجع للحجم الكامل.
     */
    fun downloadSizeAsync(ctx: Context, release: Release, onSize: (Long) -> Unit) {
        // Runs on io so the installed-APK lookups below stay off the UI thread.
        io.execute {
            val size = try {
                val installed = PatchUpdater.installedApk(ctx)
                // A patch is only considered when an installed APK is found and the manifest lists
                // patches.
                val spec = if (installed != null && release.patches.isNotEmpty()) {
                    PatchPlan.choose(
                        currentVersionCode(ctx),
                        PatchPlan.sha256Of(installed),
                        release.patches,
                        release.size,
                    )
                } else {
                    null
                }
                // A null choice, like any exception, falls back to release.size, the full APK size
                // from the manifest.
                spec?.size ?: release.size
            } catch (e: Throwable) {
                release.size
            }
            main.post { onSize(size) }
        }
    }

    // ===================== فشل التصحيح =====================

    private const val PREFS = "updater"
    private const val KEY_PATCH_FAILURE = "patch_failure"
    private const val KEY_PATCH_FAILURE_AT = "patch_failure_at_ms"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Stored as reason@versionCode; a null reason for version 42 becomes not_tried@42, with the
     * time written alongside. Errors are swallowed so recording never affects the download.
     */
    private fun rememberPatchFailure(ctx: Context, release: Release, failure: String?) {
        try {
            prefs(ctx).edit()
                .putString(KEY_PATCH_FAILURE, (failure ?: "not_tried") + "@" + release.versionCode)
                .putLong(KEY_PATCH_FAILURE_AT, System.currentTimeMillis())
                .apply()
        } catch (e: Throwable) {
        }
    }

    /** سبب آخر فشل تصحيح مع رقم الإصدار (null = لا إخفاق مسجّل). */
    fun patchFailure(ctx: Context): String? = try {
        prefs(ctx).getString(KEY_PATCH_FAILURE, null)
    } catch (e: Throwable) { null }

    // ===================== التنزيل القابل للاستئناف + التحقق =====================

    /** مجلد الكاش خاص بالتطبيق (يُفرّغه Android عند الحاجة) — لا صلاحية تخزين إطلاقاً. */
    fun cacheDir(ctx: Context): File =
        File(ctx.cacheDir, "updates").apply { mkdirs() }

    /**
     * Ready and partial files carry the versionCode in their names so cleanStale can parse it
     * back.
     */
    fun cachedFile(ctx: Context, versionCode: Long): File =
        File(cacheDir(ctx), "app-$versionCode.apk")

    fun partFile(ctx: Context, versionCode: Long): File =
        File(cacheDir(ctx), "app-$versionCode.apk.part")

    /** هل الملف صالح (حجم + sha256 كما في الـ manifest)؟ — السلامة قبل أي شيء. */
    fun matches(file: File, size: Long, sha256: String): Boolean {
        if (!file.isFile) return false
        // A size of 0 skips the length check, but an empty hash always fails, so unverifiable
        // files are never reported as matching.
        if (size > 0 && file.length() != size) return false
        if (sha256.isEmpty()) return false // لا نثبّت ما لا نستطيع التحقق منه
        return try {
            sha256(file).equals(sha256, ignoreCase = true)
        } catch (e: IOException) {
            // A read error counts as a mismatch.
            false
        }
    }

    /** الملف المحقَّق إن كان التنزيل مكتملاً من قبل (والملف غير المطابق يُحذف). */
    fun readyFile(ctx: Context, release: Release): File? {
        val ready = cachedFile(ctx, release.versionCode)
        if (matches(ready, release.size, release.sha256)) return ready
        // Deleting a mismatched file means the next download starts clean instead of reusing it.
        if (ready.exists()) ready.delete() // مكتمل كذباً: حجم أو hash غير مطابق
        return null
    }

    /** نفس [readyFile] لكن التحقق بالـ hash يجري خارج UI thread. */
    fun readyFileAsync(ctx: Context, release: Release, onReady: (File?) -> Unit) {
        io.execute {
            val f = readyFile(ctx, release)
            main.post { onReady(f) }
        }
    }

    /** يمسح ملفات التحديث لإصدارات ليست أحدث من المثبَّت، وأي ملف باسم غير مفهوم. */
    fun cleanStale(ctx: Context) {
        // Strips app-, then .part, then .apk: app-42.apk.part becomes 42.apk.part, then 42.apk,
        // then 42. Names that do not parse are deleted, as are versions at or below the installed
        // one.
        val cur = currentVersionCode(ctx)
        cacheDir(ctx).listFiles()?.forEach { f ->
            val v = f.name.removePrefix("app-")
                .removeSuffix(".part").removeSuffix(".apk").toLongOrNull()
            if (v == null || v <= cur) f.delete()
        }
    }

    /**
     * تنزيل قابل للاستئناف: يكمل الجزء عبر Range، ويعيد المحاولة 5 مرات لأخطاء
     * الشبكة. يعيد الملف المحقَّق (أو null + سبب).
     */
    fun download(
        ctx: Context,
        release: Release,
        onProgress: (Int) -> Unit,
        onPlan: (Long) -> Unit = {},
        onDone: (File?, String?) -> Unit,
    ) {
        io.execute {
            var resultFile: File? = null
            var error: String? = null
            // Makes sure the updates directory exists before the part and ready paths are used.
            cacheDir(ctx)
            val part = partFile(ctx, release.versionCode)
            val ready = cachedFile(ctx, release.versionCode)
            try {
                resultFile = readyFile(ctx, release) // حُمِّل قبل (حتى بعد الخروج)
                if (resultFile != null) main.post { onProgress(100) }

                // مسار التصحيح أولاً: أي عطل فيه يعيد null فيكمل التنزيل الكامل أدناه.
                if (resultFile == null) {
                    // Progress and plan callbacks are wrapped so they reach the main thread, and
                    // an exception is treated the same as a null result.
                    val patched = try {
                        PatchUpdater.tryPatch(
                            ctx, release,
                            { p -> main.post { onProgress(p) } },
                            { b -> main.post { onPlan(b) } },
                        )
                    } catch (e: Throwable) {
                        null
                    }
                    if (patched != null) {
                        main.post { onProgress(100) }
                        resultFile = patched
                    } else {
                        // The reason is read from PatchUpdater.lastFailure after the attempt.
                        rememberPatchFailure(ctx, release, PatchUpdater.lastFailure)
                    }
                }

                // لا نثبّت ما لا نستطيع التحقق منه: بلا sha256 لا تنزيل كامل.
                if (resultFile == null && release.sha256.isEmpty()) error = "verify_failed"

                // التنزيل الكامل: حتى 40 محاولة خلال نافذة 5 دقائق.
                if (resultFile == null && error == null) {
                    // Tells the caller the full size will be fetched, replacing any patch-sized
                    // plan.
                    main.post { onPlan(release.size) }
                    // attempt caps passes at 40. retries counts no-progress passes and network
                    // errors together, and verifyFails counts hash mismatches. The five-minute
                    // deadline starts here.
                    var attempt = 0
                    var retries = 0
                    var verifyFails = 0
                    val deadline = System.currentTimeMillis() + 5 * 60_000L
                    while (attempt < 40) {
                        attempt++
                        if (attempt > 1) {
                            // تأخير متزايد بين المحاولات (حتى 3 ثوانٍ)؛ المقاطعة تنهي الحلقة.
                            try {
                                // Attempt 2 waits 800 ms, attempt 3 waits 1200 ms, and the 3000 ms
                                // cap applies from attempt 8.
                                Thread.sleep(min(3000L, 400L * attempt))
                            } catch (e: InterruptedException) {
                                // Restores the interrupt flag and leaves the loop; with no error
                                // set, the verify_failed default below applies.
                                Thread.currentThread().interrupt()
                                break
                            }
                        }
                        // Checked after the delay, before each new request.
                        if (System.currentTimeMillis() - deadline > 0) {
                            error = "offline"
                            break
                        }
                        var start = if (part.exists()) part.length() else 0L
                        // The part's length is the resume point; a part as long as the manifest
                        // size has nothing left to ask for and a longer one cannot be a prefix, so
                        // either is fetched again from the start.
                        if (release.size > 0 && start >= release.size) { // جزء فاسد/مختلف أو كامل
                            part.delete(); start = 0
                        }
                        val conn = (URL(release.url).openConnection() as HttpURLConnection).apply {
                            connectTimeout = 8000
                            readTimeout = 20000
                            instanceFollowRedirects = true
                            if (start > 0) setRequestProperty("Range", "bytes=$start-")
                        }
                        try {
                            val code = conn.responseCode
                            if (code !in 200..299) throw IOException("http_$code")
                            // Only 206 confirms the server honoured Range. A 200 to a ranged
                            // request carries the whole file, so the part is dropped and, since
                            // resumed is false, rewritten from byte 0 rather than appended.
                            val resumed = start > 0 && code == 206
                            if (start > 0 && !resumed) { // الخادم تجاهل Range
                                part.delete(); start = 0
                            }
                            // الحجم الإجمالي: من الـ manifest؛ وإلا من رأس الاستجابة.
                            val total = if (release.size > 0) release.size
                            else start + conn.contentLength
                            // done starts at the resume offset, so resuming at 3 MB of 10 MB shows
                            // 30 at once.
                            var done = start
                            var lastUiPct = -1
                            conn.inputStream.use { input ->
                                FileOutputStream(part, resumed).use { out ->
                                    val buf = ByteArray(64 * 1024)
                                    while (true) {
                                        val n = input.read(buf)
                                        if (n <= 0) break
                                        out.write(buf, 0, n)
                                        done += n
                                        if (total > 0) {
                                            // Capped at 99 so 100 is only posted after
                                            // verification and rename; only changed values are
                                            // posted, at most about a hundred per pass.
                                            val pct = (done * 100 / total).toInt()
                                                .coerceIn(0, 99)
                                            if (pct != lastUiPct) {
                                                lastUiPct = pct
                                                main.post { onProgress(pct) }
                                            }
                                        }
                                    }
                                }
                            }
                            // تحقق الحجم أولاً ثم الـ hash.
                            val got = part.length()
                            if (release.size > 0 && got < release.size) {
                                // انقطاع صامت غالباً: يُستسلَم فقط بعد ثلاث محاولات بلا تقدّم.
                                retries = if (got > start) 0 else retries + 1
                                if (retries >= 3) {
                                    error =
                                        "no_progress"; break
                                }
                                continue
                            }
                            if (release.size > 0 && got > release.size) {
                                // The thrown IOException is counted as a retry by the catch below.
                                part.delete(); throw IOException("size_mismatch")
                            }
                            // A mismatch deletes the whole part, so the next pass restarts from
                            // zero; the third mismatch ends with verify_failed.
                            if (release.sha256.isEmpty() ||
                                sha256(part) != release.sha256
                            ) {
                                part.delete()
                                verifyFails++
                                if (verifyFails > 2) {
                                    error = "verify_failed"; break
                                }
                                continue
                            }
                            if (ready.exists()) ready.delete()
                            // Only a verified part gets the ready name, and readyFile re-checks it
                            // on later calls.
                            if (!part.renameTo(ready)) throw IOException("rename_failed")
                            resultFile = ready
                            main.post { onProgress(100) }
                            break
                        } catch (ce: IOException) {
                            // IOExceptions, including http_ codes and size_mismatch, add to
                            // retries; at five the exception reaches the outer catch, whose
                            // message becomes the error key, such as http_404.
                            retries++
                            if (retries >= 5) throw ce // انتهت المحاولات
                        } finally {
                            // Closes the connection whether the pass succeeded, continued or
                            // threw.
                            conn.disconnect()
                        }
                    }
                }
                // Reached when the loop ends without a file or a reason, such as an interrupt or
                // 40 attempts used up.
                if (resultFile == null && error == null) error = "verify_failed"
            } catch (e: Throwable) {
                error = when (e) {
                    is IOException -> e.message ?: "offline"
                    else -> "offline"
                }
            }
            // The final values are copied to vals before being posted to the main thread.
            val f = resultFile
            val err = error
            main.post { onDone(f, err) }
        }
    }

    fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Streams in 64 KiB chunks so a large APK is never held in memory whole.
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        // Lowercase hex, two digits per byte, matching the lowercased manifest values.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * التثبيت عبر Session API باسم حزمة التطبيق نفسه. يعيد null عند إرسال الجلسة،
     * أو رمز فشل. النتيجة النهائية تصل لاحقاً عبر بث [ACTION_INSTALL_RESULT].
     */
    fun install(ctx: Context, apk: File): String? {
        val pm = ctx.packageManager
        // Without the install-unknown-apps grant, nothing is written, and callers can send the
        // user to openInstallSettings.
        if (!pm.canRequestPackageInstalls()) return "need_permission"
        val installer = pm.packageInstaller
        try {
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL,
            ).apply { setAppPackageName(ctx.packageName) }
            val sessionId = installer.createSession(params)
            val session = installer.openSession(sessionId)
            try {
                // The declared length is the APK's size, so the installer knows how many bytes to
                // expect.
                session.openWrite("apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    // Flushes the written bytes to storage before the session is committed.
                    session.fsync(out)
                }
                // Targets this app's own package, so only its receiver gets the result broadcast.
                val intent = Intent(ACTION_INSTALL_RESULT).setPackage(ctx.packageName)
                // Mutable on API 31+ so the installer can add its status extras to the broadcast
                // intent.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or (
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                    )
                // Using sessionId as the request code gives each session its own PendingIntent.
                val pending = PendingIntent.getBroadcast(ctx, sessionId, intent, flags)
                session.commit(pending.intentSender)
            } catch (e: Throwable) {
                // جلسة لم تُرسَل: تُلغى ثم تُغلق.
                try {
                    // abandon runs before close even if abandon throws.
                    session.abandon()
                } finally {
                    session.close()
                }
                return "install_failed"
            }
            session.close()
            // A null return only means the session was committed; success or failure arrives
            // through the broadcast.
            return null // التثبيت الآن بيد المستلم، لا يُعلَن نجاحه من هنا.
        } catch (e: Throwable) {
            // Reached when creating or opening the session fails.
            return "install_failed"
        }
    }

    const val ACTION_INSTALL_RESULT = "com.caldarel.downloader.INSTALL_RESULT"

    /** يفتح شاشة «مصادر مجهولة» الخاصة بتطبيقنا لمنح إذن التثبيت مرة واحدة. */
    fun openInstallSettings(ctx: Context) {
        // Tries this app's unknown-sources screen first; if that cannot be opened, the general
        // security settings are shown, and that second call is not guarded.
        try {
            ctx.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${ctx.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Throwable) {
            ctx.startActivity(
                Intent(Settings.ACTION_SECURITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
