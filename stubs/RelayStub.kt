// Stands in for the relay server, which can't be had here. Arguments: port, capture secret.
package relay

import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject

class RelayStub(port: Int, private val secret: String) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
    val events = CopyOnWriteArrayList<String>()

    init { isReuseAddr = true }

    private fun say(line: String) = println("relay: $line").also { events += line }

    override fun onStart() = say("listening")

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) = say("open ${handshake.getFieldValue("User-Agent")}")

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) = say("close $code $reason")

    override fun onError(conn: WebSocket?, ex: Exception) = say("error $ex")

    override fun onMessage(conn: WebSocket, text: String) {
        val message = JSONObject(text)
        if (message.opt("type") == "frame-meta") return conn.setAttachment(message)
        say(text)
        val accepted = message.opt("role") == "capture" && message.opt("secret") == secret
        conn.send(if (accepted) """{"type":"ready"}""" else """{"type":"error","message":"secret refused"}""")
    }

    override fun onMessage(conn: WebSocket, bytes: ByteBuffer) {
        val meta = conn.getAttachment<JSONObject>()
        val frame = ByteArray(bytes.remaining()).also { bytes.get(it) }
        val size = if (meta.optInt("byteLength") == frame.size) "ok" else "mismatch"
        say("frame ${meta["frameId"]}: ${frame.size} bytes ${meta["mime"]}, size $size, starts %02X %02X".format(frame[0], frame[1]))
    }
}

fun main(args: Array<String>) = RelayStub(args[0].toInt(), args[1]).run()
