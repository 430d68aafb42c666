package app.fenvatec.player

import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.TextView
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Старт приложения и мост страницы к движку. */
@RunWith(RobolectricTestRunner::class)
class AppTest : Harness() {

    private fun start(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /** Вызов моста из его собственного потока, как его делает WebView. */
    private fun <R> js(call: () -> R): R {
        var result: Any? = null
        val t = thread { result = call() }
        idleUntil { !t.isAlive }
        @Suppress("UNCHECKED_CAST") return result as R
    }

    @Test fun startFindsServerAndLoadsItsPage() {
        startStub()
        val a = start()
        idleUntil { shadowOf(web(a)).lastLoadedUrl == base }
        assertEquals(base, MainActivity.base)
        assertTrue(MainActivity.visible)
    }

    @Test fun noServerShowsRetryAndRetryFindsServerStartedLater() {
        val a = start()
        val text = find<TextView>(a.window.decorView)!!
        idleUntil { text.text.toString() == app.getString(R.string.no_server) }
        val retry = find<Button>(a.window.decorView)!!
        assertEquals(View.VISIBLE, retry.visibility)
        startStub()
        retry.performClick()
        idleUntil { shadowOf(web(a)).lastLoadedUrl == base }
    }

    @Test fun pageDrivesEngineThroughBridge() {
        startStub()
        val a = start()
        val web = web(a)
        idleUntil { shadowOf(web).lastLoadedUrl == base }
        val bridge = shadowOf(web).getJavascriptInterface("FenvatecNative") as MainActivity.Bridge
        js { bridge.config("""{"fadeSeconds": 3}""") }
        val p = NativePlayer.peek()!!
        assertEquals(NativePlayer.Cfg(fadeSeconds = 3.0), p.cfg)
        assertTrue(js { bridge.restore(track("a").json.toString(), 0.0, track("b").json.toString(), "[]") })
        js { bridge.play() }
        idleUntil { p.current?.id == "b" }
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("fenvatecEvent(\"state\""))
        val state = org.json.JSONObject(js { bridge.state() })
        assertEquals("b", state.getString("current"))
        assertEquals("a", state.getString("previous"))
        js { bridge.ack() }
        assertTrue(MainActivity.pageAck > 0)
    }

    @Test fun buttonCommandWaitsForPageAndBackgroundStartHidesTask() {
        startStub()
        val a = start(Intent(app, MainActivity::class.java).putExtra("cmd", "play").putExtra("background", true))
        assertTrue(shadowOf(a).isTaskMovedToBack)
        val web = web(a)
        idleUntil { shadowOf(web).lastLoadedUrl == base }
        assertEquals(null, shadowOf(web).lastEvaluatedJavascript)
        shadowOf(web).webViewClient.onPageFinished(web, base)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("fenvatecCommand(\"play\")"))
    }

    /** Окно живо, у движка нет трека: команда уходит странице; есть ack — тихо, нет ack — поднимаем плеер. */
    @Test fun commandActivityHandsCommandToPageAndRaisesPlayerWithoutAck() {
        startStub()
        val web = web(start())
        idleUntil { shadowOf(web).lastLoadedUrl == base }
        fun send() = Robolectric.buildActivity(CommandActivity::class.java,
            Intent(app, CommandActivity::class.java).putExtra("cmd", "next")).create().get()
        val acked = send()
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("fenvatecCommand(\"next\")"))
        idle(0.5)
        MainActivity.pageAck = SystemClock.uptimeMillis()
        idle(0.5)
        assertTrue(acked.isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)

        val waiting = send()
        idle(2.0)
        assertFalse(waiting.isFinishing)
        idle(1.0)
        assertTrue(waiting.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
