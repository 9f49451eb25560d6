/*
 * These Robolectric tests launch MainActivity against a local RelayStub and check the status
 * lines, the frames the stub logs, reconnect backoff and resources. start installs a filter that
 * records every status text into shown. runUntil alternates real sleeps with idling the main
 * looper, so both socket threads and posted captures make progress. RunCapture reuses these
 * helpers against a relay taken from system properties.
 */
package com.zaldarel.city42capture

import android.content.Intent
import android.text.InputFilter
import android.widget.TextView

import java.util.concurrent.TimeUnit.MILLISECONDS

import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

import relay.RelayStub

/**
 * Each of the four system properties must be set; a missing one makes the test throw. The extra
 * second after destroy lets the close complete.
 */
@RunWith(RobolectricTestRunner::class)
class RunCapture {
    @Test
    fun run() = CaptureTest().run {
        val seconds = System.getProperty("seconds").toInt()
        start(System.getProperty("captureSecret"), System.currentTimeMillis() + seconds * 1000L, System.getProperty("socketUrl"), System.getProperty("code"))
        runUntil(seconds)
        app.destroy()
        runUntil(1)
    }
}

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private val relay = RelayStub(18765, "s3cret")
    private val shown = mutableListOf<String>()
    private val streaming = listOf("중계 서버 인증 중", "화면 전송 중")
    var app = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * The getter reads the current activity on each call, because start replaces app.
     */
    private val socket get() = app.get().relay

    fun start(secret: String, expiresAt: Long = Long.MAX_VALUE, url: String = "ws://127.0.0.1:18765", code: String = "1"): MainActivity {
        val extras = Intent().putExtra("code", code).putExtra("captureSecret", secret).putExtra("expiresAt", expiresAt)
        // The filter returns null, which keeps the text unchanged, so it only observes the status
        // view.
        app = Robolectric.buildActivity(MainActivity::class.java, extras.putExtra("socketUrl", url)).create()
        (shadowOf(app.get()).contentView as TextView).filters = arrayOf(InputFilter { text, _, _, _, _, _ -> null.also { println(text); shown += "$text" } })
        // visible() attaches the window, so the decor view can get the non-zero width that
        // capture() needs.
        return app.start().resume().visible().get()
    }

    /**
     * This runs 50 steps of 20 ms per second, so runUntil(9) takes about 9 s at most. Once done()
     * is true, the remaining steps only re-check it.
     */
    fun runUntil(seconds: Int, done: () -> Boolean = { false }) = repeat(seconds * 50) {
        if (!done()) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper(20, MILLISECONDS)
        }
    }

    /**
     * The wait ends once onStart has logged, so events already holds "listening".
     */
    private fun listen() = relay.run { start(); while (events.isEmpty()) Thread.sleep(10) }

    @After
    fun stop() {
        socket.close()
        relay.stop()
    }

    @Test
    fun streamsJpegFramesOnceReadyWithinTheDropRulesUntilLeft() {
        listen()
        start("s3cret")
        // More than four events means listening, open, the auth message and two frames.
        runUntil(9) { relay.events.size > 4 }
        assertEquals(streaming, shown)
        assertTrue(Regex("frame 1: .* image/jpeg, size ok, starts FF D8, frame 2:") in relay.events.joinToString())
        // The test expects empty and 900001-byte frames to be rejected, and a 900000-byte frame to
        // be accepted.
        assertEquals(listOf(false, false, true), listOf(0, 900_001, 900_000).map { socket.sendFrame(ByteArray(it), 0, 0) })

        app.destroy()
        runUntil(3)
        assertEquals("close 1000 capture stopped", relay.events.last())
        // A single open shows no reconnect happened during the session.
        assertEquals(1, relay.events.count { it.startsWith("open") })
    }

    @Test
    fun relayErrorIsShownAndNothingIsSentBeforeReady() {
        listen()
        start("wrong")
        runUntil(9) { shown.size > 1 }
        assertEquals("secret refused", shown[1])
        assertFalse(socket.canSend() || socket.sendFrame(ByteArray(1), 1, 0))
    }

    @Test
    fun reconnectsWithBackoffThatReadyResets() {
        start("s3cret")
        runUntil(9) { shown.size > 3 }
        listen()
        runUntil(9) { shown.size > 5 }
        relay.connections.single().close()
        runUntil(9) { shown.size > 7 }
        val failed = listOf("중계 연결 실패", "중계 재연결 대기 1초", "중계 연결 실패", "중계 재연결 대기 2초")
        assertEquals(failed + streaming + "중계 연결 종료" + failed[1], shown.map { it.substringBefore(":") })
    }

    @Test
    fun expiredSessionNeverConnects() {
        // An expiresAt of 0 lies in the past, so no status is ever shown.
        start("s3cret", 0)
        runUntil(2)
        assertTrue(shown.isEmpty())
    }

    @Test
    fun launcherAndThemeResolveFromResources() = with(start("", 0)) {
        val colors = theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowBackground, android.R.attr.colorAccent))
        assertEquals(
            listOf(javaClass.name, R.style.Theme_City42, getColor(R.color.city_background), getColor(R.color.city_gold)),
            applicationInfo.run { listOf(packageManager.getLaunchIntentForPackage(packageName)!!.component!!.className, theme, colors.getColor(0, 0), colors.getColor(1, 0)) }
        )
    }
}
