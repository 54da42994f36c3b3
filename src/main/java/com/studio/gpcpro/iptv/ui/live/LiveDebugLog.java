/*
 * Sends debug lines to logcat under one shared tag; the three decision helpers build fixed-format
 * messages and route them through d, which formats only when arguments are given.
 */
package com.studio.gpcpro.iptv.ui.live;

import android.util.Log;

/** Journalisation de débogage sous le tag logcat {@code TVPRO_LIVE}. */
public class LiveDebugLog {

    private static final String TAG = "TVPRO_LIVE";

    public static void path(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String fmt, Object... args) {
        // With no arguments the text is logged as is, so a literal percent sign in a plain message
        // is not read as a format specifier.
        if (fmt != null && args.length > 0) {
            Log.d(TAG, String.format(fmt, args));
        } else {
            Log.d(TAG, fmt);
        }
    }

    public static void openPlayerDecision(
            int clickedId,
            int expectId,
            int lastStreamId,
            int bgId,
            boolean enterBgFullscreen) {
        d("openPlayer clicked=%d expect=%d last=%d bgPlaying=%d active=%s",
                clickedId, expectId, lastStreamId, bgId, enterBgFullscreen);
    }

    public static void transferState(boolean transferPlayer) {
        d("startPlayback bgTransferPlayer=%s", transferPlayer);
    }

    public static void bgActive(boolean active, String detail) {
        d("isBgPlayerActive=%s (%s)", active, detail);
    }
}
