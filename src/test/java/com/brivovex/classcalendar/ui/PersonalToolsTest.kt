/*
 * Opens each personal tool from the tools tab of Main and checks its page against the core store
 * behind it. tool() signs up, saves any seed items before launch so the page sees them, and opens
 * the named tool. pickImage() answers the image picker with a red PNG served from a registered
 * content uri. images() and drawableName() show which drawable resource a page displays, and the
 * farm and mascot tests depend on that. Assertions compare what is on screen with values read back
 * from Tools, Diary, ErrBook, Words, Farm, Oracle, Items and Kv.
 */
package com.brivovex.classcalendar.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import com.brivovex.classcalendar.AppTest
import com.brivovex.classcalendar.R
import com.brivovex.classcalendar.core.Diary
import com.brivovex.classcalendar.core.ErrBook
import com.brivovex.classcalendar.core.Farm
import com.brivovex.classcalendar.core.Items
import com.brivovex.classcalendar.core.Kv
import com.brivovex.classcalendar.core.Oracle
import com.brivovex.classcalendar.core.T
import com.brivovex.classcalendar.core.Tools
import com.brivovex.classcalendar.core.Words
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.objs
import com.brivovex.classcalendar.core.str
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The personal tool pages (countdown, diary, error book, words, farm, fun, ledger, draw, oracle, ask and the mascot), each opened from the tools tab of Main. */
class PersonalToolsTest : AppTest() {

    /** The latest dialog's window. */
    private fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /** Signs up, adds [seed] as personal items, starts Main and opens the tool [name] from the tools tab. */
    private fun tool(name: String, vararg seed: JSONObject): Main {
        signUp()
        // Seed items are saved before launch so the opened tool already lists them.
        seed.forEach { Items.saveMine(it) }
        val a = launch()
        a.selectTab(3)
        click(a.tabArea, name)
        return a
    }

    /**
     * A personal homework item due today, not done.
     */
    private fun homework(id: String, title: String) =
        jsonOf("id" to id, "subject" to title, "kind" to "作业", "event_time" to T.todayKey(), "done" to false)

    /** Runs [open], which starts the image picker, and answers it with a small PNG. */
    private fun pickImage(a: Main, open: () -> Unit) {
        open()
        // peek leaves the request pending so it can be answered below; it must be an
        // ACTION_GET_CONTENT picker.
        val req = shadowOf(a).peekNextStartedActivityForResult()!!
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
        // A 40×30 all-red bitmap compressed to PNG bytes.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uri = Uri.parse("content://test.pictures/p1.png")
        // Makes openInputStream on this uri return the PNG bytes, as a gallery provider would.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { png.inputStream() }
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun images(v: View): List<ImageView> = when {
        v is ImageView -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { images(v.getChildAt(it)) }
        else -> emptyList()
    }
    /**
     * Maps the shown drawable back to its resource entry name; this needs a drawable built from a
     * resource id.
     */
    private fun drawableName(iv: ImageView) = app.resources.getResourceEntryName(shadowOf(iv.drawable).createdFromResId)

    @Test fun examCountdownShowsTheDaysLeft() {
        val a = tool("考试倒计时")
        click(top(a), "添加第一场考试")
        inputs(dialog())[0].setText("高数期末")
        click(dialog(), "保存")
        // One exam is stored with the subject entered.
        assertEquals("高数期末", Tools.exams().single().str("subject"))
        // A new exam is two weeks ahead unless another date is picked.
        assertTrue(shows(top(a), "最近的一场") && texts(top(a)).contains("14"))
        a.onBackPressed()
        // The tools tab shows the next exam with the days left.
        assertTrue(shows(a.tabArea, "高数期末 · 还剩 14 天"))
    }

    @Test fun examTodayLeadsAndPastExamsFoldAway() {
        signUp()
        // One exam three days ago and one today, so the page must lead with today's.
        Tools.saveExam(null, "期中数学", T.addDays(T.todayKey(), -3), "")
        Tools.saveExam(null, "英语听力", T.todayKey(), "A101")
        val a = launch()
        a.selectTab(3)
        click(a.tabArea, "考试倒计时")
        assertTrue(shows(top(a), "就是今天") && shows(top(a), "英语听力"))
        // Past exams stay folded until "展开" is clicked, and are then marked as taken.
        assertFalse(shows(top(a), "期中数学"))
        click(top(a), "展开")
        assertTrue(shows(top(a), "期中数学") && texts(top(a)).contains("已考"))
    }

    @Test fun diaryEntryIsStoredEncryptedAndReadBack() {
        val a = tool("个人日记")
        val day = T.todayKey()
        inputs(top(a)).single().setText("今天去图书馆借了三本书")
        // The mood button is stored as "happy", as the last assertion reads it.
        click(top(a), "开心")
        click(top(a), "记录天气")
        // Weather is asked in two dialogs, city and then temperature; the temperature is stored as
        // "22" without the unit.
        inputs(dialog()).single().setText("杭州"); click(dialog(), "确定")
        inputs(dialog()).single().setText("22℃"); click(dialog(), "确定")
        pickImage(a) { click(top(a), "添加照片") }
        waitFor("photo saved") { Diary.read(day).photos.size == 1 }
        // The stored page must not contain the plain text, which shows that the entry is kept
        // encrypted.
        assertFalse((Kv.get("personal_diary_page_$day") as String).contains("图书馆"))
        a.onBackPressed()
        // The tools tab notes that today's entry is written.
        assertTrue(shows(a.tabArea, "今天写过了"))
        click(a.tabArea, "个人日记")
        assertEquals("今天去图书馆借了三本书", inputs(top(a)).single().text.toString())
        assertTrue(shows(top(a), "杭州 · 22℃") && images(top(a)).any { it.drawable != null })
        val e = Diary.read(day)
        assertEquals(listOf("happy", "杭州", "22"), listOf(e.mood, e.city, e.temp))
    }

    @Test fun diaryWithoutItsKeyShowsTheErrorAndLeavesTheEntry() {
        val a = tool("个人日记")
        inputs(top(a)).single().setText("只给自己看")
        click(top(a), "平静")
        // Keeps the stored page so that it can be compared after the key is removed.
        val stored = Kv.get("personal_diary_page_${T.todayKey()}")
        a.onBackPressed()
        Kv.setQuiet("personal_diary_key", null)   // e.g. a restore that lost the key
        click(a.tabArea, "个人日记")
        assertTrue(shows(top(a), "找不到日记密钥，现有日记没有改动。"))
        // With the key missing, the page shows an error and no editor, so nothing can overwrite
        // the entry.
        assertTrue(inputs(top(a)).isEmpty())
        a.onBackPressed()
        // The stored entry is left exactly as it was.
        assertEquals(stored, Kv.get("personal_diary_page_${T.todayKey()}"))
    }

    @Test fun errorBookShelfTakesACardWithAnImage() {
        val a = tool("错题本")
        click(top(a), "新建一本错题本")
        inputs(dialog())[0].setText("线性代数")
        click(dialog(), "保存")
        // The shelf is named after the subject and says it is still waiting for a first question.
        assertTrue(shows(top(a), "线性代数错题本") && shows(top(a), "这本还等着第一道题"))
        click(top(a), "收录")
        // The card dialog has two fields, question and answer.
        val (question, answer) = inputs(dialog())
        question.setText("求矩阵 A 的秩"); answer.setText("2")
        pickImage(a) { click(dialog(), "图片") }
        // The picked image shows as a thumbnail in the dialog before saving.
        waitFor("thumbnail") { images(dialog()).isNotEmpty() }
        click(dialog(), "保存")
        val n = ErrBook.notes().single()
        assertEquals("线性代数", n.str("subject"))
        // The card's image is kept as a JPEG data URI under its image id.
        assertTrue(ErrBook.photo(n.getJSONArray("images").objs().single().str("id")).startsWith("data:image/jpeg;base64,"))
        assertTrue(shows(top(a), "求矩阵 A 的秩") && shows(top(a), "答案：2") && images(top(a)).single().drawable != null)
    }

    @Test fun wordMarkedKnownMovesToTheNextStage() {
        val a = tool("单词搭子")
        waitFor("word book loaded") { shows(top(a), "开始学新词") }
        // The word book loaded from the app holds 13 words.
        assertTrue(shows(top(a), "四级词汇 · 13 词"))
        click(top(a), "开始学新词")
        // The first word of the new-word session is the one on screen as card 1 of 13.
        val w = Words.session("new").first()
        assertTrue(shows(top(a), "1 / 13") && texts(top(a)).contains(w))
        assertEquals("新词", Words.meaning(w).stage)
        click(top(a), "查看释义")
        click(top(a), "记住了")
        // Marking it known moves it from the new stage to the learning stage and advances to card
        // 2.
        assertEquals("学习中", Words.meaning(w).stage)
        assertTrue(shows(top(a), "2 / 13"))
    }

    @Test fun feedingAPetChangesItsStageImage() {
        // Four homework items due today give the pet something to earn food from.
        val a = tool("云宠农场", *(1..4).map { homework("p_hw$it", "习题$it") }.toTypedArray())
        fun pet() = drawableName(images(top(a)).first())
        assertEquals("pet_cloud_0", pet())
        click(top(a), "喂一次")
        // With no food, feeding leaves level 1 and a toast says there is not enough.
        assertEquals(1, Farm.state().optInt("level"))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("养料不够啦"))
        // Ticking the homework listed on the farm earns food: 4 × 10, and 5 for three done in a day.
        for (i in 1..4) ((findAll(top(a), "习题$i").single().parent.parent as ViewGroup).getChildAt(0)).performClick()
        assertEquals(45, Farm.left())
        click(top(a), "一直喂到升级")
        // Feeding until level-up goes from 45 food to 5, so 40 is spent, and the pet's image moves
        // to stage 1.
        assertEquals(2, Farm.state().optInt("level"))
        assertEquals("pet_cloud_1", pet())
        assertEquals(5, Farm.left())
    }

    @Test fun funSwitchHidesTheFarmAndLevelsCountDoneWork() {
        val a = tool("等级与徽章", homework("p_hw1", "习题1"))
        // The level page starts at Lv.1 with 0 of 3 tasks done.
        assertTrue(shows(top(a), "Lv.1") && shows(top(a), "0 / 3"))
        a.onBackPressed()
        Items.toggleDone("p_hw1")
        click(a.tabArea, "等级与徽章")
        // One finished homework gives 1 of 3 and 10 experience.
        assertTrue(shows(top(a), "1 / 3") && shows(top(a), "经验 10"))
        a.onBackPressed()
        a.selectTab(4)
        click(a.tabArea, "趣味与效率")
        // The farm switch lives under the Me tab's fun settings; clicking it turns the farm off.
        click(top(a), "云宠农场")
        assertFalse(Farm.on())
        a.onBackPressed()
        a.selectTab(3)
        // With the farm off, its entry disappears from the tools tab.
        assertFalse(shows(a.tabArea, "云宠农场"))
    }

    @Test fun ledgerEntriesFillTheMonthsBars() {
        val a = tool("校园记账本")
        assertTrue(shows(top(a), "这个月还没记账"))
        // 30 and 10 add up to 40, so the bars read 30/40 = 75% and 10/40 = 25%.
        for ((money, cat) in listOf("30" to "餐饮", "10" to "交通")) {
            click(top(a), "记一笔")
            inputs(dialog())[0].setText(money)
            click(dialog(), cat)
            click(dialog(), "保存")
        }
        // Sorted, so the check does not depend on the order the book returns.
        assertEquals(listOf("交通", "餐饮"), Tools.book().map { it.str("category") }.sorted())
        assertTrue(shows(top(a), "¥ 40"))
        assertTrue(texts(top(a)).containsAll(listOf("¥30  75%", "¥10  25%")))
    }

    @Test fun drawPicksFromTheNamesGivenWithoutRepeats() {
        val a = tool("随机抽签")
        click(top(a), "填写名单")
        // Names are split on line breaks and on "、", giving 3.
        inputs(dialog()).single().setText("张三\n李四、王五")
        click(dialog(), "确定")
        assertTrue(shows(top(a), "名单 · 3 人"))
        // Each of the three draws must name the last picked entry, and the set check below shows
        // that no name came twice.
        repeat(3) {
            click(top(a), "开始抽签")
            idleFor(2000)   // the shuffle animation
            assertTrue(shows(top(a), "抽中了"))
            assertTrue(texts(top(a)).contains(Tools.drawPicked().last()))
        }
        assertEquals(setOf("张三", "李四", "王五"), Tools.drawPicked().toSet())
    }

    @Test fun oracleAnswersFromTheAsset() {
        val a = tool("神谕阁")
        // The possible answers are read from the oracle.json asset.
        val asset = JSONObject(app.assets.open("oracle.json").bufferedReader().readText())
        val answers = asset.getJSONArray("answers").let { x -> (0 until x.length()).map { x.getString(it) } }
        inputs(top(a)).single().setText("要不要报竞赛")
        click(top(a), "翻开一页")
        val got = Oracle.history().first()
        assertTrue(got.str("body") in answers)
        // The page counter shows "/ N 页", where N is the number of answers in the asset.
        assertTrue(texts(top(a)).contains(got.str("body")) && shows(top(a), "/ ${answers.size} 页") && shows(top(a), "你刚刚问：要不要报竞赛"))
        click(top(a), "卡牌指引")
        // Switches the spread from a single card to three before drawing.
        click(top(a), "单张")
        click(dialog(), "三张")
        click(top(a), "翻开这个牌阵")
        // A three-card spread labels past, present and next.
        assertTrue(listOf("1 · 过去", "2 · 现在", "3 · 接下来").all { texts(top(a)).contains(it) })
    }

    @Test fun askAnswersAboutTodaysHomework() {
        val a = tool("问问捞捞", homework("p_hw1", "物理习题 3.2"))
        inputs(top(a)).single().setText("今天要交什么作业？")
        click(top(a), "发送")
        // The answer card is the parent of the line saying one homework is due today, and it must
        // list that homework.
        val answer = findAll(top(a), "今天要交 1 项作业").single().parent as View
        assertTrue(shows(answer, "物理习题 3.2"))
    }

    @Test fun mascotSleepsAtNightAnswersInItsPanelAndCanRest() {
        signUp()
        Items.saveMine(homework("p_hw1", "物理习题 3.2"))
        val a = launch()
        // The home page shows a mascot too; the floating one is added to the tab area last.
        val bot = images(a.tabArea).last { shadowOf(it.drawable).createdFromResId in setOf(R.drawable.mascot, R.drawable.mascot_sleep) }
        // Night is taken as 23:00 to 04:59, when the sleeping mascot is expected.
        val night = T.now().hour.let { it >= 23 || it < 5 }
        assertEquals(if (night) "mascot_sleep" else "mascot", drawableName(bot))
        val box = bot.parent as View
        // A down and up on the mascot's container taps it open.
        for (act in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) box.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, 5f, 5f, 0))
        settle(300)
        // The opened panel lists today's homework under "先做这些".
        assertTrue(shows(a.tabArea, "先做这些") && shows(a.tabArea, "物理习题 3.2"))
        // The panel's field is the last input in the tab area, and IME send submits the question.
        inputs(a.tabArea).last().apply { setText("今天要交什么作业") }.onEditorAction(EditorInfo.IME_ACTION_SEND)
        settle(300)
        assertTrue(shows(a.tabArea, "今天要交 1 项作业"))
        click(a.tabArea, "让捞捞休息")
        click(dialog(), "休息")
        // After confirming rest, Lao.on() is false and the mascot is no longer under the tab area.
        assertFalse(Lao.on())
        assertFalse(generateSequence(bot as View) { it.parent as? View }.any { it === a.tabArea })
    }
}
