/*
 * Builds the settings card for a prompt shown when chosen apps are opened: a main switch, rows for
 * the two permissions it needs, an app picker and today's counts. guardSection reads Guard's state
 * while it builds and never updates views afterwards. Each change calls again so the caller can
 * rebuild the section. pickApps loads the app list through Bg.load, then opens a dialog whose
 * switches save the selection at once and again on dismiss.
 */
package com.brivovex.classcalendar.ui

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.work.Guard

internal fun CoachPage.guardSection(activity: Main, body: LinearLayout, again: () -> Unit) {
    val context: Context = activity
    body.addView(
        context.section(
            "游戏前先做 5 分钟",
            "只有安卓 App 能做",
        )
    )

    val card = context.card(10, 18)

    // 主开关
    card.addView(
        Toggle(
            context,
            "打开游戏时问我一句",
            "打开你选的 App 时，豆豆跳出来问「先做 5 分钟再玩？」。不锁游戏、不拦截，选「这次先玩」就 30 分钟内不再问",
            Guard.on(),
        ) {
            Guard.setOn(context, it)
            // Turning the switch on with a permission missing only shows a toast, because
            // Guard.setOn has already stored the new state.
            if (it && (!Guard.hasUsage(context) || !Guard.hasOverlay(context))) {
                context.toast("还要给下面两个权限才能用")
            }
            again()          // 重画，让下面的权限行出现/消失
        }.apply { pad(6, 6) }
    )

    // These rows exist only while the feature is on, and they show Guard's state from build time
    // until the next rebuild.
    if (Guard.on()) {
        card.guardPerm(
            activity, "使用情况访问权限",
            "知道你打开了哪个 App（只在手机上判断，不记录、不上传）",
            Guard.hasUsage(context),
        ) { Guard.openUsage(context) }

        card.guardPerm(
            activity, "显示在其他应用上层",
            "才能在游戏上面弹出那一句",
            Guard.hasOverlay(context),
        ) { Guard.openOverlay(context) }

        val chosenNow = Guard.apps(context)
        card.addView(context.hline())
        val appsRow = context.row()
        appsRow.pad(6, 12)
        val texts = context.col()
        texts.addView(context.text("哪些 App 打开时问", 14.5f, C.text, SEMI))
        texts.addView(
            context.text(
                if (chosenNow.isEmpty()) "还没选（手机没认出游戏）"
                else chosenNow.take(4).joinToString("、") { Guard.label(context, it) } +
                        if (chosenNow.size > 4) " 等 ${chosenNow.size} 个" else "",
                12f, C.sub, lines = 2,
            ).apply { margins(top = 2) },
        )
        // Zero width with weight 1 gives the texts all the leftover space, which pushes the "选择 ›"
        // label to the right edge; -2 is WRAP_CONTENT.
        appsRow.addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
        val pick = context.text("选择 ›", 13.5f, C.accent, SEMI)
        pick.pad(8, 0, 0, 0)
        appsRow.addView(pick)
        // pickApps receives again as its done callback, so this row refreshes after the dialog
        // closes.
        appsRow.tap { pickApps(activity, again) }
        card.addView(appsRow)

        // 今天问了几次、几次选了先做事
        val (asks, waits) = Guard.stat()
        // The counts line is left out when nothing was asked today.
        if (asks > 0) {
            card.addView(context.hline())
            card.addView(
                context.text(
                    "今天问了 $asks 次，$waits 次你选了先做事 👍",
                    12.5f, C.sub,
                ).apply { pad(6, 10) }
            )
        }
        // Guard.ensure is called on every rebuild while the feature is on.
        Guard.ensure(context)
    }
    body.addView(card)
}

// 一行权限：说明 + 已允许 ✓ / 去允许
private fun LinearLayout.guardPerm(
    activity: Main, title: String, why: String, ok: Boolean, onGrant: () -> Unit,
) {
    val context: Context = activity
    addView(context.hline())
    val permRow = context.row()
    permRow.pad(6, 12)
    val texts = context.col()
    texts.addView(context.text(title, 14.5f, C.text, SEMI))
    texts.addView(
        context.text(why, 12f, C.sub).also { it.setLineSpacing(0f, 1.3f) }.apply { margins(top = 2) }
    )
    permRow.addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
    // A granted permission shows a chip that cannot be tapped; otherwise a 36dp button calls
    // onGrant. The row keeps its old state until the section is rebuilt.
    val badge =
        if (ok) context.chip("✓ 已允许", C.green, C.alpha(C.green, .12f), 12f)
            .apply { pad(8, 4) }
        else context.soft("去允许", C.selected, C.accent) { onGrant() }
    permRow.addView(
        badge,
        LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            if (ok) ViewGroup.LayoutParams.WRAP_CONTENT else context.dp(36),
        ).also { it.leftMargin = context.dp(8) },
    )
    addView(permRow)
}

private fun pickApps(activity: Main, done: () -> Unit) {
    Bg.load({
        val context: Context = activity
        // The list becomes (package, label, isGame) triples. Sorting by !isGame puts games first,
        // because false sorts before true, and then sorts by label.
        Guard.launchable(context).map { Triple(it.first, Guard.label(context, it.first), it.second) }
            // 游戏置顶，其余按名字
            .sortedWith(compareBy({ !it.third }, { it.second }))
    }) { list, _ ->
        val context: Context = activity
        // The toggles below edit this mutable copy, not the stored set.
        val chosen = Guard.apps(context).toMutableSet()
        val content = context.col()
        content.pad(18, 18, 18, 10)
        content.addView(context.text("打开哪些 App 时问一句", 17f, C.text, HEAVY))
        val hint = context.text("标了 🎮 的是手机认出来的游戏。改完点外面就保存。", 12.5f, C.sub)
        hint.pad(0, 4, 0, 8)
        content.addView(hint)

        // 一行一个 Toggle，改一下就存
        val appRows = context.col()
        // A null load result gives an empty list.
        for ((pkg, name, isGame) in list.orEmpty()) {
            appRows.addView(
                Toggle(
                    context,
                    (if (isGame) "🎮 " else "") + name, "", pkg in chosen,
                ) { on ->
                    if (on) chosen.add(pkg) else chosen.remove(pkg)
                    // The whole set is saved after every toggle.
                    Guard.setApps(chosen)
                }.apply { pad(4, 2) }
            )
        }
        content.addView(
            // 列表最高 420dp，多了在里面滚
            InnerScroll(context, context.dp(420)).also { it.addView(appRows) },
        )

        // On dismiss the set is saved once more and done is called, so the summary row shows the
        // new choice.
        Dialogs.show(context, content, true).setOnDismissListener {
            Guard.setApps(chosen)
            done()
        }
    }
}
