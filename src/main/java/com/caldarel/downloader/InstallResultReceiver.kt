/*
 * Receives the result of the install session that Updater.install commits (ACTION_INSTALL_RESULT).
 * When the installer needs the user's consent it opens the system confirm screen; a failed install
 * clears UpdateUi's install state, so the ready update is offered again, and says so.
 */
package com.caldarel.downloader

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Toast

class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            PackageInstaller.STATUS_SUCCESS -> Unit
            else -> {
                UpdateUi.clearInstallState(ctx)
                Toast.makeText(ctx, "التثبيت مش ماشي. جرّب تاني.", Toast.LENGTH_LONG).show()
            }
        }
    }
}
