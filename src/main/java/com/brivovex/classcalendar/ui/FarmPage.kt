/*
 * Renders the pet farm screen, where the user spends earned food on a virtual pet and can tick off
 * the tasks that earn it. build creates the page scaffold once and captures its content container
 * as body; render then reads the pet state and the food ledger from Farm and adds, in order, the
 * pet card, a stats row, a seven-day chart, a list of open tasks and habits, and a pet picker.
 * Each action (feed, rename, check a task or habit, pick a pet) first changes state through Farm,
 * Growth or toggle and then calls render again, so the screen is always rebuilt from fresh state.
 */
package com.brivovex.classcalendar.ui

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import com.brivovex.classcalendar.R
import com.brivovex.classcalendar.core.Farm
import com.brivovex.classcalendar.core.Growth
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.str

class FarmPage(a: Main) : Page(a) {
  private lateinit var body: LinearLayout
  /**
   * body is assigned only inside the scaffold callback, so render must not touch it before build
   * has run.
   */
  override fun build(): View = scaffold("云宠农场") { body = it }

  // 按「宠物 + 等级」查 drawable 资源 id
  private fun img(pet: String, lv: Int): Int {
    val id = Farm.img(pet, lv)
    // Farm.img gives a resource name, which is looked up as a drawable in the app's own package;
    // Android returns 0 when no such drawable exists.
    return a.resources.getIdentifier(id, "drawable", R::class.java.`package`!!.name)
  }

  override fun render() {
    // 先取一次 view，确保页面已建好
    view
    body.keepScroll()
    // When the farm is off, only an empty-state message and a button that opens FunPage are shown,
    // and render returns before reading any farm state.
    if (!Farm.on()) {
      body.addView(ctx.empty("🐣", "云宠农场关掉了", "在「我的 → 趣味与效率」里可以打开"))
      body.add(ctx.button("去打开") { a.push(FunPage(a)) }, 12); return
    }
    val st = Farm.state()
    val ld = Farm.ledger()
    val left = Farm.left(ld)
    // A state without a saved level is treated as level 1.
    val lv = st.optInt("level", 1)
    val stage = Farm.stage(lv)
    val need = Farm.expNeed(lv)

    // 心声 · 形象 · 名字 · 等级
    val hero = HeroBox(ctx).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; pad(18, 16) }
    hero.addView(ctx.text("💬 " + Farm.hello(), 13f, C.sub).apply { gravity = Gravity.CENTER; bg(C.card, 14); pad(12, 6) })
    val imgV = ImageView(ctx).apply {
      setImageResource(img(st.str("pet"), lv))
      // A tap grows the image to 108% over 120 ms, shrinks it back over 160 ms, and gives haptic
      // feedback.
      tap { v ->
        v.animate().scaleX(1.08f).scaleY(1.08f).setDuration(120)
          .withEndAction { v.animate().scaleX(1f).scaleY(1f).setDuration(160).start() }.start()
        v.buzz()
      }
    }
    hero.addView(imgV, LinearLayout.LayoutParams(dp(170), dp(170)))
    hero.addView(ctx.text(st.str("name") + "  Lv." + lv, 21f, C.heroText, HEAVY).apply {
      gravity = Gravity.CENTER
      // The prompt starts with the current name; the page is re-rendered after the rename so the
      // new name appears.
      tap { Dialogs.prompt(ctx, "给云宠起个名字", st.str("name"), "最多 12 个字") { n -> Farm.rename(n); render() } }
    })
    hero.addView(ctx.text("${ Farm.PETS.firstOrNull { it.id == st.str("pet") }?.name ?: "" } · ${Farm.STAGE[stage]}", 13f, C.sub).apply { gravity = Gravity.CENTER })
    val bar = FrameLayout(ctx).apply { bg(C.alpha(C.accent, 0.15f), 5) }
    val fill = View(ctx).apply { bg(C.accent, 5) }
    bar.addView(fill, FrameLayout.LayoutParams(0, -1))
    hero.addView(bar, LinearLayout.LayoutParams(-1, dp(10)).apply { topMargin = dp(12) })
    // The bar has no width until layout, so the fill is sized in post. The percent uses integer
    // maths and is capped at 100: exp 45 with need 60 gives 75, so a 400 px bar gets a 300 px
    // fill.
    bar.post { val p = bar.getChildAt(0).layoutParams; p.width = bar.width * (st.optInt("exp") * 100 / need).coerceAtMost(100) / 100; bar.getChildAt(0).layoutParams = p; bar.requestLayout() }
    // Takes the first EVO entry whose level is above the current one; at level 4 with an entry for
    // level 5, the text points to level 5.
    val nextEvo = Farm.EVO.firstOrNull { it.first > lv }?.let { "再升到 Lv.${it.first} 进化成「${it.second}」" } ?: "已经是传说形态啦 ✨"
    hero.addView(ctx.text("经验 ${st.optInt("exp")} / $need · $nextEvo", 12f, C.sub).apply { gravity = Gravity.CENTER; margins(t = 6) })
    // 喂食：点一次花 10 养料；或一直喂到升级
    val feedRow = ctx.row().apply { margins(t = 14) }
    // The button is only greyed out when food is short and can still be tapped. Farm.feed returns
    // success plus a message; the message is always shown, and the page is redrawn only on
    // success.
    feedRow.addView(ctx.button("🥕 喂一次 \u221210", if (left >= Farm.FEED_COST) C.accent else C.mutedBg, if (left >= Farm.FEED_COST) Color.WHITE else C.sub) { v ->
      val r = Farm.feed(false); a.toast(r.second); if (r.first) { v.buzz(); render() } }, LinearLayout.LayoutParams(0, dp(46), 1f))
    feedRow.addView(ctx.button("一直喂到升级", C.selected, C.accent) { val r = Farm.feed(true); a.toast(r.second); if (r.first) render() },
      LinearLayout.LayoutParams(0, dp(46), 1f).apply { leftMargin = dp(8) })
    hero.addView(feedRow, LinearLayout.LayoutParams(-1, -2))
    body.addView(hero)

    // 养料面板
    val stats = ctx.row().apply { margins(t = 12) }
    listOf("$left" to "现有养料", "+${ld.today}" to "今天攒到", "${st.optInt("fed")}" to "喂过次数", "${ld.streak} 天" to "连续活跃").forEach { (v, l) ->
      val cell = ctx.col().apply { pad(8, 12); bg(C.card, 14, C.line); gravity = Gravity.CENTER_HORIZONTAL
        addView(ctx.text(v, 18f, C.text, HEAVY)); addView(ctx.text(l, 11f, C.sub)) }
      // childCount is read before the cell is added, so every cell except the first gets a left
      // gap.
      stats.addView(cell, LinearLayout.LayoutParams(0, -2, 1f).apply { if (stats.childCount > 0) leftMargin = dp(6) })
    }
    body.addView(stats)

    // 近 7 天养料柱状图
    val today = T.todayKey()
    // Offsets 6 down to 0 put the days oldest first, with today last.
    val days = (6 downTo 0).map { T.addDays(today, -it) }
    // The scale never drops below 10, so a week whose best day is 4 draws that day at 4/10 of the
    // full 56 dp height.
    val peak = maxOf(10, days.maxOf { ld.days[it]?.food ?: 0 })
    val chart = ctx.card(14, 18).apply { margins(t = 12) }
    chart.addView(ctx.text("最近 7 天的养料", 14f, C.text, SEMI))
    val bars = ctx.row().apply { gravity = Gravity.BOTTOM; margins(t = 8) }
    days.forEach { dk ->
      val f = ld.days[dk]?.food ?: 0
      bars.addView(ctx.col().apply { gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        addView(ctx.text(if (f > 0) "$f" else "", 10.5f, C.sub).apply { gravity = Gravity.CENTER })
        // Each bar is at least 3 dp tall, so empty days still show a sliver. Today's bar is solid
        // green and the other days are 40% alpha.
        addView(View(ctx).apply { bg(if (dk == today) C.green else C.alpha(C.green, 0.4f), 4) }, LinearLayout.LayoutParams(dp(14), maxOf(dp(3), dp(56) * f / peak)))
        addView(ctx.text(if (dk == today) "今天" else T.wk(dk), 10.5f, C.sub).apply { gravity = Gravity.CENTER })
      }, LinearLayout.LayoutParams(0, dp(92), 1f))
    }
    chart.addView(bars)
    body.addView(chart)

    // 现在就能攒养料的事项，可直接打钩
    body.addView(ctx.section("现在就能攒养料"))
    // Keeps open, visible, non-course items that are either undated or due between 3 days ago and
    // 7 days ahead. For undated items "9" takes the day's place in the sort key. At most 8 are
    // shown.
    val tasks = Items.all().filter { !it.course && !it.done && !it.hidden && (!it.dated || T.dayDiff(it.day) in -3L..7L) }
      .sortedBy { (if (it.day.isEmpty()) "9" else it.day) + it.time }.take(8)
    val card = ctx.card(4, 18)
    tasks.forEachIndexed { i, item ->
      if (i > 0) card.addView(ctx.hline())
      val line = ctx.row().apply { pad(14, 10) }
      line.addView(check(a, false) { toggle(a, item); render() }, LinearLayout.LayoutParams(dp(22), dp(22)))
      line.addView(ctx.col().apply { pad(10, 0)
        addView(ctx.text(item.title, 14.5f, C.text, lines = 1))
        addView(ctx.text(if (item.dated) Items.due(item).first else "没定日子", 12f, C.sub))
      }, LinearLayout.LayoutParams(0, -2, 1f))
      // The reward label is fixed text, +10 for homework and +5 otherwise; it is not read from
      // Farm.
      line.addView(ctx.text("+${ if (item.hw) 10 else 5 }", 14f, C.green, BOLD))
      card.addView(line)
    }
    val ghabits = Growth.habits()
    // Habits go into the same card after the tasks, so the separator test uses card.childCount,
    // which still works when there are no tasks.
    ghabits.filter { !Growth.checked(it.id) }.forEach { h ->
      if (card.childCount > 0) card.addView(ctx.hline())
      val line = ctx.row().apply { pad(14, 10) }
      line.addView(check(a, false) { Growth.toggle(h.id); render() }, LinearLayout.LayoutParams(dp(22), dp(22)))
      line.addView(ctx.text("${h.icon} ${h.name} · 今天还没打卡", 14.5f, C.text, lines = 1).apply { pad(10, 0) }, LinearLayout.LayoutParams(0, -2, 1f))
      line.addView(ctx.text("+3", 14f, C.green, BOLD))
      card.addView(line)
    }
    // Shown only when neither tasks nor habits added a row.
    if (card.childCount == 0) card.addView(ctx.text("手头的事都做完了 🎉 专注一个番茄也能攒 2 养料", 13.5f, C.sub).apply { pad(14, 14) })
    body.addView(card)

    // 换宠
    body.addView(ctx.section("换一只云宠", "等级跟着走"))
    val picker = ctx.row()
    Farm.PETS.forEach { p ->
      val cur = p.id == st.str("pet")
      picker.addView(ctx.col().apply { gravity = Gravity.CENTER_HORIZONTAL; pad(6, 8)
        bg(if (cur) C.selected else C.card, 14, if (cur) C.accent else C.line)
        tap { Farm.pick(p.id); render() }
        // Previews use at least level 2, so a level-1 pet is shown with its level-2 image.
        addView(ImageView(ctx).apply { setImageResource(img(p.id, maxOf(2, lv))) }, LinearLayout.LayoutParams(dp(64), dp(64)))
        addView(ctx.text(p.name, 12f, C.text, SEMI))
      }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(8) })
    }
    body.add(HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false; addView(picker) }, 0)
    body.add(ctx.text("养料怎么来：完成作业 +10，其它事项 +5，打卡 +3（每天最多 5 次），番茄 +2（每天最多 12 个），一天完成 3 件以上 +5，连续 3 天以上每天 +3。", 12.5f, C.sub).apply { setLineSpacing(0f, 1.3f) }, 12)
  }
}
