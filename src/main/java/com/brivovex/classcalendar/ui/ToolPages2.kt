package com.brivovex.classcalendar.ui

import android.widget.LinearLayout

internal fun Page.toolHead(body: LinearLayout, kicker: String, lead: String) {
    body.addView(ctx.text(kicker, 12f, C.accent, SEMI))
    body.addView(ctx.text(lead, 13.5f, C.sub).apply { margins(top = 4); setLineSpacing(0f, 1.3f) })
}
internal fun Page.err(body: LinearLayout, e: Throwable) {
    // A Throwable with no message shows the generic text instead.
    body.add(ctx.text(e.message ?: "出错了", 13.5f, C.red).apply { bg(C.dangerBg, radiusDp = 10); pad(12, 8) }, 10)
}
