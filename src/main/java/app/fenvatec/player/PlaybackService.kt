package app.fenvatec.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** Медиа-уведомление и сессия. Пока играет — сервис на переднем плане. */
class PlaybackService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        live = this
        val n = notification(this)
        if (isPlaying && n != null) startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        else leave()
        return START_NOT_STICKY
    }

    /** Уходим с переднего плана; уведомление остаётся. */
    private fun leave() {
        stopForeground(STOP_FOREGROUND_DETACH)
        stopSelf()
    }

    override fun onDestroy() {
        if (live === this) live = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "FenvatecService"
        private const val ID = 1
        private const val CHANNEL = "playback"

        /** Состояние, показанное последним. */
        @Volatile var isPlaying = false
            private set
        /** elapsedRealtime, когда игра остановилась последний раз. */
        @Volatile var pausedAt = 0L
            private set
        /** Обложка текущего трека; null — её нет или не скачалась. */
        @Volatile var art: Bitmap? = null
            private set

        private val ui = Handler(Looper.getMainLooper())
        private val noCover by lazy { noCoverBitmap() }
        private var live: PlaybackService? = null
        private var session: MediaSession? = null
        private var title: String? = null
        private var artist = ""
        private var album = ""
        private var artUrl = ""
        private var durationMs = 0L
        private var positionMs = 0L
        @Volatile private var prefetched: Pair<String, Bitmap>? = null

        fun update(ctx: Context, title: String, artist: String, album: String, art: String, duration: Double) {
            val app = ctx.applicationContext
            this.title = title; this.artist = artist; this.album = album
            artUrl = art; durationMs = (duration * 1000).toLong()
            this.art = null
            show(app)
            if (art.isEmpty()) return
            thread {
                val bmp = prefetched?.takeIf { it.first == art }?.second ?: fetch(art)
                ui.post {
                    // пока качали, трек мог смениться
                    if (artUrl != art) return@post
                    this.art = bmp
                    show(app)
                    PlayerWidget.redraw(app)
                }
            }
        }

        fun playing(ctx: Context, playing: Boolean, position: Double) {
            val app = ctx.applicationContext
            isPlaying = playing
            positionMs = (position * 1000).toLong()
            show(app)
            PlayerWidget.redraw(app)
            if (playing) { app.startForegroundService(Intent(app, PlaybackService::class.java)); return }
            pausedAt = SystemClock.elapsedRealtime()
            live?.leave()
            // сборку, скачанную во время игры, ставим сейчас
            Updater.installIfIdle(app)
        }

        /** Обложку следующего трека качаем заранее, чтобы update показал её сразу. */
        fun prefetchArt(url: String) {
            if (url.isEmpty() || prefetched?.first == url) return
            thread { fetch(url)?.let { prefetched = url to it } }
        }

        private fun fetch(url: String): Bitmap? = runCatching {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 8000; c.readTimeout = 15000
            c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url) ?: "")
            try {
                if (c.responseCode != 200) error("ответ ${c.responseCode}")
                c.inputStream.use { BitmapFactory.decodeStream(it) } ?: error("не картинка")
            } finally {
                c.disconnect()
            }
        }.onFailure { Log.w(TAG, "обложка не скачалась: ${it.message}") }.getOrNull()

        /** Перерисовать уведомление (трек, состояние, избранное). */
        internal fun show(ctx: Context) {
            val n = notification(ctx) ?: return
            val nm = ctx.getSystemService(NotificationManager::class.java)!!
            nm.createNotificationChannel(NotificationChannel(CHANNEL, ctx.getString(R.string.channel_playback), NotificationManager.IMPORTANCE_LOW))
            nm.notify(ID, n)
        }

        private fun session(ctx: Context): MediaSession = session ?: MediaSession(ctx.applicationContext, "fenvatec").apply {
            // кнопки гарнитуры и системы идут тем же путём, что и кнопки уведомления
            setCallback(object : MediaSession.Callback() {
                override fun onPlay() = commandIntent(ctx, "play").send()
                override fun onPause() = commandIntent(ctx, "pause").send()
                override fun onSkipToNext() = commandIntent(ctx, "next").send()
                override fun onSkipToPrevious() = commandIntent(ctx, "prev").send()
            })
            isActive = true
        }.also { session = it }

        private fun notification(ctx: Context): Notification? {
            val title = title ?: return null
            val cover = art ?: noCover
            val s = session(ctx)
            s.setMetadata(MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, album)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs)
                .putBitmap(MediaMetadata.METADATA_KEY_ART, cover)
                .build())
            s.setPlaybackState(PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE or
                    PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                .setState(if (isPlaying) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED, positionMs, if (isPlaying) 1f else 0f)
                .build())
            fun action(icon: Int, text: Int, cmd: String) =
                Notification.Action.Builder(Icon.createWithResource(ctx, icon), ctx.getString(text), commandIntent(ctx, cmd)).build()
            val fav = PlayerWidget.favorite(ctx)
            return Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_note)
                .setContentTitle(title)
                .setContentText(artist)
                .setLargeIcon(cover)
                .setContentIntent(openIntent(ctx))
                .setOngoing(isPlaying)
                .setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(action(R.drawable.ic_prev, R.string.w_prev, "prev"))
                .addAction(action(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play, R.string.w_toggle, "toggle"))
                .addAction(action(R.drawable.ic_next, R.string.w_next, "next"))
                .addAction(if (fav) action(R.drawable.ic_heart_on, R.string.fav_remove, "favorite")
                    else action(R.drawable.ic_heart, R.string.fav_add, "favorite"))
                .setStyle(Notification.MediaStyle().setMediaSession(s.sessionToken).setShowActionsInCompactView(0, 1, 2))
                .build()
        }
    }
}
