package com.studio.gpcpro.iptv.data

import com.studio.gpcpro.iptv.api.ApiClient
import com.studio.gpcpro.iptv.model.XtreamAuthResponse

class AuthRepository {

    /** O código de revenda não entra no player_api.php; só usuário e senha. */
    suspend fun authenticate(
        url: String,
        username: String,
        password: String,
        @Suppress("UNUSED_PARAMETER") resellerCode: String
    ): XtreamAuthResponse = ApiClient.createXtreamApi(url).authenticate(username, password)
}
