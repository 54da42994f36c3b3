/*
 * Flags categories whose lowercased name contains any listed word, and checks a PIN kept in the
 * "parental" preferences. When no PIN is stored, it falls back to the default.
 */
package com.studio.gpcpro.iptv.data

import android.content.Context
import java.util.Locale

/** Controle parental: categorias adultas exigem o PIN (padrão "0000"). */
class ParentalManager(context: Context) {

    private val prefs = context.getSharedPreferences("parental", Context.MODE_PRIVATE)

    fun isAdultCategory(categoryName: String?): Boolean {
        // Locale.ROOT keeps lowercasing independent of the device language; e.g. "XXX Movies"
        // matches "xxx".
        val name = categoryName?.lowercase(Locale.ROOT) ?: return false
        return ADULT_WORDS.any { name.contains(it) }
    }

    fun verifyPin(pin: String): Boolean = pin == getPin()

    fun setPin(pin: String) {
        prefs.edit().putString(KEY_PIN, pin).apply()
    }

    /**
     * True unless an empty PIN has been saved.
     */
    fun isPinEnabled(): Boolean = getPin().isNotEmpty()

    private fun getPin(): String = prefs.getString(KEY_PIN, DEFAULT_PIN) ?: DEFAULT_PIN

    companion object {
        private const val KEY_PIN = "pin"
        private const val DEFAULT_PIN = "0000"
        private val ADULT_WORDS = listOf("adult", "xxx", "+18", "18+")
    }
}
