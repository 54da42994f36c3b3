/*
 * Keeps the display on by setting or clearing the keep-screen-on flag on an activity's window. It
 * can also ask the user to exempt the app from battery optimisation. The flag affects only that
 * window, so activate and deactivate need to be paired around playback.
 */
package com.studio.gpcpro.iptv.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.WindowManager

/** Mantém a tela ligada durante a reprodução. */
object ScreenKeepAliveManager {

    fun activate(activity: Activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun deactivate(activity: Activity) {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /** Pede ao sistema para não restringir o app por economia de bateria (só se ainda não isento). */
    fun requestBatteryOptimizationExemption(context: Context) {
        // The exemption request exists only from Android 6.0 on, so older versions return at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
        if (pm.isIgnoringBatteryOptimizations(context.packageName)) return
        try {
            context.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
            )
        } catch (e: Exception) {
            // If no screen handles the request, starting it throws, and the failure is only
            // logged.
            Log.w("ScreenKeepAlive", "Isenção de bateria indisponível: ${e.message}")
        }
    }
}
