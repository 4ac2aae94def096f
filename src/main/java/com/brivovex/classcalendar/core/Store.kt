/*
 * Holds the app's session state (current user, approved and pending classes, selected class, its
 * items and feature flags) in volatile singleton fields, and announces changes through Bus.emit
 * with the user, class and data topics. init must run first: it keeps the application context,
 * initialises the other singletons and calls warm to restore cached state for the same uid. boot
 * fetches everything with one app_bootstrap RPC, while refresh reloads classes, flags and items
 * once identity is known. Both catch failures of their main fetch, store the message in error and
 * return false. setClasses, loadItems and putItems change the selection and items and rewrite the
 * cache, and logout and reset clear it again.
 */
package com.brivovex.classcalendar.core

import android.content.Context
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * 核心 App 状态中心：身份 + 班级 + 数据。
 *  - 启动时打一次 app_bootstrap 拿齐：当前用户 / 我的班级 / 当前班课事项
 *  - 手动下拉刷新走 refresh()
 *  - 登录身份与「当前班级」本地缓存，二次打开先显示旧数据再后台刷新
 */
object Store {
    /**
     * Select list for the class_info REST query in loadItems.
     */
    const val COLS = "id,msg_type,subject,summary,event_time,location,prepare,original,publish_date,need_confirm,created_by"
    /**
     * Storage key for the last selected class id, read by boot and setClasses when no server cid
     * is given.
     */
    private const val LS_CUR = "current_class_v1"
    /**
     * Key of the snapshot written by save and read back by warm.
     */
    private const val LS_CACHE = "app_class_cache_v1"
    /**
     * Key of the cached user object; warm accepts it only when its id equals Api.uid.
     */
    private const val LS_ME = "app_me_v1"

    /**
     * Set once by init; deviceId reads it, so calling it before init throws from the lateinit
     * access.
     */
    private lateinit var app: Context

    @Volatile var me: JSONObject? = null          // {id, role, account, display_name, org_type, perms[]}
    @Volatile var classes: List<JSONObject> = emptyList()  // approved（老师端是管理的班）
    @Volatile var pending: List<JSONObject> = emptyList()  // 学生 pending 的班
    @Volatile var cls: JSONObject? = null         // 当前班级 {id, member_role, is_teacher, …}
    @Volatile var items: List<JSONObject> = emptyList()    // 当前班课事项（来自 class_info）
    /**
     * Wall-clock milliseconds set by putItems and restored by warm; 0 means no items have been
     * loaded yet.
     */
    @Volatile var itemsAt: Long = 0               // 当前班课事项更新时刻
    @Volatile var feats: JSONObject = JSONObject() // 班级功能开关 {key:{on:bool}}
    @Volatile var error: String = ""
    /**
     * Set true when boot ends, whether it succeeded, failed or found no login.
     */
    @Volatile var ready = false
    @Volatile var bootAt = 0L   // 上次全量引导完成时刻

    /** 初始化（保存 ApplicationContext，并初始化 Kv / Api / Net） */
    fun init(ctx: Context) {
        // Repeat calls do nothing, so only the first context is kept.
        if (::app.isInitialized) return
        app = ctx.applicationContext
        Kv.init(app)
        Api.init(app)
        Net.init(app)
        // 本地写入时通知增量同步队列
        Kv.onSet = { key -> Sync.note(key) }
        // The cache is restored synchronously before init returns.
        warm()
    }

    /** 二次打开：从本地恢复「身份 + 班级 + 事项」缓存，让首屏先出旧数据 */
    private fun warm() {
        // With no logged-in uid there is nothing to restore.
        val u = Api.uid ?: return
        (Kv.get(LS_ME) as? JSONObject)
            ?.takeIf { it.str("id") == u }?.let { me = it }
        val c = Kv.get(LS_CACHE) as? JSONObject ?: return
        if (me == null) return  // 要有身份基线才恢复
        classes = objs(c.optJSONArray("classes") ?: JSONArray())
        cls = c.optJSONObject("cls")
        items = objs(c.optJSONArray("records") ?: JSONArray())
        itemsAt = c.optLong("at")
        feats = c.optJSONObject("feat") ?: JSONObject()
    }

    /** 把班级、当前班级、事项、水位、功能开关缓存到本地。 */
    private fun save() {
        // The at field carries itemsAt so warm can restore the timestamp with the items.
        Kv.setQuiet(LS_CACHE, jsonOf(
            "classes" to org.json.JSONArray(classes), "cls" to cls,
            "records" to org.json.JSONArray(items), "at" to itemsAt, "feat" to feats))
    }

    /** 功能开关读取：键缺失默认开启；仅 on == false 时关闭。 */
    fun feat(k: String): Boolean {
        val v = feats.optJSONObject(k) ?: return true
        // Example: {"chat":{"on":false}} makes feat("chat") false, while a missing on, or the
        // string "false", still gives true.
        return v.opt("on") != false
    }

    /** 当前班级是否带有该权限标记。 */
    fun can(perm: String): Boolean = cls?.optBoolean(perm) ?: false

    fun isTeacher(): Boolean = cls?.optBoolean("is_teacher") ?: false

    /** 当前班级里的身份显示名；无班级时为空。 */
    fun role(): String =
        if (cls == null) ""
        else if (isTeacher()) { if (me?.str("role") == "teacher") "老师" else "管理者" }
        else { if (cls!!.str("member_role") == "monitor") "班委" else "学生" }

    /**
     * Reads the account role, not the per-class is_teacher flag that isTeacher uses; admin also
     * counts here.
     */
    fun isTeacherRole(): Boolean = me?.str("role") == "teacher" || me?.str("role") == "admin"

    /** 显示名，为空时退回账号。 */
    fun name(): String = me?.let { m -> m.str("display_name").ifBlank { m.str("account") } } ?: ""

    fun work(): Boolean = me?.str("org_type") == "work"

    // ---------- 刷新 ----------

    /** 全量引导（启动时用）：身份 + 班级 + 当前班课事项，一个 RPC 拿齐。 */
    fun boot(): Boolean {
        // Without a login, state is cleared and ready is set before returning false.
        if (!Api.loggedIn) { reset(); ready = true; Bus.emit("user"); return false }
        try {
            // 传上次的班级 id，服务端直接算当前班课
            val saved = Kv.str(LS_CUR).let { if (it.isBlank()) null else it }
            val r = Api.rpc("app_bootstrap", jsonOf("cid" to saved)) as? JSONObject
            val m = r?.optJSONObject("me")
            if (r == null || m == null) {
                // A missing me while still logged in is raised so the catch records it; if login
                // was lost meanwhile, state is reset quietly.
                if (Api.loggedIn) throw ApiError(0, "没拿到账号信息")
                reset(); Bus.emit("user"); return false
            }
            // Perms are copied into me so the cached identity carries them too.
            m.put("perms", r.optJSONArray("perms") ?: org.json.JSONArray())
            me = m; Kv.setQuiet(LS_ME, m)   // 身份也缓存到本地
            // A blank server cid makes setClasses fall back to the stored class id.
            setClasses(objs(r.optJSONArray("classes") ?: org.json.JSONArray()), r.str("cid"))
            feats = r.optJSONObject("features") ?: JSONObject()
            // 服务端已算好当前班课事项，且仍是当前班级 → 直接用；否则按班级拉
            if (cls != null && r.optJSONArray("items") != null && r.str("cid") == cls!!.str("id"))
                putItems(objs(r.getJSONArray("items")))
            else loadItems()
            error = ""
        } catch (e: Exception) {
            // Fields assigned before the exception keep their new values; ready is still set, but
            // bootAt is not.
            error = e.message ?: "网络不太好"
            ready = true; Bus.emit("class"); return false
        }
        ready = true; bootAt = System.currentTimeMillis()
        Bus.emit("user"); Bus.emit("class")
        // Without a uid, sync, the course pull and the device check are skipped, yet boot still
        // returns true.
        val uid = Api.uid ?: return true
        Sync.start(uid)
        // 云端课程表：登录后拉一次
        try { Courses.pull() } catch (_: Exception) {}
        touchDevice()                      // 心跳 + 检查是否被撤销
        Bus.emit("data")
        return true
    }

    /** 我的班级按入班状态筛选（approved=管理/已加入；pending=申请中），并选定当前班级。 */
    private fun setClasses(all: List<JSONObject>, cid: String) {
        // Teacher rows count as joined whatever their status, and pending excludes them, so each
        // row lands in at most one list.
        classes = all.filter { it.str("status") == "approved" || it.optBoolean("is_teacher") }
        pending = all.filter { it.str("status") == "pending" && !it.optBoolean("is_teacher") }
        val keep = if (cid.isBlank()) Kv.str(LS_CUR) else cid
        // Example: cid blank and stored id c2 selects c2 if it is among the joined classes,
        // otherwise the first joined class, otherwise null.
        cls = classes.firstOrNull { it.str("id") == keep } ?: classes.firstOrNull()
        // Stores the chosen id, or null when there are no joined classes.
        Kv.setQuiet(LS_CUR, cls?.str("id"))
    }

    /**
     * Each call stamps the time and rewrites the whole cache snapshot.
     */
    fun putItems(list: List<JSONObject>) { items = list; itemsAt = System.currentTimeMillis(); save() }

    /** 拉当前班课的全部事项。 */
    fun loadItems() {
        // With no current class, items become empty and listeners are still notified.
        val c = cls ?: run { putItems(emptyList()); Bus.emit("class"); return }
        val sel = COLS
        // At most 2000 rows are fetched, ordered by id.
        val r = Api.rest("class_info?select=$sel&class_id=eq.${c.str("id")}&order=id.asc&limit=2000")
        // A non-array reply is treated as empty, which clears the items.
        val arr = r as? org.json.JSONArray ?: org.json.JSONArray()
        // 仅当期间班级没被切走时才写（防切班竞态）
        if (cls?.str("id") == c.str("id")) { putItems(objs(arr)); Bus.emit("class") }
    }

    /** 增量刷新（下拉触发）：重拉班级/功能开关/当前班课事项与个人云同步；未登录直接返回 false，
     *  尚无身份时改走 [boot]。 */
    fun refresh(): Boolean {
        if (!Api.loggedIn) return false
        if (me == null) return boot()   // 首次/数据丢失，补一次全量
        try {
            // Keeps the current class when it is still joined; passing a blank id falls back to
            // the stored id.
            setClasses(objs(Api.rpcArr("my_classes")), cls?.str("id") ?: "")
            // A failed feature_state call or a non-object reply leaves the old flags in place.
            try { feats = (Api.rpc("feature_state", jsonOf("cid" to cls?.str("id"))) as? JSONObject ?: feats) } catch (_: Exception) {}
            loadItems()
            error = ""
        } catch (e: Exception) { error = e.message ?: "网络不太好"; Bus.emit("class"); return false }
        // Sync and the course pull run only after class data loaded without error.
        Sync.pull()                        // 拉个人云同步
        try { Courses.pull() } catch (_: Exception) {}   // 拉云端课程表
        Bus.emit("data")
        return true
    }

    // ---------- 多班切换 ----------

    /** 切换当前班级：换掉 cls、记住当前班级、拉该班功能开关与事项。 */
    fun switchClass(id: String) {
        // An id not among the joined classes is ignored.
        val c = classes.firstOrNull { it.str("id") == id } ?: return
        cls = c; Kv.setQuiet(LS_CUR, id)
        items = emptyList(); Bus.emit("class")   // 先清空，避免串班
        try { feats = Api.rpc("feature_state", jsonOf("cid" to id)) as? JSONObject ?: feats } catch (_: Exception) {}  // 切班刷该班功能开关
        loadItems()
    }

    /**
     * 用班级邀请码加入班级。已批准且已在班级列表中则直接切进去。
     */
    fun join(code: String): JSONObject {
        // Normalises input, so " ab12 " becomes "AB12".
        val ccode = code.trim().uppercase()
        val r = Api.rpcObj("join_class", jsonOf("ccode" to ccode))
        // Refreshing first reloads classes, so a newly approved class can be found before
        // switching.
        refresh()
        // 已批准 → 直接切进去
        if (r.str("status") == "approved") {
            val cid = r.str("class_id")
            // If the class is not yet listed, the selection stays as it was; the server reply is
            // returned either way.
            if (classes.any { it.str("id") == cid }) switchClass(cid)
        }
        return r
    }

    // ---------- 登出 ----------

    fun reset() {
        // Only in-memory fields are cleared here; the stored cache keys are left as they are.
        me = null; classes = emptyList(); pending = emptyList()
        cls = null; items = emptyList(); itemsAt = 0L; feats = JSONObject()
        Sync.stop()
    }

    /** 登出。[wipe]=true 时本地 KV 全部清掉。 */
    fun logout(wipe: Boolean) {
        // Errors from finish are ignored so sign-out still goes ahead.
        try { Sync.finish() } catch (_: Exception) {}
        Api.signOut()
        Courses.clearLocal()
        // wipe=true 清空全部 KV；否则只清掉身份/班级/事项缓存，个人数据留着
        Kv.clear { k -> !wipe && k != LS_ME && k != LS_CACHE && k != LS_CUR }
        reset()
        Bus.emit("user"); Bus.emit("class"); Bus.emit("data")
    }

    // ---------- 设备管理 ----------

    fun deviceId(): String {
        // The id is generated once as "and_" plus the first 20 hex characters of a random UUID and
        // kept in the private "device" preferences.
        val p = app.getSharedPreferences("device", 0)
        var id = p.getString("id", null)
        if (id == null) { id = "and_" + UUID.randomUUID().toString().replace("-", "").take(20); p.edit().putString("id", id).apply() }
        return id
    }

    fun deviceName(): String {
        // Capitalises the first letter, so "samsung" becomes "Samsung".
        val mfr = (Build.MANUFACTURER.take(1).uppercase() + Build.MANUFACTURER.drop(1))
        return "安卓 App · ${"$mfr ${Build.MODEL}".trim()}"
    }

    /** device_touch 登记设备；被撤销时登出并回调 onLost。 */
    private fun touchDevice() {
        // Errors are swallowed so a failed check never fails boot.
        try {
            val r = Api.rpc("device_touch", jsonOf("p_device" to deviceId(), "p_name" to deviceName(), "p_platform" to "android")) as? JSONObject
            // A revoked device is signed out and its state cleared, then onLost, if set, receives
            // "revoked".
            if (r?.optBoolean("revoked") == true) { Api.signOut(); reset(); Api.onLost?.let { f -> Bg.ui { f("revoked") } } }
        } catch (_: Exception) {}
    }
}
