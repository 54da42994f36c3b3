package com.studio.gpcpro.iptv.ui.vod

import android.view.MotionEvent
import android.view.View

/** A tap on the "Opções" hint opens the player's menu. */
class HintOpenTouchListener(private val activity: VodPlayerActivity) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) activity.showFunctionLayout()
        return true
    }
}

/** A tap on the "Fechar" hint closes the player's menu. */
class HintCloseTouchListener(private val activity: VodPlayerActivity) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) activity.hideFunctionLayout()
        return true
    }
}
