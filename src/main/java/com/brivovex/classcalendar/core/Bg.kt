/*
 * Runs work on a cached pool of daemon threads and posts callbacks to the main looper; load ties
 * the two together.
 */
package com.brivovex.classcalendar.core

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/** 线程：后台池 + 主线程投递 */
object Bg {
    val main = Handler(Looper.getMainLooper())
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "bg").apply { isDaemon = true } }

    fun run(f: () -> Unit) { pool.execute(f) }
    fun ui(f: () -> Unit) { main.post(f) }
    fun later(ms: Long, f: () -> Unit) { main.postDelayed(f, ms) }

    /** 后台算 work，结果（或错误）回到主线程交给 done */
    fun <T> load(work: () -> T, done: (T?, Throwable?) -> Unit) = run {
        // Any Throwable from work is caught, and done then gets null and the error on the main
        // thread.
        val r = try { Result.success(work()) } catch (e: Throwable) { Result.failure(e) }
        ui { done(r.getOrNull(), r.exceptionOrNull()) }
    }
}
