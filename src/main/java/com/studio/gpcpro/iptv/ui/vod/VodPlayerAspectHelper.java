/*
 * Cycles a player view through fit, fill and zoom resize modes on each button click, with the
 * current position held in one static index shared by every attached view. attach applies the
 * current index to a new view and wires the button; cycleResizeMode advances the index, updates
 * the view and the player's scaling mode, and shows a toast naming the new mode.
 */
package com.studio.gpcpro.iptv.ui.vod;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

/**
 * Ciclo de proporção da imagem (Original → Esticar → Preencher tela),
 * acionado pelo click no botão.
 */
public final class VodPlayerAspectHelper {

    /**
     * 0 is fit, 1 is fill, 2 is zoom; being static, the choice carries over to every view attached
     * later in the same process.
     */
    private static int resizeIndex = 0;

    public static void attach(Context context,
                               PlayerView playerView,
                               ExoPlayer player,
                               View btnResize) {
        // A new view starts in the shared mode, so the next click moves on from what it shows.
        if (playerView != null) {
            playerView.setResizeMode(resizeIndex == 1 ? AspectRatioFrameLayout.RESIZE_MODE_FILL
                    : resizeIndex == 2 ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM : AspectRatioFrameLayout.RESIZE_MODE_FIT);
        }
        if (btnResize != null) {
            btnResize.setOnClickListener(v -> cycleResizeMode(context, playerView, player));
        }
    }

    public static void cycleResizeMode(Context context,
                                        PlayerView playerView,
                                        ExoPlayer player) {
        // Returns before advancing, so a missing view leaves the shared index untouched.
        if (playerView == null) return;

        // Modulo 3 wraps the index: from 2, a click gives 0, which is fit again.
        resizeIndex = (resizeIndex + 1) % 3;
        int mode;
        int scaling;
        String label;
        switch (resizeIndex) {
            case 0:
                mode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
                scaling = C.VIDEO_SCALING_MODE_SCALE_TO_FIT;
                label = "Ajuste: Original";
                break;
            case 1:
                mode = AspectRatioFrameLayout.RESIZE_MODE_FILL;
                scaling = C.VIDEO_SCALING_MODE_SCALE_TO_FIT;
                label = "Ajuste: Esticar";
                break;
            default:
                mode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
                scaling = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;
                label = "Ajuste: Preencher tela";
                break;
        }

        playerView.setResizeMode(mode);
        playerView.requestLayout();
        // The player is optional; without it only the view's resize mode changes.
        if (player != null) {
            player.setVideoScalingMode(scaling);
        }
        Toast.makeText(context, label, Toast.LENGTH_SHORT).show();
    }
}
