/*
 * Plays a queue of tracks through two ExoPlayer decks and crossfades between them, so that one
 * deck is heard while the other preloads the next track. `active` picks the audible deck, and
 * `deckTrack` records what each deck holds. A 100 ms tick on the main looper runs `step`, which
 * adds up listening time and, once the planned join point is reached and the other deck is READY,
 * starts a crossfade that `stepFade` completes. `need` fills `upcoming` from a reserve; when the
 * reserve is empty it asks the listener and, after a delay, fetches picks from the server itself.
 * `emit` notifies the listener and writes state to SharedPreferences, and `restoreSaved` reads
 * that state back on a cold start.
 */
package app.fenvatec.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.net.HttpURLConnection
import java.net.URL
import kotlin.collections.ArrayDeque
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from `get`, which keeps one player per
 * process.
 */
class NativePlayer private constructor(private val ctx: Context) {

    companion object {
        private const val TAG = "FenvatecPlayer"
        @Volatile private var instance: NativePlayer? = null
        private const val FALLBACK_MS = 6000L

        /**
         * Double-checked locking on the volatile field. Only the application context is kept, so a
         * passed Activity is not retained.
         */
        fun get(ctx: Context): NativePlayer =
            instance ?: synchronized(this) {
                instance ?: NativePlayer(ctx.applicationContext).also { instance = it }
            }

        /**
         * Returns the instance if one already exists and never creates one.
         */
        fun peek(): NativePlayer? = instance
    }

    /**
     * `getString` throws when `id` or `src` is missing. That is why every place that builds a
     * Track from stored or server JSON wraps it in `runCatching`.
     */
    class Track(val json: JSONObject) {
        val id: String = json.getString("id")
        val src: String = json.getString("src")
        val duration = json.optDouble("duration", 0.0)
        val cueIn = json.optDouble("cueIn", 0.0)
        /**
         * A missing, zero or negative `cueOut` falls back to `duration`. For example, cueOut 0
         * with duration 200 gives 200.
         */
        val cueOut = json.optDouble("cueOut", duration).let { if (it > 0.0) it else duration }
        /**
         * Null when the key is absent or holds JSON null. `gainOf` then skips loudness or peak
         * correction.
         */
        val lufs = if (json.isNull("lufs")) null else json.optDouble("lufs")
        val peakDb = if (json.isNull("peakDb")) null else json.optDouble("peakDb")
        val title: String = json.optString("title")
        val artist: String = json.optString("artist")
        val album: String = json.optString("album")
        val art: String = json.optString("art")
    }

    /**
     * Defaults used by `gainOf`, `planStart` and the skip transitions. All durations are in
     * seconds and loudness is in LUFS/dB.
     */
    data class Cfg(
        val targetLufs: Double = -14.0,
        val maxGainDb: Double = 6.0,
        val fadeSeconds: Double = 8.0,
        val minFadeSeconds: Double = 2.0,
        val skipFadeSeconds: Double = 2.0
    )

    interface Listener {
        fun onState()
        /** Запас пуст — нужен трек. */
        fun onNeed()
        /** Движок взял трек из запаса. */
        fun onTook(t: Track, genre: String?)
    }

    /**
     * Deck `1 - active` preloads `upcoming`. `deckTrack[i]` is null after a deck is stopped, after
     * a fade frees it, or when `skipBroken` marks it as failed.
     */
    internal val decks = arrayOf(newDeck(), newDeck())
    internal var active = 0
    private val deckTrack = arrayOfNulls<Track>(2)

    var cfg = Cfg()
    var current: Track? = null
        private set
    var upcoming: Track? = null
        private set
    /**
     * `past` is capped at 50 by `remember`. `forward` holds tracks displaced by `back`, and
     * `crossfade` and `switchNow` pop them from its end before asking `need`.
     */
    private val past = ArrayDeque<Track>()
    private val forward = ArrayDeque<Track>()

    var wantPlay = false
        private set

    var fading = false
        private set
    /**
     * `fadeFrom` is the deck fading out, `fadeStart` is in wall-clock ms and `fadeLen` is in
     * seconds. All three are read only while `fading` is true.
     */
    private var fadeFrom = 0
    private var fadeStart = 0L
    private var fadeLen = 0.0
    /**
     * Seconds the active deck was actually playing since the last track change. `remember` uses it
     * to decide whether a skipped track counts.
     */
    private var listened = 0.0
    private var joinAt: Double? = null
    /**
     * Position of the outgoing track at the moment the last crossfade began, reported by
     * `snapshot`.
     */
    private var prevJoinAt: Double? = null
    /**
     * Set by `back`. While it is set, `step` joins near the track's end with the short skip fade
     * instead of the planned fade. A seek that lands before `joinAt` clears it, and with `joinAt`
     * null that is any seek.
     */
    private var rewound = false

    internal val ui = Handler(Looper.getMainLooper())
    /**
     * `lastTick` is the time base for adding to `listened`. `lastEmit` lets `step` emit roughly
     * once a second even when nothing changed.
     */
    private var lastTick = 0L
    private var lastEmit = 0L
    private var asked = 0L   // когда последний раз просили трек — чтобы не спамить
    var listener: Listener? = null

    // Автономный движок: параметры подбора, запас, память перегонов.
    private var pickState: JSONObject? = null
    /**
     * `reserve` holds candidate tracks in pick order. `taken` remembers the last 30 taken ids so
     * they are not taken again.
     */
    private val reserve = ArrayDeque<Track>()
    private val taken = ArrayDeque<String>()        // id треков, взятых из запаса (последние 30)
    // История для подбора: свои перегоны + стартовая история страницы.
    private var pageHistory = JSONArray()
    /**
     * Newest entries are at the front, capped at 50 by `need`. It is sent first in the server
     * history.
     */
    private val ownHistory = ArrayDeque<JSONObject>()  // {id,genre}, свежие в начале
    private val genreOf = HashMap<String, String>()
    private val prefs = ctx.getSharedPreferences("fenvatec-native", Context.MODE_PRIVATE)
    /**
     * `fallbackPending` allows only one delayed server fallback at a time. `fetching` allows only
     * one request in flight.
     */
    private var fallbackPending = false
    private var fetching = false

    // Что сохранено последним — чтобы не писать на диск при каждом emit.
    private var savedId: String? = null
    private var savedPlay = false

    /**
     * Reschedules itself every 100 ms only while playback is wanted or a fade runs. Once both are
     * false the loop ends until `startTicks` restarts it.
     */
    private val tick = object : Runnable {
        override fun run() {
            step()
            if (wantPlay || fading) ui.postDelayed(this, 100)
        }
    }

    /**
     * Writes everything a cold start needs. It is called from `emit` only when the current id or
     * `wantPlay` changed, and directly from `pause` and `setReserve`.
     */
    private fun save() {
        val cur = current
        val g = JSONObject()
        // Genres are saved only for tracks still in the reserve.
        reserve.forEach { t -> genreOf[t.id]?.let { g.put(t.id, it) } }
        // История: свои перегоны, затем страничная, не больше 120 записей.
        val hist = JSONArray()
        ownHistory.forEach { hist.put(it) }
        // Own entries go first, and page entries fill the rest up to 120. For example, 50 own
        // entries and 200 page entries save 50 + 70.
        for (i in 0 until pageHistory.length()) {
            if (hist.length() < 120) hist.put(pageHistory.get(i))
        }
        // `apply` writes asynchronously. `savedId`/`savedPlay` are updated at once, so `emit` does
        // not save twice.
        prefs.edit()
            .putString("base", MainActivity.base)
            .putString("current", cur?.json?.toString())
            .putFloat("position", if (cur != null) position().toFloat() else 0f)
            .putString("upcoming", upcoming?.json?.toString())
            .putString("reserve", JSONArray(reserve.map { it.json }).toString())
            .putString("genres", g.toString())
            .putString("past", JSONArray(past.toList().takeLast(50).map { it.json }).toString())
            .putString("state", pickState?.toString())
            .putString("history", hist.toString())
            .apply()
        savedId = cur?.id
        savedPlay = wantPlay
    }

    /** Холодный старт без страницы: чей трек и где остановился, берём из памяти. */
    fun restoreSaved(): Boolean {
        // An active session wins over saved state, and `true` is returned because there is
        // something to play.
        if (current != null) return true
        // Returns false when nothing was saved or the saved current track no longer parses.
        val cur = restoreSavedTrack(prefs.getString("current", null)) ?: return false
        // A base already set by a page is kept, and the saved one is used only when none is set.
        if (MainActivity.base == null) MainActivity.base = prefs.getString("base", null)
        past.clear(); past.addAll(restoreSavedTracks(prefs.getString("past", null)))
        reserve.clear(); reserve.addAll(restoreSavedTracks(prefs.getString("reserve", null)))
        runCatching { JSONObject(prefs.getString("genres", "{}")!!) }.getOrNull()?.let { g ->
            g.keys().forEach { id -> genreOf[id] = g.optString(id) }
        }
        pickState = prefs.getString("state", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        pageHistory = prefs.getString("history", null)?.let { runCatching { JSONArray(it) }.getOrNull() } ?: JSONArray()
        // Saved history already merged own entries into the page list that was just restored, so
        // clearing here avoids counting them twice.
        ownHistory.clear()
        current = cur
        // The saved position is clamped to at least `cueIn`, so a zero default starts at the cue
        // point.
        load(active, cur, prefs.getFloat("position", 0f).toDouble().coerceAtLeast(cur.cueIn))
        // Cleared before `setUpcoming` so the saved upcoming track loads onto the free deck like a
        // fresh one.
        upcoming = null
        restoreSavedTrack(prefs.getString("upcoming", null))?.let { setUpcoming(it) }
        Log.i(TAG, "холодный старт без страницы: ${cur.title}, запас ${reserve.size}")
        emit()
        return true
    }

    /**
     * A Track without id or src throws, so a corrupt saved entry becomes null instead of breaking the
     * cold start.
     */
    private fun restoreSavedTrack(s: String?): Track? =
        s?.let { runCatching { Track(JSONObject(it)) }.getOrNull() }

    /**
     * Each entry is parsed on its own. A non-object or incomplete entry fails inside `runCatching`
     * and is dropped without losing the rest.
     */
    private fun restoreSavedTracks(s: String?): List<Track> {
        val arr = s?.let { runCatching { JSONArray(it) }.getOrNull() } ?: return emptyList()
        val out = ArrayList<Track>(arr.length())
        for (i in 0 until arr.length()) {
            val t = runCatching { Track(arr.optJSONObject(i)) }.getOrNull()
            if (t != null) out.add(t)
        }
        return out
    }

    /**
     * Builds one deck. It is called twice at construction, and the listener below ties its events
     * back to the shared deck state.
     */
    private fun newDeck(): ExoPlayer {
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("FenvaTecApp/${BuildConfig.VERSION_NAME}")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(30000)

        // The data source factory lambda runs for each new data source, so cookies are read from
        // the WebView store at request time rather than once.
        val player = ExoPlayer.Builder(ctx)
            .setMediaSourceFactory(DefaultMediaSourceFactory(ctx).setDataSourceFactory {
                // Куку веб-вью кладём в каждый запрос
                val cookies = MainActivity.base?.let { CookieManager.getInstance().getCookie(it) }
                httpFactory.setDefaultRequestProperties(
                    cookies?.let { mapOf("Cookie" to it) } ?: emptyMap()
                )
                httpFactory.createDataSource()
            })
            .setLoadControl(
                // Буфер до 20 минут или 64 МБ: трек держится в памяти целиком.
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(1_200_000, 1_200_000, 2_500, 5_000)
                    .setTargetBufferBytes(64 * 1024 * 1024)
                    .setPrioritizeTimeOverSizeThresholds(false)
                    .build()
            )
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
                false
            )
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()

        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // A deck that became READY starts its retry count over.
                if (state == Player.STATE_READY) netRetries.remove(player)
                // A natural end only matters on the audible deck outside a fade. `natural=true`
                // makes `remember` record the track however little of it was heard.
                if (state == Player.STATE_ENDED && player === decks[active] && !fading)
                    advance(cfg.skipFadeSeconds, true)
                emit()
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.w(TAG, "ошибка деки: ${error.errorCodeName} ${error.message}")
                // Only these three network codes count as transient; any other error goes straight
                // to `skipBroken`, and only for the active deck.
                val transient = error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                        error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ||
                        error.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED

                // A preloading deck retries up to 20 times. The delay is 5 s shifted by at most 4,
                // giving 5, 10, 20, 40 s, and from the fifth try 80 s capped to 60 s.
                if (player !== decks[active]) {
                    // Упала прогреваемая дека: при сетевой ошибке повторяем подготовку
                    // с нарастающей паузой.
                    if (transient) {
                        val n = netRetries[player] ?: 0
                        if (n < 20) {
                            netRetries[player] = n + 1
                            ui.postDelayed({
                                // Re-checked when the retry fires, because by then the deck may
                                // have become active, recovered or been cleared.
                                if (player !== decks[active] && player.playerError != null && player.mediaItemCount > 0)
                                    player.prepare()
                            }, minOf(5_000L shl minOf(n, 4), 60_000L))
                        }
                    }
                    return
                }

                // Errors on the active deck while paused are left as they are, and `play` calls
                // `prepare` on the idle deck later.
                if (!wantPlay) return   // ошибку видно при новом play

                // Сеть обрывается — не считаем трек битым. Повторяем тот же с нарастающей паузой,
                // до 60 с, не больше 8 раз.
                val n = netRetries[player] ?: 0
                if (transient && n < 8) {
                    netRetries[player] = n + 1
                    // The delay is 3 s shifted by the attempt number: 3, 6, 12, 24 and 48 s, then
                    // 96 s capped to 60 s, for attempts 0 through 7.
                    val delay = minOf(3_000L shl n, 60_000L)
                    Log.w(TAG, "сеть: повтор того же трека через ${delay / 1000} с (попытка ${n + 1})")
                    ui.postDelayed({ if (player === decks[active] && wantPlay && player.playerError != null) { player.prepare(); player.play() } }, delay)
                    return
                }

                // Reached when retries run out or the error is not a network one. The half-second
                // delay moves the skip out of the error callback.
                netRetries.remove(player)
                ui.postDelayed({ skipBroken() }, 500)
            }
        })
        return player
    }

    // --- громкость и точки ---
    private fun url(t: Track): String {
        // A `src` starting with "http" (this also covers https) is used as is; otherwise it is
        // appended to the page base, or to nothing when no base is known.
        val b = MainActivity.base ?: ""
        return if (t.src.startsWith("http")) t.src else "$b${t.src}"
    }

    // Нормализация по LUFS с запасом под пик; громкость деки не выше 1.
    private fun gainOf(t: Track?): Float {
        if (t == null) return 1f
        var db = 0.0
        if (t.lufs != null) {
            db = minOf(cfg.targetLufs - t.lufs, cfg.maxGainDb)
            if (t.peakDb != null && t.peakDb <= 6.0) db = minOf(db, -1 - t.peakDb)
        }
        return 10.0.pow((db - cfg.maxGainDb) / 20).toFloat().coerceIn(0f, 1f)
    }

    /**
     * Returns when to start and how long to fade, in seconds. The fade is at most a quarter of
     * either track's playable span, and never below `minFadeSeconds`. Example: spans 200 and 180
     * with cueOut 200 give len 8 and start 192. A 6 s track gives len max(2, 1.5) = 2.
     */
    private fun planStart(from: Track, to: Track): Pair<Double, Double> {
        val aPlay = maxOf(0.0, from.cueOut - from.cueIn)
        val bPlay = maxOf(0.0, to.cueOut - to.cueIn)
        val len = maxOf(cfg.minFadeSeconds, minOf(cfg.fadeSeconds, minOf(aPlay * 0.25, bPlay * 0.25)))
        // Never earlier than half a second after `cueIn`, so a very short track still plays
        // briefly.
        val start = maxOf(from.cueIn + 0.5, from.cueOut - len)
        return start to len
    }

    /**
     * Replaces the deck's item, starting at `at` or at `cueIn`, sets its normalised volume and
     * begins buffering. `deckTrack` is updated last so it matches the deck.
     */
    private fun load(i: Int, t: Track, at: Double? = null) {
        decks[i].setMediaItem(
            MediaItem.Builder().setUri(Uri.parse(url(t))).setMediaId(t.id).build(),
            ((at ?: t.cueIn) * 1000).toLong()
        )
        decks[i].volume = gainOf(t)
        decks[i].prepare()
        deckTrack[i] = t
    }

    /**
     * Always measured on the active deck, so right after a switch it already refers to the
     * incoming track.
     */
    fun position(): Double = decks[active].currentPosition / 1000.0

    // --- протокол ---
    fun restore(cur: Track?, pos: Double, up: Track?, pastList: List<Track>): Boolean {
        if (current != null) { emit(); return false }
        past.clear(); past.addAll(pastList)
        forward.clear()
        if (cur != null) { current = cur; load(active, cur, pos.coerceAtLeast(cur.cueIn)) }
        upcoming = null
        if (up != null) setUpcoming(up) else need()
        emit(); return true
    }

    fun play() {
        // With nothing loaded, `wantPlay` makes a later `setUpcoming` promote the track as soon as
        // it arrives.
        if (current == null) {
            wantPlay = true
            if (upcoming != null) promote() else need()
            emit(); return
        }
        wantPlay = true
        val d = decks[active]
        // A deck is IDLE after `stop` or an error, and it must be prepared again before it can
        // play.
        if (d.playbackState == Player.STATE_IDLE) d.prepare()
        d.play()
        startTicks()
        emit()
    }

    fun pause() {
        wantPlay = false
        // Finishing the fade first stops the outgoing deck, so pausing silences only the incoming
        // one.
        if (fading) finishFade()
        decks.forEach { it.pause() }
        emit()
        save()   // точка позиции для следующего холодного старта
    }

    fun toggle() = if (wantPlay) pause() else play()

    /**
     * Removing the track from the reserve keeps it from being offered twice. Resetting `asked`
     * lets the next `need` reach the listener at once.
     */
    fun setUpcoming(t: Track) {
        reserve.removeAll { x: Track -> x.id == t.id }
        var art = t.art
        if (art.isNotEmpty() && !art.startsWith("http")) art = (MainActivity.base ?: "") + art
        PlaybackService.prefetchArt(art)
        // During a fade the free deck is still fading out, so the track is only recorded.
        // `finishFade` loads it.
        if (fading) { upcoming = t; asked = 0; emit(); return }
        upcoming = t
        asked = 0
        rewound = false
        load(1 - active, t)
        // Играть хотели, а текущего нет — сразу поднимаем этот трек.
        if (current == null && wantPlay) promote()
        // Текущий трек битый (skipBroken) — сразу переходим на этот.
        else if (current != null && deckTrack[active] == null) switchNow()
        emit()
    }

    /** Запас треков с жанрами, состоянием подбора и историей. */
    fun setReserve(list: List<Track>, genres: List<String> = emptyList(), state: JSONObject? = null, history: JSONArray? = null) {
        list.forEachIndexed { i, t -> genres.getOrNull(i)?.let { genreOf[t.id] = it } }
        if (state != null) pickState = state
        if (history != null) { pageHistory = history; ownHistory.clear() }
        reserve.clear()
        // Уже сыгранное и стоящее в очереди в запас не берём.
        for (t in list) if (!playedIds().contains(t.id)) reserve.add(t)
        save()   // запас на диск — холодный старт стартует из него
        if (current != null && upcoming == null && !fading) need()
    }

    /** Сбросить запас и следующий трек, подобрать заново. */
    fun invalidateUpcoming() {
        // The reserve is cleared even during a fade, but the current upcoming track survives until
        // the fade ends.
        reserve.clear()
        if (fading) return
        upcoming = null
        forward.clear()
        decks[1 - active].stop()
        deckTrack[1 - active] = null
        need()
        emit()
    }

    /**
     * The previous upcoming track is replaced, not moved to `forward`. With `advance` false, the
     * current track reaches `past` only if heard for 30 s.
     */
    fun playNow(t: Track) {
        if (fading) finishFade()
        upcoming = t
        load(1 - active, t)
        wantPlay = true
        if (current == null) promote() else crossfade(cfg.skipFadeSeconds)
        emit()
    }

    fun next() {
        if (fading) finishFade()
        // `need` may set `upcoming` at once from the reserve. If it does not, the skip does
        // nothing.
        if (upcoming == null) { need(); if (upcoming == null) return }
        wantPlay = true
        crossfade(cfg.skipFadeSeconds)
    }

    fun back() {
        if (fading) finishFade()
        val cur = current ?: return
        // With no history, back restarts the current track at its cue point.
        if (past.isEmpty()) { decks[active].seekTo((cur.cueIn * 1000).toLong()); emit(); return }
        val prev = past.removeLast()
        // The displaced upcoming track is kept in `forward` and comes back after the rewound track
        // plays, unless it is the current track itself.
        upcoming?.let { if (it.id != cur.id) forward.addLast(it) }
        val s = 1 - active
        load(s, prev)
        // The old deck keeps the current track at `cueIn`, so `deckTrack` still matches and a
        // later crossfade will not reload it.
        decks[active].pause()
        decks[active].seekTo((cur.cueIn * 1000).toLong())
        active = s; current = prev; upcoming = cur
        listened = 0.0; joinAt = null; prevJoinAt = null; rewound = true
        if (wantPlay) start(active)
        emit()
    }

    fun seekTo(sec: Double) {
        if (fading) finishFade()
        val t = current ?: return
        // Clamped to [0, duration - 0.5], so a seek may land before `cueIn` but never at the very
        // end.
        decks[active].seekTo((sec.coerceIn(0.0, maxOf(0.0, t.duration - 0.5)) * 1000).toLong())
        if (rewound && sec < (joinAt ?: Double.MAX_VALUE)) rewound = false
        emit()
    }

    /** Назад или вперёд на трек и сразу перемотка. */
    fun seekBackTo(sec: Double) { back(); seekTo(sec) }
    fun seekForwardTo(sec: Double) {
        if (upcoming == null) return
        if (fading) finishFade()
        // A hard cut with no fade, then the seek on the new current track.
        switchNow(); seekTo(sec)
    }

    fun pastTracks(): List<Track> = past.toList()
    /**
     * Missing tracks become JSONObject.NULL, so the keys are always present.
     */
    fun tracksJson(): JSONObject = JSONObject()
        .put("current", current?.json ?: JSONObject.NULL)
        .put("upcoming", upcoming?.json ?: JSONObject.NULL)
        .put("past", JSONArray(past.map { it.json }))

    // --- внутреннее ---
    private fun start(i: Int) {
        val d = decks[i]
        // Only a deck that holds an item is prepared. An empty IDLE deck just receives `play`.
        if (d.playbackState == Player.STATE_IDLE && d.mediaItemCount > 0) d.prepare()
        d.play()
    }

    /**
     * Removing first keeps a single tick chain. Resetting `lastTick` keeps the pause from counting
     * as listened time.
     */
    private fun startTicks() { ui.removeCallbacks(tick); lastTick = System.currentTimeMillis(); ui.post(tick) }

    private fun step() {
        val now = System.currentTimeMillis()
        // Only time while the active deck is actually playing counts, so buffering and pauses are
        // excluded.
        if (decks[active].isPlaying) listened += (now - lastTick) / 1000.0
        lastTick = now
        val cur = current ?: return

        if (fading) stepFade(now)
        else if (wantPlay) {
            val up = upcoming
            if (up == null) { need() }
            else {
                val (ps, len) = planStart(cur, up)
                val startAt = if (rewound) rewoundJoin(cur) else ps
                // If the incoming deck is not READY yet, the check repeats every tick, so a slow
                // load delays the join past the planned point.
                if (position() >= startAt && deckReady(1 - active))
                    crossfade(if (rewound) cfg.skipFadeSeconds else len, advance = true)
            }
        }
        if (now - lastEmit > 1000) emit()
    }

    private fun deckReady(i: Int) = decks[i].playbackState == Player.STATE_READY

    /** Стык после шага назад — у конца трека; по нему и step, и snapshot. */
    private fun rewoundJoin(t: Track) = maxOf(t.cueIn, minOf(t.duration, t.cueOut) - cfg.skipFadeSeconds - 0.3)

    /**
     * The order matters: `remember` runs before `listened` resets, and `prevJoinAt` reads the
     * outgoing position before `active` flips. The incoming deck starts at volume 0 and `stepFade`
     * ramps it up. `fadeLen` is at least 0.3 s, which keeps `stepFade`'s division away from zero.
     */
    private fun crossfade(len: Double, advance: Boolean = false) {
        val up = upcoming ?: return
        val cur = current
        val other = 1 - active
        if (deckTrack[other]?.id != up.id) load(other, up)
        if (cur != null) remember(cur, advance)
        prevJoinAt = position()
        joinAt = null

        fading = true; fadeFrom = active; fadeStart = System.currentTimeMillis()
        fadeLen = maxOf(0.3, len)
        decks[other].volume = 0f
        start(other)
        active = other
        current = up
        upcoming = forward.removeLastOrNull()
        listened = 0.0
        rewound = false
        startTicks()
        if (upcoming == null) need()
        emit()
    }

    private fun stepFade(now: Long) {
        // Equal-power curve. At x = 0.5 both decks play at about 0.707 of their own gain, and at x
        // = 1 the outgoing deck is silent.
        val x = ((now - fadeStart) / 1000.0 / fadeLen).coerceIn(0.0, 1.0)
        val a = PI * x / 2
        decks[active].volume = (sin(a) * gainOf(current)).toFloat()
        decks[fadeFrom].volume = (cos(a) * gainOf(deckTrack[fadeFrom])).toFloat()
        if (x >= 1.0) finishFade()
    }

    private fun finishFade() {
        if (!fading) return
        fading = false
        // The outgoing deck is stopped and freed. It becomes the preload slot for whatever was
        // queued during the fade.
        decks[fadeFrom].pause(); decks[fadeFrom].stop(); deckTrack[fadeFrom] = null
        decks[active].volume = gainOf(current)
        // Ровно один upcoming прогрет.
        upcoming?.let { if (deckTrack[1 - active]?.id != it.id) load(1 - active, it) }
        emit()
    }

    /**
     * Immediate cut used for skips without fade and for broken tracks. The next track comes from
     * `forward` if there is one; otherwise `need` supplies it.
     */
    private fun switchNow() {
        val up = upcoming ?: return
        current?.let { remember(it, false) }
        val s = 1 - active
        if (deckTrack[s]?.id != up.id) load(s, up)
        // Stopping and clearing the old deck means `finishFade`-style reuse always reloads it.
        decks[active].pause(); decks[active].stop(); deckTrack[active] = null
        active = s; current = up
        decks[active].volume = gainOf(up)
        if (wantPlay) start(active)
        val nxt = forward.removeLastOrNull()
        if (nxt != null) load(1 - s, nxt)
        upcoming = nxt
        listened = 0.0
        if (upcoming == null) need()
        emit()
    }

    private val minListen = 30.0   // столько секунд надо прослушать, чтобы пропущенный трек попал в историю
    internal val netRetries = HashMap<ExoPlayer, Int>()   // сетевые повторы по декам

    /**
     * Natural advances are always recorded. Skips are recorded only after `minListen` seconds.
     * Consecutive repeats are collapsed and the oldest entries are dropped past 50.
     */
    private fun remember(t: Track, advance: Boolean) {
        if (!advance && listened < minListen) return
        if (past.lastOrNull()?.id != t.id) past.addLast(t)
        while (past.size > 50) past.removeFirst()
    }

    internal fun advance(len: Double, natural: Boolean) {
        if (upcoming == null) need()
        // If `need` found nothing, only state is emitted, and the ended deck stays as it is until
        // a track arrives.
        if (upcoming != null) crossfade(len, natural) else emit()
    }

    /**
     * Moves the preloaded track to the audible deck when nothing is current. It leaves `upcoming`
     * empty and calls `need` to refill it.
     */
    private fun promote() {
        val up = upcoming ?: return
        val s = 1 - active
        if (deckTrack[s]?.id != up.id) load(s, up)
        active = s; current = up; upcoming = null
        decks[active].volume = gainOf(up)
        if (wantPlay) { start(active); startTicks() }
        need()
    }

    internal fun skipBroken() {
        Log.w(TAG, "трек не играет — дальше")
        // Без следующего битая дека помечается пустой: setUpcoming переключит на трек, как только он придёт.
        if (upcoming != null) switchNow() else { deckTrack[active] = null; need() }
    }

    /** Поднять следующий трек из запаса или попросить новый. */
    private fun need() {
        val played = playedIds()
        var r = reserve.removeFirstOrNull()
        while (r != null && r.id in played) r = reserve.removeFirstOrNull()
        if (r != null) {
            taken.addLast(r.id); while (taken.size > 30) taken.removeFirst()
            // A track without a known genre is recorded as "*".
            ownHistory.addFirst(JSONObject().put("id", r.id).put("genre", genreOf[r.id] ?: "*"))
            while (ownHistory.size > 50) ownHistory.removeLast()
            listener?.onTook(r, genreOf[r.id])
            setUpcoming(r); return
        }
        // Запас пуст: если за FALLBACK_MS следующий трек так и не появился —
        // подбираем у сервера сами.
        if (!fallbackPending) {
            fallbackPending = true
            ui.postDelayed({
                fallbackPending = false
                // Checked again when the timer fires, since a track may have arrived in the 6 s
                // meanwhile.
                if (upcoming == null && current != null) fetchFromServer()
            }, FALLBACK_MS)
        }

        // Слушателя просим не чаще раза в 3 секунды.
        val now = System.currentTimeMillis()
        // `setUpcoming` resets `asked` to 0, so the throttle applies only between unanswered
        // requests.
        if (now - asked < 3000) return
        asked = now
        listener?.onNeed()
    }

    // Всё, что уже играло или стоит в очереди, — повторно из запаса не берём.
    private fun playedIds(): HashSet<String> {
        val s = HashSet<String>(taken)
        current?.let { s.add(it.id) }
        upcoming?.let { s.add(it.id) }
        past.forEach { s.add(it.id) }
        ownHistory.forEach { s.add(it.optString("id")) }
        return s
    }

    /**
     * Needs the saved pick state and a base URL, and runs one request at a time. History is sent
     * in this order: own entries, then current and past newest-first when not yet listed, then
     * page entries until 220.
     */
    private fun fetchFromServer() {
        val st = pickState ?: return
        val base = MainActivity.base ?: return
        if (fetching) return
        fetching = true
        val history = JSONArray()
        ownHistory.forEach { history.put(it) }
        val seen = HashSet<String>()
        ownHistory.forEach { seen.add(it.optString("id")) }
        current?.let { if (seen.add(it.id)) history.put(JSONObject().put("id", it.id).put("genre", genreOf[it.id] ?: "*")) }
        past.reversed().forEach { if (seen.add(it.id)) history.put(JSONObject().put("id", it.id).put("genre", genreOf[it.id] ?: "*")) }
        for (i in 0 until pageHistory.length()) if (history.length() < 220) history.put(pageHistory.get(i))

        val body = JSONObject().put("state", st).put("history", history).put("count", 5).toString()
        // The request runs on a new thread. Its result is handled back on the main looper, where
        // all the player state is changed.
        thread {
            val got = runCatching {
                val conn = (URL("$base/api/preview").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8_000; readTimeout = 30_000; requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Cookie", CookieManager.getInstance().getCookie(base) ?: "")
                }
                conn.outputStream.use { it.write(body.toByteArray()) }
                try {
                    // `error` throws, and `runCatching` turns any failure, including a non-200
                    // reply, into a null result that is only logged.
                    if (conn.responseCode != 200) error("ответ ${conn.responseCode}")
                    JSONObject(conn.inputStream.reader().readText()).optJSONArray("tracks") ?: JSONArray()
                } finally { conn.disconnect() }
            }.onFailure { Log.w(TAG, "подбор с сервера не удался: ${it.message}") }.getOrNull()
            ui.post {
                fetching = false
                if (got == null) return@post
                val list = ArrayList<Track>()
                val genres = ArrayList<String>()
                for (i in 0 until got.length()) {
                    // Entries without a valid `track` object are skipped. A missing genre becomes
                    // "*".
                    val o = got.optJSONObject(i) ?: continue
                    val tj = o.optJSONObject("track") ?: continue
                    val t = runCatching { Track(tj) }.getOrNull() ?: continue
                    list.add(t)
                    genres.add(o.optString("genre", "*"))
                }
                Log.i(TAG, "страница спит — с сервера ${list.size} треков")
                list.forEachIndexed { i, t -> genreOf[t.id] = genres[i] }
                val skip = playedIds()
                reserve.forEach { skip.add(it.id) }
                // Tracks already played, queued or in the reserve are filtered out. New ones are
                // appended after the existing reserve.
                list.filterTo(reserve) { it.id !in skip }
                if (upcoming == null && current != null && !fading) need()
            }
        }
    }

    internal fun emit() {
        val cur = current
        // Persisting only on a change of track or play intent keeps frequent emits from writing to
        // disk.
        if (cur?.id != savedId || wantPlay != savedPlay) save()
        lastEmit = System.currentTimeMillis()
        listener?.onState()
    }

    /**
     * State for the UI. `joinAt` uses the same rule as `step`, so the shown join point matches
     * when the transition fires. `waiting` covers buffering or a stalled deck while play is
     * wanted.
     */
    fun snapshot(): JSONObject {
        val cur = current; val up = upcoming; val d = decks[active]
        val dur = cur?.duration ?: 0.0
        val ready = d.playbackState == Player.STATE_READY || d.isPlaying
        // The buffered position may be unknown, so non-finite values are reported as 0.
        val ahead = maxOf(0.0, d.bufferedPosition / 1000.0 - position())
        return JSONObject()
            .put("current", cur?.id ?: JSONObject.NULL)
            .put("upcoming", up?.id ?: JSONObject.NULL)
            .put("previous", (past.lastOrNull()?.id) ?: JSONObject.NULL)
            .put("past", JSONArray(past.map { it.id }))
            .put("position", position())
            .put("playing", wantPlay && d.isPlaying)
            .put("waiting", wantPlay && !d.isPlaying)
            .put("crossfading", fading)
            .put("joinAt", if (cur != null && up != null)
                (if (rewound) rewoundJoin(cur) else planStart(cur, up).first) else JSONObject.NULL)
            .put("prevJoinAt", prevJoinAt ?: JSONObject.NULL)
            .put("armed", ready)
            // Сколько секунд уже в буфере впереди позиции, не больше длины трека.
            .put("bufferedAhead", if (ahead.isInfinite() || ahead.isNaN()) 0.0 else minOf(ahead, dur))
    }
}
