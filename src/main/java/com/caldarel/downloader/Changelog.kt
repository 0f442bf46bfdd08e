/*
 * Shows the release notes of the installed version in a dialog, either once after an update or on
 * request. Both entry points go through show, which parses the bundled raw changelog on the
 * caller's thread, then has fetchRemote download the remote manifest on a background executor and
 * hand the parsed list back on the main looper. The note for the version code comes from the
 * remote list first, then the bundled list, then a built-in placeholder, and showSheet builds the
 * dialog around it. The last handled version code is kept in the hat_settings preferences, which
 * is what limits maybeShow to one display per version.
 */
package com.caldarel.downloader

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

object Changelog {

    private const val PREFS = "hat_settings"
    private const val KEY_SEEN = "seen_version_code"
    private const val MANIFEST_URL = "https://updates.example/changelog.json"

    // Version code whose notes were last marked as seen.
    fun seenCode(ctx: Context): Long =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_SEEN, 0L)

    /**
     * apply() writes to disk in the background, but the in-memory value changes at once, so a
     * seenCode call right after this already returns the new code.
     */
    fun markSeen(ctx: Context, code: Long) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(KEY_SEEN, code).apply()
    }

    /**
     * Gives an empty string when the name is null or the lookup throws, and an empty name makes
     * showSheet use the title without a version suffix.
     */
    fun versionName(ctx: Context): String = try {
        @Suppress("DEPRECATION")
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (_: Throwable) { "" }

    // bundled copy from res/raw, same format as the remote manifest
    fun bundled(ctx: Context): List<Note> = try {
        ctx.resources.openRawResource(R.raw.changelog)
            .bufferedReader(Charsets.UTF_8).use { parse(it.readText()) }
    } catch (_: Throwable) { emptyList() }

    /**
     * Expects {"versions":[{"code":N,"name":"...","notes":["..."]}]} and keeps entries in file
     * order. An entry is skipped when it is not an object, when its code is missing or not
     * positive, or when no note survives trimming. For example, notes ["  ", "Fix"] become
     * ["Fix"], and notes ["", " "] drop the entry. Malformed JSON gives an empty list.
     */
    fun parse(text: String): List<Note> = try {
        val arr = JSONObject(text).optJSONArray("versions") ?: return emptyList()
        val out = mutableListOf<Note>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val code = o.optLong("code", 0L)
            if (code <= 0) continue
            val n = o.optJSONArray("notes")
            val notes = mutableListOf<String>()
            if (n != null) for (j in 0 until n.length()) {
                val s = n.optString(j, "").trim()
                if (s.isNotEmpty()) notes.add(s)
            }
            if (notes.isEmpty()) continue
            out.add(Note(code, o.optString("name", ""), notes))
        }
        out
    } catch (_: Throwable) { emptyList() }

    /**
     * The single worker thread runs fetches one at a time, in the order they were requested, and
     * is shared by every call on this object.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main by lazy { Handler(Looper.getMainLooper()) }

    // fetch the latest manifest off-main; always delivers a list (empty on any failure)
    private fun fetchRemote(onDone: (List<Note>) -> Unit) {
        io.execute {
            val list = try {
                val conn = (URL(MANIFEST_URL).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 3000
                    readTimeout = 3000
                    instanceFollowRedirects = true
                    setRequestProperty("Accept", "application/json")
                }
                try {
                    // Only status 200 is parsed. Any other status, such as 304 or 404, gives an
                    // empty list, and show then falls back to the bundled notes.
                    if (conn.responseCode == 200)
                        parse(conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
                    else emptyList()
                } finally { conn.disconnect() }
            } catch (_: Throwable) { emptyList<Note>() }
            // Posting to the main looper puts the callback on the UI thread, which showSheet needs
            // because it creates views and a dialog.
            main.post { onDone(list) }
        }
    }

    data class Note(val code: Long, val name: String, val notes: List<String>)

    // Marks the current version as seen and shows its notes once, only after an
    // update (a fresh install has lastUpdateTime equal to firstInstallTime).
    fun maybeShow(activity: Activity) {
        try {
            val code = Updater.currentVersionCode(activity)
            // The version is marked as seen before the fresh-install check, so a first install
            // records its code without showing anything. For example, a fresh install of code 42
            // stores 42 and returns. After an update to 43, the stored 42 is below 43, so 43 is
            // stored and the notes are shown. If showing fails, the version still stays marked.
            if (seenCode(activity) >= code) return
            markSeen(activity, code)
            val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
            if (info.lastUpdateTime <= info.firstInstallTime) return
            show(activity, code)
        } catch (_: Throwable) {}
    }

    // shows the notes of the installed version on request
    fun showCurrent(activity: Activity) {
        try { show(activity, Updater.currentVersionCode(activity)) } catch (_: Throwable) {}
    }

    private fun show(activity: Activity, code: Long) {
        // prefer the remote notes for this version, then the bundled copy,
        // then a placeholder note.
        val offline = bundled(activity)
        fetchRemote { remote ->
            if (activity.isFinishing) return@fetchRemote
            val note = remote.firstOrNull { it.code == code }
                ?: offline.firstOrNull { it.code == code }
                ?: Note(code, versionName(activity), listOf("مفيش ملاحظات مسجلة للنسخة دي."))
            showSheet(activity, note)
        }
    }

    // builds the notes dialog: a bullet list followed by a dismiss button
    private fun showSheet(activity: Activity, note: Note) {
        try {
            val dp = activity.resources.displayMetrics.density
            val plexBold: Typeface = activity.resources.getFont(R.font.plex_bold)
            val plexRegular: Typeface = activity.resources.getFont(R.font.plex_regular)
            val pad = (20 * dp).toInt()

            val content = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(pad, (6 * dp).toInt(), pad, pad)
            }

            // bullet list
            note.notes.forEach { line ->
                val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
                row.addView(TextView(activity).apply {
                    text = "•"
                    setTextColor(Color.parseColor("#5B4BE1"))
                    textSize = 14f
                    typeface = plexBold
                })
                row.addView(TextView(activity).apply {
                    text = line
                    textSize = 14f
                    setTextColor(Color.parseColor("#17161F"))
                    typeface = plexRegular
                    setLineSpacing(0f, 1.3f)
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = (8 * dp).toInt()
                })
                val rp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // Only rows after the first get the 12dp gap, so the list starts right at the
                // content's 6dp top padding.
                if (content.childCount > 0) rp.topMargin = (12 * dp).toInt()
                content.addView(row, rp)
            }

            // "Got it" pill
            val got = TextView(activity).apply {
                text = "تمام"
                gravity = Gravity.CENTER
                textSize = 14f
                typeface = plexBold
                setTextColor(Color.WHITE)
                includeFontPadding = false
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(0xFF5B4BE1.toInt())
                    cornerRadius = 24 * dp
                }
            }
            // The button is 48dp tall with corners of 24dp, which makes its ends fully round, and
            // it sits 20dp (pad) below the last note.
            content.addView(got, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (48 * dp).toInt()).apply {
                topMargin = pad
            })

            val title = if (note.name.isEmpty()) "الجديد في النسخة"
                        else "الجديد في النسخة ${note.name}"

            val dialog = HatDialog.show(AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(content)
                .setCancelable(true))
            // The button has no listener of its own. It dismisses through the dialog that
            // HatDialog.show returns.
            got.setOnClickListener { dialog.dismiss() }
        } catch (_: Throwable) {}
    }
}
