/*
 * The start command's launcher (bash testnet/run.sh start SECONDS): Robolectric's part only. It
 * launches MainActivity as Android would, drives its main looper for the given seconds and saves
 * the screen as target/start-screen.png. Not a test: surefire runs it only when named (-Dtest=AppStart).
 */
package com.lorrera.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test fun run() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("zf.start.seconds") ?: "10").toLong()
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        val v = act.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        val out = File("target/start-screen.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("LorreRa started; screen saved to ${out.absolutePath}")
        ZFSessionHolder.engine?.stop()
    }
}
