/*
 * Rebuilds a newer APK on the device by applying a downloaded binary delta to the installed APK,
 * and stages it only if its size, SHA-256, package name, version code and signer set all check
 * out. tryPatch collects the installed APK, cache paths and a signer check from the Context and
 * hands them to runPatch. runPatch picks a patch by the base's hash, downloads it with retries,
 * applies it into a temp file and renames that onto the final path. Each failure in runPatch
 * returns null and records a short reason in lastFailure, which tryPatch clears first; temp files
 * are removed in a finally block.
 */
package com.caldarel.downloader

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Delta updater.
 *
 * Builds the newly-published APK ON the device from the one already installed, by downloading
 * only the bsdiff'd delta ([PatchSpec]) and running it through [BsPatch].
 *
 * Safety: a delta is only used when [PatchPlan.choose] finds one for a base whose SHA-256 equals
 * the installed APK's. Any failure (no base, bad patch, reconstruction mismatch, signer mismatch,
 * I/O) returns `null` so the caller can fall back to a full-APK download; the reason is kept in
 * [lastFailure].
 */
object PatchUpdater {

    /** Upper bound on a patch's size, so a corrupt manifest can't fill storage. */
    private const val MAX_PATCH_BYTES = 40L * 1024 * 1024

    /**
     * Total download tries per patch; with the backoff in downloadWithRetry the waits are 800 ms
     * and then 1600 ms, with no sleep after the third try.
     */
    private const val PATCH_ATTEMPTS = 3

    /** Latest attempt's failure reason (null on success), without changing [tryPatch]'s
     *  `File?` contract. */
    @Volatile var lastFailure: String? = null
        private set

    /**
     * Returns null so a File?-returning function can write `return fail(...)` and record the
     * reason in one step.
     */
    private fun fail(why: String): File? { lastFailure = why; return null }

    /**
     * Try to build + stage the patched APK. Returns the staged file to install, or `null` to make
     * the caller fall back to a full-APK download.
     * This is the production entry: it reads the installed APK off the package and delegates to
     * [runPatch].
     * [onPlan] fires (once, after the base resolves) with the chosen patch's byte size, so the UI
     * can show a real size.
     */
    fun tryPatch(ctx: Context, release: Updater.Release, onProgress: (Int) -> Unit = {},
                onPlan: (Long) -> Unit = {}): File? {
        // Cleared up front so a successful run leaves null rather than an earlier call's reason.
        lastFailure = null
        // Stops before any Context lookups when the release offers no deltas.
        if (release.patches.isEmpty()) return fail("no_patches")
        // runCatching also covers the argument expressions (installedApk, cache paths, version
        // code), so their exceptions become "exception_<ClassName>"; runPatch catches its own.
        return runCatching {
            runPatch(
                installed = installedApk(ctx),
                installedVersionCode = Updater.currentVersionCode(ctx),
                release = release,
                workDir = Updater.cacheDir(ctx),
                finalFile = Updater.cachedFile(ctx, release.versionCode),
                signerOk = { apk -> signerMatches(ctx, apk, release.versionCode) },
                onProgress = onProgress,
                onPlan = onPlan
            )
        }.getOrElse { fail("exception_${it.javaClass.simpleName}") }
    }

    /**
     * Core of the patch flow; every file/context is passed in. Returns the verified patched APK
     * (== [finalFile]) or null.
     */
    internal fun runPatch(
        installed: File?,
        installedVersionCode: Long,
        release: Updater.Release,
        workDir: File,
        finalFile: File,
        signerOk: (File) -> Boolean,
        onProgress: (Int) -> Unit = {},
        onPlan: (Long) -> Unit = {}
    ): File? {
        // Checked again because runPatch is internal and can be called without tryPatch.
        if (release.patches.isEmpty()) return fail("no_patches")
        var tmpPatch: File? = null
        var tmpOut: File? = null
        try {
            // A return inside try still runs finally; both temps are still null at this point.
            val base = installed ?: return fail("no_installed_apk")               // no locally-installed base to patch from
            val baseSha = PatchPlan.sha256Of(base)
            // choose sees the installed version code, the base's hash, every patch and the full
            // APK size; null means no patch fits this base.
            val spec = PatchPlan.choose(installedVersionCode, baseSha, release.patches, release.size)
                ?: return fail("no_matching_patch")       // unknown base
            // Fires only after a matching spec exists and before any bytes are fetched.
            onPlan(spec.size)                             // real delta size for the UI

            // 1) Download + verify the small delta (with retries), bounded.
            tmpPatch = File(workDir, "patch-${release.versionCode}.bsdz")
            // tmpPatch is assigned before the download, so finally removes a partial patch even
            // when every attempt fails.
            if (!downloadWithRetry(spec, tmpPatch, onProgress)) return fail("patch_download")

            // 2) Reconstruct the new APK on-device.
            tmpOut = File(workDir, "app-${release.versionCode}.apk.tmp").apply { if (exists()) delete() }
            // Writes the rebuilt APK into tmpOut, which was emptied of any stale copy just above;
            // anything thrown here ends as "apply_failed_<ClassName>".
            BsPatch.apply(base, tmpPatch, tmpOut)

            // 3) The reconstruction MUST match the published full-APK fingerprint, and MUST be the
            //    same app + same release signer. Whatever we don't install is deleted.
            if (!PatchPlan.verify(tmpOut, release.size, release.sha256)) return fail("output_verify")
            // In tryPatch this is signerMatches with release.versionCode, so it also pins the
            // rebuilt APK's version.
            if (!signerOk(tmpOut)) return fail("signer_mismatch")

            // 4) Promote to the final staged path.
            if (finalFile.exists()) finalFile.delete()
            // renameTo reports failure by returning false rather than throwing; tmpOut stays set,
            // so finally deletes it.
            if (!tmpOut.renameTo(finalFile)) return fail("rename_failed")
            tmpOut = null                                  // renamed away — nothing to clean up
            return finalFile
        } catch (e: Throwable) {
            // Throwable rather than Exception, so Errors thrown while patching also end in the
            // same failure value.
            return fail("apply_failed_${e.javaClass.simpleName}")
        } finally {
            // The patch file is deleted on success too; only the promoted finalFile survives.
            tmpPatch?.delete()                              // delete any leftover; final file (if any) kept
            tmpOut?.takeIf { it.exists() }?.delete()
        }
    }

    /**
     * Succeeds on the first attempt whose file matches the spec's size and SHA-256; exceptions and
     * failed verification both move on to the next attempt.
     */
    private fun downloadWithRetry(spec: PatchSpec, dest: File, onProgress: (Int) -> Unit): Boolean {
        repeat(PATCH_ATTEMPTS) { attempt ->
            try {
                if (dest.exists()) dest.delete()
                download(spec, dest, onProgress)
                if (PatchPlan.verify(dest, spec.size, spec.sha256)) return true
            } catch (_: Throwable) { /* retry */ }
            try {
                // attempt 0 sleeps 800 ms, attempt 1 sleeps 1600 ms, and the last attempt returns
                // false without sleeping.
                if (attempt < PATCH_ATTEMPTS - 1) Thread.sleep(800L * (attempt + 1))
            } catch (_: InterruptedException) {
                // Restores the interrupt flag for the calling thread and abandons the remaining
                // attempts.
                Thread.currentThread().interrupt()
                return false
            }
        }
        return false
    }

    /** Path of the installed (currently-running) APK for this package, used as the patch base. */
    internal fun installedApk(ctx: Context): File? {
        // A null applicationInfo or sourceDir, or any exception reading them, means no base.
        val src = runCatching { ctx.applicationInfo?.sourceDir }.getOrNull() ?: return null
        val f = File(src)
        // Only a readable, non-empty regular file is usable as a patch base.
        return if (f.isFile && f.canRead() && f.length() > 0L) f else null
    }

    private fun download(spec: PatchSpec, dest: File, onProgress: (Int) -> Unit) {
        // Connect times out after 8 s and each read after 20 s; redirects are followed.
        val conn = (URL(spec.url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 20000; instanceFollowRedirects = true
            setRequestProperty("Accept", "application/octet-stream")
        }
        try {
            // Non-2xx responses throw, which downloadWithRetry treats as a retryable failure.
            if (conn.responseCode !in 200..299) throw IOException("http_${conn.responseCode}")
            // The manifest size wins; otherwise Content-Length is used, which is -1 when unknown,
            // and then no progress is reported.
            val total = if (spec.size > 0) spec.size else conn.contentLength.toLong()
            if (total > MAX_PATCH_BYTES) throw IOException("too_large")   // bail before filling storage
            conn.inputStream.use { input ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024); var done = 0L; var n: Int
                    while (input.read(buf).also { n = it } > 0) {
                        out.write(buf, 0, n); done += n
                        // e.g. 5 MB done of 20 MB gives 25; the value is capped at 99, so this
                        // loop never reports 100.
                        if (total > 0) onProgress(((done * 100) / total).toInt().coerceIn(0, 99))
                    }
                }
            }
            // Any mismatch, shorter or longer, throws "short" when the manifest gives a size.
            if (spec.size > 0 && dest.length() != spec.size)
                throw IOException("short")
        } finally { conn.disconnect() }
    }

    /** Signer-parity + version gate, evaluated ON THE RECONSTRUCTED APK before we let it install:
     *  same package, signature set equal to the INSTALLED app's, and versionCode == [expectedVersionCode]
     *  when that is positive. */
    fun signerMatches(ctx: Context, apk: File, expectedVersionCode: Long): Boolean {
        // Any exception yields false; the bare `return false` lines inside the lambda return from
        // signerMatches itself.
        return runCatching {
            val pm = ctx.packageManager
            // API 28 and up reads signing certificates; older releases fall back to the deprecated
            // signatures flag.
            val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
            val patchedPkg = pm.getPackageArchiveInfo(apk.absolutePath, flag) ?: return false
            if (patchedPkg.packageName != ctx.packageName) return false
            val patchedVer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                patchedPkg.longVersionCode else @Suppress("DEPRECATION") patchedPkg.versionCode.toLong()
            // A non-positive expectedVersionCode skips the version check.
            if (expectedVersionCode > 0 && patchedVer != expectedVersionCode) return false

            val patchedCerts = signerHashes(patchedPkg) ?: return false
            val installed = pm.getPackageInfo(ctx.packageName, flag)
            val installedCerts = signerHashes(installed) ?: return false
            // Both lists are sorted, so signer order is ignored but every certificate hash must
            // match.
            patchedCerts.isNotEmpty() && patchedCerts == installedCerts
        }.getOrDefault(false)
    }

    /**
     * Returns null when there is no signing info or the signature array is null or empty.
     */
    private fun signerHashes(pkg: PackageInfo): List<String>? {
        val sigs: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val si = pkg.signingInfo ?: return null
            // With multiple signers it uses the current signers; with one signer it uses the
            // rotation history, so both APKs' histories must match.
            if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
        } else { @Suppress("DEPRECATION") pkg.signatures }
        if (sigs.isNullOrEmpty()) return null
        val md = MessageDigest.getInstance("SHA-256")
        // One digest is reused, so it is reset before each certificate; each hash becomes
        // lowercase hex, e.g. byte 0x0A gives "0a".
        return sigs.map { s -> md.reset(); md.digest(s.toByteArray()).joinToString("") { "%02x".format(it) } }.sorted()
    }
}
