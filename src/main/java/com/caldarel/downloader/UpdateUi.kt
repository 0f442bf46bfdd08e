/*
 * Runs the in-app update flow on top of Updater: it checks a manifest, offers any newer release in
 * a dialog, downloads it behind a progress dialog and hands the verified file to the installer.
 * The release being offered is stored as JSON in the "updater" preferences so it survives process
 * death. An install-attempt state (none, launched, needs permission) is stored next to it with a
 * timestamp. resume, rowTapped and refreshSettingsRow read the stored release and ask
 * Updater.readyFileAsync whether a usable file exists before they show the ready dialog, run a new
 * check or clear the release.
 */
package com.caldarel.downloader

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** واجهة التحديث: الفحص، عرض التحديث، التنزيل والتثبيت. */
object UpdateUi {
    /**
     * Preference file name and keys. The JSON written by savePending lives under KEY_PENDING, and
     * the install state and its time live under the next two keys.
     */
    private const val PREFS = "updater"
    private const val KEY_LAST_CHECK = "last_check_ms"
    private const val KEY_PENDING = "pending_release"
    private const val KEY_INSTALL_STATE = "install_state"
    private const val KEY_INSTALL_AT = "install_launched_at_ms"
    /**
     * Values stored under KEY_INSTALL_STATE. STATE_NONE is also what installState returns when
     * nothing has been stored yet, or when a launched state is older than INSTALL_TIMEOUT_MS.
     */
    private const val STATE_NONE = 0
    private const val STATE_LAUNCHED = 1
    private const val STATE_NEED_PERMISSION = 2
    private const val AUTO_INTERVAL_MS = 60_000L // فحص تلقائي مرة كل دقيقة كحد أقصى (debounce)
    private const val INSTALL_TIMEOUT_MS = 10 * 60_000L // an installer left this long without installing counts as closed

    /**
     * Both flags are plain fields of the object, so they last only as long as the process. Nothing
     * in this object ever sets readyOffered back to false.
     */
    private var readyShowing = false // الـ Dialog الجاهز ما يتكررش لو resume اشتغل أكتر من مرة
    private var readyOffered = false // عرضناه قبل كده في الجلسة دي — resume ما يفتحوش تاني

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** فحص تلقائي عند التشغيل، لو مر أكتر من دقيقة من آخر فحص. */
    fun checkOnLaunch(activity: Activity, manifestUrl: String, appId: String) {
        val last = prefs(activity).getLong(KEY_LAST_CHECK, 0)
        // For example, a launch 30 s after the last check returns here, while a launch 61 s after
        // it runs a new check.
        if (System.currentTimeMillis() - last < AUTO_INTERVAL_MS) return
        // The timestamp is written before the check runs, so an offline or failed check also
        // counts toward the one-minute window.
        prefs(activity).edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()
        // The silent check starts 1.5 s later on the UI thread, through the activity's decor view.
        activity.window.decorView.postDelayed({
            runCheck(activity, manifestUrl, appId, silent = true)
        }, 1500)
    }

    /** فحص يدوي صريح. */
    fun checkNow(activity: Activity, manifestUrl: String, appId: String) {
        runCheck(activity, manifestUrl, appId, silent = false)
    }

    /** ضغطة على صف الإعدادات: لو عندنا تحديث معلق ولسه متثبتش وملفه موجود، نكمّل منه من غير فحص جديد. */
    fun rowTapped(activity: Activity, manifestUrl: String, appId: String) {
        val pending = readPending(activity)
        // The saved release is reused only while the installed versionCode is still below it.
        // Otherwise the release is treated as done and a fresh check runs.
        if (pending != null && Updater.currentVersionCode(activity) < pending.versionCode) {
            Updater.readyFileAsync(activity, pending) { file ->
                if (activity.isFinishing || activity.isDestroyed) return@readyFileAsync
                if (file != null) {
                    // Resetting the state first means a leftover launched or need-permission flag
                    // cannot keep resume from handling this release later.
                    clearInstallState(activity)
                    showReady(activity, file, pending)
                } else {
                    clearPending(activity)
                    checkNow(activity, manifestUrl, appId) // الملف مش موجود أصلاً: مفيش بديل غير فحص من الصفر
                }
            }
        } else {
            checkNow(activity, manifestUrl, appId)
        }
    }

    /** بيشتغل في كل onResume: بينظف الحالة القديمة، وبيعرض الجاهز تلقائياً (مرة واحدة بس عبر readyOffered). */
    fun resume(activity: Activity, manifestUrl: String, appId: String) {
        Updater.cleanStale(activity)
        // With no saved release there is no install attempt left to track, so the state is reset
        // as well.
        val pending = readPending(activity) ?: run { clearInstallState(activity); return }
        if (Updater.currentVersionCode(activity) >= pending.versionCode) {
            Updater.cachedFile(activity, pending.versionCode).delete() // النسخة اتركبت أصلاً، الملف مبقاش لازم
            clearPending(activity)
            clearInstallState(activity)
            return
        }
        // فتحنا المثبت بس لسه متثبتش: ما نعرضش الـ Dialog الجاهز مرة تانية.
        val state = installState(activity)
        // A launched state younger than INSTALL_TIMEOUT_MS returns with no dialog. A need-permission
        // state is not cleared here, so every resume shows the ready dialog again until the install
        // succeeds or a manual check clears the state.
        if (state == STATE_LAUNCHED || state == STATE_NEED_PERMISSION) {
            if (state == STATE_NEED_PERMISSION) {
                // رجعنا من الإعدادات بعد طلب الإذن: نعرض التحديث الجاهز تاني.
                Updater.readyFileAsync(activity, pending) { file ->
                    if (activity.isFinishing || activity.isDestroyed) return@readyFileAsync
                    if (file == null) { clearPending(activity); return@readyFileAsync }
                    showReady(activity, file, pending)
                }
            }
            return
        }
        // Only the first offer in a process reaches this point. Later resumes stop here once
        // showReady has set readyOffered.
        if (readyOffered) return
        Updater.readyFileAsync(activity, pending) { file ->
            if (activity.isFinishing || activity.isDestroyed) return@readyFileAsync
            if (file == null) {
                clearPending(activity) // الملف اتمسح — مفيش تحديث جاهز نقوله عنه
                return@readyFileAsync
            }
            showReady(activity, file, pending)
        }
    }

    /** يحدّث نص صف التحديثات: جاهز، فشل التحديث السريع، أو التلميح العادي. */
    fun refreshSettingsRow(activity: Activity, value: TextView) {
        val pending = readPending(activity)
        if (pending != null && Updater.currentVersionCode(activity) < pending.versionCode) {
            Updater.readyFileAsync(activity, pending) { file ->
                if (activity.isFinishing || activity.isDestroyed) return@readyFileAsync
                // The failure string is read as "text@versionCode" and is used only when the part
                // after '@' parses to the pending versionCode. For example, "x@42" with pending
                // version 42 shows "x". A string with no '@' yields "", which does not parse and
                // is ignored.
                val patchFail = Updater.patchFailure(activity)
                    ?.takeIf { it.substringAfter('@', "").toLongOrNull() == pending.versionCode }
                when {
                    // A downloaded file takes priority over any recorded fast-update failure.
                    file != null -> value.setText(R.string.set_update_ready)
                    patchFail != null ->
                        value.text = "نزلت النسخة كاملة — التحديث السريع فشل (" + patchFail.substringBefore('@') + ")"
                    else -> value.setText(R.string.set_update_hint)
                }
            }
        } else {
            value.setText(R.string.set_update_hint)
        }
    }

    private fun runCheck(activity: Activity, manifestUrl: String, appId: String, silent: Boolean) {
        if (silent && installState(activity) == STATE_LAUNCHED) return // الفحص التلقائي ما يشتغلش والمثبت لسه مفتوح
        if (!silent) clearInstallState(activity) // فحص يدوي صريح: نمسح حالة التثبيت القديمة
        // A non-null release means a newer version was found. A null release with a null error
        // means the app is already up to date.
        Updater.check(activity, manifestUrl, appId) { release, error ->
            if (activity.isFinishing || activity.isDestroyed) return@check
            when {
                release != null -> Updater.readyFileAsync(activity, release) { file ->
                    if (activity.isFinishing || activity.isDestroyed) return@readyFileAsync
                    // The release is saved even when no file exists yet. A later row tap then
                    // finds no file, clears it and checks again.
                    savePending(activity, release)
                    if (file != null) showReady(activity, file, release) else show(activity, release)
                }
                error == null -> if (!silent) toast(activity, "أنت على أحدث نسخة")
                silent -> Unit // فشل الفحص التلقائي الصامت: منقولش حاجة
                else -> toast(activity, explain(error))
            }
        }
    }

    /**
     * Error codes outside these groups get the generic retry message.
     */
    internal fun explain(error: String) = when (error) {
        "offline", "timeout" -> "مفيش نت دلوقتي. جرّب تاني."
        "bad_manifest", "wrong_app", "bad_url", "app_missing" ->
            "ملف التحديثات مش مظبوط. قوللي وأنا أصلحه."
        else -> "مش قادر أشوف التحديث دلوقتي. جرّب تاني."
    }

    /** يعرض "فيه تحديث جديد" — لسه مفيش تنزيل، ده اختيارك إمتى تنزّل. */
    internal fun show(activity: Activity, release: Updater.Release) {
        // For example, with minSupported 10 and installed version 8 the dialog is forced. A
        // minSupported of 0 never forces it.
        val force = release.minSupported > 0 &&
                Updater.currentVersionCode(activity) < release.minSupported
        val builder = AlertDialog.Builder(activity)
            .setTitle("فيه تحديث جديد")
            .setMessage(changesText(activity, release))
            .setPositiveButton("تحديث دلوقتي") { _, _ -> startDownload(activity, release) }
        // A forced dialog has no "later" button and cannot be cancelled, so the only way out is to
        // update.
        if (!force) builder.setNegativeButton("بعدين", null)
        builder.setCancelable(!force)
        val dialog = HatDialog.show(builder)
        // بنجيب حجم التنزيل الفعلي ونحدّث نص الرسالة بيه.
        Updater.downloadSizeAsync(activity, release) { bytes ->
            if (activity.isFinishing || activity.isDestroyed) return@downloadSizeAsync
            // The message view is looked up after the dialog is displayed. The safe call skips the
            // update if no such view is found.
            dialog.findViewById<TextView>(android.R.id.message)?.text =
                changesText(activity, release, knownSize = bytes)
        }
    }

    /** يعرض إن النسخة اتنزلت خلاص واتأكدت من hash — دلوقتي يختار هيركّب إمتى، مش هينزل تاني. */
    internal fun showReady(activity: Activity, file: File, release: Updater.Release) {
        // Only one ready dialog can be open at a time. The dismiss listener below resets
        // readyShowing so the dialog can be offered again.
        if (readyShowing) return
        readyShowing = true
        readyOffered = true
        // The lead line is written here, which is why changesText is called in heading mode and
        // adds only the change list and size.
        val message = buildString {
            append("نسخة ").append(release.versionName)
                .append(" اتنزلت واتأكدنا منها.\n\nالتحديث جاهز للتثبيت، ومش هينزل تاني.")
            append(changesText(activity, release, withHeadings = true))
        }.trim()
        HatDialog.show(
            AlertDialog.Builder(activity)
                .setTitle("التحديث جاهز للتثبيت")
                .setMessage(message)
                .setPositiveButton("ثبّت دلوقتي") { _, _ -> installNow(activity, file) }
                .setNegativeButton("بعدين", null)
                .setOnDismissListener { readyShowing = false }
        )
    }

    /** نص التغييرات + حجم التنزيل — مصدر واحد للنص ده لكل مكان بيتعرض فيه. */
    private fun changesText(
        activity: Activity,
        release: Updater.Release,
        withHeadings: Boolean = false,
        knownSize: Long = -1
    ): String = buildString {
        // Heading mode leaves out the "version X downloaded" line that the plain mode starts with.
        if (withHeadings) {
            if (release.changes.isNotEmpty()) {
                append("\n\nالجديد فيها:\n")
                release.changes.forEach { append("• ").append(it).append("\n") }
            }
        } else {
            append("نسخة ").append(release.versionName).append(" نزلت.")
            if (release.changes.isNotEmpty()) {
                append("\n\nالجديد فيها:\n")
                release.changes.forEach { append("• ").append(it).append("\n") }
            }
        }
        // When the real download size is known it is shown first. For example, 5,242,880 bytes
        // against a release size of 20,971,520 bytes shows 5.0 instead of 20.0. When it is
        // unknown, the full release size is shown if it is positive.
        if (knownSize > 0) {
            append("\n\nالحجم اللي هينزل: ").append(megabytes(knownSize)).append(" ميجا")
            if (release.size > knownSize) append(" بدل ").append(megabytes(release.size)).append(" ميجا")
        } else if (release.size > 0) {
            append("\n\nالحجم الكامل: ").append(megabytes(release.size)).append(" ميجا")
        }
    }.trim()

    /** لو الملف موجود خلاص يكمّل طريقه فوراً، من غير ما يورّيك شريط تنزيل أصلاً. */
    private fun startDownload(activity: Activity, release: Updater.Release) {
        // A file that is already cached skips the progress dialog and goes straight to the
        // installer.
        Updater.readyFileAsync(activity, release) { cached ->
            if (activity.isFinishing || activity.isDestroyed) return@readyFileAsync
            if (cached != null) {
                // The release is saved before installing, so resume and the settings row can find
                // it again after the installer returns.
                savePending(activity, release)
                installNow(activity, cached)
                return@readyFileAsync
            }
            downloadNow(activity, release)
        }
    }

    /** بيبدأ التنزيل فعلاً مع شريط تقدّم، وبعده بيفتح المثبت. */
    internal fun downloadNow(activity: Activity, release: Updater.Release) {
        // The bar runs from 0 to 100, so onProgress values are shown as a percentage.
        val bar = ProgressBar(
            activity, null, android.R.attr.progressBarStyleHorizontal
        ).apply { max = 100; setPadding(48, 32, 48, 32) }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("بنزّل التحديث…")
            .setView(bar)
            .setCancelable(false)
            .create()
        HatDialog.show(dialog)

        // The second callback's byte count is formatted through megabytes and shown in the dialog
        // title.
        Updater.download(activity, release, onProgress = { bar.progress = it }, { bytes ->
            if (!activity.isFinishing) dialog.setTitle("بنزّل التحديث… " + megabytes(bytes) + " ميجا")
        }) { file, _ ->
            if (!activity.isFinishing) dialog.dismiss()
            if (file == null) {
                toast(activity, "معرفناش ننزّل التحديث. جرّب تاني بعدين.")
                return@download
            }
            savePending(activity, release) // قبل أي حاجة تانية: من هنا النسخة دي "جاهزة" مهما حصل بعدين
            installNow(activity, file)
        }
    }

    /** يفتح المثبت فعلاً (النسخة اتأكدت خلاص وجاهزة للتركيب). */
    internal fun installNow(activity: Activity, file: File) {
        // Launched is recorded before the installer opens, so the state is already stored if the
        // process dies while the installer is showing. A null result from install means it opened.
        markInstallLaunched(activity)
        when (Updater.install(activity, file)) {
            null -> Unit
            "need_permission" -> {
                // The state moves on to need-permission, so returning from settings makes resume
                // show the ready dialog again.
                markInstallState(activity, STATE_NEED_PERMISSION)
                askPermission(activity) // الملف في مكانه، الإذن بس ناقص — مفيش داعي ننزّل تاني
            }
            else -> { clearInstallState(activity); toast(activity, "التثبيت مش ماشي. جرّب تاني.") }
        }
    }

    private fun askPermission(activity: Activity) {
        // Settings open only if the user taps the positive button. Choosing "later" leaves the
        // need-permission state in place.
        HatDialog.show(
            AlertDialog.Builder(activity)
                .setTitle("محتاج إذن منك")
                .setMessage(
                    "علشان التطبيق يثبّت التحديث، لازم تسمح له بالتثبيت من الإعدادات. " +
                            "هفتحلك الإعدادات دلوقتي، فعّل الخيار وارجع — هتلاقي التحديث جاهز على طول، " +
                            "مش هينزل تاني."
                )
                .setPositiveButton("افتح الإعدادات") { _, _ ->
                    Updater.openInstallSettings(activity)
                }
                .setNegativeButton("بعدين", null)
        )
    }

    // --- Install-attempt memory ---

    private fun installState(ctx: Context) = prefs(ctx).getInt(KEY_INSTALL_STATE, STATE_NONE).let {
        if (it == STATE_LAUNCHED && System.currentTimeMillis() - prefs(ctx).getLong(KEY_INSTALL_AT, 0) > INSTALL_TIMEOUT_MS) STATE_NONE else it
    }

    /**
     * Every state change also records the current time under KEY_INSTALL_AT.
     */
    private fun markInstallState(ctx: Context, state: Int) {
        prefs(ctx).edit()
            .putInt(KEY_INSTALL_STATE, state)
            .putLong(KEY_INSTALL_AT, System.currentTimeMillis())
            .apply()
    }

    private fun markInstallLaunched(ctx: Context) = markInstallState(ctx, STATE_LAUNCHED)

    /**
     * Clearing writes STATE_NONE instead of removing the key, which reads the same as an empty
     * preference.
     */
    internal fun clearInstallState(ctx: Context) = markInstallState(ctx, STATE_NONE)

    // --- Pending release (kept in prefs, survives process death) ---

    internal fun savePending(ctx: Context, release: Updater.Release) {
        // These field names must match the ones readPending reads back.
        val json = JSONObject()
            .put("appId", release.appId)
            .put("name", release.name)
            .put("pkg", release.pkg)
            .put("versionCode", release.versionCode)
            .put("versionName", release.versionName)
            .put("minSupported", release.minSupported)
            .put("size", release.size)
            .put("sha256", release.sha256)
            .put("url", release.url)
            .put("changes", JSONArray().also { arr ->
                release.changes.forEach(arr::put)
            })
        prefs(ctx).edit().putString(KEY_PENDING, json.toString()).apply()
    }

    private fun readPending(ctx: Context): Updater.Release? {
        // No stored release means there is nothing pending.
        val str = prefs(ctx).getString(KEY_PENDING, null) ?: return null
        // Malformed JSON becomes null. A record with versionCode at or below 0, or an empty
        // sha256, is also treated as absent, but it stays in preferences.
        return runCatching {
            val json = JSONObject(str)
            val changesArr = json.optJSONArray("changes")
            Updater.Release(
                appId = json.optString("appId", ""),
                name = json.optString("name", ""),
                pkg = json.optString("pkg", ""),
                versionCode = json.optLong("versionCode", 0),
                versionName = json.optString("versionName", ""),
                minSupported = json.optLong("minSupported", 0),
                size = json.optLong("size", 0),
                sha256 = json.optString("sha256", "").lowercase(),
                url = json.optString("url", ""),
                changes = buildList {
                    if (changesArr != null) {
                        for (i in 0 until changesArr.length()) {
                            // Blank or missing change lines are dropped.
                            val line = changesArr.optString(i, "").trim()
                            if (line.isNotEmpty()) add(line)
                        }
                    }
                }
            )
        }.getOrNull()?.takeIf { it.versionCode > 0 && it.sha256.isNotEmpty() }
    }

    internal fun clearPending(ctx: Context) {
        prefs(ctx).edit().remove(KEY_PENDING).apply()
    }

    /**
     * Always uses the long toast duration.
     */
    internal fun toast(activity: Activity, msg: String) =
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()

    /**
     * Zero or negative sizes show "?". For example, 1,572,864 bytes gives "1.5". String.format
     * uses the default locale, so the decimal separator follows the device settings.
     */
    internal fun megabytes(bytes: Long) =
        if (bytes <= 0) "?" else "%.1f".format(bytes / (1024.0 * 1024.0))
}
