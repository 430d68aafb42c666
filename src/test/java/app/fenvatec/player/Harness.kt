package app.fenvatec.player

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.io.File
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Общее для тестов: стенд сервера stubs/server.py на этой машине и сброс синглтонов между тестами. */
abstract class Harness {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val base = BuildConfig.SERVERS.first()
    private var stub: Process? = null

    fun startStub() {
        stub = ProcessBuilder("python3", "stubs/server.py", System.getProperty("stub.port"), "47")
            .redirectErrorStream(true).redirectOutput(File("target/stub.log")).start()
        repeat(100) { if (CommandActivity.reachable(base)) return; Thread.sleep(50) }
        error("стенд не поднялся")
    }

    fun stopStub() { stub?.destroy(); stub?.waitFor(); stub = null }

    /** Крутит главный лупер, пока cond не станет true; потоки загрузки получают реальное время. */
    fun idleUntil(seconds: Int = 15, cond: () -> Boolean) {
        repeat(seconds * 10) { if (cond()) return; step() }
        assertTrue("не дождались", cond())
    }

    fun idle(seconds: Double) = repeat((seconds * 10).toInt()) { step() }

    private fun step() { shadowOf(Looper.getMainLooper()).idleFor(100, MILLISECONDS); Thread.sleep(15) }

    fun <V : View> find(v: View, type: Class<V>): V? = when {
        type.isInstance(v) -> type.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), type) }
        else -> null
    }
    inline fun <reified V : View> find(v: View): V? = find(v, V::class.java)

    fun web(a: MainActivity) = find<WebView>(a.window.decorView)!!

    fun track(id: String): NativePlayer.Track {
        val all = JSONArray(File("stubs/tracks.json").readText())
        return NativePlayer.Track((0 until all.length()).map { all.getJSONObject(it) }.first { it.getString("id") == id })
    }

    @Before fun resetBefore() = reset()

    @After fun resetAfter() { stopStub(); NativePlayer.peek()?.decks?.forEach { it.release() }; reset() }

    fun reset() {
        fun clear(cls: Class<*>, vararg fields: Pair<String, Any?>) = fields.forEach { (name, value) ->
            cls.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        clear(NativePlayer::class.java, "instance" to null)
        clear(NativeHub::class.java, "instance" to null)
        clear(MainActivity::class.java, "instance" to null, "base" to null, "visible" to false, "pageAck" to 0L)
        clear(PlaybackService::class.java, "isPlaying" to false, "pausedAt" to 0L, "art" to null, "session" to null,
            "title" to null, "live" to null, "prefetched" to null)
        clear(Updater::class.java, "lastCheck" to 0L, "busy" to false, "ready" to null, "readyCode" to 0)
    }

    fun json(vararg pairs: Pair<String, Any>) = JSONObject().apply { pairs.forEach { put(it.first, it.second) } }
}
