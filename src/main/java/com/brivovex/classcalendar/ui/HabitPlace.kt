/*
 * Gates habit check-ins on the user's location. toggle goes straight to Growth.toggle when the
 * habit has no place or is already checked, so unchecking never needs a location fix. Otherwise it
 * gets a location and toggles only inside the place's radius plus up to 100 m of accuracy. menu
 * and bind let the user attach, re-bind or clear a place, asking in turn for a name, a radius and
 * the current location.
 */
package com.brivovex.classcalendar.ui

import com.brivovex.classcalendar.core.Geo
import com.brivovex.classcalendar.core.Growth
import com.brivovex.classcalendar.core.jsonOf
import com.brivovex.classcalendar.core.str
import kotlin.math.min

// 习惯的打卡地点：绑了地点的习惯，要先定位，在范围内才能打卡。
// 定位精度最多按 100 米放宽容差。
object HabitPlace {
	fun toggle(a: Main, id: String, done: (Boolean) -> Unit) {
		val p = Growth.place(id)
		if (p == null || Growth.checked(id)) return done(Growth.toggle(id))
		a.locate { loc ->
			val d = Geo.dist(loc.lat, loc.lng, p.optDouble("lat"), p.optDouble("lng"))
			// Tolerance is the radius plus the reported accuracy, capped at 100. For example,
			// r=200 with acc=35 gives 235, and acc=400 gives 300.
			val tol = p.optInt("r", 200) + min(100, loc.acc)
			if (d <= tol) done(Growth.toggle(id))
			else Dialogs.alert(a, "还没到打卡地点", "你离「" + p.str("name") + "」还有 " + Math.round(d - p.optInt("r", 200)) + " 米，到了再打卡吧")
		}
	}

	// 已绑就显示在哪并可改绑或解除，没绑就直接去绑定
	fun menu(a: Main, h: Growth.Habit) {
		val p = Growth.place(h.id)
		if (p != null) Dialogs.sheet(a, "「" + h.name + "」要在「" + p.str("name") + "」" + p.optInt("r") + " 米内打卡",
			listOf("改成我现在的位置", "解除地点（在哪都能打卡）")) { i ->
			if (i == 0) bind(a, h, p.str("name")) else { Growth.setPlace(h.id, null); toast(a, "已解除") }
		} else bind(a, h, "")
	}

	private fun bind(a: Main, h: Growth.Habit, old: String) {
		Dialogs.prompt(a, "把「" + h.name + "」绑在你现在的位置", old, "给这个地点起个名字，比如：图书馆") { nm ->
			val rs = listOf(100, 200, 500, 1000)
			Dialogs.sheet(a, "多大范围内能打卡？", rs.map { if (it >= 1000) "1 公里内" else "$it 米内" }) { i ->
				a.locate { loc ->
					val p = jsonOf("name" to (nm.ifBlank { "打卡地点" }.take(20)),
						"lat" to Math.round(loc.lat * 1e6) / 1e6,
						"lng" to Math.round(loc.lng * 1e6) / 1e6, "r" to rs[i])
					Growth.setPlace(h.id, p)
					Dialogs.alert(a, "绑好了", "以后「" + h.name + "」要在「" + p.str("name") + "」" + rs[i] + " 米内才能打卡。")
				}
			}
		}
	}
}
