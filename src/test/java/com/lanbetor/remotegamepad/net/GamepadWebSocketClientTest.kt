/*
 * Tests GamepadWebSocketClient against a MockWebServer. Each serve call enqueues one WebSocket
 * upgrade whose server side runs the given script. The listener records each state and slot number
 * in order. Callbacks arrive on the main looper, so waitFor and idleFor must run it before any
 * check. tearDown shuts the client before the server.
 */
package com.lanbetor.remotegamepad.net

import android.os.Looper
import com.lanbetor.remotegamepad.net.GamepadWebSocketClient.State
import com.lanbetor.remotegamepad.waitFor
import java.time.Duration
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GamepadWebSocketClientTest {
    private val server = MockWebServer()
    private val states = ArrayList<State>()
    private val slots = ArrayList<Int>()
    private val client = GamepadWebSocketClient(object : GamepadWebSocketClient.Listener {
        override fun onStateChanged(state: State, detail: String?) {
            states += state
        }

        override fun onSlotAssigned(player: Int) {
            slots += player
        }
    })

    /** Serves one WebSocket whose server side runs [onOpen]. */
    private fun serve(onOpen: (WebSocket) -> Unit) = server.enqueue(MockResponse().withWebSocketUpgrade(
        object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = onOpen(webSocket)
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
            }
        },
    ))

    private fun url() = "ws://127.0.0.1:${server.port}/ws"

    @After
    fun tearDown() {
        client.shutdown()
        server.shutdown()
    }

    @Test
    fun onlySlotsOneAndTwoReachTheListener() {
        // Six messages are sent. Players 3 and 0, a missing player, text that is not JSON, and
        // another type are all ignored; only player 2 reaches the listener.
        serve { ws ->
            listOf(
                """{"type":"slot_assigned","player":3}""", """{"type":"slot_assigned","player":0}""",
                """{"type":"slot_assigned"}""", "not json", """{"type":"other","player":1}""",
                """{"type":"slot_assigned","player":2}""",
            ).forEach { ws.send(it) }
        }
        client.connect(url())
        waitFor { slots.isNotEmpty() }
        assertEquals(listOf(2), slots)
        // Every message counts as received, including the ignored ones.
        assertEquals(6L, client.receivedFrames.get())
        // Ignored messages cause no state change.
        assertEquals(listOf(State.CONNECTING, State.CONNECTED), states)
        assertTrue(client.send("{}"))
        assertEquals(1L, client.sentFrames.get())
    }

    @Test
    fun aMalformedAddressFailsWithoutRetrying() {
        // The address has no scheme, so it fails at once. Ten seconds of looper time show that no
        // retry is scheduled.
        client.connect("ws//no-scheme")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(listOf(State.FAILED), states)
        assertFalse(client.send("{}"))
        // A send with no connection returns false and counts as dropped.
        assertEquals(1L, client.droppedFrames.get())
    }

    @Test
    fun aDroppedServerIsRetried() {
        // The server closes the first connection with 1001; the second connection assigns slot 1.
        serve { ws -> ws.close(1001, "going away") }
        serve { ws -> ws.send("""{"type":"slot_assigned","player":1}""") }
        client.connect(url())
        waitFor { State.RECONNECTING in states }
        // Advances looper time so the scheduled retry runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        waitFor { slots == listOf(1) }
        assertEquals(State.CONNECTED, states.last())
        // Two requests: the dropped connection and its retry.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun pauseClosesAndResumeReconnectsToTheSameAddress() {
        serve { }
        serve { ws -> ws.send("""{"type":"slot_assigned","player":2}""") }
        client.connect(url())
        waitFor { client.isConnected }
        client.pause()
        // After pause, sends are refused at once.
        assertFalse(client.send("{}"))
        // Ten seconds pass with no reconnect while paused, and IDLE stays the last state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(State.IDLE, states.last())
        // Resume reconnects to the last address without a new connect call, and the second
        // connection gets slot 2.
        client.resume()
        waitFor { slots == listOf(2) }
        assertEquals(2, server.requestCount)
    }
}
