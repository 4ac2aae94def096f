/*
 * Shows and edits one day's private diary entry, keyed by a day string. The page keeps that day's
 * loaded entry in memory and marks it dirty on each change. Changes are written to Diary after a
 * short debounce, or straight away for mood, weather and photo edits and when the page hides, goes
 * back or switches day. render rebuilds the whole body from the cached entry each time. go and the
 * delete action clear that cache so the next render reads from storage.
 */
package com.brivovex.classcalendar.ui

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Diary
import com.brivovex.classcalendar.core.Local
import com.brivovex.classcalendar.core.T

/**
 * 手帐页 (DiaryPage)
 *
 * 私人日记功能
 */
class DiaryPage(a: Main) : Page(a) {

    /**
     * The day currently on screen; go changes it, and the photo picker compares against it to see
     * whether the user moved away while loading.
     */
    private var day: String = T.todayKey()
    /**
     * The loaded entry for day, or null when it must be re-read; render fills it and every edit
     * mutates this object in place.
     */
    private var e: Diary.Entry? = null
    /**
     * True while the entry has changes not yet written; a failed save leaves it true so a later
     * flush retries.
     */
    private var dirty = false
    private var stateTv: TextView? = null
    /**
     * Points at the editor built by the latest render, so flush reads the newest typed text
     * instead of the stale ent.text.
     */
    private var editor: EditText? = null
    private lateinit var body: LinearLayout
    /**
     * A single Runnable instance so markDirty can cancel the pending save by reference before
     * posting a new one.
     */
    private val saver = Runnable { flush() }

    override val autoRender = false

    /**
     * 构建手帐界面
     */
    override fun build(): View {
        return scaffold("个人日记") {
            body = it
        }
    }

    /**
     * 隐藏时保存
     */
    override fun onHide() {
        flush()
    }

    /**
     * 返回时保存
     */
    override fun onBack(): Boolean {
        flush()
        return false
    }

    /**
     * 保存当前内容到本地
     */
    private fun flush() {
        // Nothing to save before the first render has loaded an entry, or when nothing changed
        // since the last save.
        val ent = e ?: return
        if (!dirty) return

        // 从编辑器获取最新内容
        val newText = editor?.text?.toString() ?: ent.text
        ent.text = newText

        try {
            Diary.save(ent)
            // Cleared only after a successful save; on an exception the message is shown and the
            // entry stays dirty.
            dirty = false
            stateTv?.text = "内容已保存"
        } catch (ex: Exception) {
            stateTv?.text = ex.message
        }
    }

    /**
     * 标记为已修改，延迟自动保存
     */
    private fun markDirty() {
        dirty = true
        stateTv?.text = "正在记录…"
        // Debounce: typing "abc" quickly cancels the two earlier posts, so one save runs 800 ms
        // after the last keystroke.
        Bg.main.removeCallbacks(saver)
        Bg.main.postDelayed(saver, 800)
    }

    /**
     * 跳转到指定日期
     */
    private fun go(d: String) {
        // Save the old day before switching, because clearing e afterwards would drop its unsaved
        // edits.
        flush()
        day = d
        e = null
        render()
    }

    /**
     * 渲染界面内容
     */
    override fun render() {
        // 确保界面已构建
        view
        keepScroll(body)
        toolHead(body, "只属于你的，一页校园日常", "记录小事、收藏照片，让每一天都有自己的温度。")

        // 读取当天日记
        e = try {
            // Reuse the cached entry across re-renders so in-memory edits survive; a read failure
            // shows an error and stops building the page.
            e ?: Diary.read(day)
        } catch (ex: Exception) {
            err(body, ex); return
        }
        val ent = e!!

        // 日期选择行
        body.addView(ctx.row().apply {
            margins(0, 14, 0, 0)
            addView(ctx.text("‹", 22f, C.text).apply {
                gravity = Gravity.CENTER
                press(C.card, 12, C.line)
                tap { go(T.addDays(day, -1)) }
            }, LinearLayout.LayoutParams(dp(40), dp(40)))
            addView(ctx.text(T.md(day) + " " + T.wk(day) + "（" + T.dayName(day) + "）", 16f, C.text, BOLD).apply {
                gravity = Gravity.CENTER
                tap { Dialogs.pickDate(ctx, day) { go(it) } }
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(ctx.text("›", 22f, C.text).apply {
                gravity = Gravity.CENTER
                press(C.card, 12, C.line)
                tap { go(T.addDays(day, 1)) }
            }, LinearLayout.LayoutParams(dp(40), dp(40)))
        })

        // 心情选择
        body.addView(HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false
            margins(0, 12, 0, 0)
            addView(ctx.row().apply {
                for (mood in Diary.MOODS) {
                    addView(ctx.text(mood.emoji + " " + mood.label, 13.5f,
                        if (ent.mood == mood.key) Color.WHITE else C.text, SEMI).apply {
                        pad(12, 7)
                        bg(if (ent.mood == mood.key) C.accent else C.card, 16,
                            if (ent.mood == mood.key) Color.TRANSPARENT else C.line)
                        tap {
                            // Tapping the selected mood clears it to an empty key; tapping another
                            // mood replaces it.
                            ent.mood = if (ent.mood == mood.key) "" else mood.key
                            // markDirty sets the flag so the immediate flush actually writes; the
                            // debounced saver that fires later finds dirty false and does nothing.
                            markDirty()
                            flush()
                            render()
                        }
                    }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(8) })
                }
            })
        })

        // 日记编辑卡片
        ctx.card(16, 20).apply {
            margins(0, 12, 0, 0)
            // 天气
            addView(ctx.row().apply {
                addView(ctx.text(
                    (if (ent.city.isEmpty()) "我的手帐" else ent.city) +
                            if (ent.temp.isNotEmpty()) " · ${ent.temp}℃" else "",
                    13f, C.sub
                ), LinearLayout.LayoutParams(0, -2, 1f))
                addView(ctx.text("记录天气", 13f, C.accent, SEMI).apply {
                    tap {
                        Dialogs.prompt(ctx, "城市（选填）", ent.city, "你所在的城市") { c ->
                            Dialogs.prompt(ctx, "气温 ℃（选填）", ent.temp, "比如：22") { t ->
                                ent.city = c
                                // Keeps only digits, minus and dot, so input "-3℃" is stored as
                                // "-3".
                                ent.temp = t.filter { it.isDigit() || it == '-' || it == '.' }
                                markDirty()
                                flush()
                                render()
                            }
                        }
                    }
                })
            })

            // 日记编辑器
            val editText = EditText(ctx).apply {
                // The text is set before the listener is attached, so filling the editor on each
                // render does not mark the entry dirty.
                setText(ent.text)
                hint = "今天有什么想记住的？哪怕是一件很小的事…"
                setTextColor(C.text)
                setHintTextColor(C.mutedText)
                textSize = 16f
                background = null
                gravity = Gravity.TOP
                minLines = 8
                setLineSpacing(0f, 1.45f)
                inputType = android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                        android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable?) {
                        markDirty()
                    }
                })
                editor = this
            }
            add(editText, 8)

            // 照片展示
            if (ent.photos.isNotEmpty()) {
                add(HorizontalScrollView(ctx).apply {
                    isHorizontalScrollBarEnabled = false
                    addView(ctx.row().apply {
                        for (p in ent.photos) {
                            addView(ImageView(ctx).apply {
                                scaleType = ImageView.ScaleType.CENTER_CROP
                                bg(C.mutedBg, 12)
                                clipToOutline = true
                                // An empty data string gets no image and no preview on tap, only
                                // the muted background.
                                if (p.data.isNotEmpty()) Media.show(this, p.data, 400)
                                setOnClickListener { if (p.data.isNotEmpty()) Media.preview(a, p.data) }
                                setOnLongClickListener {
                                    Dialogs.confirm(ctx, "移除这张照片？", "", "移除", true) {
                                        // Removes this exact photo object from the list; the entry
                                        // is then saved and the row rebuilt.
                                        ent.photos.remove(p)
                                        markDirty()
                                        flush()
                                        render()
                                    }
                                    true
                                }
                            }, LinearLayout.LayoutParams(dp(110), dp(110)).apply { rightMargin = dp(8) })
                        }
                    })
                }, 10)
            }

            // 按钮行
            addView(ctx.row().apply {
                margins(0, 10, 0, 0)
                addView(ctx.soft("＋ 添加照片") {
                    // At most 12 photos per day; the check runs before the picker opens.
                    if (ent.photos.size >= 12) {
                        a.toast("每天最多 12 张照片")
                        return@soft
                    }
                    // Captures the day at pick time, because loading runs in the background and
                    // the user may switch day before the callback runs.
                    val pickDay = day
                    Media.pickImages(a, false) { uris ->
                        val uri = uris.firstOrNull() ?: return@pickImages
                        Bg.load({
                            Media.dataUrl(ctx, uri)
                        }) { url, ex ->
                            if (url == null) {
                                a.toast(ex?.message ?: "照片读取失败")
                            } else if (day != pickDay) {
                                // The page moved to another day while the photo loaded; add it to
                                // the stored entry of the day it was picked for.
                                try {
                                    // Reads and saves the other day's entry directly, leaving the
                                    // entry currently on screen and its dirty state untouched.
                                    val old = Diary.read(pickDay)
                                    old.photos.add(Diary.Photo(Local.id("photo"), "日记照片", url))
                                    Diary.save(old)
                                } catch (ex2: Exception) {
                                    a.toast(ex2.message ?: "照片读取失败")
                                }
                            } else {
                                // Falls back to the captured ent if e was cleared meanwhile;
                                // copying the editor text first keeps unsaved typing when render
                                // rebuilds the editor from cur.text.
                                val cur = e ?: ent
                                cur.text = editor?.text?.toString() ?: cur.text
                                cur.photos.add(Diary.Photo(Local.id("photo"), "日记照片", url))
                                markDirty()
                                flush()
                                render()
                            }
                        }
                    }
                })
                addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f))
                // A non-empty updated value is taken to mean the entry has been saved before.
                stateTv = ctx.text(
                    if (ent.updated.isNotEmpty()) "内容已保存" else "给今天留下一点记录",
                    12.5f, C.sub
                ).also { addView(it) }
            })
        }.also { body.addView(it) }

        // 删除按钮
        if (ent.updated.isNotEmpty()) {
            body.add(ctx.text("删除这一天", 13f, C.red).apply {
                gravity = Gravity.END
                tap {
                    Dialogs.confirm(ctx, "删除 " + day + " 的日记？", "日记、心情和照片都会删掉。", "删除", true) {
                        // Dirty is cleared first so a pending debounced save or the flush in go
                        // cannot write the deleted entry back.
                        dirty = false
                        Diary.remove(day)
                        // Clearing the cache makes render read the day again from storage after
                        // the removal.
                        e = null
                        render()
                    }
                }
            }, 8)
        }

        // 历史日记列表
        val hist = Diary.history().filter { h -> h.first != day }
        body.addView(ctx.section("翻翻以前的日子", "${hist.size} 天"))
        if (hist.isEmpty()) {
            body.addView(ctx.text("写下第一句话，从今天开始留住生活。", 13.5f, C.sub).apply {
                bg(C.card, 14, C.line)
                pad(14, 14)
            })
        } else {
            body.addView(ctx.card(4, 18).apply {
                var i = 0
                // Shows at most 60 past days; the count in the section header is still the full
                // filtered size.
                for ((histDay, moodText, photoCount) in hist.take(60)) {
                    // Adds a divider before every row except the first.
                    if (i++ > 0) addView(ctx.hline())
                    // The first two characters of moodText are used as the row icon and the rest
                    // as its subtitle, with a photo count added when it is above zero.
                    addView(ctx.cell(
                        moodText.take(2).trim(),
                        T.md(histDay) + " " + T.wk(histDay),
                        moodText.drop(2).trim() + if (photoCount > 0) " · $photoCount 张照片" else ""
                    ) { go(histDay) })
                }
            })
        }

        body.add(ctx.text(
            "正文加密保存在这台手机上，不会上传。照片长按可以移除。",
            12f, C.mutedText
        ), 12)
    }
}
