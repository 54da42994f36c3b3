/*
 * Shows saved profiles in a horizontal list, marking the active one and any whose stored login
 * response reads as expired. The list is rebuilt from ProfileManager on every onResume and after
 * each delete. Picking a profile shows the progress indicator, disables the list and the add
 * button, and runs reauthProfile in a coroutine; while the indicator is visible, further picks are
 * ignored. The add button opens LoginActivity in add-profile mode with the next free avatar index.
 */
package com.studio.gpcpro.iptv.ui.profile

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.studio.gpcpro.databinding.ActivityProfileSelectorBinding
import com.studio.gpcpro.databinding.ItemProfileBinding
import com.studio.gpcpro.iptv.data.AuthRepository
import com.studio.gpcpro.iptv.data.ProfileManager
import com.studio.gpcpro.iptv.data.SessionManager
import com.studio.gpcpro.iptv.model.UserProfile
import com.studio.gpcpro.iptv.model.XtreamAuthResponse
import com.studio.gpcpro.iptv.theme.AppThemeColors
import com.studio.gpcpro.iptv.ui.BaseActivity
import com.studio.gpcpro.iptv.ui.login.LoginActivity
import kotlinx.coroutines.launch

/** Lista os perfis salvos; escolher um reautentica (reauthProfile), "adicionar" abre o login. */
class ProfileSelectorActivity : BaseActivity() {

    /**
     * These members are not private, so code outside this class body can reach them.
     */
    val authRepository = AuthRepository()
    val gson = Gson()
    lateinit var profileManager: ProfileManager
    lateinit var sessionManager: SessionManager
    private lateinit var binding: ActivityProfileSelectorBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProfileSelectorBinding.inflate(layoutInflater)
        setContentView(binding.root)
        profileManager = ProfileManager(this)
        sessionManager = SessionManager(this)

        binding.rvProfiles.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.btnAddProfile.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java).apply {
                putExtra(LoginActivity.EXTRA_ADD_PROFILE, true)
                // The avatar index is computed when the button is tapped, so it accounts for
                // profiles saved since the screen opened.
                putExtra(LoginActivity.EXTRA_AVATAR_INDEX, profileManager.getNextAvailableAvatarIndex())
            })
        }
        AppThemeColors.applyToActivity(this)
    }

    // Recarrega ao voltar do login em modo adicionar perfil
    override fun onResume() {
        super.onResume()
        loadProfiles()
    }

    internal fun loadProfiles() {
        val profiles = profileManager.getProfiles()
        binding.tvNoProfiles.visibility = if (profiles.isEmpty()) View.VISIBLE else View.GONE
        // A new adapter is set each time, carrying the active profile id read at that moment.
        binding.rvProfiles.adapter = ProfileAdapter(profiles, profileManager.activeProfileId)
    }

    private fun showProfileLoading() {
        binding.progressProfiles.visibility = View.VISIBLE
        binding.rvProfiles.isEnabled = false
        binding.btnAddProfile.isEnabled = false
    }

    internal fun hideProfileLoading() {
        binding.progressProfiles.visibility = View.GONE
        binding.rvProfiles.isEnabled = true
        binding.btnAddProfile.isEnabled = true
    }

    /** Vencido quando a resposta salva não está "Active" ou o exp_date (segundos) já passou. */
    internal fun isProfileExpired(profile: UserProfile): Boolean {
        // Unparsable JSON, a missing response or missing user info all count as not expired.
        val info = try {
            gson.fromJson(profile.authResponseJson, XtreamAuthResponse::class.java)?.userInfo
        } catch (_: Exception) {
            null
        } ?: return false
        // Any status other than exactly "Active", including null, marks the profile expired before
        // the date is checked.
        if (info.status != "Active") return true
        // A missing or non-numeric expDate counts as not expired.
        val exp = info.expDate?.toLongOrNull() ?: return false
        // Seconds are scaled to milliseconds: for example, an expDate of 1000 becomes 1,000,000
        // ms, which is long past, while 0 or a negative value never counts as expired.
        return exp > 0 && exp * 1000 < System.currentTimeMillis()
    }

    private fun pickProfile(profile: UserProfile) {
        // The visible progress indicator doubles as the busy flag, so taps during a pick do
        // nothing.
        if (binding.progressProfiles.visibility == View.VISIBLE) return
        showProfileLoading()
        lifecycleScope.launch { reauthProfile(profile) }
    }

    private inner class ProfileAdapter(
        private val items: List<UserProfile>,
        private val activeId: String?
    ) : RecyclerView.Adapter<ProfileAdapter.Holder>() {

        inner class Holder(val b: ItemProfileBinding) : RecyclerView.ViewHolder(b.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ItemProfileBinding.inflate(LayoutInflater.from(parent.context), parent, false).apply {
                root.background = AppThemeColors.getCategoryItemBackground(parent.context)
            })

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val p = items[position]
            val b = holder.b
            b.ivAvatar.setImageResource(ProfileManager.getAvatarResource(p.avatarIndex))
            b.tvProfileName.text = ProfileManager.resolveDisplayName(this@ProfileSelectorActivity, p.name, p.serverUrl)
            b.tvProfileUser.text = p.username
            val expired = isProfileExpired(p)
            // Expired takes precedence, so an expired active profile shows "Vencido", not "Em
            // uso"; other profiles show nothing.
            b.tvProfileStatus.text = when {
                expired -> "Vencido"
                p.id == activeId -> "Em uso"
                else -> ""
            }
            // The expired status uses a fixed color, and every other status uses the theme accent.
            b.tvProfileStatus.setTextColor(if (expired) Color.parseColor("#E53935") else AppThemeColors.getAccent())
            b.root.isSelected = p.id == activeId
            b.root.setOnClickListener { pickProfile(p) }
            b.btnDeleteProfile.setOnClickListener {
                profileManager.deleteProfile(p.id)
                // Reloading after the delete rebuilds the adapter and also updates the empty-list
                // message.
                loadProfiles()
            }
        }
    }
}
