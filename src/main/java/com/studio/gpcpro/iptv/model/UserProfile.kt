package com.studio.gpcpro.iptv.model

import java.util.UUID

/** Perfil salvo (lista do ProfileManager, guardada como JSON pelo Gson). */
data class UserProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val avatarIndex: Int = 0,
    val username: String = "",
    val password: String = "",
    val resellerCode: String = "",
    val serverUrl: String = "",
    /** Última resposta de autenticação (XtreamAuthResponse em JSON). */
    val authResponseJson: String = "",
    val lastUsed: Long = 0L
)
