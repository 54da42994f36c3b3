/*
 * Unit tests for the EPG time helpers: picking the programme on air from a list, the wall-clock
 * on-air check, end-time normalisation, and parsing start and end from timestamp fields or date
 * strings. Programmes are built at minute offsets from the current time, either as Unix-second
 * timestamps (ts) or as UTC "yyyy-MM-dd HH:mm:ss" strings (str), so the cases hold whenever they
 * run.
 */
package com.studio.gpcpro.iptv.util

import com.studio.gpcpro.iptv.model.EpgProgram
import org.junit.Assert.*
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class EpgTimeUtilTest {
    private val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val now = System.currentTimeMillis()
    private val min = 60_000L
    /**
     * The millisecond sum is divided by 1000 because the timestamp fields are in seconds; a null
     * end leaves stopTimestamp null.
     */
    private fun ts(from: Long, to: Long?) = EpgProgram(startTimestamp = (now + from * min) / 1000, stopTimestamp = to?.let { (now + it * min) / 1000 })
    private fun str(from: Long, to: Long?) = EpgProgram(start = utc.format(Date(now + from * min)), end = to?.let { utc.format(Date(now + it * min)) })

    @Test fun onAirPosition() {
        assertEquals(-1, EpgTimeUtil.findOnAirPosition(null))
        assertEquals(-1, EpgTimeUtil.findOnAirPosition(emptyList()))
        assertEquals(1, EpgTimeUtil.findOnAirPosition(listOf(ts(-120, -60), ts(-60, 60), ts(60, 120))))
        // Indices 0, 2 and 3 all cover now. The expected 2 is neither the first match nor the
        // longest: it starts latest and is shortest.
        assertEquals(2, EpgTimeUtil.findOnAirPosition(listOf(ts(-180, 180), ts(60, 120), ts(-30, 30), ts(-60, 90))))
        // A programme with no end never counts as on air, whether it is given by timestamp or by
        // string.
        assertEquals(-1, EpgTimeUtil.findOnAirPosition(listOf(ts(-60, null), str(-60, null), ts(-120, -60))))
        assertEquals(1, EpgTimeUtil.findOnAirPosition(listOf(str(-90, -30), str(-30, 30))))
        // The end lies 1410 minutes before now. As the normalizeEnd cases below show, an end not
        // after its start is moved a day on, here to +30 minutes, so the programme is on air.
        assertEquals(0, EpgTimeUtil.findOnAirPosition(listOf(str(-30, 30 - 1440))))
        // The same one-day shift lands at −30 minutes, so this programme has ended.
        assertEquals(-1, EpgTimeUtil.findOnAirPosition(listOf(str(-90, -30 - 1440))))
        // Timestamps given in milliseconds are accepted as well.
        val ms = EpgProgram(startTimestamp = now - 30 * min, stopTimestamp = now + 30 * min)
        assertEquals(0, EpgTimeUtil.findOnAirPosition(listOf(ms)))
    }

    @Test fun wallClockOnAirReadsDatesAsUtc() {
        val zone = TimeZone.getDefault()
        // The strings must be read as UTC whatever the default zone. Read as São Paulo local time
        // (UTC−3), the −210..−150 minute slot would move to −30..+30 and wrongly show as on air.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"))
        try {
            assertTrue(EpgTimeUtil.isOnAirByWallClock(str(-30, 30)))
            assertFalse(EpgTimeUtil.isOnAirByWallClock(str(-210, -150)))
        } finally {
            // Restores the default zone so later tests in the same JVM are unaffected.
            TimeZone.setDefault(zone)
        }
    }

    @Test fun endNormalisationAndParsing() {
        val s = Date(1_700_000_000_000L)
        assertEquals(Date(s.time + 3_600_000L), EpgTimeUtil.normalizeEnd(s, Date(s.time + 3_600_000L)))
        // An end one hour before the start is moved forward by 24 hours.
        assertEquals(Date(s.time - 3_600_000L + 86_400_000L), EpgTimeUtil.normalizeEnd(s, Date(s.time - 3_600_000L)))
        // An end equal to the start also gets a day added, so a zero-length slot becomes 24 hours
        // long.
        assertEquals(Date(s.time + 86_400_000L), EpgTimeUtil.normalizeEnd(s, s))

        val p = EpgProgram(start = "2025-06-23 23:30:00", end = "2025-06-24 00:30:00")
        assertEquals(utc.parse("2025-06-23 23:30:00"), EpgTimeUtil.parseStart(p, utc))
        // 1_750_725_000_000 ms is 2025-06-24 00:30:00 UTC, the end string read as UTC.
        assertEquals(1_750_725_000_000L, EpgTimeUtil.parseEnd(p, utc)!!.time)
        // With both kinds of field present, the timestamps win over the strings. The millisecond
        // stopTimestamp comes back unchanged, while the seconds startTimestamp is multiplied by
        // 1000.
        val both = p.copy(startTimestamp = 1_753_143_000L, stopTimestamp = 1_753_146_600_000L)
        assertEquals(1_753_143_000_000L, EpgTimeUtil.parseStart(both, utc)!!.time)
        assertEquals(1_753_146_600_000L, EpgTimeUtil.parseEnd(both, utc)!!.time)
        // Digit-only strings are read as Unix seconds.
        val unix = EpgProgram(start = "1753143000", end = "1753146600")
        assertEquals(1_753_143_000_000L, EpgTimeUtil.parseStart(unix, utc)!!.time)
        assertEquals(1_753_146_600_000L, EpgTimeUtil.parseEnd(unix, utc)!!.time)
        assertNull(EpgTimeUtil.parseStart(EpgProgram(start = "amanhã"), utc))
        // With no end field the result is null rather than an assumed duration.
        assertNull(EpgTimeUtil.parseEnd(EpgProgram(start = "1753143000"), utc))
    }
}
