// Stand-in for the push SDK's common service (the SDK is not served by Maven Central): a bound
// service that does nothing here.
package cn.jpush.android.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class JCommonService : Service() {
    override fun onBind(i: Intent): IBinder? = null
}
