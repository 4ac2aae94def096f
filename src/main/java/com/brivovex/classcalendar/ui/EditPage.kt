/*
 * Collects the fields of one item and saves it either as the user's own record or as a class post.
 * build() first seeds the f* fields from the item found by key or copyOf, or from the day
 * argument, then builds sections that differ by classMode. Widgets write their choices back into
 * the f* and rc* fields, and paintDay, paintRc and paintPreview clear and rebuild their boxes from
 * those fields after each change. save() reads the same fields and takes one of three paths:
 * Items.sendMany for posts to several classes or to a limited audience, Items.publish for other
 * class posts, and Items.saveMine for a JSONObject built from the personal fields. Helpers like
 * classHints and paintPreview touch views created inside build, so the order in which build
 * creates views matters.
 */
package com.brivovex.classcalendar.ui

import android.app.AlertDialog
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Courses
import com.brivovex.classcalendar.core.Item
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.Memo
import com.brivovex.classcalendar.core.MemoCore
import com.brivovex.classcalendar.core.NoteStore
import com.brivovex.classcalendar.core.Popup
import com.brivovex.classcalendar.core.Store
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.When
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.Local
import com.brivovex.classcalendar.core.objs
import com.brivovex.classcalendar.core.str
import org.json.JSONArray
import org.json.JSONObject

/**
 * 编辑页：新记一件事 / 一项作业、改自己的事项，或班委发布 / 修改班级事项。
 */
class EditPage(
    a: Main,
    /** 要编辑的事项 */
    private val key: String?,
    /** 从「记一项作业」入口来时为 true：类型默认作业、标题换口吻。 */
    private val homework: Boolean = false,
    /** 预填日期（null 时用今天）。 */
    private val day: String? = null,
    /** 班委发布 / 修改班级事项模式。 */
    private val classMode: Boolean = false,
    /** 从这条事项复制出一条新记录；保存后原事项收进「不再显示」。 */
    private val copyOf: String? = null,
) : Page(a) {

    // 状态
    private var editingId: String? = null
    /**
     * Set from the constructor flag, the existing item and the kind picker; within this page only
     * the header text in build reads it.
     */
    private var fHw = homework
    /**
     * Date key; an empty string means no date ("不定"), which the preview treats as unsure and save
     * stores as an empty event_time.
     */
    private var fDay = ""
    /**
     * An empty string means all day; picking "不定" also clears it.
     */
    private var fTime = ""
    private var fKind = if (homework) "作业" else ""      /* 类型分组 */
    private var fRep = ""                    /* 重复规则，取 MemoCore.REPS 的键 */
    private var fLocal = false               /* 只存这台手机 */
    private var fPin = false                 /* 置顶 */

    // ── 班委发布事项的状态 ──
    private var fType = 0                    /* TYPES 的下标 */
    private var fPopup = false               /* 弹窗提醒全班 */
    /**
     * save calls Popup.set only when fPopup differs from this value.
     */
    private var popup0 = false               /* 打开时的弹窗状态，用来判断要不要改 */
    private var rcCids: MutableList<String> = mutableListOf()   /* 发到哪几个班 */
    private var rcNames: MutableList<String> = mutableListOf()  /* 对应的班名，用来显示 */
    /**
     * Value 2 needs a non-empty rcUids; pickPeople drops back to 0 when nobody gets picked.
     */
    private var rcAud = 0                    /* 0 全班 / 1 只班委 / 2 指定的人 */
    /**
     * Parallel to rcUnames; both are cleared whenever the class selection changes.
     */
    private var rcUids: List<String> = emptyList()
    private var rcUnames: List<String> = emptyList()
    /**
     * Classes returned by manage_classes, minus the staff kind; paintRc shows the class picker
     * only when this holds more than one.
     */
    private var rcCls: List<JSONObject> = emptyList()
    /** 信息还不确定 */
    private var fUnsure = false

    /**
     * Blocks a second save while a background publish is running; the load callbacks reset it.
     */
    private var busy = false
    /**
     * Course last matched in the title, so suggest rebuilds the date box only when the match
     * changes.
     */
    private var lastMatch: String? = null

    // 视图引用
    private lateinit var title: EditText
    private var kindSeg: Seg? = null          /* 类型分组 */
    private lateinit var place: EditText
    private lateinit var prep: EditText
    private lateinit var note: EditText
    private lateinit var listIn: EditText
    private lateinit var summary: EditText
    /**
     * The first child of the row that label("日期和时间") returns.
     */
    private var dayLabel: TextView? = null    /* classHints 换标题要用 */
    private lateinit var guess: TextView
    private lateinit var dayBox: LinearLayout
    private var typeSeg: Seg? = null
    /**
     * Stays null outside class mode, so paintPreview does nothing there.
     */
    private var pv: LinearLayout? = null      /* 同学们看到的样子（预览） */
    private var rcBox: LinearLayout? = null

    override fun build(): View {
        // key wins over copyOf; an id that matches nothing gives null, and the page then acts as
        // new with the default day.
        val ex: Item? = (key?.let { Items.find(it) })
            ?: (copyOf?.let { Items.find(it) })

        /* 头栏的字有口吻，按钮永远是「保存」 */
        val t1 = if (classMode && key != null) "修改班级事项"
            else if (classMode) "发布班级事项"
            else if (key != null) "编辑" else if (fHw) "记一项作业" else "记一件事"
        val saveBtn = ctx.text("保存", 15f, C.accent, BOLD).apply {
            pad(12, 8); press(0, 10)
            tap { save() }
        }

        return scaffold(t1, saveBtn) { b ->
            if (ex != null) {
                fDay = ex.day; fTime = ex.time; fHw = ex.hw
                // Only personal kinds are kept; any other type falls back to "", the plain group.
                fKind = if (ex.type in Items.MINE_KINDS) ex.type else ""
                /* 只有自己的事项才带着 id、重复、置顶进来 */
                if (key != null && ex.mine) {
                    // For copies editingId stays null, so save gives them a fresh id and leaves
                    // the source item alone.
                    editingId = ex.id; fLocal = ex.local; fRep = ex.rep; fPin = ex.pin
                }
                if (classMode) {
                    // A type missing from TYPES gives indexOf -1, which maxOf turns into 0, the
                    // first type.
                    fType = maxOf(0, Items.TYPES.indexOf(ex.type))
                    // Only dated items need the flag, because an item with no date is shown as
                    // unsure anyway.
                    fUnsure = ex.needConfirm && ex.day != ""
                }
            } else {
                fDay = day ?: T.todayKey()
            }

            /* 全班可见提示 */
            if (classMode) {
                val cur = Store.cls?.str("name") ?: "本班"
                b.addView(ctx.text("👥 $cur · 全班同学都会看到", 13f, C.sub).apply { pad(2, 4, 2, 0) })
            }

            /* 发什么 */
            if (classMode) {
                b.addView(label("发什么"))
                // Each label is the matching template's icon plus a space, then typeName; a type
                // with no template gets the name alone.
                val labels = Items.TYPES.map { t -> (templates.firstOrNull { p -> p.type == t }?.icon?.let { ic -> "$ic " } ?: "") + typeName(t) }
                typeSeg = Seg(ctx, labels, fType) { pick ->
                    fType = pick
                    classHints(); paintPreview()
                }
                b.addView(typeSeg)
                /* 发到哪、发给谁：只在新建时选，改事项时不碰收件人 */
                if (key == null) {
                    rcBox = ctx.col().also { b.addView(it) }
                    // Runs after rcBox is attached, since paintRc draws into it.
                    rcInit()
                }
            }

            /* 标题 */
            b.addView(label(if (classMode) "科目 / 标题" else "什么事"))
            val ph = if (classMode) "比如：数学作业" else "比如：明天下午3点交数学作业"
            // Strips the same "⚠ " marker that paintPreview puts in front of unsure titles, so the
            // marker doesn't double up on save.
            title = ctx.input(ph, (ex?.title ?: "").removePrefix("⚠ "))
            b.addView(title)
            guess = ctx.text("", 13f, C.accent, SEMI).apply {
                visibility = View.GONE
                bg(C.selected, 10); pad(12, 8); margins(0, 8, 0, 0)
            }
            b.addView(guess)

            /* 类型分组 */
            if (!classMode) {
                b.addView(label("类型"))
                // In work mode the "作业" entry is shown as "任务", but the stored kind stays "作业".
                val kseg = Items.MINE_KINDS.map { k -> if (k == "作业" && Store.work()) "任务" else k }
                // Segment 0 is "普通", so indexes are shifted by one; fKind "" gives indexOf -1 + 1
                // = 0.
                kindSeg = Seg(ctx, listOf("普通") + kseg,
                    Items.MINE_KINDS.indexOf(fKind) + 1) { pick ->
                    fKind = if (pick == 0) "" else Items.MINE_KINDS[pick - 1]
                    fHw = fKind == "作业"
                }
                b.addView(kindSeg)
            }

            /* 说明 */
            if (classMode) {
                b.addView(label("说明"))
                summary = ctx.input("作业内容、要求…", ex?.summary ?: "", true)
                b.addView(summary)
            }

            // 日期 & 时间
            val dl = label("日期和时间")
            // The cast relies on label returning a LinearLayout whose first child is the title
            // text.
            if (classMode) dayLabel = (dl as LinearLayout).getChildAt(0) as TextView
            b.addView(dl)
            // The preview box doesn't exist yet, so the paintPreview call inside paintDay returns
            // early here.
            dayBox = ctx.col(); b.addView(dayBox); paintDay()

            // 地点（可留空）
            b.addView(label("地点", opt = true))
            place = ctx.input("比如：图书馆三楼", ex?.location ?: "")
            b.addView(place)

            /* 备注 + 清单 + 重复 + 开关 */
            if (!classMode) {
                b.addView(label("备注", opt = true))
                /* 这条在全屏备忘录里有格式或图片：提醒一句 */
                val rec = editingId?.let { Items.mineRecord(it) }
                // editingId is set only for the user's own items, so this note shows only when
                // editing one of them.
                if (rec != null && NoteStore.hasRich(rec)) b.addView(ctx.text("这条在全屏备忘录里有格式或图片：在这里改备注 / 清单的文字，格式会按新文字重排（图片不会丢）", 12.5f, C.sub).apply { pad(2, 0, 2, 6) })
                if (copyOf == null) b.addView(ctx.text("📒 换成全屏备忘录：格式、图片、手写 ›", 13.5f, C.accent, SEMI).apply { pad(2, 2, 2, 8); tap { toNote() } })
                /* 复制来的事项以原文做备注 */
                val presetNote = if (key != null) Items.mineRecord(ex?.id ?: "")?.str("note") else null
                // LengthFilter stops input at 5000 characters.
                note = ctx.input("想写多少写多少（最多 5000 字）", presetNote ?: (if (copyOf == null) "" else (ex?.full ?: "")), true).apply { filters = arrayOf(InputFilter.LengthFilter(5000)) }
                b.addView(note)
                b.addView(label("清单", opt = true))
                // Only an item being edited shows its existing list; copies start with an empty
                // list.
                val presetList = if (editingId != null) MemoCore.listToText(ex?.list ?: emptyList()) else ""
                listIn = ctx.input("每行一项，可以一项项勾，比如：\n买牛奶\n打印签到表",
                    presetList, true)
                b.addView(listIn)
                b.addView(label("重复", opt = false))
                val reps = MemoCore.REPS.map { r -> r.second }
                // An unknown rep key falls back to index 0.
                val ri = MemoCore.REPS.indexOfFirst { r -> r.first == fRep }.takeIf { r -> r >= 0 } ?: 0
                b.addView(Seg(ctx, reps, ri) { i ->
                    fRep = MemoCore.REPS[i].first
                })
                val opts = ctx.card(2, 16).apply {
                    margins(0, 16, 0, 0); pad(14, 2)
                    addView(Toggle(ctx, "只存在这台手机", "不同步到网页和小程序", fLocal) { v -> fLocal = v })
                    addView(ctx.hline())
                    addView(Toggle(ctx, "📌 置顶", "一直显示在首页最上面", fPin) { v -> fPin = v })
                }
                b.addView(opts)
            }

            /* 要准备 + 弹窗提醒 / 不确定 + 预览 */
            if (classMode) {
                b.addView(label("要准备", opt = true))
                prep = ctx.input("比如：带计算器", ex?.prepare ?: "")
                b.addView(prep)
                // For a new item the id is null, and the result seeds both the toggle and the
                // baseline that save compares against.
                popup0 = Popup.has(ex?.id)
                fPopup = popup0
                val pOpt = ctx.card(2, 16).apply { margins(0, 16, 0, 0); pad(14, 2) }
                val popTg = Toggle(ctx, "📣 重要：弹窗提醒全班",
                    "同学下次打开时弹出来，点「我知道了」才关掉", fPopup) { v -> fPopup = v; paintPreview() }
                pOpt.addView(popTg)
                pOpt.addView(ctx.hline())
                pOpt.addView(Toggle(ctx, "⚠ 信息还不确定",
                    "同学会看到「建议去群里核实」；没填日期也会自动标上", fUnsure) { v -> fUnsure = v; paintPreview() })
                b.addView(pOpt)
                b.addView(ctx.text("同学们看到的样子", 13f, C.sub, SEMI).apply { pad(2, 18, 2, 8) })
                pv = ctx.card(14, 16); b.addView(pv)
                classHints(); paintPreview()
                // Each keystroke in these four fields redraws the preview.
                listOf(title, summary, place, prep).forEach { field ->
                    field.addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence?, st: Int, cnt: Int, aft: Int) {}
                        override fun onTextChanged(s: CharSequence?, st: Int, bef: Int, cnt: Int) = paintPreview()
                        override fun afterTextChanged(s: Editable?) {}
                    })
                }
                /* 弹窗状态在后台刷新后再对一次 */
                if (ex != null) Bg.load({
                    Store.cls?.let { c -> Popup.refresh(c.str("id")) }; Popup.has(ex.id)
                }) { popOn, _ ->
                    if (popOn != null && popOn != popup0) { popup0 = popOn; fPopup = popOn; popTg.on = popOn; popTg.refresh() }
                }
            }

            // 底部按钮
            add(b, ctx.button(if (classMode && key == null) "发布给全班" else "保存") { save() }, 22)
            // 仅编辑态显示删除
            if (editingId != null) {
                add(b, ctx.text("删除这条", 14f, C.red, SEMI).apply {
                    gravity = Gravity.CENTER; pad(12)
                    tap {
                        Dialogs.confirm(ctx, "删除「${title.text}」？", "", "删除", true) {
                            Items.deleteMine(editingId!!)
                            toast(a, "已删除"); close()
                        }
                    }
                }, 6)
            }

            // Suggestions run only for brand-new items; edits and copies already have a date and
            // time.
            title.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, st: Int, cnt: Int, aft: Int) {}
                override fun onTextChanged(s: CharSequence?, st: Int, bef: Int, cnt: Int) {
                    if (key == null && copyOf == null) suggest()
                }
                override fun afterTextChanged(s: Editable?) {}
            })
            if (key == null && copyOf == null) {
                title.requestFocus(); Dialogs.showKeyboard(title)
            }
        }
    }

    // 构建小块

    /** 新建时默认发到自己所在的班，再后台拉取自己管理的班级 */
    private fun rcInit() {
        // Without a current class the target list stays empty, which save still treats as a plain
        // post.
        Store.cls?.let { rcCids = mutableListOf(it.str("id")); rcNames = mutableListOf(it.str("name")) }
        paintRc()
        Bg.load({
            // A reply that isn't an array becomes an empty list, so the class picker stays hidden.
            val all = Api.rpc("manage_classes") as? JSONArray ?: return@load emptyList<JSONObject>()
            all.objs().filter { c -> c.str("kind") != "staff" }   /* 去掉教工班 */
        }) { cs, _ ->
            if (cs != null) { rcCls = cs; paintRc() }
        }
    }
    private fun paintRc() {
        val box = rcBox ?: return
        box.removeAllViews()
        // The "发到" row appears only when the user manages more than one class.
        if (rcCls.size > 1) {
            box.addView(label("发到"))
            val row = ctx.row()
            val n = rcNames
            // For example, names [A, B, C, D] give "A、B、C 等".
            val cNames = n.take(3).joinToString("、") + if (n.size > 3) " 等" else ""
            val s = if (rcCids.size > 1) "${rcCids.size} 个班：$cNames" else n.firstOrNull() ?: "本班"
            row.addView(ctx.text(s, 14.5f, C.text, SEMI).apply {
                press(C.card, 12, C.line)
                pad(14, 11)
                tap { pickClasses() }
            }, LinearLayout.LayoutParams(0, -2, 1f))
            row.addView(ctx.soft("选几个班 ›") { pickClasses() }, LinearLayout.LayoutParams(-2, -2)
                .apply { leftMargin = dp(8) })
            box.addView(row)
        }
        box.addView(label("发给"))
        box.addView(Seg(ctx, listOf("全班", "只发班委", "指定的人"), rcAud) { pick ->
            rcAud = pick
            // Choosing "指定的人" with nobody picked opens the picker, and pickPeople repaints when it
            // is done.
            if (pick == 2 && rcUids.isEmpty()) pickPeople() else paintRc()
            paintPreview()
        })
        // Lists at most six names, then adds "等".
        if (rcAud == 2) add(box, ctx.text(
            if (rcUids.isEmpty()) "还没选人 · 点这里选"
            else "已选 ${rcUids.size} 人：${rcUnames.take(6).joinToString("、")}${if (rcUnames.size > 6) " 等" else ""} · 改",
            13.5f, C.accent, SEMI).apply { pad(2, 8); tap { pickPeople() } }, 4)
        if (rcAud > 0) add(box, ctx.text(
            if (rcAud == 1) "只有班委（和老师）看得到，提醒也只发给他们" else "只有选中的人（和老师、你自己）看得到，别的同学看不到这条",
            12.5f, C.sub), 4)
    }

    /** 选班：一次发到几个班 */
    private fun pickClasses() {
        if (rcCls.isEmpty()) { toast(a, "没拿到你管理的班级"); return }
        // Labels look like "name · dept（班委）"; dept and the 班委 mark appear only when present.
        val labels = rcCls.map { c -> c.str("name") + (if (c.str("dept") != "") " · " + c.str("dept") else "") + if (c.str("role") == "monitor") "（班委）" else "" }
        // Classes already chosen start out checked.
        val picked = BooleanArray(rcCls.size) { i -> rcCids.contains(rcCls[i].str("id")) }
        AlertDialog.Builder(ctx)
            .setTitle("发到哪几个班")
            .setMultiChoiceItems(labels.toTypedArray(), picked) { _, i, on -> picked[i] = on }
            .setPositiveButton("确定") { _, _ ->
                val ids = rcCls.filterIndexed { i, _ -> picked[i] }
                // An empty pick leaves the previous selection as it was.
                if (ids.isEmpty()) { toast(a, "至少选一个班"); return@setPositiveButton }
                rcCids = ids.map { it.str("id") }.toMutableList(); rcNames = ids.map { it.str("name") }.toMutableList()
                rcUids = emptyList(); rcUnames = emptyList()   /* 换了班，选过的人就作废 */
                paintRc(); paintPreview()
            }
            .setNeutralButton("全选") { _, _ ->
                rcCids = rcCls.map { it.str("id") }.toMutableList(); rcNames = rcCls.map { it.str("name") }.toMutableList()
                rcUids = emptyList(); rcUnames = emptyList(); paintRc(); paintPreview()
            }
            .setNegativeButton("取消", null).show()
    }

    /** 选人：按所选班级拉名单，多选要发给谁 */
    private fun pickPeople() {
        toast(a, "正在加载名单…")
        Bg.load({
            // Asks for candidates across every chosen class at once.
            val r = Api.rpc("class_pick_people", jsonOf("cids" to JSONArray(rcCids)))
            (r as? JSONArray)?.objs() ?: emptyList<JSONObject>()
        }) { rows, e ->
            if (rows == null) {
                // Errors matching these markers get a fixed message; any other error shows its own
                // text.
                val msg = if (java.util.regex.Pattern.compile("class_pick_people|PGRST202|Could not find").matcher(e?.message.orEmpty()).find())
                    "数据库还没执行 7.3 的 SQL，现在只能发给全班" else e?.message ?: "加载失败"
                // Falls back to the whole class so the audience never stays on an empty people
                // list.
                toast(a, msg); rcAud = 0; paintRc(); return@load
            }
            if (rows.isEmpty()) { toast(a, "你在这些班里不能定向发送"); rcAud = 0; paintRc(); return@load }
            /* 摊平成一张名单；多个班时才带上班名 */
            data class Psn(val id: String, val label: String, val full: String)
            // Flattens the per-class groups; each entry uses the person's name, or the account
            // when the name is empty.
            val people = rows.flatMap { g -> (g.optJSONArray("people")?.objs() ?: emptyList()).map { p ->
                val who = p.str("name").ifEmpty { p.str("account") }
                // The class name is appended only when more than one group came back, e.g. "Li（班委）
                // · Class 2".
                Psn(p.str("id"), who + (if (p.str("role") == "monitor") "（班委）" else "") + (if (rows.size > 1) " · " + g.str("cname") else ""), p.str("name"))
            } }
            val picked = BooleanArray(people.size) { i -> rcUids.contains(people[i].id) }
            AlertDialog.Builder(ctx)
                .setTitle("发给谁")
                .setMultiChoiceItems(people.map { it.label }.toTypedArray(), picked) { _, i, on -> picked[i] = on }
                .setPositiveButton("确定") { _, _ ->
                    val ids = people.filterIndexed { i, _ -> picked[i] }.distinctBy { it.id }
                    // An empty pick keeps any earlier choice and resets the audience only when
                    // nothing had been chosen before.
                    if (ids.isEmpty()) { toast(a, "至少选一个人"); if (rcUids.isEmpty()) rcAud = 0 }
                    else { rcUids = ids.map { it.id }; rcUnames = ids.map { it.full } }
                    paintRc(); paintPreview()
                }
                .setNegativeButton("取消") { _, _ -> if (rcUids.isEmpty()) { rcAud = 0; paintRc() } }.show()
        }
    }

    /** 类型换了就换提示：标题 / 说明 / 地点 / 要准备的占位和日期标题。只改占位与文案，不动已填的字。 */
    private fun classHints() {
        // summary, place and prep exist only in class mode, so this guard keeps lateinit access
        // safe elsewhere.
        if (!classMode) return
        val m = currentType()
        title.hint = m.titleHint; summary.hint = m.summaryHint
        place.hint = m.placeHint; prep.hint = m.prepHint
        // For example, the 作业 template gives "截止日期和时间"; the 通知 template has no prefix.
        dayLabel?.text = if (m.whenPrefix != "") m.whenPrefix + "日期和时间" else "日期和时间"
    }
    /* 预览同学们看到的样子 */
    internal fun paintPreview() {
        val box = pv ?: return
        box.removeAllViews()
        val m = currentType()
        val bg = C.type(m.type)
        // A missing date always counts as unsure, matching the toggle's note about automatic
        // marking.
        val unsure = fUnsure || fDay == ""
        val head = ctx.row()
        head.addView(ctx.chip(typeName(m.type), bg, C.alpha(bg, .14f), 12f))
        // For example, two classes with three chosen people show "🎯 2 个班 · 3 人".
        if (rcCids.size > 1 || rcAud > 0) head.addView(ctx.text(
            "🎯 " + listOf(if (rcCids.size > 1) "${rcCids.size} 个班" else null,
                if (rcAud == 1) "班委" else if (rcAud == 2) "${rcUids.size} 人" else null).filterNotNull().joinToString(" · "),
            11.5f, C.accent, SEMI).apply { pad(6, 0) })
        if (fPopup) head.addView(ctx.text("📣 弹窗提醒", 11.5f, C.red, SEMI).apply { pad(6, 0) })
        // The weighted empty view pushes the date text to the right edge.
        head.addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f))
        // For example, prefix "截止" with fTime "18:00" gives "截止 " + T.md(fDay) + " 18:00".
        head.addView(ctx.text(if (fDay == "") "时间待定" else (if (m.whenPrefix != "") m.whenPrefix + " " else "") + T.md(fDay) + (if (fTime != "") " " + fTime else ""),
            12.5f, C.sub))
        box.addView(head)
        val t = title.text.toString().trim()
        // An empty title shows the template hint in the muted color.
        add(box, ctx.text((if (unsure) "⚠ " else "") + (if (t != "") t else m.titleHint),
            16f, if (t != "") C.text else C.mutedText, BOLD), 6)
        summary.text.toString().trim().ifEmpty { null }?.let { add(box, ctx.text(it, 13.5f, C.sub), 3) }
        val peek = listOfNotNull(
            place.text.toString().trim().ifEmpty { null }?.let { "📍 $it" },
            prep.text.toString().trim().ifEmpty { null }?.let { "🎒 $it" })
        if (peek.isNotEmpty()) add(box, ctx.text(peek.joinToString("　"), 13.5f, C.sub), 3)
        if (unsure) add(box, ctx.text("⚠ 信息不完整，建议去群里核实" + (if (fDay == "") "（没填日期会自动标上）" else ""), 12.5f, C.red), 6)
    }

    private class TypeTemplate(
        val type: String, val icon: String, val titleHint: String, val summaryHint: String,
        val whenPrefix: String, val placeHint: String, val prepHint: String,
    )
    private val templates = listOf(
        TypeTemplate("作业", "📝", "科目，比如：高等数学", "要做什么、交到哪，比如：第三章习题 1-15，交到学习通", "截止", "可不填", "比如：打印纸质版"),
        TypeTemplate("会议", "👥", "会议名称，比如：班委例会", "议题、要谁参加", "开始", "比如：A201", "比如：笔记本、笔"),
        TypeTemplate("活动", "🎉", "活动名称，比如：运动会报名", "活动内容、怎么报名、注意事项", "开始", "比如：东区操场", "比如：学生证"),
        TypeTemplate("通知", "📢", "通知标题，比如：周五停课", "通知的具体内容", "", "可不填", "可不填"),
    )
    /**
     * Falls back to the first template when fType is outside TYPES or its type has no template.
     */
    private fun currentType(): TypeTemplate = templates.firstOrNull { it.type == Items.TYPES.getOrNull(fType) } ?: templates[0]

    private fun label(t: String, opt: Boolean = false): View = ctx.row().apply {
        pad(2, 18, 2, 8)
        addView(ctx.text(t, 13.5f, C.text, SEMI))
        if (opt) addView(ctx.text("选填", 11.5f, C.mutedText).apply { pad(6, 0) })
    }

    // 日期快捷 + 下次课 + 日期 / 时间

    private fun paintDay() {
        // Redraws the preview first so that date changes show in it as well.
        paintPreview()
        dayBox.removeAllViews()
        /* 今天 / 明天 / 后天 / 不定 */
        val dates = ctx.row()
        val t = T.todayKey()
        // "不定" maps to the empty day; a chip is highlighted when fDay equals its value.
        listOf("今天" to t, "明天" to T.addDays(t, 1), "后天" to T.addDays(t, 2), "不定" to "")
            .forEach { (lab, v) ->
                val on = fDay == v
                dates.addView(ctx.text(lab, 13.5f, if (on) C.accent else C.sub, SEMI).apply {
                    gravity = Gravity.CENTER
                    bg(if (on) C.selected else C.mutedBg, 12,
                        if (on) C.accent else 0)
                    pad(0, 8)
                    tap {
                        fDay = v
                        if (v == "") fTime = ""
                        paintDay()
                    }
                }, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dp(8) })
            }
        dayBox.addView(dates)
        /* 标题认出课程时，给出下次课前的选项 */
        val curC = Courses.nextChoices(if (::title.isInitialized) title.text.toString() else "")
        if (curC.isNotEmpty()) {
            val nh = HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false; margins(0, 10, 0, 0) }
            val coRow = ctx.row()
            curC.forEach { c ->
                val sel = fDay == c.day && fTime == c.time
                coRow.addView(ctx.text("📚 下次${c.name.take(8)}课前 · ${c.text}", 13f, if (sel) C.accent else C.text, SEMI).apply {
                    bg(if (sel) C.selected else C.card, 12, if (sel) C.accent else C.line)
                    pad(12, 8)
                    tap {
                        fDay = c.day; fTime = c.time
                        /* 班级模式下选了课前，类型切回第一种 */
                        if (classMode) { typeSeg?.let { seg -> fType = 0; seg.pick(0) } }
                        paintDay()
                    }
                }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(8) })
            }
            nh.addView(coRow); dayBox.addView(nh)
        }
        /* 日期、时间按钮；只选时间时日期补成今天 */
        val row = ctx.row().apply { margins(0, 10, 0, 0) }
        row.addView(ctx.text(if (fDay == "") "📅 选日期" else "📅 ${T.md(fDay)} ${T.wk(fDay)}", 15f, C.text, SEMI).apply {
            press(C.card, 12, C.line)
            pad(14, 11)
            tap { Dialogs.pickDate(ctx, fDay) { v -> fDay = v; paintDay() } }
        }, LinearLayout.LayoutParams(0, -2, 1.3f))
        row.addView(ctx.text(if (fTime == "") "🕐 全天" else "🕐 $fTime", 15f, C.text, SEMI).apply {
            press(C.card, 12, C.line)
            pad(14, 11)
            // Picking a time with no date set fills in today, so a time never stands without a
            // date.
            tap { Dialogs.pickTime(ctx, fTime) { v -> fTime = v; if (fDay == "") fDay = T.todayKey(); paintDay() } }
        }, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(8) })
        // The clear button appears only when a time is set.
        if (fTime != "") row.addView(ctx.text("✕", 14f, C.sub).apply {
            gravity = Gravity.CENTER; pad(10, 11)
            tap { fTime = ""; paintDay() }
        })
        dayBox.addView(row)
    }

    // 从标题里认日期、时间、地点

    internal fun suggest() {
        val subj = title.text.toString()
        /* 认出的课程变了，下次课的选项跟着变 */
        val match = Courses.match(subj)
        // Only a change in the matched course rebuilds the date box, including its next-class
        // chips.
        if (match != lastMatch) { lastMatch = match; paintDay() }
        val g = Items.withLesson(Memo.quick(subj), subj)
        val tDay = g.day
        // Hides the hint when the title shows no date or time, or when the recognized values
        // already equal the current ones.
        if ((Memo.findDate(subj, T.today()) == null && Memo.findTime(subj) == null &&
                    tDay == "") || (tDay == fDay && g.time == fTime)) {
            guess.visibility = View.GONE; return
        }
        /* 先只展示，点了才填入 */
        guess.visibility = View.VISIBLE
        // For example, day and time recognized with a place give the day name, a space, the time,
        // then " · 📍" and the place.
        val when0 = (if (tDay != "") T.dayName(tDay) + " " else "") + g.time +
                (if (g.place != "") " · 📍" + g.place else "")
        guess.text = "✨ 认出了：$when0  点这里填入"
        guess.setOnClickListener {
            fDay = tDay; fTime = g.time
            // A recognized place goes in only when the place field is blank.
            if (g.place != "" && place.text.isBlank()) place.setText(g.place)
            /* 认出是作业就把类型切成作业 */
            if (g.homework) { fHw = true; fKind = "作业"; kindSeg?.pick(1) }
            // Replaces the title with the recognized subject and puts the cursor at the end.
            title.setText(g.subject); title.setSelection(title.text!!.length)
            guess.visibility = View.GONE; paintDay()
        }
    }

    // 保存

    /** 换成全屏备忘录：已写的字先保存，再打开备忘录页 */
    private fun toNote() {
        val t = title.text.toString().trim(); val bd = note.text.toString().trim(); val lt = listIn.text.toString().trim()
        // With nothing typed, it opens the note page straight away without saving.
        if (t.isEmpty() && bd.isEmpty() && lt.isEmpty()) { close(); a.push(NotePage(a, editingId, fKind)); return }
        // For example, a note whose first non-blank line is "买菜" gives the title "买菜", cut to 60
        // characters.
        if (t.isEmpty()) title.setText((bd.lines() + lt.lines()).firstOrNull { line -> line.isNotBlank() }.orEmpty().trim().take(60))   /* 没标题就拿第一行非空文字 */
        save(thenNote = true)
    }

    private fun save(thenNote: Boolean = false) {
        if (busy) return
        var subj = title.text.toString().trim()
        // An empty title stops the save before any path runs.
        if (subj.isEmpty()) { toast(a, "写一下是什么事"); title.requestFocus(); return }
        Dialogs.hideKeyboard(title)

        /* 新建班级事项：发到多个班或限定收件人时，走 sendMany */
        if (classMode && key == null) {
            /* 只发本班全班时走下面的普通发布 */
            val plain = rcCids.size <= 1 && rcAud <= 0 && (rcCids.isEmpty() || rcCids[0] == Store.cls?.str("id"))
            if (!plain) {
                // A people audience with nobody picked opens the picker instead of sending.
                if (rcAud == 2 && rcUids.isEmpty()) { pickPeople(); return }
                busy = true
                val aud = when (rcAud) {
                    1 -> jsonOf("kind" to "staff"); 2 -> jsonOf("kind" to "people", "uids" to JSONArray(rcUids)); else -> jsonOf("kind" to "all") }
                // Copies the popup flag and class ids before the background work so later edits
                // can't change them mid-send.
                val pp = fPopup
                val cids = rcCids.toList()
                var popFail = 0
                Bg.load({
                    val r = Items.sendMany(cids, Items.TYPES[fType], subj, summary.text.toString(), fDay, fTime,
                        place.text.toString(), prep.text.toString(), fUnsure, aud)
                    /* 弹窗提醒设置失败不影响发布 */
                    if (pp) for (x in (r.optJSONArray("items")?.objs() ?: emptyList())) {
                        // Each failure is counted on its own, so one class failing to set a
                        // popup neither stops the rest nor turns the send into an error.
                        try { Popup.set(x.str("cid"), x.opt("id").toString(), true) } catch (e: Exception) { popFail++ }
                    }
                    r
                }) { r, e ->
                    busy = false
                    if (r == null) { toast(a, e?.message ?: "发布失败"); return@load }
                    // The count of returned items is reported as the number of classes sent to.
                    val sent = r.optJSONArray("items")?.length() ?: 0
                    val skipped = r.optJSONArray("skipped")?.objs() ?: emptyList()
                    val who = when (rcAud) { 1 -> "班委"; 2 -> "选中的 ${rcUids.size} 人"; else -> "全班" }
                    val pn = if (popFail > 0) "；$popFail 个班弹窗提醒没开上" else ""
                    // Skipped classes are listed with their reasons in a dialog, and the page
                    // closes when it is dismissed.
                    if (skipped.isEmpty()) { toast(a, "已发到 $sent 个班（发给$who）$pn"); close() }
                    else Dialogs.confirm(ctx, "已发到 $sent 个班$pn",
                        "这些班没发：\n" + skipped.joinToString("\n") { o -> "· " + o.str("name").ifEmpty { "某个班" } + "：" + o.str("why") },
                        "知道了", false, null) { close() }
                }
                return
            }
        }

        /* 发布到本班，或修改已发布的班级事项 */
        if (classMode) {
            busy = true
            // For a new post editId is null, so publish creates the item.
            val editId = key?.let { Items.find(it) }?.id
            val pp = fPopup
            var popErr = ""
            Bg.load({
                val id = Items.publish(editId, Items.TYPES[fType], subj, summary.text.toString(),
                    fDay, fTime, place.text.toString(), prep.text.toString(), fUnsure)
                /* 弹窗状态改了才去设置 */
                if (id != null && pp != popup0) {
                    try { Popup.set(Store.cls!!.str("id"), id, pp) }
                    catch (e: Exception) { popErr = if (java.util.regex.Pattern.compile("popup_set|PGRST202|Could not find", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(e.message.orEmpty()).find()) "弹窗提醒没开上：数据库还没执行 5.9.2 的 SQL" else "弹窗提醒没开上：${e.message}" }
                }
            }) { _, e ->
                busy = false
                if (e != null) { toast(a, e.message ?: "保存失败"); return@load }
                // The added text reports a popup error, or says a popup was newly turned on.
                toast(a, (if (editId == null) "已发布，全班都能看到" else "已保存") + (when {
                    popErr != "" -> "；$popErr"
                    pp && !popup0 -> "，大家打开时会弹窗提醒"
                    else -> "" }))
                close()
            }
            return
        }

        /* 识别提示还在、也没选时间：按标题认出的时间保存 */
        if (guess.visibility == View.VISIBLE && fTime == "") {
            val g2 = Items.withLesson(Memo.quick(subj), subj)
            // Day, time and subject change only when a time was recognized.
            if (g2.time != "") { fDay = g2.day; fTime = g2.time; subj = g2.subject }
        }
        // New items get a fresh local id; event_time stays empty when there is no date.
        val item = jsonOf(
            "id" to (editingId ?: Local.id("p")),
            "subject" to subj,
            "event_time" to if (fDay == "") "" else When(fDay, fTime).toString(),
            "location" to place.text.toString().trim(),
            "note" to note.text.toString().trim(),
        )
        item.put("kind", fKind)
        item.put("local", fLocal)
        /* 从别的事项复制来：记下来源，原事项收进「不再显示」 */
        if (copyOf != null && editingId == null) { item.put("from", copyOf); Items.setMark(copyOf, jsonOf("hidden" to true)) }
        // done is set only on new items, so saving an edit leaves its done state alone.
        if (editingId == null) item.put("done", false)
        /* 清单区空着、备注像清单时，把备注拎成清单 */
        var listTxt = listIn.text.toString()
        // For example, a note that looks like a list and an empty list box move the note text into
        // the list and clear the note.
        if (listTxt.isBlank() && MemoCore.looksLikeList(item.str("note"))) {
            listTxt = item.str("note"); item.put("note", "")
        }
        // The edited record's current list entries are passed to listFromText together with the
        // text.
        val keep = editingId?.let { Items.mineRecord(it)?.let { o -> MemoCore.listOf(o) } } ?: emptyList()
        val lt = MemoCore.listFromText(listTxt, keep)
        if (lt.isNotEmpty()) item.put("list", MemoCore.toJson(lt))
        else if (editingId != null) item.put("list", JSONArray())   /* 编辑时清空清单也要保存 */
        item.put("rep", fRep); item.put("pin", fPin)
        if (fRep != "" && item.str("event_time") == "") item.put("event_time", T.todayKey())  /* 选了重复却没日期：从今天开始 */
        Items.saveMine(item)
        // Closes first, then opens the note page on the id just saved.
        if (thenNote) { close(); a.push(NotePage(a, item.str("id"))) }
        else { toast(a, if (editingId != null) "已保存" else "记好了 ✓"); close() }
    }
}
