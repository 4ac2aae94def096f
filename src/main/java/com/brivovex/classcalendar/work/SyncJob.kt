/*
 * Runs background sync: after setting up Store, it returns false when logged out, otherwise syncs
 * on Bg.run and returns true.
 */
package com.brivovex.classcalendar.work

import android.app.job.JobParameters
import android.app.job.JobService

import com.brivovex.classcalendar.core.Api
import com.brivovex.classcalendar.core.Bg
import com.brivovex.classcalendar.core.Store

/**
 * 后台同步：已登录时在 Bg.run 里拉最新数据（还没有用户信息就 boot，否则 refresh），
 * 再交给 Background.afterRefresh 处理。
 */
class SyncJob : JobService() {
    override fun onStartJob(p: JobParameters): Boolean {
        Store.init(this)   // 系统直启 JobService 时进程里单例还没装配
        if (!Api.loggedIn) return false // 没登录就不拉
        Bg.run {
            try {
                if (Store.me == null) Store.boot() else Store.refresh()
                Background.afterRefresh(this)
            } catch (e: Exception) { /* 出错就等下一次 */ }
            // Called after both success and failure, with no retry requested.
            jobFinished(p, false)
        }
        return true // 异步完成，调 jobFinished
    }
    override fun onStopJob(p: JobParameters) = true // 被系统取消时要重排
}
