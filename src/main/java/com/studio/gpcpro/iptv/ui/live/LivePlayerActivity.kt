/*
 * Plays one live channel full screen, with a control overlay that hides itself after a timeout and
 * a line naming the program on air. When opened from the channel list, it adopts the ExoPlayer
 * left in LiveChannelsActivity's static fields and, on leaving, hands it back through those fields
 * without releasing it. Otherwise it builds its own player from the stream URL and releases it on
 * leaving. While the overlay is hidden, the first key press only reveals it.
 */
package com.studio.gpcpro.iptv.ui.live

import android.app.PictureInPictureParams
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.studio.gpcpro.databinding.ActivityLivePlayerBinding
import com.studio.gpcpro.iptv.data.IptvRepository
import com.studio.gpcpro.iptv.data.SessionManager
import com.studio.gpcpro.iptv.theme.AppThemeColors
import com.studio.gpcpro.iptv.ui.vod.VodPlayerAspectHelper
import com.studio.gpcpro.iptv.util.EpgTimeUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Player de canal ao vivo em tela cheia. */
class LivePlayerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLivePlayerBinding
    private var player: ExoPlayer? = null
    private var streamId = 0
    private var streamUrl: String? = null
    private var fromChannelList = false
    /**
     * Posted by showControls and removed in leave, so the overlay disappears once input stops.
     */
    private val hideControls = Runnable { binding.layoutControls.visibility = View.GONE }

    companion object {
        private const val CONTROLS_TIMEOUT = 5000L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLivePlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()

        streamId = intent.getIntExtra(LiveChannelsActivity.EXTRA_STREAM_ID, 0)
        streamUrl = intent.getStringExtra(LiveChannelsActivity.EXTRA_STREAM_URL)
        // Decides both where startPlayback gets the player and whether leave hands it back or
        // releases it.
        fromChannelList = intent.getBooleanExtra("from_channel_list", false)
        val num = intent.getStringExtra(LiveChannelsActivity.EXTRA_STREAM_NUM)
        val name = intent.getStringExtra(LiveChannelsActivity.EXTRA_STREAM_NAME) ?: ""
        // For example, num "12" and name "News" show as "12 - News"; a blank num shows the name
        // alone.
        binding.tvChannelName.text = if (num.isNullOrBlank()) name else "$num - $name"

        startPlayback()
        binding.playerView.useController = false
        binding.playerView.setOnClickListener { showControls() }
        // The helper receives the player instance directly, so it must run after startPlayback has
        // set it.
        VodPlayerAspectHelper.attach(this, binding.playerView, player, binding.btnAspectRatio)
        binding.btnPip.setOnClickListener { enterPip() }
        binding.btnChannelList.setOnClickListener { finish() }
        binding.btnClose.setOnClickListener { finish() }
        AppThemeColors.applyToActivity(this)
        showControls()
        binding.btnChannelList.requestFocus()
        loadCurrentProgram()
    }

    private fun startPlayback() {
        // Aberto pela lista de canais: assume o player que já está tocando, sem recarregar.
        val transfer = if (fromChannelList) LiveChannelsActivity.bgTransferPlayer else null
        LiveDebugLog.transferState(transfer != null)
        if (transfer != null) {
            // Clearing the static slot makes this activity the player's only holder until leave
            // puts it back.
            LiveChannelsActivity.bgTransferPlayer = null
            player = transfer
        } else {
            // With no transferred player and no URL, the method returns with player still null and
            // nothing plays.
            val url = streamUrl ?: return
            player = ExoPlayer.Builder(this).build().apply {
                setMediaItem(MediaItem.fromUri(url))
                prepare()
            }
        }
        player?.playWhenReady = true
        binding.playerView.player = player
    }

    private fun loadCurrentProgram() {
        // 0 is what getIntExtra returns when the id is absent, and it skips the EPG request.
        if (streamId == 0) return
        lifecycleScope.launch {
            try {
                val programs = withContext(Dispatchers.IO) {
                    IptvRepository(SessionManager(this@LivePlayerActivity)).getShortEpg(streamId)
                }
                val onAir = EpgTimeUtil.findOnAirPosition(programs)
                // A negative index means no program is currently on air.
                binding.tvProgramTitle.text = if (onAir >= 0) programs[onAir].title else "Sem programação disponível"
            } catch (e: Exception) {
                Log.e("LivePlayer", "Erro ao carregar EPG", e)
            }
        }
    }

    private fun showControls() {
        binding.layoutControls.visibility = View.VISIBLE
        // Removing the pending hide first restarts the timeout, so repeated input keeps the
        // controls up.
        binding.layoutControls.removeCallbacks(hideControls)
        binding.layoutControls.postDelayed(hideControls, CONTROLS_TIMEOUT)
    }

    private fun enterPip() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            binding.layoutControls.visibility = View.GONE
            enterPictureInPictureMode(PictureInPictureParams.Builder().build())
        } else {
            Toast.makeText(this, "Picture-in-picture não suportado", Toast.LENGTH_SHORT).show()
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Back is excluded, so it always goes straight to the default handling.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode != KeyEvent.KEYCODE_BACK) {
            // Com os controles escondidos, a primeira tecla só os mostra.
            val hidden = binding.layoutControls.visibility != View.VISIBLE
            showControls()
            if (hidden) {
                binding.btnChannelList.requestFocus()
                // Returning true consumes the key, so it does not also move focus or press a
                // button.
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onPause() {
        // Leaving only when finishing keeps the player through a plain pause, such as entering
        // picture-in-picture.
        super.onPause()
        // Ao sair, devolve antes do onResume da lista, que retoma a prévia sem recarregar.
        if (isFinishing) leave()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Calling leave again here does nothing if onPause already ran it, because player is then
        // null.
        leave()
    }

    private fun leave() {
        val p = player ?: return
        player = null
        binding.layoutControls.removeCallbacks(hideControls)
        binding.playerView.player = null
        if (fromChannelList) {
            LiveChannelsActivity.bgResumeUrl = streamUrl
            LiveChannelsActivity.bgTransferPlayer = p
            LiveChannelsActivity.bgTransferStreamId = streamId
        } else {
            p.release()
        }
        // The pending flag is cleared on both paths.
        LiveChannelsActivity.sTransferToPlayerPending = false
    }
}
