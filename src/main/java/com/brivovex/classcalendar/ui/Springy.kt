/*
 * Starts the view at 94% scale and animates it to full size over 320 ms with an overshoot.
 */
package com.brivovex.classcalendar.ui

import android.view.View
import android.view.animation.OvershootInterpolator

/** 出场时轻轻弹一下 */
fun View.springy() {
    scaleX = 0.94f; scaleY = 0.94f
    animate().scaleX(1f).scaleY(1f).setDuration(320).setInterpolator(OvershootInterpolator(2.2f)).start()
}
