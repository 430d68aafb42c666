package app.fenvatec.player

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Невидимый диспетчер кнопок.
 *
 * Три сценария, от дешёвого к дорогому:
 *  1. Движок уже в памяти — играем сами, UI не трогаем.
 *  2. Процесс убит, но трек сохранён — поднимаем движок без окна.
 *  3. Сохранённого трека нет — будим плеер и передаём команду ему.
 */
class CommandActivity : Activity() {

    private val ui = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(0, 0)
        // кнопки работают и поверх экрана блокировки
        if (Build.VERSION.SDK_INT >= 27) setShowWhenLocked(true)

        val cmd = intent?.getStringExtra("cmd")
        val main = MainActivity.instance
        val player = NativePlayer.peek()
        val track = player?.current

        // A loaded track means the engine is alive, so the command goes straight to it even if the
        // player window is gone. player is non-null here because track was read from it.
        if (track != null && cmd != null) return drive(player!!, cmd)
        if (cmd == null) return finish()
        // favorite never takes the cold path. If coldStart finds no saved track it returns false,
        // and the player window is woken instead.
        if (main == null && cmd != "favorite" && coldStart(cmd)) return finish()
        if (main == null) {
            // toggle и favorite для свежего плеера означают play
            startActivity(player().putExtra("cmd", if (cmd == "toggle" || cmd == "favorite") "play" else cmd))
            return finish()
        }

        if (cmd == "favorite") {
            PlayerWidget.toggleFavorite(this)
            return awaitPage(SystemClock.uptimeMillis())
        }
        val action = if (cmd == "toggle")
            if (PlaybackService.isPlaying) "pause" else "play" else cmd
        // после долгой паузы play не отдаём странице вслепую, а поднимаем окно плеера
        val waking = action == "play" && !MainActivity.visible &&
            SystemClock.elapsedRealtime() - PlaybackService.pausedAt > LONG_PAUSE_MS
        if (waking) {
            startActivity(player().putExtra("cmd", "play"))
            return finish()
        }
        // Taken before the command so an ack sent while command() runs still counts. pageAck must
        // use the same uptimeMillis clock.
        val sentAt = SystemClock.uptimeMillis()
        main.command(action)
        awaitPage(sentAt)
    }

    /** Процесс убит и в памяти ничего нет — зато трек живёт в SharedPreferences.
     *  Сервер ищем в отдельном потоке: каждый кандидат проверяется по сети. */
    private fun coldStart(cmd: String): Boolean {
        val saved = getSharedPreferences("fenvatec-native", MODE_PRIVATE)
        if (saved.getString("current", null) == null) return false
        // ставить на паузу нечего
        if (cmd == "pause") return true
        val appCtx = applicationContext
        val remembered = saved.getString("base", null)
        // Network probes must stay off the main thread. The result is applied on the main looper,
        // so the player is built and driven there.
        thread {
            // The remembered server is tried first, then the build's servers in order, skipping
            // the duplicate.
            val base = (listOfNotNull(remembered) + BuildConfig.SERVERS.filter { it != remembered })
                .firstOrNull { reachable(it) }
            Handler(Looper.getMainLooper()).post {
                // Сервер не ответил или трек не поднялся — будим плеер и отдаём команду ему.
                val wake = { appCtx.startActivity(player().putExtra("cmd", if (cmd == "toggle") "play" else cmd)) }
                if (base == null) return@post wake()
                // An already known base is never overwritten.
                if (MainActivity.base == null) MainActivity.base = base
                val player = NativeHub.player(appCtx)
                if (!player.restoreSaved()) return@post wake()
                player.play()
                // next and prev are applied only after play has started the restored track.
                when (cmd) { "next" -> player.next(); "prev" -> player.back() }
            }
        }
        return true
    }

    /** Intent фонового запуска плеера. */
    private fun player() =
        Intent(this, MainActivity::class.java).putExtra("background", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    private fun drive(player: NativePlayer, cmd: String) {
        when (cmd) {
            "toggle" -> player.toggle()
            "play" -> player.play()
            "pause" -> player.pause()
            "next" -> player.next()
            "prev" -> player.back()
            "favorite" -> PlayerWidget.toggleFavorite(this)
        }
        finish()
    }

    /** Ждём, пока страница подтвердит команду; не дождались за WAIT_MS —
     *  поднимаем плеер. */
    private fun awaitPage(sentAt: Long, waited: Long = 0) {
        when {
            // An ack stamped exactly at send time counts as confirmation.
            MainActivity.pageAck >= sentAt -> finish()
            // waited goes 0, 150, …, 2550, so the page gets 18 checks over about 2.5 s before the
            // window is raised.
            waited >= WAIT_MS -> {
                startActivity(player()); finish()
            }
            else -> ui.postDelayed({ awaitPage(sentAt, waited + STEP_MS) }, STEP_MS)
        }
    }

    /**
     * Closing gets no transition either, so the invisible activity never flashes.
     */
    override fun finish() { super.finish(); overridePendingTransition(0, 0) }

    companion object {
        private const val STEP_MS = 150L
        private const val WAIT_MS = 2500L
        /** После паузы дольше этой play поднимает окно плеера. */
        private const val LONG_PAUSE_MS = 30_000L

        /** Проверяет, отвечает ли сервер на /api/me. */
        fun reachable(base: String): Boolean = runCatching {
            val c = URL("$base/api/me").openConnection() as HttpURLConnection
            // https-серверу даём больше времени на соединение
            c.connectTimeout = if (base.startsWith("https")) 6000 else 1500
            c.readTimeout = 6000
            c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(base) ?: "")
            try {
                // свой сервер узнаём по полю account в ответе
                when (c.responseCode) {
                    200 -> c.inputStream.bufferedReader().readText().contains("\"account\"")
                    // 401 принимаем только от https
                    401 -> base.startsWith("https")
                    else -> false
                }
            } finally {
                c.disconnect()
            }
        }.getOrDefault(false)
    }
}
