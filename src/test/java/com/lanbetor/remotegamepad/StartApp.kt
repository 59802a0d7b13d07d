package com.lanbetor.remotegamepad

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app with Robolectric as its Android host; the default test run leaves it out
 * (README: `mvn test -Dtest=StartApp -Dserver=ws://127.0.0.1:5002/ws -Dseconds=10`).
 * Prints the HUD and writes the window to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // The address setting points at this machine unless -Dserver names another.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, 0).edit()
            .putString(MainActivity.KEY_SERVER_URL, System.getProperty("server", "ws://127.0.0.1:5002/ws"))
            .commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The main looper runs in step with the wall clock, as on a phone.
        repeat(System.getProperty("seconds", "10").toInt() * 10) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        val activity = controller.get()
        for (id in listOf(R.id.tvPlayerBadge, R.id.tvModeToggle, R.id.tvServerUrl, R.id.tvStatus)) {
            println("HUD: " + activity.requireViewById<TextView>(id).text)
        }
        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window written to target/start.png")
        controller.pause().stop().destroy()
    }
}
