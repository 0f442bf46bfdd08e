/*
 * Decides, without any Android dependency, whether a delta patch can replace a full APK download,
 * and checks downloaded files against an expected size and SHA-256 hex digest. choose walks the
 * patches in list order and returns the first one that passes every check. verify compares the
 * lowercase hex digest from sha256Of with the expected one, ignoring case.
 */
package com.caldarel.downloader

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.Locale

/**
 * Android-free patch decision and verification: decides if and which patch applies
 * and verifies inputs/outputs.
 */
object PatchPlan {

    /**
     * Returns the patch worth downloading, or null → full APK.
     * Requires: a patch from the user's EXACT installed version, the right installed APK
     * (sha matches fromSha256), an http(s) URL, a known size smaller than the full size
     * (when that is known), and a 64-char target sha.
     */
    fun choose(
        installedVersionCode: Long,
        installedSha256: String,
        patches: List<PatchSpec>,
        fullSize: Long,
    ): PatchSpec? {
        // The installed hash and each patch's fromSha256 are trimmed and lowercased before
        // comparing. The target sha256 is checked only for length.
        val sha = installedSha256.trim().lowercase(Locale.ROOT)
        if (sha.length != 64) return null
        for (p in patches) {
            if (p.fromVersionCode != installedVersionCode) continue
            if (p.fromSha256.trim().lowercase(Locale.ROOT) != sha) continue
            if (!(p.url.startsWith("https://") || p.url.startsWith("http://"))) continue
            if (p.size <= 0L) continue                       // unknown size → no guarantee
            // A fullSize of 0 or less counts as unknown and skips this check. With fullSize
            // 50000000, a patch of exactly 50000000 bytes is rejected.
            if (fullSize > 0L && p.size >= fullSize) continue // must be cheaper than full
            if (p.sha256.trim().length != 64) continue
            return p
        }
        return null
    }

    /** Exact size + case-insensitive sha256 match. */
    fun verify(file: File, size: Long, sha256: String): Boolean {
        // An empty file always fails, even when the expected size is 0. A size of 0 or less skips
        // the exact-length check.
        if (!file.isFile || file.length() == 0L) return false
        if (size > 0L && file.length() != size) return false
        if (sha256.trim().length != 64) return false
        return sha256Of(file).equals(sha256.trim(), ignoreCase = true)
    }

    fun sha256Of(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { ins ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = ins.read(buf)
                // read returns -1 at end of stream. It never returns 0 here because the buffer is
                // not empty.
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
