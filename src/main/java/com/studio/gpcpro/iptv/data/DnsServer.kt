package com.studio.gpcpro.iptv.data

/** Servidor IPTV da lista do painel (api/dns.php). */
data class DnsServer(val id: Int = 0, val dns: String = "", val name: String? = null)

/** Cópia guardada pelo SessionManager (lida como JSON "id", "dns", "name" pelo ProfileManager). */
data class CachedDnsServer(val id: Int = 0, val dns: String = "", val name: String? = null)
