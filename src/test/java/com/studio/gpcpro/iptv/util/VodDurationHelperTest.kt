/*
 * Robolectric test of how a VOD duration is shown in a TextView. A non-zero duration string is
 * trimmed and shown as given; otherwise durationSecs is shown in whole minutes, and with neither
 * the view is hidden.
 */
package com.studio.gpcpro.iptv.util

import android.view.View
import android.widget.TextView
import com.studio.gpcpro.TestSupport
import com.studio.gpcpro.iptv.model.VodInfoData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VodDurationHelperTest {
    @Test fun durationTextPrefersTheStringThenWholeMinutesElseHides() {
        val tv = TextView(TestSupport.context)
        fun show(d: String?, secs: Int?) = VodDurationHelper.applyDuration(tv, VodInfoData(duration = d, durationSecs = secs))
            .let { if (tv.visibility == View.VISIBLE) tv.text.toString() else "GONE:" + tv.text }
        assertEquals("01:45:00", show(" 01:45:00 ", 60))
        // All-zero strings count as missing, so the seconds are used: 5430 s gives 90 min, shown
        // as 1h 30min, 2725 s rounds down to 45 min, and 3599 s to 59 min.
        assertEquals("1h 30min", show("00:00:00", 5430))
        assertEquals("2h 0min", show("00:00", 7200))
        assertEquals("45 min", show("0", 2725))
        assertEquals("59 min", show(null, 3599))
        assertEquals("GONE:", show("  ", 0))
        assertEquals("GONE:", show(null, null))
        tv.visibility = View.VISIBLE
        // A null info hides a view that was visible.
        VodDurationHelper.applyDuration(tv, null)
        assertEquals(View.GONE, tv.visibility)
    }
}
