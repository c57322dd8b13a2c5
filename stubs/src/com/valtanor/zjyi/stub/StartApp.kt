/*
 * The start command (README): starts the stub server, launches MainActivity under Robolectric (the
 * Android host here) and leaves a screenshot of the first screen in target/screenshot.png.
 * NATIVE graphics needs Robolectric's native runtime, which is there for Linux x86_64 only.
 */
package com.valtanor.zjyi.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.valtanor.zjyi.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        val stub = StubServer().start()
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(20) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
        val v = act.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        File("target/screenshot.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("stub server ${stub.url}; screenshot: target/screenshot.png")
    }
}
