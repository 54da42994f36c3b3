/*
 * Test helpers for RecyclerView screens: they flatten a row's text views into one label, find and
 * click the first row containing a label, and pop the next activity intent the app started.
 */
package com.studio.gpcpro.iptv.ui.vod

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun View.text(): String = when (this) {
    is TextView -> text.toString()
    is ViewGroup -> (0 until childCount).joinToString(" ") { getChildAt(it).text() }.trim()
    else -> ""
}

fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it).text() }

/**
 * Searches depth-first, checking the view itself before its children, for the first view with a
 * click listener.
 */
private fun View.clicker(): View? = if (hasOnClickListeners()) this
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).clicker() } }

/**
 * Throws if no attached row contains the label, or if that row has no clickable view.
 */
fun RecyclerView.click(label: String) =
    (0 until childCount).map { getChildAt(it) }.first { it.text().contains(label) }.clicker()!!.performClick()

fun started(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
