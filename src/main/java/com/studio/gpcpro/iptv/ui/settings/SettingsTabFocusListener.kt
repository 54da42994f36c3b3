/*
 * Switches the settings activity to its fixed tab whenever the watched view gains focus; losing
 * focus does nothing.
 */
package com.studio.gpcpro.iptv.ui.settings

import android.view.View

internal class SettingsTabFocusListener(
    private val activity: SettingsActivity,
    private val tabIndex: Int
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (hasFocus) {
            activity.selectTab(tabIndex)
        }
    }
}
