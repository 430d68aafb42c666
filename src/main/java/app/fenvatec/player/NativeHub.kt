/*
 * Relays state from the native player to the home-screen widget, the playback notification and the
 * page inside MainActivity. NativePlayer calls onState, onTook and onNeed on this object, which is
 * one per process and is attached as the player's listener through player(ctx). onState keeps two
 * separate records: shownId and shownPlaying limit widget and notification updates to real
 * changes, and sentId and sentPlaying limit page events. The favorites set is filled in full by
 * setFavorites, changed at once by toggleFavorite, and then replaced by the server's list or
 * rolled back when the request fails.
 */
package app.fenvatec.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/** Связывает нативный плеер с виджетом, уведомлением и страницей. */
class NativeHub private constructor(private val ctx: Context) : NativePlayer.Listener {
    /**
     * Server replies in toggleFavorite are posted here, so the favorites set is changed back on
     * the main thread and not on the network thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    private val favorites = HashSet<String>()
    /** Что уже отдал UI и виджетам — чтобы не дёргать их по каждому тику. */
    private var shownId: String? = null
    private var shownPlaying = false
    /** Что уже ушло в JS. */
    private var sentId: String? = null
    private var sentPlaying = false

    override fun onState() {
        val player = NativePlayer.peek() ?: return
        val t = player.current
        val snap = player.snapshot()
        // Buffering ("waiting") counts as playing, so the widget and the notification keep the
        // playing state while the player waits for data.
        val playing = snap.optBoolean("playing") || snap.optBoolean("waiting")

        if (t != null && t.id != shownId) {
            shownId = t.id
            val base = MainActivity.base.orEmpty()
            val art = if (t.art.isNotEmpty() && !t.art.startsWith("http")) base + t.art else t.art
            val mood = t.json.optJSONArray("mood")
            val genres = t.json.optJSONArray("genres")
            // The widget always gets exactly three mood values, and a missing or short mood array
            // becomes zeros. A missing genre list becomes an empty string.
            PlayerWidget.setTrack(ctx, t.title, t.artist, genres?.optString(0) ?: "",
                FloatArray(3) { mood?.optDouble(it, 0.0)?.toFloat() ?: 0f })
            PlayerWidget.setFavorite(ctx, t.id in favorites)
            PlaybackService.update(ctx, t.title, t.artist, t.album, art, t.duration)
            // композиция сменилась на играющей — уведомление иначе осталось бы на паузе
            if (playing) PlaybackService.playing(ctx, true, player.position())
        }
        if (playing != shownPlaying) {
            shownPlaying = playing
            PlaybackService.playing(ctx, playing, player.position())
        }
        // в JS шлём при видимом окне либо когда сменились трек или состояние
        val id = t?.id
        // While the window is hidden, repeated ticks with the same track and the same playing flag
        // are dropped. A visible window gets every snapshot.
        if (MainActivity.visible || id != sentId || playing != sentPlaying) {
            sentId = id; sentPlaying = playing
            MainActivity.instance?.engineEvent("state", snap)
        }
    }

    /**
     * A null genre is sent as "*". The elvis to Unit keeps the expression body a Unit when there
     * is no MainActivity.
     */
    override fun onTook(t: NativePlayer.Track, genre: String?) =
        MainActivity.instance?.engineEvent("took", JSONObject()
            .put("id", t.id).put("genre", genre ?: "*").put("track", t.json)) ?: Unit

    override fun onNeed() {
        MainActivity.instance?.engineEvent("need", null)
    }

    /**
     * The snapshot is sent even if it is unchanged. sentId and sentPlaying are not updated.
     */
    fun refresh() {
        val player = NativePlayer.peek() ?: return
        MainActivity.instance?.engineEvent("state", player.snapshot())
    }

    /** Заменяет список избранного целиком. */
    fun setFavorites(ids: Collection<String>) {
        favorites.clear(); favorites.addAll(ids)
        NativePlayer.peek()?.current?.let { PlayerWidget.setFavorite(ctx, it.id in favorites) }
    }

    /** Переключает избранное сразу на виджете и сохраняет на сервере;
     *  при ошибке откатывает. */
    fun toggleFavorite(id: String) {
        // This is an optimistic flip: the set and the widget change before the server answers.
        val on = id !in favorites
        if (on) favorites.add(id) else favorites.remove(id)
        PlayerWidget.setFavorite(ctx, on)
        // With no known server base, the change stays local only and no request is sent.
        val base = MainActivity.base ?: return
        thread {
            val body = runCatching {
                val c = URL("$base/api/favorites").openConnection() as HttpURLConnection
                c.connectTimeout = 8000; c.readTimeout = 15000
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(base) ?: "")
                c.outputStream.use { it.write(JSONObject().put("id", id).put("value", on).toString().toByteArray()) }
                try {
                    // A non-200 status throws inside runCatching, so res is null and the flip is
                    // undone below.
                    if (c.responseCode != 200) error("ответ ${c.responseCode}")
                    JSONObject(c.inputStream.bufferedReader().readText())
                } finally {
                    c.disconnect()
                }
            }
            val res = body.getOrNull()
            body.exceptionOrNull()?.let { Log.w(TAG, "избранное не сохранилось: ${it.message}") }
            ui.post {
                if (res == null) { if (on) favorites.remove(id) else favorites.add(id) }
                else {
                    // полный список с сервера, а не дельта
                    val a = res.optJSONArray("favorites") ?: JSONArray()
                    // The server's full list replaces the local set, which also drops any flips
                    // made in between.
                    favorites.clear(); for (i in 0 until a.length()) favorites.add(a.optString(i))
                    MainActivity.instance?.engineEvent("favorites", res)
                }
                // The widget shows the state of the current track, which may differ from the id
                // that was toggled.
                NativePlayer.peek()?.current?.let { PlayerWidget.setFavorite(ctx, it.id in favorites) }
            }
        }
    }

    companion object {
        private const val TAG = "FenvatecHub"
        @Volatile private var instance: NativeHub? = null

        /**
         * Double-checked locking creates one hub. The application context keeps an activity from
         * being held by the singleton.
         */
        fun get(ctx: Context): NativeHub = instance ?: synchronized(this) {
            instance ?: NativeHub(ctx.applicationContext).also { instance = it }
        }

        /**
         * Each call sets this hub again as the listener of the shared player.
         */
        fun player(ctx: Context): NativePlayer = NativePlayer.get(ctx).also { it.listener = get(ctx) }
    }
}
