/*
 * Builds the reminder settings page as one scrollable list that render() fills in top to bottom.
 * Each time the page is shown, onShow calls render again, which re-reads the live notification,
 * exact-alarm, battery and push state. Because of that, coming back from a system settings screen
 * shows the new status. Each toggle or lead-time choice writes its value to Prefs, and all but the
 * news toggle then call Background.reschedule. Every jump to system settings is wrapped in
 * try/catch so a missing settings screen cannot crash the page.
 */
package com.brivovex.classcalendar.ui

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.str
import com.brivovex.classcalendar.push.Push
import com.brivovex.classcalendar.work.Background
import com.brivovex.classcalendar.work.Notify
import com.brivovex.classcalendar.work.Prefs

// 通知与提醒：通知权限 / 不被省电 / 提醒开关 / 提前量。
// 这些选项真正生效靠的是后台排提醒（Background.reschedule），关开之后立刻重排一次。
class RemindPage(a: Main) : Page(a) {

    private lateinit var body: LinearLayout

    /**
     * Only the container made by scaffold is kept in body, so render can add rows to it later.
     */
    override fun build(): View = scaffold("提醒与通知") { body = it }

    override fun onShow() = render()

    override fun render() {
        // 先确保界面已建好，body 在 build 里赋值
        view
        val b = body
        keepScroll(b)

        // 通知权限没开会导致提醒根本弹不出来，放一条醒目的提示
        if (!ctx.getSystemService(NotificationManager::class.java)!!.areNotificationsEnabled()) {
            b.addView(ctx.col().also { c ->
                c.bg(C.dangerBg, 14)
                c.pad(14, 12)
                c.margins(0, 0, 0, 12)
                c.addView(ctx.text("通知被关掉了，提醒弹不出来", 14.5f, C.red, BOLD))
                // -2 is LayoutParams.WRAP_CONTENT, so the button sizes to its text instead of
                // stretching across the card.
                c.addView(
                    ctx.soft("去打开通知", C.card, C.red) { openNotifySettings() }.also { it.margins(0, 8) },
                    LinearLayout.LayoutParams(-2, -2).also { it.topMargin = c.dp(8) }
                )
            })
        }

        // ── 提醒开关 ──
        b.addView(ctx.card(4, 18).also { c ->
            c.pad(16, 4)
            c.addView(
                Toggle(ctx, "上课前提醒", "按课程表，提前提醒去上课", Prefs.classOn(ctx)) { on ->
                    Prefs.set(ctx, "class", on)
                    Background.reschedule(ctx)
                }
            )
            c.addView(ctx.hline())
            c.addView(
                Toggle(ctx, "会议、活动开始前提醒", "有具体时间的班级事项和我的事项", Prefs.itemsOn(ctx)) { on ->
                    Prefs.set(ctx, "items", on)
                    Background.reschedule(ctx)
                }
            )
            c.addView(ctx.hline())
            // 提前多久
            c.addView(ctx.row().also { r ->
                r.pad(0, 12)
                r.addView(ctx.text("提前多久", 15f, C.text, SEMI), LinearLayout.LayoutParams(0, -2, 1f))
                // Only these four lead times can be chosen. The stored lead is matched against
                // them to pick the highlighted segment.
                val opts = listOf(5, 10, 15, 30)
                r.addView(
                    Seg(ctx, opts.map { "$it 分" }, maxOf(0, opts.indexOf(Prefs.lead(ctx)))) { i ->
                        Prefs.set(ctx, "lead", opts[i])
                        Background.reschedule(ctx)
                    },
                    LinearLayout.LayoutParams(dp(220), -2)
                )
            })
            c.addView(ctx.hline())
            c.addView(
                Toggle(ctx, "作业截止提醒", "前一天晚上 8 点、当天早上、截止前 1 小时", Prefs.hwOn(ctx)) { on ->
                    Prefs.set(ctx, "hw", on)
                    Background.reschedule(ctx)
                }
            )
            c.addView(ctx.hline())
            // This toggle only writes the pref and does not call Background.reschedule, unlike the
            // other switches on this card.
            c.addView(
                Toggle(ctx, "班级新作业、新通知", "老师、班委一发布就通知你", Prefs.newsOn(ctx)) { on ->
                    Prefs.set(ctx, "news", on)
                }
            )
            c.addView(ctx.hline())
            c.addView(
                Toggle(ctx, "每天早上 7 点的今日概览", "今天几节课、几件事、哪些作业快截止", Prefs.briefOn(ctx)) { on ->
                    Prefs.set(ctx, "brief", on)
                    Background.reschedule(ctx)
                }
            )
        })

        // ── 即时推送（关着 App 也能收到） ──
        b.addView(ctx.section("App 关着也能收到"))
        b.addView(ctx.card(4, 18).also { c ->
            val ok = Push.ready(ctx)
            c.addView(
                ctx.cell(
                    "⚡", "即时推送",
                    if (ok) "已连上：老师一发布，几秒内就推到这台手机"
                    else "正在连接…（第一次打开要等一会儿，连上后显示「已连上」）",
                    "测试"
                ) { test() }
            )
            c.addView(ctx.hline())
            // 闹钟/提醒类型的权限：上课、截止提醒靠它准点弹出
            val exact = Background.exactAllowed(ctx)
            c.addView(
                ctx.cell(
                    "⏰", "准时提醒",
                    if (exact) "已允许：上课、截止提醒会准点弹出"
                    else "没有「闹钟和提醒」权限，提醒可能晚几分钟",
                    if (exact) "" else "去允许"
                ) {
                    // ACTION_REQUEST_SCHEDULE_EXACT_ALARM exists only from API 31. On older
                    // versions, and when opening it fails, the tap has no effect.
                    if (!exact && Build.VERSION.SDK_INT >= 31) {
                        try {
                            a.startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${ctx.packageName}")))
                        } catch (e: Exception) { }
                    }
                }
            )
            c.addView(ctx.hline())
            val bat = ctx.getSystemService(PowerManager::class.java)!!
                .isIgnoringBatteryOptimizations(ctx.packageName)
            c.addView(
                ctx.cell(
                    "🔋", "不被省电模式拦住",
                    if (bat) "已设置：后台检查新作业不会被系统停掉"
                    else "建议设置，不然有些手机关掉 App 后收不到提醒",
                    if (bat) "" else "去设置"
                ) {
                    // If the battery-optimization request screen cannot be opened, this falls back
                    // to the app details page.
                    if (!bat) {
                        try {
                            a.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${ctx.packageName}")))
                        } catch (e: Exception) {
                            openAppSettings()
                        }
                    }
                }
            )
            c.addView(ctx.hline())
            // The auto-start settings differ by manufacturer, so this cell opens the generic app
            // details page.
            c.addView(
                ctx.cell(
                    "🚀", "允许自启动（华为、小米、OPPO、vivo）",
                    "这些手机还要在「手机管家 / 设置 → 应用启动管理」里允许捞捞课程表自启动、后台运行"
                ) { openAppSettings() }
            )
        })

        add(
            b,
            ctx.button("发一条测试提醒", C.selected, C.accent) {
                // The notification is posted locally without the server. This checks only that the
                // phone can show a notification, whereas test() goes through the push path.
                Notify.show(ctx, 7, "class", "测试提醒 ✓", "看到这条，说明提醒能正常弹出来", null, null, false)
            },
            16
        )
    }

    /** 让服务器给这台设备发一条测试推送，结果用对话框告诉用户。 */
    private fun test() {
        // Push is started first if it is not ready, but the request is sent right away without
        // waiting for the connection.
        if (!Push.ready(ctx)) Push.start(a)
        toast(a, "正在让服务器发一条推送…")
        // The RPC runs through Bg.load, and the callback picks one of three dialogs. A non-null
        // err shows its message, or an empty body if the message is null. A result with ok true
        // shows success. Anything else, including a null result, shows the server's reason, or the
        // fixed fallback text when that reason is null or blank.
        Bg.load({ Api.rpcObj("jpush_test_me") }) { res, err ->
            if (err != null) {
                Dialogs.alert(ctx, "没发出去", err.message ?: "")
            } else if (res != null && res.optBoolean("ok")) {
                Dialogs.alert(ctx, "已经发了", "几秒内应该会弹出「测试推送」。\n\n没收到的话：检查通知有没有被关掉、App 是否被省电模式限制；刚装好的 App 第一次连接要等一两分钟。")
            } else {
                Dialogs.alert(
                    ctx, "暂时发不了",
                    res?.let { str(it, "reason") }?.takeUnless { it.isBlank() } ?: "服务器还没装好推送"
                )
            }
        }
    }

    /**
     * ACTION_APP_NOTIFICATION_SETTINGS opens this app's notification page, chosen by
     * EXTRA_APP_PACKAGE. If no activity can handle it, the generic app details page is used
     * instead.
     */
    private fun openNotifySettings() {
        try {
            a.startActivity(
                Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, ctx.packageName)
            )
        } catch (e: Exception) {
            openAppSettings()
        }
    }

    /**
     * This is the last fallback, so a failure here is silently ignored and the user stays on this
     * page.
     */
    private fun openAppSettings() {
        try {
            a.startActivity(
                Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))
            )
        } catch (e: Exception) { }
    }
}
