package com.studio.gpcpro.iptv.api

import java.net.URL

object StudioLib {

    /** Confere que a URL do painel em uso é http(s) válida terminada em "/" (AppThemeColors depende disso). */
    fun checkIntegrity() {
        val base = ApiClient.GERENCIA_BASE_URL
        val ok = base.endsWith("/") && try {
            val u = URL(base)
            (u.protocol == "http" || u.protocol == "https") && !u.host.isNullOrEmpty()
        } catch (_: Exception) {
            false
        }
        check(ok) { "URL do painel inválida: $base" }
    }
}
