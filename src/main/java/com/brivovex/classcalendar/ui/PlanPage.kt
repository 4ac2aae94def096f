package com.brivovex.classcalendar.ui

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Plan
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.str
import com.brivovex.classcalendar.work.Background
import org.json.JSONObject

class PlanPage(a: Main, private val pomo: Boolean = false) : Page(a) {
  private lateinit var body: LinearLayout
  /**
   * ring and clock point at views from the latest render so paintClock can update them without
   * rebuilding; they stay null until the first render.
   */
  private var ring: TimerRing? = null
  private var clock: TextView? = null
  private var modeTv: TextView? = null
  /**
   * Mode seen at the last render; tick compares Plan's current mode with it to decide whether the
   * page must be redrawn.
   */
  private var lastMode = ""
  /**
   * Reposts itself every 1000 ms; onShow and onHide remove pending copies, so at most one loop
   * runs. A non-empty result from Plan.tick forces a full render; "focus" also shows the cheer
   * with today's count and calls pomoAlarm.
   */
  private val tick = object : Runnable {
    override fun run() {
      val was = Plan.tick()
      if (was == "focus") {
        Cheer.show(a, "pomo", "今天已经 ${Plan.today()} 个番茄")
        Background.pomoAlarm(a)
      }
      // 模式变了要重画整页；否则只动那一针
      if (Plan.pomo().mode != lastMode || was.isNotEmpty()) render() else paintClock()
      Bg.main.postDelayed(this, 1000)
    }
  }
  /**
   * Day key shown in the Ivy view; empty until the first ivy() call sets it to today, and kept
   * across renders so a tap on 明天 survives the rebuild.
   */
  private var ivyDay = ""

  override fun build() = scaffold("规划与专注") { body = it }

  override fun onShow() {
    // Removing first keeps a second onShow from starting a parallel loop that would tick twice a
    // second.
    Bg.main.removeCallbacks(tick); Bg.main.post(tick)
  }

  override fun onHide() {
    Bg.main.removeCallbacks(tick)
    // render may have set keep-screen-on during focus, so leaving the page clears it.
    a.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }

  private fun paintClock() {
    // Ring fraction is remaining over total, e.g. 300000 of 1500000 ms gives 0.2; a total of 0
    // shows a full ring instead of dividing by zero.
    val (ms, total) = Plan.left()
    clock?.text = Plan.fmt(ms)
    ring?.let {
      it.frac = (if (total > 0) ms.toFloat() / total else 1f)
      it.invalidate()
    }
  }

  override fun render() {
    // 取一次 view，页面先建好，body 才有值
    view
    body.keepScroll()
    val p = Plan.pomo()
    lastMode = p.mode
    // 专注期间保持屏幕常亮
    if (p.mode == "focus") a.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    else a.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    // 环 + 时间，放在一张卡里
    val card = ctx.card(18, 22)
    card.gravity = Gravity.CENTER_HORIZONTAL
    card.addView(ctx.text("🍅 番茄钟", 16f, C.text, BOLD).apply { gravity = Gravity.CENTER })

    // Ring colour follows the mode; any unlisted mode, such as idle, uses red.
    val col = when (p.mode) { "focus" -> C.red; "break" -> C.green; "paused" -> C.gray; else -> C.red }
    val box = FrameLayout(ctx)
    val ringView = TimerRing(ctx, col).also { ring = it }
    box.addView(ringView, FrameLayout.LayoutParams(dp(200), dp(200)))
    val mid = ctx.col().apply { gravity = Gravity.CENTER }
    val clockView = ctx.text("", 40f, C.text, HEAVY).apply { gravity = Gravity.CENTER; typeface = Typeface.create("sans-serif-medium", Typeface.BOLD) }
    clock = clockView
    mid.addView(clockView)
    val modeView = ctx.text(when (p.mode) {
      "focus" -> if (p.task.isNotEmpty()) "专注：${p.task}" else "专注中"
      "break" -> "休息一下"
      "paused" -> "已暂停"
      else -> "准备开始"
    }, 13f, C.sub, null, 1).apply { gravity = Gravity.CENTER; pad(16, 0) }
    modeTv = modeView
    mid.addView(modeView)
    box.addView(mid, FrameLayout.LayoutParams(dp(200), dp(200)))
    card.add(box, 14)
    paintClock()

    if (p.mode == "idle") {
      // The selected index is the position of p.len in 15/25/45, or -1 if the length is none of
      // them; tapping index 2 stores 45 minutes.
      card.add(Seg(ctx, listOf("15 分钟", "25 分钟", "45 分钟"),
          listOf(15, 25, 45).indexOf(p.len)) { Plan.setLen(listOf(15, 25, 45)[it]); render() }, 16)
      val who = ctx.input("这个番茄做什么？（可不填）", p.task)
      who.margins(0, 10, 0, 0)
      card.addView(who, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
      // Starts with the trimmed task text, which may be empty, then calls pomoAlarm and rebuilds
      // so the running controls replace this form.
      card.add(ctx.button("开始专注 ${p.len} 分钟", C.red) {
        Dialogs.hideKeyboard(who)
        Plan.start(who.text.toString().trim())
        Background.pomoAlarm(a); render()
      }, 14)
    } else {
      val row = ctx.row().apply { margins(0, 16, 0, 0) }
      // Only one of these three buttons is added; a mode outside them gets just the 结束 button.
      // 跳过休息 and 继续 both call Plan.start(null), which passes no new task.
      when (p.mode) {
        "focus" -> row.addView(ctx.button("暂停", C.selected, C.accent) { Plan.pause(); Background.pomoAlarm(a); render() }, LinearLayout.LayoutParams(0, dp(46), 1f))
        "break" -> row.addView(ctx.button("跳过休息", C.selected, C.accent) { Plan.start(null); Background.pomoAlarm(a); render() }, LinearLayout.LayoutParams(0, dp(46), 1f))
        "paused" -> row.addView(ctx.button("继续", C.red) { Plan.start(null); Background.pomoAlarm(a); render() }, LinearLayout.LayoutParams(0, dp(46), 1f))
      }
      row.addView(ctx.button("结束", C.mutedBg, C.sub) {
        // p is the state captured at render time, so the warning text appears only if the page was
        // drawn during focus.
        Dialogs.confirm(ctx, "结束这个番茄？",
          if (p.mode == "focus") "还没到点，这个番茄不算数。" else "", "结束", true) {
          Plan.stop(); Background.pomoAlarm(a); render()
        }
      }, LinearLayout.LayoutParams(0, dp(46), 1f).apply { leftMargin = dp(10) })
      card.addView(row, LinearLayout.LayoutParams(-1, -2))
    }

    // 最近 7 天：一眼看到哪天最忙 / 哪天断档
    val log = Plan.log(); val today = T.todayKey()
    // Oldest first: today minus 6 days through today, so the bars read left to right.
    val days = (6 downTo 0).map { T.addDays(today, -it) }
    // The scale is at least 4, so a day with one or two pomodoros does not fill the whole bar.
    val max = days.maxOf { log.optInt(it) }.coerceAtLeast(4)
    val chart = ctx.row().apply { gravity = Gravity.BOTTOM; margins(0, 18, 0, 0) }
    for (d in days) {
      val n = log.optInt(d)
      val dayCol = ctx.col().apply { gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL }
      dayCol.addView(ctx.text(if (n > 0) "$n" else "", 11f, C.sub).apply { gravity = Gravity.CENTER })
      val bar = View(ctx)
      bar.bg(if (d == today) C.red else C.alpha(C.red, 0.35f), 4)
      // Integer height, e.g. n=2, max=4 gives half of 56dp; a day with zero still gets a 3dp stub.
      val h = (dp(56) * n / max).coerceAtLeast(dp(3))
      dayCol.addView(bar, LinearLayout.LayoutParams(dp(16), h))
      dayCol.addView(ctx.text(if (d == today) "今" else T.wk(d).substring(1), 11f, if (d == today) C.text else C.sub).apply {
        gravity = Gravity.CENTER; margins(0, 3, 0, 0)
      })
      chart.addView(dayCol, LinearLayout.LayoutParams(0, dp(90), 1f))
    }
    card.addView(chart, LinearLayout.LayoutParams(-1, -2))
    card.add(ctx.text("今天 ${Plan.today()} 个番茄 · 最近 7 天 ${Plan.week()} 个", 12.5f, C.sub).apply { gravity = Gravity.CENTER }, 6)
    body.addView(card)

    body.add(ctx.text("番茄工作法：选一件事，专注 25 分钟不看手机，然后休息 5 分钟。App 关着到点也会提醒你。", 12.5f, C.sub).apply { setLineSpacing(0f, 1.35f); pad(4, 0) }, 10)

    val cur = Plan.cur()
    // Index of the current method in METHODS; it drives the section tag, the segment selection and
    // the intro text.
    val mph = Plan.METHODS.indexOfFirst { it.id == cur }
    body.addView(ctx.section("时间管理方法", Plan.METHODS[mph].tag))
    body.addView(Seg(ctx, Plan.METHODS.map { it.name }, mph) { Plan.setCur(Plan.METHODS[it].id); render() })
    // 这套方法的简介
    body.add(ctx.text(Plan.METHODS[mph].intro, 12.5f, C.sub).apply {
      setLineSpacing(0f, 1.35f); bg(C.mutedBg, 12); pad(12, 10)
    }, 10)

    // These three methods build their own views and skip the quadrant list below.
    when (cur) { "pdca" -> return pdca(); "smart" -> return smart(); "ivy" -> return ivy() }

    // 艾森豪威尔四象限
    body.addView(ctx.space(10))
    val q = Plan.quads()
    // Colours are indexed by the same i as QUADS, so quadrant 1 is red and quadrant 4 is gray.
    val qc = listOf(C.red, C.accent, C.c("#d4a017"), C.gray)
    // QUADS entries are destructured as name, subtitle chip and tip; Plan numbers quadrants from
    // 1, hence i + 1.
    Plan.QUADS.forEachIndexed { i, (name, sub, tip) ->
      val quadCard = ctx.card(14, 18)
      quadCard.margins(0, if (i == 0) 0 else 10, 0, 0)
      val head = ctx.row()
      head.addView(ctx.text("${i + 1}", 13f, Color.WHITE, HEAVY).apply {
        gravity = Gravity.CENTER; bg(qc[i], 7)
      }, LinearLayout.LayoutParams(dp(22), dp(22)))
      head.addView(ctx.text(name, 15f, C.text, BOLD).apply { pad(8, 0) })
      head.addView(ctx.chip(sub, qc[i], C.alpha(qc[i], 0.12f), 11.5f).apply { pad(7, 2) })
      head.addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f))
      // 每个象限一个加号，加的事项直接落进这个象限
      head.addView(ctx.text("＋", 18f, C.accent, BOLD).apply {
        pad(10, 0, 4, 0); tap {
          Dialogs.prompt(ctx, "加到「$name」", "", "要做的事") { s ->
            if (s.isNotBlank()) Plan.addTodo(s, i + 1)
          }
        }
      })
      quadCard.addView(head)
      quadCard.addView(ctx.text(tip, 12f, C.sub).apply { margins(0, 4, 0, 0) })
      val items = q[i]
      if (items.isEmpty()) quadCard.add(ctx.text("暂时没有", 13f, C.mutedText), 8)
      // At most 12 rows are drawn per quadrant; with 15 items the note below reads 还有 3 项.
      for (t in items.take(12)) {
        val r = ctx.row().apply { pad(0, 8, 0, 0) }
        r.addView(check(a, t.done) { toggle(a, t) }, LinearLayout.LayoutParams(dp(20), dp(20)).apply { rightMargin = dp(10) })
        r.addView(ctx.text(t.title, 14f, if (t.done) C.mutedText else C.text, null, 1), LinearLayout.LayoutParams(0, -2, 1f))
        // A dated item shows 已过期 in red when its day is before today and it is not done; otherwise
        // it shows the day name.
        if (t.dated) r.addView(ctx.text(if (T.dayDiff(t.day) < 0 && !t.done) "已过期" else T.dayName(t.day), 12f,
          if (T.dayDiff(t.day) < 0 && !t.done) C.red else C.sub))
        // 点一下可以换象限或看详情
        r.tap {
          // The sheet lists four quadrant choices, with the current one ticked, and 查看详情 at index
          // 4. pick 0–3 moves the item to quadrant pick + 1, and 4 opens ItemPage.
          Dialogs.sheet(ctx, t.title, Plan.QUADS.mapIndexed { j, bq -> "${if (j == i) "✓ " else "放到 "}${j + 1} ${bq.first}" } + "查看详情") { pick ->
            if (pick < 4) Plan.move(t.key, pick + 1) else a.push(ItemPage(a, t.key))
          }
        }
        quadCard.addView(r)
      }
      if (items.size > 12) quadCard.add(ctx.text("还有 ${items.size - 12} 项", 12f, C.sub), 6)
      body.addView(quadCard)
    }
    body.add(ctx.text("点一项可以换象限；放进哪个象限会同步到网页和小程序。", 12f, C.sub).apply { gravity = Gravity.CENTER }, 12)
  }

  /** PDCA 计划：显示第几轮、每轮里走到哪一步 */
  private fun pdca() {
    body.add(ctx.button("＋ 新的 PDCA 计划", C.selected, C.accent) {
      Dialogs.prompt(ctx, "想改进的一件事", "", "比如：四级听力提到 150 分") { t ->
        if (t.isNotBlank()) { Plan.pdcaAdd(t); render() }
      }
    }, 12)

    // Each entry pairs a note key with its JSON fields; the key is reused for patch, next, round
    // and delete calls.
    val all = Plan.notesOf("pdca:")
    if (all.isEmpty()) body.addView(ctx.empty("🔄", "还没有 PDCA 计划", "适合备考、学技能、准备比赛这类需要反复改进的事"))

    for ((k, p) in all) {
      val card = ctx.card(14, 18)
      card.margins(0, 10, 0, 0)
      val top = ctx.row()
      top.addView(ctx.text(str(p, "title"), 16f, C.text, BOLD), LinearLayout.LayoutParams(0, -2, 1f))
      // A plan without a stored round counts as round 1.
      top.addView(ctx.chip("第 ${p.optInt("round", 1)} 轮", C.accent, C.selected, 12f).apply { pad(8, 2) })
      top.addView(ctx.text("⋯", 20f, C.sub).apply {
        pad(10, 0, 0, 0); tap {
          // Index 0 renames, and a blank name is ignored; index 1 confirms and then deletes by
          // setting the note to null.
          Dialogs.sheet(ctx, str(p, "title"), listOf("改名字", "删除"), setOf(1)) {
            if (it == 0) Dialogs.prompt(ctx, "改名字", str(p, "title"), "") { v -> if (v.isNotBlank()) { Plan.patch(k, "title", v); render() } }
            else Dialogs.confirm(ctx, "删除这个计划？", "", "删除", true) { Plan.setNote(k, null); render() }
          }
        }
      })
      card.addView(top)

      // Missing stage reads as 0, the first PD step; pills up to it are white-on-accent, and the
      // current one is solid.
      val at = p.optInt("stage")
      // 进度条：当前走到哪一步
      val track = ctx.row().apply { margins(0, 10, 0, 0) }
      Plan.PD.forEachIndexed { i, st ->
        val pill = ctx.text(st.second, 12.5f, if (i <= at) Color.WHITE else C.sub, SEMI).apply {
          gravity = Gravity.CENTER; pad(0, 6)
          bg(when { i == at -> C.accent; i < at -> C.alpha(C.accent, 0.55f); else -> C.mutedBg }, 10)
        }
        track.addView(pill, LinearLayout.LayoutParams(0, -2, 1f).apply { if (i > 0) leftMargin = dp(4) })
      }
      card.addView(track)

      // 只展开到当前这一步
      Plan.PD.forEachIndexed { i, st ->
        if (i > at) return@forEachIndexed
        card.add(ctx.text(st.second, 13f, C.text, BOLD), 10)
        // Empty fields show the step's hint as a grey placeholder; the prompt saves whatever is
        // entered, blank included.
        card.add(ctx.text(str(p, st.first).ifEmpty { "点这里写：${st.third}" }, 14f,
          if (str(p, st.first).isEmpty()) C.mutedText else C.text).apply {
          bg(C.mutedBg, 10); pad(12, 9)
          tap { Dialogs.prompt(ctx, st.second, str(p, st.first), st.third, true) { v ->
            Plan.patch(k, st.first, v); render()
          } }
        }, 4)
      }

      val nav = ctx.row().apply { margins(0, 12, 0, 0) }
      // Index 3 is treated as the last step: earlier steps offer the next PD label, and the last
      // offers round + 1 via pdcaRound.
      if (at < 3) nav.addView(ctx.soft("进入下一步：${Plan.PD[at + 1].second}") {
        Plan.pdcaNext(k); render()
      }, LinearLayout.LayoutParams(0, dp(40), 1f))
      else nav.addView(ctx.soft("开始第 ${p.optInt("round", 1) + 1} 轮") {
        Plan.pdcaRound(k); a.toast("新一轮开始，上一轮的改进已经带过来了"); render()
      }, LinearLayout.LayoutParams(0, dp(40), 1f))
      card.addView(nav)
      body.addView(card)
    }
  }

  /** SMART 目标：没写清楚的点一下就能补 */
  private fun smart() {
    body.add(ctx.button("＋ 新的 SMART 目标", C.selected, C.accent) {
      Dialogs.prompt(ctx, "想达成的目标", "", "比如：学好英语") { t ->
        if (t.isNotBlank()) { Plan.smartAdd(t); render() }
      }
    }, 12)

    val all = Plan.notesOf("smart:")
    if (all.isEmpty()) body.addView(ctx.empty("🏹", "还没有目标", "把模糊的愿望变成能落地的目标"))

    for ((k, p) in all) {
      val card = ctx.card(14, 18)
      card.margins(0, 10, 0, 0)
      val top = ctx.row()
      // 勾选表示目标达成
      top.addView(check(a, p.optBoolean("done")) { if (Plan.smartDone(k)) Cheer.show(a, "item", "目标达成 🎯"); render() }, LinearLayout.LayoutParams(dp(22), dp(22)))
      top.addView(ctx.text(str(p, "title"), 16f, if (p.optBoolean("done")) C.mutedText else C.text, BOLD).apply { pad(10, 0) }, LinearLayout.LayoutParams(0, -2, 1f))
      // 改名字 / 删除
      top.addView(ctx.text("⋯", 20f, C.sub).apply { tap {
        Dialogs.sheet(ctx, str(p, "title"), listOf("改名字", "删除"), setOf(1)) {
          if (it == 0) Dialogs.prompt(ctx, "改名字", str(p, "title"), "") { v -> if (v.isNotBlank()) { Plan.patch(k, "title", v); render() } }
          else Dialogs.confirm(ctx, "删除这个目标？", "", "删除", true) { Plan.setNote(k, null); render() }
        }
      } })
      card.addView(top)

      // 还差哪几点没写清楚
      val miss = Plan.smartMissing(p)
      card.add(ctx.text(if (miss.isEmpty()) "✓ 五点都写清楚了" else "还差：" + miss.joinToString("、"),
        12.5f, if (miss.isEmpty()) C.green else C.red), 6)

      // SM entries are (field, label, hint) text fields; the time limit is handled separately
      // below because it is a date from pickDate, stored under "t".
      for ((f, name, tip) in Plan.SM) {
        card.add(ctx.text(name, 13f, C.text, BOLD), 8)
        card.add(ctx.text(str(p, f).ifEmpty { "点这里写：$tip" }, 14f,
          if (str(p, f).isEmpty()) C.mutedText else C.text).apply {
          bg(C.mutedBg, 10); pad(12, 9)
          tap { Dialogs.prompt(ctx, name, str(p, f), tip, true) { v ->
            Plan.patch(k, f, v); render()
          } }
        }, 4)
      }
      val t = "T 有时限"
      card.add(ctx.text(t, 13f, C.text, BOLD), 8)
      card.add(ctx.text(if (str(p, "t").isNotEmpty()) "截止 ${T.md(str(p, "t"))} ${T.wk(str(p, "t"))}" else "点这里选截止日期", 14f,
        if (str(p, "t").isEmpty()) C.mutedText else C.text).apply {
        bg(C.mutedBg, 10); pad(12, 9)
        tap { Dialogs.pickDate(ctx, str(p, "t")) { d -> Plan.patch(k, "t", d); render() } }
      }, 4)
      // 有截止日期时可以放进日历
      if (str(p, "t").isNotEmpty()) {
        card.add(ctx.soft(if (Plan.inCal(k)) "已放进日历 · 点这里更新" else "📅 放进日历（到期提醒）") {
          Plan.smartToCal(k); a.toast("已放进「我的事项」"); render()
        }, 10)
      }
      body.addView(card)
    }
  }

  /** Ivy Lee 法：按重要程度排当天要做的事，一次只做一件 */
  private fun ivy() {
    val today = T.todayKey()
    if (ivyDay.isEmpty()) ivyDay = today
    // 选今天还是明天
    val dayBar = ctx.row().apply { margins(0, 12, 0, 0) }
    // Exactly two choices, today and tomorrow. childCount is read before addView, so only the
    // second chip gets the left margin.
    for ((d, label) in listOf(today to "今天", T.addDays(today, 1) to "明天")) {
      val on = ivyDay == d
      dayBar.addView(ctx.text("$label ${T.md(d)}", 14f, if (on) Color.WHITE else C.text, SEMI).apply {
        gravity = Gravity.CENTER; pad(0, 9)
        bg(if (on) C.accent else C.card, 12, if (on) 0 else C.line)
        tap { ivyDay = d; render() }
      }, LinearLayout.LayoutParams(0, -2, 1f).apply { if (dayBar.childCount > 0) leftMargin = dp(8) })
    }
    body.addView(dayBar)

    // Mutable copy edited in place by taps and written back whole with ivySet.
    val items = Plan.ivy(ivyDay).toMutableList()
    val card = ctx.card(4, 18)
    card.margins(0, 10, 0, 0)
    items.forEachIndexed { i, item ->
      if (i > 0) card.addView(ctx.hline())
      val row = ctx.row().apply { pad(14, 10) }
      row.addView(ctx.text("${i + 1}", 13f, Color.WHITE, HEAVY).apply {
        // The first slot, the most important one, gets a red badge and the rest get the accent
        // colour.
        gravity = Gravity.CENTER; bg(if (i == 0) C.red else C.accent, 7)
      }, LinearLayout.LayoutParams(dp(22), dp(22)))

      row.addView(ctx.text(str(item, "text").ifEmpty { "写下第 ${i + 1} 重要的事" }, 15f,
        if (str(item, "text").isEmpty() || item.optBoolean("done")) C.mutedText else C.text).apply {
        pad(10, 0)
        if (item.optBoolean("done")) paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        tap {
          // Saving replaces the entry. done carries over only if it was already done and the new
          // text is non-blank, so clearing the text also clears done.
          Dialogs.prompt(ctx, "第 ${i + 1} 件事", str(item, "text"),
            "按重要程度排，第 1 件最重要") { v -> items[i] = JSONObject().put("text", v.trim()).put("done", item.optBoolean("done") && v.isNotBlank()); Plan.ivySet(ivyDay, items); render() }
        }
      }, LinearLayout.LayoutParams(0, -2, 1f))

      // The check is shown only for slots with text. It flips the done value captured at render
      // time, then saves the list.
      if (str(item, "text").isNotEmpty()) row.addView(check(a, item.optBoolean("done")) {
        items[i].put("done", !item.optBoolean("done")); Plan.ivySet(ivyDay, items); render()
      }, LinearLayout.LayoutParams(dp(22), dp(22)))
      card.addView(row)
    }
    body.addView(card)

    // 没做完的一键挪到明天
    if (ivyDay == today && items.any { str(it, "text").isNotEmpty() && !it.optBoolean("done") })
      // Shown only for today when some item has text and is not done; ivyMoveLeft returns how many
      // items it moved, for the toast.
      body.add(ctx.soft("没做完的挪到明天") {
        val n = Plan.ivyMoveLeft()
        a.toast("挪了 $n 件到明天")
        render()
      }, 12)
    body.add(ctx.text("一次只做一件：从第 1 件开始，做完再做下一件。", 12.5f, C.sub).apply { gravity = Gravity.CENTER }, 10)
  }
}
