/*
 * Loads the settings background image for a device id, and the result may be null.
 */
package com.studio.gpcpro.iptv.ui.settings

import android.content.Context
import com.studio.gpcpro.iptv.data.GerenciaAppRepository

suspend fun loadBackgroundBytes(context: Context, deviceId: String): ByteArray? =
    GerenciaAppRepository(context).getBackgroundBytes(deviceId)
