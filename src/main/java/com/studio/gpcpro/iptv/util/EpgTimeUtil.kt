/*
 * Turns EPG program times, given as epoch values or text, into Dates and minutes of the day, and
 * decides which program is on air. parseStart and parseEnd read the timestamp fields first, then
 * the caller's formatter, then a numeric string. findCurrentProgram and isLiveAt reduce these to
 * device-local minutes and test them with isLiveByMinutes, which handles spans past midnight.
 * findOnAirPosition instead compares full instants, pushing an end forward a day with
 * normalizeEnd. When several programs match, the latest start wins, and no state is kept between
 * calls.
 */
package com.studio.gpcpro.iptv.util

import com.studio.gpcpro.iptv.model.EpgProgram
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Centraliza o parsing/formatação de horários do EPG.
 *
 * Cobre 3 formatos:
 *  1. Data completa UTC: "2025-06-23 00:00:00"  (hh:mm no campo)
 *  2. Unix timestamp na string: "1753143000" ou "1753142999"
 *  3. HH:mm direto:        "00:00"
 *
 * Pontos importantes:
 * - [isLiveAt] é *puramente geométrico*: decide só se o instante [at] cai dentro de [[start – end]).
 *   Não depende de "now"; compara apenas a hora do dia em minutos.
 * - [parseStart] usa `startTimestamp` quando presente.
 */
object EpgTimeUtil {

    private fun dateFromEpoch(epoch: Long): Date {
        // Values below 10,000,000,000 are treated as seconds and scaled to milliseconds, so
        // 1753143000 becomes 1753143000000, while a 13-digit millisecond value passes unchanged.
        val adjusted = if (epoch < 10_000_000_000L) epoch * 1000L else epoch
        return Date(adjusted)
    }

    /**
     * Percorre TODOS os programas e devolve o que cobre `Calendar.getInstance()` (parede).
     * Em caso de haver mais do que um (anomalia de dados), desempata por maior `start` em minutos.
     */
    fun findCurrentProgram(list: List<EpgProgram>?, sdf: SimpleDateFormat): EpgProgram? {
        if (list == null) return null
        if (list.isEmpty()) return null

        val nowM = minutesOfDayNow()
        var bestStart = -1
        var best: EpgProgram? = null
        for (p in list) {
            val s = minutesFromProgram(p, sdf, true)
            val e = minutesFromProgram(p, sdf, false)
            // A start or end that could not be parsed comes back as -1, so such programs are
            // skipped rather than matched.
            if (s < 0 || e < 0) continue
            if (!isLiveByMinutes(nowM, s, e)) continue
            // The comparison is strict, so when two live programs share a start minute, the one
            // earlier in the list is kept.
            if (s > bestStart) {
                bestStart = s
                best = p
            }
        }
        return best
    }

    fun findOnAirPosition(list: List<EpgProgram>?): Int {
        if (list == null) return -1
        if (list.isEmpty()) return -1

        // The formatter is built on each call and reads strings as UTC; strings it cannot parse
        // still get a chance as numeric epochs in parseUnixString.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale("pt", "BR")).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val now = Date()
        var bestPos = -1
        var bestStart = -1L
        for (i in list.indices) {
            val p = list[i]
            val s = parseStart(p, sdf) ?: continue
            val eRaw = parseEnd(p, sdf) ?: continue
            val e = normalizeEnd(s, eRaw)
            // Both comparisons are strict, so a program does not count as on air at exactly its
            // start or end instant.
            if (now.after(s) && now.before(e)) {
                val sMs = s.time
                if (bestStart < 0 || sMs > bestStart) {
                    bestStart = sMs
                    bestPos = i
                }
            }
        }
        return bestPos
    }

    /**
     * Formata o intervalo de um programa como "início - fim" usando [sdf].
     * Tolera Dates nulas.
     */
    fun formatTimeRange(start: Date?, end: Date?, sdf: SimpleDateFormat): String = when {
        // When only one date is present, only that one is formatted, with no dash.
        start == null && end == null -> ""
        start != null && end != null -> "${sdf.format(start)} - ${sdf.format(end)}"
        start != null -> sdf.format(start)
        else -> sdf.format(end)
    }

    /**
     * All three Dates become minutes of the day in the device time zone, so the date part is
     * ignored; a null start or end yields -1, and the result is false.
     */
    fun isLiveAt(at: Date, start: Date?, end: Date?): Boolean {
        val atM = minutesFromDate(at)
        val sM = minutesFromDate(start)
        val eM = minutesFromDate(end)
        return isLiveByMinutes(atM, sM, eM)
    }

    /** Trata intervalos que cruzam a meia-noite. */
    fun isLiveByMinutes(atM: Int, startM: Int, endM: Int): Boolean {
        if (startM < 0 || endM < 0) return false
        // Example: a start of 1380 (23:00) and an end of 60 (01:00) give e = 1500; an at of 30
        // fails the first test, but 1470 lies in [1380, 1500), so it is live. An end equal to its
        // start spans a full day.
        val e = if (endM > startM) endM else endM + 1440
        if (atM >= startM && atM < e) return true
        if (e > 1440) {
            val atPlus = atM + 1440
            if (atPlus >= startM && atPlus < e) return true
        }
        return false
    }

    /**
     * This works from the start and end strings only and ignores the timestamp fields.
     */
    fun isOnAirByWallClock(program: EpgProgram): Boolean {
        val nowM = minutesOfDayNow()
        val sM = minutesFromField(program.start)
        val eM = minutesFromField(program.end)
        return isLiveByMinutes(nowM, sM, eM)
    }

    /**
     * Checks run in order: equal start timestamps with equal stop timestamps, then equal start and
     * end strings, then equal ids, which also need equal titles.
     */
    fun isSameProgram(a: EpgProgram?, b: EpgProgram?): Boolean {
        if (a == null || b == null) return false
        if (a === b) return true
        val aStartTs = a.startTimestamp
        val bStartTs = b.startTimestamp
        if (aStartTs != null && bStartTs != null && aStartTs == bStartTs
            && a.stopTimestamp == b.stopTimestamp
        ) {
            return true
        }
        val aStart = a.start
        val bStart = b.start
        if (aStart != null && bStart != null && aStart == bStart
            && a.end == b.end
        ) {
            return true
        }
        val aId = a.id
        val bId = b.id
        if (aId != null && bId != null && aId == bId) {
            return a.title == b.title
        }
        return false
    }

    private fun minutesFromCalendar(cal: Calendar): Int =
        cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)

    /**
     * Calendar.getInstance uses the default time zone, so the result is local wall-clock minutes.
     */
    private fun minutesFromDate(d: Date?): Int {
        if (d == null) return -1
        val cal = Calendar.getInstance().apply { time = d }
        return minutesFromCalendar(cal)
    }

    private fun minutesFromField(field: String?): Int {
        if (field == null) return -1
        val length = field.length
        if (length == 0) return -1

        // A "yyyy-MM-dd HH:mm..." string is UTC and, like the epoch branch below, is turned into
        // the device's wall-clock minutes.
        if (length >= 16 && field[10] == ' ') {
            val utc = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            return minutesFromDate(parseUtcString(field, utc))
        }
        // An "HH:mm" prefix is read as is, with no time zone conversion, so "00:00" gives 0.
        if (length >= 5 && field[2] == ':') {
            return parseHhMm(field.substring(0, 5))
        }
        // Any other text is tried as a trimmed epoch number, and failure gives -1.
        return try {
            val epoch = field.trim().toLong()
            minutesFromDate(dateFromEpoch(epoch))
        } catch (e: Exception) {
            -1
        }
    }

    fun minutesFromProgram(p: EpgProgram, sdf: SimpleDateFormat, isStart: Boolean): Int {
        val d = if (isStart) parseStart(p, sdf) else parseEnd(p, sdf)
        return minutesFromDate(d)
    }

    fun minutesOfDayNow(): Int = minutesFromCalendar(Calendar.getInstance())

    /**
     * Example: a start of 23:00 and an end of 01:00 on the same date move the end 86,400,000 ms
     * forward, to 01:00 the next day.
     */
    fun normalizeEnd(startTime: Date, endTime: Date): Date {
        val sMs = startTime.time
        val eMs = endTime.time
        return if (eMs <= sMs) Date(eMs + 86_400_000L) else endTime
    }

    /**
     * This follows the same order as parseStart, using stopTimestamp and the end string.
     */
    fun parseEnd(program: EpgProgram, sdf: SimpleDateFormat): Date? {
        val ts = program.stopTimestamp
        if (ts != null) return dateFromEpoch(ts)

        var end: Date? = null
        try {
            end = sdf.parse(program.end)
        } catch (ignored: Exception) {
        }
        return end ?: parseUnixString(program.end)
    }

    /**
     * Hours and minutes are not range-checked, so "25:99" gives 1599; a missing or leading colon,
     * or a non-number, gives -1.
     */
    private fun parseHhMm(hhmm: String?): Int {
        if (hhmm == null) return -1
        val i = hhmm.indexOf(':')
        if (i <= 0) return -1
        return try {
            val h = hhmm.substring(0, i).toInt()
            val m = hhmm.substring(i + 1).toInt()
            h * 60 + m
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * Preferimos `startTimestamp` quando presente; caso contrário, parse de string.
     */
    fun parseStart(program: EpgProgram, sdf: SimpleDateFormat): Date? {
        val ts = program.startTimestamp
        if (ts != null) return dateFromEpoch(ts)

        var start: Date? = null
        try {
            start = sdf.parse(program.start)
        } catch (ignored: Exception) {
        }
        return start ?: parseUnixString(program.start)
    }

    private fun parseUnixString(s: String?): Date? {
        // Unlike minutesFromField, the string is not trimmed, so surrounding spaces make the parse
        // fail and return null.
        if (s.isNullOrEmpty()) return null
        return try {
            dateFromEpoch(s.toLong())
        } catch (e: Exception) {
            null
        }
    }

    /** Faz parse de [s] com [sdf]; devolve null se vazia ou inválida. */
    fun parseUtcString(s: String?, sdf: SimpleDateFormat): Date? {
        if (s.isNullOrEmpty()) return null
        return try {
            sdf.parse(s)
        } catch (e: Exception) {
            null
        }
    }
}
