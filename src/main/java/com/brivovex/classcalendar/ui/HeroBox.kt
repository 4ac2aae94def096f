package com.brivovex.classcalendar.ui

import android.content.Context
import android.widget.LinearLayout

/** 页面顶部的主视觉块：主题浅底大圆角，内容由调用方放 */
class HeroBox(ctx: Context) : LinearLayout(ctx) {
    init {
        orientation = VERTICAL
        bg(C.hero, 22)
    }
}
