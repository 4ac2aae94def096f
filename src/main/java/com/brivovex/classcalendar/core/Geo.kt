/*
 * Computes haversine distance in metres and gets a one-shot location fix. Once returns a cached
 * fix under 30 seconds old if it is within 30 m. Otherwise one listener is registered on all
 * enabled providers, and the best fix is reported once a fix reaches 30 m accuracy or a 15-second
 * timer fires, falling back to the cached fix.
 */
package com.brivovex.classcalendar.core

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import kotlin.math.pow

/** 地理工具：一次性定位 + 距离。 */
object Geo {
    fun dist(aLat:Double, aLng:Double, bLat:Double, bLng:Double): Double {
        val R = 6371000.0
        val p1 = Math.toRadians(aLat); val p2 = Math.toRadians(bLat)
        val dp = Math.toRadians(bLat-aLat); val dl = Math.toRadians(bLng-aLng)
        val h = Math.sin(dp/2).pow(2) + Math.cos(p1)*Math.cos(p2)*Math.sin(dl/2).pow(2)
        // Clamping sqrt(h) to 1 keeps asin's argument in range despite rounding; points one degree
        // of latitude apart give about 111195 m.
        return 2*R*Math.asin(Math.min(1.0, Math.sqrt(h)))
    }
    data class Pos(val lat:Double, val lng:Double, val acc:Int)

    /** 一次性定位，最多 15 秒。done: (Pos?, err) */
    fun once(ctx: Context, done: (Pos?, String) -> Unit) {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { try { lm.isProviderEnabled(it) } catch(e:Exception){ false } }
        /**
         * With no enabled provider, this reports at once and registers no listener.
         */
        if (providers.isEmpty()) { done(null,"手机的定位（位置信息）没打开，打开后再试"); return }

        // 先看缓存
        val cached = providers.mapNotNull { try{ lm.getLastKnownLocation(it) }catch(e:Exception){null} }
            .filter { System.currentTimeMillis() - it.time < 30000 }
            .minByOrNull { it.accuracy }
        /**
         * A cached fix less accurate than 30 m is not returned here but stays as the fallback in
         * stop.
         */
        if (cached != null && cached.accuracy <= 30f) { done(Pos(cached.latitude, cached.longitude, cached.accuracy.toInt()),""); return }

        var best: Location? = null
        var finished = false
        /**
         * Lateinit lets stop refer to the listener before it is created below.
         */
        lateinit var ls: LocationListener
        fun stop() {
            try { lm.removeUpdates(ls) } catch(e:Exception){}
            // 新定位优先，没有就用缓存
            val b = best ?: cached
            done(b?.let{Pos(it.latitude,it.longitude,it.accuracy.toInt())},
                if (b==null) "没定位到，到窗边或空旷一点的地方再试试" else "")
        }
        ls = object : LocationListener {
            override fun onLocationChanged(loc: Location) {
                // Keeping the most accurate fix means the timeout reports the best fix seen, not
                // the latest.
                if (best == null || loc.accuracy < best!!.accuracy) best = loc
                if (loc.accuracy <= 30f && !finished) { finished = true; stop() }
            }
            override fun onProviderEnabled(p: String) {}
            override fun onProviderDisabled(p: String) {}
            @Deprecated("Deprecated in Java") override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
        }
        try {
            // Asks for updates every 500 ms with no minimum distance.
            providers.forEach { lm.requestLocationUpdates(it, 500L, 0f, ls, Looper.getMainLooper()) }
        } catch (e: SecurityException) { finished = true; done(null,"需要允许「位置信息」才能签到 / 打卡"); return }
        // 15 秒兜底
        Bg.later(15000L) { if (!finished) { finished=true; stop() } }
    }
}
