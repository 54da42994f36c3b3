/*
 * Decides whether the app runs on a touch device or a TV and configures text fields to match.
 * isTouchDevice treats television UI mode as non-touch even when a touchscreen feature is
 * reported. applyForMobile and applyForTv differ only in whether focusing the field opens the soft
 * keyboard. showSoftInput and hideSoftInput open or close the keyboard on request.
 */
package com.studio.gpcpro.iptv.util

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/** Campos de texto: no celular o toque abre o teclado; na TV só o OK/Enter do controle. */
object TvEditTextHelper {

    fun isTouchDevice(context: Context): Boolean {
        val ui = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        if (ui?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return false
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
    }

    fun applyForMobile(editText: EditText) {
        editText.isFocusable = true
        editText.isFocusableInTouchMode = true
        editText.showSoftInputOnFocus = true
    }

    fun applyForTv(editText: EditText) {
        editText.isFocusable = true
        editText.isFocusableInTouchMode = true
        editText.showSoftInputOnFocus = false
    }

    fun showSoftInput(view: View) {
        // Focus is requested first because the keyboard attaches to the focused view.
        view.requestFocus()
        imm(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideSoftInput(view: View) {
        imm(view).hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun imm(view: View) =
        view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}
