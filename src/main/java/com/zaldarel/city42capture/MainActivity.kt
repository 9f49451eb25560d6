/*
 * Shows relay status lines in a TextView and, every 500 ms on the main thread, draws the window's
 * decor view into a bitmap, compresses it to JPEG at quality 70 and passes it to RelaySocket with
 * a rising frame id and the current time. onCreate builds the session from intent extras and
 * connects before the capture loop starts. onDestroy clears pending callbacks before closing the
 * socket.
 */
package com.zaldarel.city42capture

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.widget.TextView

import java.io.ByteArrayOutputStream

class MainActivity : Activity() {
    private val handler by lazy { Handler(mainLooper) }
    lateinit var relay: RelaySocket
    private var frameId = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val status = TextView(this)
        setContentView(status)
        // A missing extras bundle becomes an empty one, so every lookup below falls back to its
        // default instead of failing.
        val extras = intent.extras ?: Bundle()
        val session = RelaySession(
            extras.getString("code", ""), extras.getString("captureSecret", ""), extras.getLong("expiresAt"), extras.getString("socketUrl", "")
        )
        // runOnUiThread keeps TextView updates on the main thread, whichever thread calls the
        // callback.
        relay = RelaySocket(session) { line -> runOnUiThread { status.text = line } }
        relay.connect()
        capture()
    }

    private fun capture() {
        val view = window.decorView
        // The frame is skipped while the relay can't send or before layout gives the view a width.
        // The loop still reschedules either way.
        if (relay.canSend() && view.width > 0) {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val jpeg = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, jpeg)
            // The pre-increment makes the first frame id 1.
            relay.sendFrame(jpeg.toByteArray(), ++frameId, System.currentTimeMillis())
        }
        handler.postDelayed(::capture, 500)
    }

    override fun onDestroy() {
        // Pending captures are removed first, so none runs against a closed relay.
        handler.removeCallbacksAndMessages(null)
        relay.close()
        super.onDestroy()
    }
}
