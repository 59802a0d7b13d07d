/*
 * Keeps a single OkHttp WebSocket session alive for a server address and exposes send plus
 * connection counters. connect stores the URL, closes any previous socket and opens a new one
 * whose callback carries the current generation number; callbacks from any other generation are
 * ignored or closed. onOpen switches to CONNECTED, which is the only state in which send writes.
 * Drops and failures schedule a back-off reconnect on the main looper while shouldRun is set.
 * pause, shutdown and connect all bump the generation through closeQuietly, which cancels late
 * callbacks and pending retries.
 */
package com.lanbetor.remotegamepad.net

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONException
import org.json.JSONObject

/**
 * Cliente WebSocket do controle remoto.
 *
 * Envia frames JSON de texto e, enquanto a sessão estiver ativa, reconecta com
 * back-off após quedas. [pause] fecha o socket e desliga a reconexão; [resume]
 * reconecta no mesmo endereço. O `slot_assigned` do servidor (P1/P2) é repassado ao
 * [Listener.onSlotAssigned] na thread principal.
 */
class GamepadWebSocketClient(
    private val listener: Listener,
) {
    enum class State {
        IDLE,
        CONNECTING,
        CONNECTED,
        RECONNECTING,
        FAILED,
    }

    interface Listener {
        fun onStateChanged(state: State, detail: String?)

        /** Slot (1 = P1, 2 = P2) que o servidor atribuiu via `slot_assigned`. */
        fun onSlotAssigned(player: Int) {}
    }

    /**
     * A zero read timeout lets an idle socket stay open, while the 5 s ping lets OkHttp fail the
     * socket when the peer stops answering.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(3, TimeUnit.SECONDS)
        .pingInterval(5, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val mainHandler = Handler(Looper.getMainLooper())

    private var serverUrl: String = ""

    @Volatile
    private var shouldRun = false

    @Volatile
    private var socket: WebSocket? = null

    /**
     * A zero value makes openSocket report CONNECTING rather than RECONNECTING, and the value also
     * sets the back-off delay.
     */
    private var reconnectAttempt = 0
    /**
     * Stops a second pending retry when onFailure and onClosed both ask for one.
     */
    private var reconnectScheduled = false

    /** Incrementado a cada ciclo de vida de conexão; callbacks de sessões antigas são ignorados. */
    @Volatile
    private var generation = 0

    val sentFrames = AtomicLong(0)
    /**
     * Counts frames refused while not CONNECTED, plus those OkHttp rejects in ws.send.
     */
    val droppedFrames = AtomicLong(0)
    val receivedFrames = AtomicLong(0)
    @Volatile
    private var currentState = State.IDLE

    val isConnected: Boolean
        get() = currentState == State.CONNECTED

    /**
     * Starting over resets the back-off, and closeQuietly invalidates the old socket's callbacks
     * before the new one opens.
     */
    fun connect(url: String) {
        serverUrl = url.trim()
        shouldRun = true
        reconnectAttempt = 0
        reconnectScheduled = false
        closeQuietly()
        openSocket()
    }

    private fun openSocket() {
        if (!shouldRun) return
        val request = try {
            Request.Builder().url(serverUrl).build()
        } catch (e: IllegalArgumentException) {
            // A malformed URL will never connect, so shouldRun is cleared to stop any retry loop.
            Log.e(TAG, "URL inválida: $serverUrl", e)
            setState(State.FAILED, "URL inválida: $serverUrl")
            shouldRun = false
            return
        }

        setState(
            if (reconnectAttempt == 0) State.CONNECTING else State.RECONNECTING,
            serverUrl,
        )

        // Incremented before the callback is built, so the new callback captures the new value and
        // older callbacks stop matching.
        generation++
        socket = client.newWebSocket(request, SocketCallback(generation))
    }

    fun send(payload: String): Boolean {
        val ws = socket
        // During CONNECTING the socket already exists, but frames are still counted as dropped
        // until onOpen.
        if (ws == null || currentState != State.CONNECTED) {
            droppedFrames.incrementAndGet()
            return false
        }
        val ok = ws.send(payload)
        if (ok) sentFrames.incrementAndGet() else droppedFrames.incrementAndGet()
        return ok
    }

    fun shutdown() {
        shouldRun = false
        closeQuietly()
        setState(State.IDLE, null)
        // Stops OkHttp's dispatcher thread pool, so the client runs no new calls after this.
        client.dispatcher.executorService.shutdown()
    }

    /**
     * Libera a conexão sem desistir da sessão: fecha o socket (o servidor para de
     * receber entradas) e desliga a reconexão automática, mas mantém [serverUrl] —
     * [resume] reconecta no mesmo endereço.
     */
    fun pause() {
        shouldRun = false
        closeQuietly()
        setState(State.IDLE, null)
    }

    /** Reconecta em [serverUrl] após [pause]; não faz nada se a sessão já estiver ativa. */
    fun resume() {
        // Also retries after an invalid URL, because that path clears shouldRun.
        if (shouldRun) return
        connect(serverUrl)
    }

    private fun closeQuietly() {
        val current = socket
        socket = null
        // Bumped even when no socket exists, so a queued reconnect from the old session finds a
        // mismatch and does nothing.
        generation++
        if (current != null) {
            try {
                current.close(NORMAL_CLOSURE, "client closing")
            } catch (e: Exception) {
                Log.d(TAG, "Falha ao fechar socket (ignorada)", e)
            }
        }
    }

    private fun scheduleReconnect() {
        if (!shouldRun || reconnectScheduled) return
        reconnectScheduled = true
        // The cap at 6 keeps the shift small. Delays go 500, 1000, 2000 and 4000 ms, then 8000 is
        // capped to 5000 ms from attempt 5 on.
        reconnectAttempt = (reconnectAttempt + 1).coerceAtMost(6)
        val delayMs = (500L shl (reconnectAttempt - 1)).coerceAtMost(5_000L)
        // If connect or pause runs during the delay, the generation changes and the posted retry
        // is skipped.
        val sessionGeneration = generation
        setState(State.RECONNECTING, "retry em ${delayMs}ms")
        mainHandler.postDelayed({
            // Cleared even when the retry is skipped, so a later failure can schedule again.
            reconnectScheduled = false
            if (shouldRun && sessionGeneration == generation) {
                openSocket()
            }
        }, delayMs)
    }

    private fun setState(state: State, detail: String?) {
        // Written at once so send sees it. The listener gets it later on the main thread and may
        // receive states that have already been replaced.
        currentState = state
        mainHandler.post { listener.onStateChanged(state, detail) }
    }

    private fun handleTextMessage(text: String) {
        val json = try {
            JSONObject(text)
        } catch (e: JSONException) {
            Log.d(TAG, "Mensagem de texto ignorada (JSON inválido)", e)
            return
        }
        // A missing type reads as an empty string and is ignored like any other type.
        if (json.optString("type") != SLOT_ASSIGNED_TYPE) return

        // A missing or non-numeric player becomes 0, which the range check rejects.
        val player = json.optInt("player", 0)
        if (player !in MIN_PLAYER..MAX_PLAYER) {
            Log.w(TAG, "slot_assigned com jogador fora do intervalo: $player")
            return
        }
        Log.i(TAG, "Slot de jogador atribuído pelo servidor: P$player")
        mainHandler.post { listener.onSlotAssigned(player) }
    }

    private inner class SocketCallback(private val sessionGeneration: Int) : WebSocketListener() {

        private fun isCurrent() = sessionGeneration == generation

        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (!isCurrent()) {
                // A socket from a superseded attempt that opens late is closed instead of adopted.
                webSocket.close(NORMAL_CLOSURE, "stale session")
                return
            }
            Log.i(TAG, "Conectado em $serverUrl (HTTP ${response.code})")
            // A successful open restarts the back-off at 500 ms for the next drop.
            reconnectAttempt = 0
            socket = webSocket
            setState(State.CONNECTED, serverUrl)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (!isCurrent()) return
            receivedFrames.incrementAndGet()
            handleTextMessage(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            if (!isCurrent()) return
            Log.i(TAG, "Servidor fechando: $code $reason")
            // Answers the server's close handshake; reconnect logic then runs in onClosed.
            webSocket.close(NORMAL_CLOSURE, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (!isCurrent()) return
            Log.i(TAG, "Conexão fechada: $code $reason")
            // Only clears the field when it still holds this socket.
            if (socket === webSocket) socket = null
            if (shouldRun) {
                scheduleReconnect()
            } else {
                setState(State.IDLE, reason)
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (!isCurrent()) return
            Log.w(TAG, "Falha na conexão: ${t.message}")
            if (socket === webSocket) socket = null
            if (shouldRun) {
                // scheduleReconnect overwrites this detail with its delay, unless a retry is
                // already pending.
                setState(State.RECONNECTING, t.message)
                scheduleReconnect()
            } else {
                setState(State.FAILED, t.message)
            }
        }
    }

    companion object {
        private const val TAG = "GamepadWebSocket"
        private const val SLOT_ASSIGNED_TYPE = "slot_assigned"
        private const val NORMAL_CLOSURE = 1000
        private const val MIN_PLAYER = 1
        private const val MAX_PLAYER = 2
    }
}
