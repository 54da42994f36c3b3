/*
 * Fills a duration label from VOD info, preferring the text duration and falling back to a seconds
 * count when the text is blank or one of the zero forms; the label is hidden when neither gives a
 * value.
 */
package com.studio.gpcpro.iptv.util;

import android.view.View;
import android.widget.TextView;

import com.studio.gpcpro.iptv.model.VodInfoData;

public final class VodDurationHelper {

    private VodDurationHelper() {}

    public static void applyDuration(TextView durationText,
                                     VodInfoData info) {
        if (durationText == null) return;
        if (info == null) {
            durationText.setVisibility(View.GONE);
            return;
        }

        String duration = info.getDuration();
        if (duration != null) duration = duration.trim();

        // Only these exact zero strings count as empty; any other text, even another zero
        // spelling, is shown as is.
        if (duration == null || duration.length() <= 0 ||
            "0".equals(duration) || "00:00:00".equals(duration) || "00:00".equals(duration)) {
            Integer secs = info.getDurationSecs();
            if (secs != null && secs > 0) {
                // Seconds are floored to whole minutes: 3725 s gives 62 min, shown as "1h 2min";
                // 59 s gives "0 min".
                int totalMin = secs / 60;
                duration = totalMin < 60
                        ? totalMin + " min"
                        : (totalMin / 60) + "h " + (totalMin % 60) + "min";
            } else {
                durationText.setText("");
                durationText.setVisibility(View.GONE);
                return;
            }
        }

        durationText.setText(duration);
        durationText.setVisibility(View.VISIBLE);
    }
}
