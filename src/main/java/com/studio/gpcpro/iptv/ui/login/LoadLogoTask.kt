/*
 * Fetches the logo bytes and the panel theme colors on the IO dispatcher, keyed by the activity's
 * short device id, then applies the colors and shows the logo in the activity's ivLogo view. The
 * device id and binding must already be set, and the views are touched back on the caller's
 * context after the IO block returns.
 */
package com.studio.gpcpro.iptv.ui.login

import android.util.Log
import android.view.View
import com.bumptech.glide.Glide
import com.studio.gpcpro.iptv.api.ApiClient
import com.studio.gpcpro.iptv.theme.AppThemeColors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadLogoTask(private val activity: LoginActivity) {

    suspend fun run() {
        try {
            val deviceIdShort = activity.loginDeviceIdShort
            val logoBytes = withContext(Dispatchers.IO) {
                val bytes = activity.gerenciaRepo.getLogoBytes(deviceIdShort)
                AppThemeColors.loadFromPanel(ApiClient.GERENCIA_BASE_URL, deviceIdShort)
                bytes
            }
            AppThemeColors.applyToActivity(activity)
            // Colors were already applied above, so a null logo just leaves ivLogo as the layout
            // has it.
            if (logoBytes == null) return
            Glide.with(activity).load(logoBytes).into(activity.binding.ivLogo)
            activity.binding.ivLogo.visibility = View.VISIBLE
            activity.binding.ivLogo.alpha = 1f
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("BGLoad", "Login loadLogo: ${e.message}")
            AppThemeColors.applyToActivity(activity)
        }
    }
}
