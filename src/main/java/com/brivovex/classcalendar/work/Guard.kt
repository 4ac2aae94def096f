package com.brivovex.classcalendar.work

import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import com.brivovex.classcalendar.R
import com.brivovex.classcalendar.core.Kv
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.ui.BOLD
import com.brivovex.classcalendar.ui.C
import com.brivovex.classcalendar.ui.Main
import com.brivovex.classcalendar.ui.bg
import com.brivovex.classcalendar.ui.col
import com.brivovex.classcalendar.ui.dp
import com.brivovex.classcalendar.ui.pad
import com.brivovex.classcalendar.ui.row
import com.brivovex.classcalendar.ui.soft
import com.brivovex.classcalendar.ui.text
import org.json.JSONArray

/**
 * 游戏前先做 5 分钟：选中的 App 到前台时，吉祥物浮在上面问一句「先做 5 分钟再玩？」。
 * 不拦截；选「这次先玩」30 分钟内不再问。
 */
object Guard {
    private const val KEY = "guard_v1"          // {on, apps[]}
    private const val STAT = "guard_stat_v1"    // {day, asks, waits}
    @Volatile private var quietUntil = 0L

    fun on(): Boolean = Kv.obj(KEY).optBoolean("on")

    fun setOn(ctx: Context, on: Boolean) {
        Kv.set(KEY, Kv.obj(KEY).put("on", on))
        if (on) ensure(ctx) else ctx.stopService(Intent(ctx, Watch::class.java))
    }

    fun setApps(apps: Set<String>) { Kv.set(KEY, Kv.obj(KEY).put("apps", JSONArray(apps.toList()))) }

    /** 选中的 App；没选过就是手机认出来的游戏 */
    fun apps(ctx: Context): Set<String> {
        val a = Kv.obj(KEY).optJSONArray("apps") ?: return launchable(ctx).filter { it.second }.map { it.first }.toSet()
        return (0 until a.length()).map { a.optString(it) }.toSet()
    }

    fun hasUsage(ctx: Context): Boolean {
        val ops = ctx.getSystemService(AppOpsManager::class.java) ?: return false
        return ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName) == AppOpsManager.MODE_ALLOWED
    }

    fun hasOverlay(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)

    fun openUsage(ctx: Context) = open(ctx, Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
    fun openOverlay(ctx: Context) =
        open(ctx, Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + ctx.packageName)))

    private fun open(ctx: Context, i: Intent) {
        try { ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
    }

    fun label(ctx: Context, pkg: String): String = try {
        val pm = ctx.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    } catch (_: Exception) { pkg }

    /** 桌面上能打开的 App：(包名, 是不是游戏)，游戏在前，再按名字 */
    fun launchable(ctx: Context): List<Pair<String, Boolean>> {
        val pm = ctx.packageManager
        return pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { it.activityInfo.applicationInfo }
            .filter { it.packageName != ctx.packageName }
            .distinctBy { it.packageName }
            .map { it.packageName to (it.category == ApplicationInfo.CATEGORY_GAME) }
            .sortedWith(compareBy({ !it.second }, { label(ctx, it.first) }))
    }

    /** 今天问了几次、几次选了先做事 */
    fun stat(): Pair<Int, Int> {
        val s = Kv.obj(STAT)
        return if (s.optString("day") == T.todayKey()) s.optInt("asks") to s.optInt("waits") else 0 to 0
    }

    private fun count(k: String) {
        val (asks, waits) = stat()
        Kv.set(STAT, jsonOf("day" to T.todayKey(), "asks" to asks + if (k == "asks") 1 else 0,
            "waits" to waits + if (k == "waits") 1 else 0))
    }

    /** 开着且权限都有时，确保盯前台的服务在跑 */
    fun ensure(ctx: Context) {
        if (!on() || !hasUsage(ctx) || !hasOverlay(ctx)) return
        try { ctx.startForegroundService(Intent(ctx, Watch::class.java)) } catch (_: Exception) {}
    }

    /** 每 1.5 秒看一眼前台是哪个 App，是选中的就弹一句；前台服务，App 退到后台后系统才不停它 */
    class Watch : Service() {
        private val h = Handler(Looper.getMainLooper())
        private var last = ""
        private var shown: View? = null
        private val tick = object : Runnable {
            override fun run() {
                if (!on()) { stopSelf(); return }
                val pkg = front()
                if (pkg != null && pkg != last) {
                    last = pkg
                    if (pkg in apps(this@Watch) && System.currentTimeMillis() > quietUntil) ask()
                }
                h.postDelayed(this, 1500)
            }
        }

        override fun onBind(i: Intent): IBinder? = null

        override fun onStartCommand(i: Intent?, flags: Int, id: Int): Int {
            Kv.init(this); C.load(this)
            getSystemService(NotificationManager::class.java)
                ?.createNotificationChannel(NotificationChannel("guard", "游戏前先做 5 分钟", NotificationManager.IMPORTANCE_MIN))
            startForeground(7300, Notification.Builder(this, "guard").setSmallIcon(R.drawable.ic_notify)
                .setContentTitle("游戏前先做 5 分钟").setContentText("打开你选的 App 时问一句").build())
            h.removeCallbacks(tick); h.post(tick)
            return START_STICKY
        }

        override fun onDestroy() { h.removeCallbacks(tick); hide(); super.onDestroy() }

        private fun front(): String? {
            val um = getSystemService(UsageStatsManager::class.java) ?: return null
            val now = System.currentTimeMillis()
            val ev = um.queryEvents(now - 10_000, now)
            val e = UsageEvents.Event()
            var pkg: String? = null
            while (ev.hasNextEvent()) {
                ev.getNextEvent(e)
                if (e.eventType == UsageEvents.Event.ACTIVITY_RESUMED) pkg = e.packageName
            }
            return pkg
        }

        private fun hide() {
            shown?.let { try { getSystemService(WindowManager::class.java)?.removeView(it) } catch (_: Exception) {} }
            shown = null
        }

        private fun ask() {
            if (shown != null || !hasOverlay(this)) return
            count("asks")
            val card = row().apply {
                pad(14, 12); bg(C.card, 18, C.line)
                addView(ImageView(context).apply { setImageResource(R.drawable.mascot) }, LinearLayout.LayoutParams(dp(44), dp(44)))
                addView(col().apply {
                    pad(10, 0, 0, 0)
                    addView(text("先做 5 分钟再玩？", 15f, C.text, BOLD))
                    addView(row().apply {
                        addView(soft("先做 5 分钟") {
                            count("waits"); hide()
                            startActivity(Intent(this@Watch, Main::class.java).putExtra("go", "plan")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                        })
                        addView(soft("这次先玩", C.mutedBg, C.sub) {
                            quietUntil = System.currentTimeMillis() + 30 * 60_000L; hide()
                        }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(8) })
                    })
                })
            }
            val lp = WindowManager.LayoutParams(-2, -2, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL; y = dp(80)
            }
            try { getSystemService(WindowManager::class.java)?.addView(card, lp); shown = card } catch (_: Exception) {}
        }
    }
}
