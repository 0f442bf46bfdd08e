/*
 * Checks finished downloads against storage and flags those whose saved file can no longer be
 * opened. runInBackground snapshots the task list on a worker thread and passes it to markMissing,
 * which calls exists for each done task with a saved URI and flips the task's missing flag and
 * error text. It then notifies Tasks if anything changed and reports the change count on the main
 * thread.
 */
package com.caldarel.downloader

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * A saved file can disappear out of Hat's reach
 * (the user deleting it in a file manager). Without this the card would still say
 * done and the open button would open nothing. This checks each finished download
 * against storage through ContentResolver.
 *
 * A missing file becomes a stopped state
 * instead of a card that celebrates and delivers nothing. When the file comes back,
 * the stopped state lifts and it is done again.
 */
object Reconcile {
    /**
     * Error text that marks a task as missing; markMissing matches it exactly, so it only clears
     * errors it wrote itself.
     */
    const val MISSING = "الملف مش موجود"

    @Volatile var lastRunAt: Long = 0

    private fun exists(ctx: Context, uriString: String): Boolean {
        if (uriString.isEmpty()) return false
        return try {
            val uri = Uri.parse(uriString)
            // A file counts as present only if the provider returns a non-null descriptor; use
            // closes it right away, and any exception means absent.
            ctx.contentResolver.openAssetFileDescriptor(uri, "r").use { it != null }
        } catch (_: Throwable) {
            false
        }
    }

    private fun markMissing(ctx: Context, tasks: List<DownloadTask>): Int {
        var changed = 0
        for (t in tasks) {
            // Tasks that are not done lose a stale missing flag, and each one cleared adds to the
            // count.
            if (t.status != "done") {
                if (t.missing) { t.missing = false; changed++ }
                continue
            }
            val uri = t.savedUri
            if (uri.isEmpty()) continue
            if (!exists(ctx, uri)) {
                // Counts a change only when the flag or error actually differs, so a file still
                // gone on the next run adds 0.
                if (!t.missing || t.error != MISSING) {
                    t.missing = true
                    t.error = MISSING
                    changed++
                }
            } else if (t.missing) {
                t.missing = false
                if (t.error == MISSING) t.error = ""
                changed++
            }
        }
        return changed
    }

    // openAssetFileDescriptor touches the disk and the provider process and can stall,
    // so the check runs on a worker thread and reports back on the main thread.
    fun runInBackground(ctx: Context, onDone: (changed: Int) -> Unit) {
        // The application context keeps the worker thread from holding on to a short-lived caller
        // context.
        val app = ctx.applicationContext
        Thread({
            var n = 0
            try {
                n = markMissing(app, Tasks.all().toList())
                if (n > 0) Tasks.changedNow()
                lastRunAt = System.currentTimeMillis()
            } catch (t: Throwable) {
                Log.e("Reconcile", "the file check did not finish", t)
            }
            // onDone runs on the main thread even when the check threw.
            Handler(Looper.getMainLooper()).post { onDone(n) }
        }, "hat-reconcile").start()
    }
}
