package com.brivovex.classcalendar

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start (README): the server stand-in on a loopback port, the app pointed at it, and
 * ui.Main launched as the launcher does. Prints the texts the screen shows and writes a screenshot
 * to target/start.png. Not a test of jobs; run it with `mvn -q test -Dtest=Start`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xhdpi")
class Start : AppTest() {
    @Test fun run() {
        val a = launch()
        println("捞捞课程表 · server stand-in at ${server.base}")
        texts(a.rootView).filter { it.isNotBlank() }.forEach { println("  $it") }
        val v = a.window.decorView
        val shot = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(shot))
        val out = File("target/start.png")
        out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }
}
