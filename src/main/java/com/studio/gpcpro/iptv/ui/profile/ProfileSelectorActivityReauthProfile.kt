/*
 * Extension on ProfileSelectorActivity that re-authenticates a stored profile on the IO
 * dispatcher, then branches on the returned status. An "Active" status saves the fresh response to
 * both the profile store and the session store, marks the profile active, and restarts the task at
 * SplashActivity in sync mode. Any other status overwrites the stored response with an expired
 * marker and reloads the list. The repository, gson and the three managers are activity members
 * that both branches share.
 */
package com.studio.gpcpro.iptv.ui.profile

import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.studio.gpcpro.iptv.model.UserProfile
import com.studio.gpcpro.iptv.model.XtreamAuthResponse
import com.studio.gpcpro.iptv.ui.splash.SplashActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Re-authenticates against the server. Any thrown exception other than a cancellation falls back
 * to the stored response if the profile isn't locally expired. Otherwise it shows an error toast.
 */
internal suspend fun ProfileSelectorActivity.reauthProfile(profile: UserProfile) {
    try {
        Log.d("ProfileSelector", "🔄 Reautenticando perfil ${profile.name}")

        // Only the network call runs on IO; the code after it resumes on the caller's dispatcher
        // for the UI calls below.
        val authResponse = withContext(Dispatchers.IO) {
            authRepository.authenticate(
                url = profile.serverUrl,
                username = profile.username,
                password = profile.password,
                resellerCode = profile.resellerCode
            )
        }

        // Only the exact string "Active" counts, so a null userInfo or any other status, such as
        // "Disabled", goes to the expired branch.
        if (authResponse.userInfo?.status == "Active") {
            // Salva sessão atualizada
            val updatedJson = gson.toJson(authResponse)
            // The JSON stored on the profile is what the catch branch later parses as a fallback
            // when the server can't be reached.
            val updatedProfile = profile.copy(authResponseJson = updatedJson)
            profileManager.saveProfile(updatedProfile)

            sessionManager.saveSession(
                serverUrl = profile.serverUrl,
                username = profile.username,
                password = profile.password,
                resellerCode = profile.resellerCode,
                authResponse = authResponse
            )
            profileManager.activeProfileId = profile.id

            Log.d("ProfileSelector", "✅ Perfil autenticado com sucesso")

            // ✅ Vai para Splash em modo de sincronização
            val intent = Intent(this, SplashActivity::class.java).apply {
                putExtra("sync_mode", true)
                // CLEAR_TASK together with NEW_TASK empties the back stack, so Back cannot return
                // to the selector.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            startActivity(intent)
            finish()

        } else {
            Log.w("ProfileSelector", "❌ Perfil ${profile.name} expirado/inativo")
            // ✅ MARCA como expirado
            val expiredProfile = profile.copy(
                authResponseJson = """{"user_info":{"status":"Expired","auth":0,"exp_date":"0"}}"""
            )
            // The last good response is replaced, so this profile no longer stores an active
            // session.
            profileManager.saveProfile(expiredProfile)
            hideProfileLoading()
            loadProfiles() // Recarrega UI
            Toast.makeText(this, "Usuário vencido", Toast.LENGTH_LONG).show()
        }

    } catch (e: CancellationException) {
        // Cancellation is rethrown so that it is not treated as a network failure and does not
        // trigger the saved-session fallback.
        throw e
    } catch (e: Exception) {
        Log.e("ProfileSelector", "Erro na reauth: ${e.message}", e)

        // Tenta usar sessão salva se ainda válida LOCALMENTE
        if (profile.authResponseJson.isNotEmpty() && !isProfileExpired(profile)) {
            Log.w("ProfileSelector", "⚠️ Usando sessão salva como fallback")
            try {
                val authResponse = gson.fromJson(
                    profile.authResponseJson,
                    XtreamAuthResponse::class.java
                )

                sessionManager.saveSession(
                    serverUrl = profile.serverUrl,
                    username = profile.username,
                    password = profile.password,
                    resellerCode = profile.resellerCode,
                    authResponse = authResponse
                )
                profileManager.activeProfileId = profile.id

                // ✅ Vai para Splash em modo de sincronização
                val intent = Intent(this, SplashActivity::class.java).apply {
                    putExtra("sync_mode", true)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                startActivity(intent)
                finish()
                // The return skips the error toast below; a parse or save failure in this block
                // falls through to that toast instead.
                return
            } catch (ex: Exception) {
                // Se falhar, mostra erro
            }
        }

        // Se nada funcionou, mostra erro
        hideProfileLoading()
        Toast.makeText(
            this,
            "Erro de conexão. Tente novamente.",
            Toast.LENGTH_SHORT
        ).show()
    }
}
