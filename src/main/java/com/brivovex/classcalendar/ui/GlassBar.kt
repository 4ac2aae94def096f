/*
 * Draws a frosted-glass backdrop for a bar that sits over src. Before each draw, capture renders
 * the part of src under this view into a bitmap at 1/6 size, box-blurs it twice and publishes it
 * to blurBitmap only when the pixels changed. onDraw stretches that bitmap to full size and covers
 * it with a card-coloured tint. Captures are limited to one per 40 ms, with at most one delayed
 * retry queued.
 */
package com.brivovex.classcalendar.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.SystemClock
import android.view.View
import android.view.ViewOutlineProvider
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import kotlin.math.max

// 毛玻璃：把底下内容截成缩小的图，盒糊两遍，放大画出来，再盖一层半透明的卡片色。
class GlassBar(ctx: Context, private val src: View, private val tintAlpha: Float = 0.72f) : FrameLayout(ctx) {
	/**
	 * Downscale factor. A 360×60 view is captured at 60×10, so a blur radius of 2 spans roughly 12
	 * screen pixels.
	 */
	private val scale = 6
	private var scratch: Bitmap? = null
	private var blurBitmap: Bitmap? = null
	/**
	 * Pixels of the last published blur, used to skip redundant updates. It is cleared when the
	 * scratch size changes so the first capture at a new size always publishes.
	 */
	private var last: IntArray? = null
	/**
	 * Stops capture from starting again while one is already running.
	 */
	private var busy = false
	private var lastCaptureTime = 0L
	private var pending = false
	private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
	private val tint = Paint()
	private val dst = Rect()
	private val me = IntArray(2)
	private val them = IntArray(2)

	private val preDrawListener = ViewTreeObserver.OnPreDrawListener { capture(); true }

	init {
		setWillNotDraw(false)
		outlineProvider = ViewOutlineProvider.BOUNDS
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		// The listener is registered only while attached and removed on detach.
		viewTreeObserver.addOnPreDrawListener(preDrawListener)
	}
	override fun onDetachedFromWindow() {
		viewTreeObserver.removeOnPreDrawListener(preDrawListener)
		super.onDetachedFromWindow()
	}

	private fun capture() {
		if (busy || width == 0 || height == 0 || src.width == 0) return
		val now = SystemClock.uptimeMillis()
		// 40 毫秒内只截一次，期间的请求合成一次延后补上
		if (now - lastCaptureTime < 40) {
			if (!pending) {
				pending = true
				// The pending flag means a burst of throttled requests leaves a single retry 50 ms
				// later.
				postDelayed({ pending = false; capture() }, 50)
			}
			return
		}
		lastCaptureTime = now
		busy = true
		try {
			val w = max(1, width / scale)
			val h = max(1, height / scale)
			var s = scratch
			if (s == null || s.width != w || s.height != h) {
				s = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
				scratch = s
				last = null
			}
			s.eraseColor(C.bg)  // 先铺背景色，透明处截到的就是底色
			val c = Canvas(s)
			c.scale(1f / scale, 1f / scale)
			getLocationInWindow(me)
			src.getLocationInWindow(them)
			// Offset of this view from src in window coordinates. Translating by it and clipping
			// draws only the region of src lying under the bar.
			val dx = (me[0] - them[0]).toFloat()
			val dy = (me[1] - them[1]).toFloat()
			c.translate(-dx, -dy)
			c.clipRect(dx, dy, dx + width, dy + height)  // 只画本栏底下那一块
			src.draw(c)
			// A fresh array is needed because it may become last. Reusing one array would make the
			// comparison below always equal.
			val px = IntArray(w * h)
			s.getPixels(px, 0, w, 0, 0, w, h)
			blur(px, w, h, 2)  // 可分离盒糊，横竖各扫一遍
			blur(px, w, h, 2)
			// 底下没变就不更新位图
			val l = last
			// Since invalidate causes another pre-draw and so another capture, skipping it when
			// nothing changed stops an endless redraw loop.
			if (l == null || !l.contentEquals(px)) {
				last = px
				var b = blurBitmap
				if (b == null || b.width != w || b.height != h) {
					b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
					blurBitmap = b
				}
				b.setPixels(px, 0, w, 0, 0, w, h)
				invalidate()
			}
		} catch (_: Throwable) {}
		busy = false
	}

	override fun onDraw(c: Canvas) {
		blurBitmap?.let {
			dst.set(0, 0, width, height)
			c.drawBitmap(it, null, dst, paint)
		}
		// In dark mode the tint is 0.08 more opaque, so the default 0.72 becomes 0.80.
		tint.color = C.alpha(C.card, if (C.dark) tintAlpha + 0.08f else tintAlpha)
		c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), tint)
		super.onDraw(c)
	}

	/**
	 * The blur runs a horizontal pass over each row and then a vertical pass over each column. tmp
	 * is sized to the longer side so both passes can share it.
	 */
	private fun blur(p: IntArray, w: Int, h: Int, r: Int) {
		val tmp = IntArray(max(w, h))
		for (y in 0 until h) pass(p, y * w, 1, w, r, tmp)
		for (x in 0 until w) pass(p, x, w, h, r, tmp)
	}

	/**
	 * Sliding-window average per ARGB channel over 2r+1 samples, with out-of-range indices clamped
	 * so edge pixels repeat. Results go to tmp first because the window still reads original
	 * values behind and ahead.
	 */
	private fun pass(p: IntArray, start: Int, step: Int, n: Int, r: Int, tmp: IntArray) {
		val win = r * 2 + 1
		var a = 0; var rr = 0; var g = 0; var b = 0
		for (i in -r..r) {
			val v = p[start + i.coerceIn(0, n - 1) * step]
			a += v ushr 24; rr += (v shr 16) and 0xFF; g += (v shr 8) and 0xFF; b += v and 0xFF
		}
		for (i in 0 until n) {
			// Integer division truncates. With r=2, blue values 10,10,10,10,11 sum to 51, and 51/5
			// gives 10.
			tmp[i] = ((a / win) shl 24) or ((rr / win) shl 16) or ((g / win) shl 8) or (b / win)
			val out = p[start + (i - r).coerceIn(0, n - 1) * step]
			val add = p[start + (i + r + 1).coerceIn(0, n - 1) * step]
			a += (add ushr 24) - (out ushr 24); rr += ((add shr 16) and 0xFF) - ((out shr 16) and 0xFF)
			g += ((add shr 8) and 0xFF) - ((out shr 8) and 0xFF); b += (add and 0xFF) - (out and 0xFF)
		}
		for (i in 0 until n) p[start + i * step] = tmp[i]
	}
}
