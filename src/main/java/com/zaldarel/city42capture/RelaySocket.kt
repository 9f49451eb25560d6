/*
 * Streams JPEG frames to a relay server over one OkHttp WebSocket that is rebuilt after each drop.
 * connect opens the socket and authenticates with the session's capture secret. Frames are
 * accepted only after the server answers "ready". Closes and failures go through
 * scheduleReconnect, which calls connect again on a single-thread scheduler until close() is
 * called or the session's expiresAt passes. The ready and closed flags, the current socket and the
 * attempt counter are shared between caller threads, OkHttp callbacks and the scheduler.
 */
package com.zaldarel.city42capture

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString.Companion.toByteString

import org.json.JSONObject

class RelaySocket(
    private val session: RelaySession,
    private val onStatus: (String) -> Unit
) {
    private val client = OkHttpClient.Builder()
        .pingInterval(15, TimeUnit.SECONDS)
        .build()
    /**
     * Set only by a "ready" message after auth, and cleared on every close or failure; sendFrame
     * and canSend check it.
     */
    private val ready = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    private var socket: WebSocket? = null
    private var reconnectAttempt = 0

    @Synchronized
    fun connect() {
        // Also stops scheduled reconnects once close() has run or the session has expired.
        // expiresAt is compared against epoch milliseconds.
        if (closed.get() || System.currentTimeMillis() >= session.expiresAt) return
        val request = Request.Builder()
            .url(session.socketUrl)
            .header("User-Agent", "42CityCapture/0.2")
            .build()
        // Each call replaces the socket field, so sendFrame always targets the newest connection.
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(
                    JSONObject()
                        .put("type", "auth")
                        .put("protocolVersion", 1)
                        .put("role", "capture")
                        .put("secret", session.captureSecret)
                        .put("client", "android")
                        .toString()
                )
                onStatus("중계 서버 인증 중")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val message = runCatching { JSONObject(text) }.getOrNull() ?: return
                when (message.optString("type")) {
                    "ready" -> {
                        ready.set(true)
                        reconnectAttempt = 0
                        onStatus("화면 전송 중")
                    }
                    "error" -> onStatus(message.optString("message", "중계 오류"))
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                ready.set(false)
                onStatus("중계 연결 종료")
                // Answers the server's close with the same code so that onClosed fires, and
                // onClosed then schedules the reconnect.
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                ready.set(false)
                scheduleReconnect()
            }

            override fun onFailure(webSocket: WebSocket, throwable: Throwable, response: Response?) {
                ready.set(false)
                onStatus("중계 연결 실패: ${throwable.message ?: "network"}")
                scheduleReconnect()
            }
        })
    }

    @Synchronized
    private fun scheduleReconnect() {
        if (closed.get() || System.currentTimeMillis() >= session.expiresAt) return
        // Exponential backoff, capped at 15 seconds
        val delaySeconds = minOf(15L, 1L shl minOf(reconnectAttempt, 4))
        reconnectAttempt += 1
        onStatus("중계 재연결 대기 ${delaySeconds}초")
        scheduler.schedule({ connect() }, delaySeconds, TimeUnit.SECONDS)
    }

    fun sendFrame(bytes: ByteArray, frameId: Long, capturedAt: Long): Boolean {
        val socket = socket ?: return false
        // Drops the frame instead of queueing it when the socket is not ready, the frame is empty
        // or over 900,000 bytes, or more than 1,800,000 bytes are already waiting.
        if (!ready.get() || bytes.isEmpty() || bytes.size > 900_000 || socket.queueSize() > 1_800_000L) {
            return false
        }
        val meta = JSONObject()
            .put("type", "frame-meta")
            .put("frameId", frameId)
            .put("capturedAt", capturedAt)
            .put("byteLength", bytes.size)
            .put("mime", "image/jpeg")
            .toString()
        // The binary frame follows its metadata and is skipped if the metadata send fails.
        return socket.send(meta) && socket.send(bytes.toByteString())
    }

    /**
     * With no socket, the queue size counts as Long.MAX_VALUE, so this returns false.
     */
    fun canSend(): Boolean = ready.get() && (socket?.queueSize() ?: Long.MAX_VALUE) <= 1_800_000L

    @Synchronized
    fun close() {
        // Set before closing, so the onClosed callback's scheduleReconnect returns without
        // scheduling anything.
        closed.set(true)
        ready.set(false)
        socket?.close(1000, "capture stopped")
        socket = null
        scheduler.shutdownNow()
        client.dispatcher.executorService.shutdown()
    }
}
