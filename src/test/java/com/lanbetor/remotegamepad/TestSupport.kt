package com.lanbetor.remotegamepad

import android.graphics.RectF
import android.os.Looper
import android.view.MotionEvent
import com.lanbetor.remotegamepad.ui.GamepadSurfaceView
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** A game server on 127.0.0.1: each connection gets the next of [players] and its frames are kept. */
class GameServer(private vararg val players: Int) : WebSocketListener() {
    val server = MockWebServer()
    val frames = LinkedBlockingQueue<String>()
    private var connections = 0

    val url: String by lazy {
        repeat(players.size) { server.enqueue(MockResponse().withWebSocketUpgrade(this)) }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        "ws://127.0.0.1:${server.port}/ws"
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        val player = synchronized(this) { players[connections++] }
        webSocket.send("""{"type":"slot_assigned","player":$player}""")
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        frames.add(text)
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(code, null)
    }

    /** Waits for the next frame that contains every one of [parts], skipping the others. */
    fun awaitFrame(vararg parts: String): String {
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            val frame = frames.poll(100, TimeUnit.MILLISECONDS) ?: continue
            if (parts.all { it in frame }) return frame
        }
        throw AssertionError("no frame with ${parts.toList()}")
    }
}

/** Runs the main looper until [done] holds, as the app's callbacks arrive there. */
fun waitFor(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    fail("condition not met in time")
}

fun pressed(name: String, pressed: Boolean = true) = """{"name":"$name","pressed":$pressed}"""

fun GamepadSurfaceView.field(name: String): Any? =
    GamepadSurfaceView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)

/** Where the surface laid out a control, by the name of its private Control. */
fun GamepadSurfaceView.controlRect(control: String): RectF =
    (field("buttonRects") as Map<*, *>).entries.first { it.key.toString() == control }.value as RectF

fun GamepadSurfaceView.touch(action: Int, x: Float, y: Float) {
    val event = MotionEvent.obtain(0L, 0L, action, x, y, 0)
    dispatchTouchEvent(event)
    event.recycle()
}

fun GamepadSurfaceView.press(control: String) {
    val rect = controlRect(control)
    touch(MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY())
}

fun GamepadSurfaceView.release() = touch(MotionEvent.ACTION_UP, 0f, 0f)

/** Puts a finger on a lever at [travel] (-1..1) of its way from the centre. */
fun GamepadSurfaceView.moveLever(left: Boolean, travel: Float) {
    val zone = field(if (left) "leftZone" else "rightZone") as RectF
    touch(MotionEvent.ACTION_DOWN, zone.centerX(), zone.centerY() - travel * (field("leverTravel") as Float))
}
