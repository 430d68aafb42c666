package app.fenvatec.player

import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Виджет, уведомление, кнопки, избранное и самообновление вокруг играющего движка. */
@RunWith(RobolectricTestRunner::class)
class SurfaceTest : Harness() {

    @Before fun up() { startStub(); MainActivity.base = base }

    private fun playA(): NativePlayer {
        val p = NativeHub.player(app)
        p.restore(track("a"), 0.0, null, emptyList())
        p.play()
        idleUntil { PlaybackService.isPlaying && PlaybackService.art != null }
        return p
    }

    private fun notification(): Notification =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

    @Test fun widgetShowsTrackAndItsPlayButtonPausesEngine() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(PlayerWidget::class.java, R.layout.widget_player)
        val p = playA()
        val v = widgets.getViewFor(id)
        assertEquals("Ля", v.findViewById<TextView>(R.id.w_title)!!.text.toString())
        assertEquals("Стенд", v.findViewById<TextView>(R.id.w_artist)!!.text.toString())
        assertEquals("rock", v.findViewById<TextView>(R.id.w_genre)!!.text.toString())
        fun heart() = shadowOf(widgets.getViewFor(id).findViewById<ImageView>(R.id.w_fav)!!.drawable).createdFromResId
        PlayerWidget.setFavorite(app, true)
        assertEquals(R.drawable.ic_w_heart_on, heart())
        PlayerWidget.setFavorite(app, false)
        assertEquals(R.drawable.ic_w_heart, heart())

        widgets.getViewFor(id).findViewById<ImageView>(R.id.w_play)!!.performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(CommandActivity::class.java.name, intent.component?.className)
        assertEquals("toggle", intent.getStringExtra("cmd"))
        Robolectric.buildActivity(CommandActivity::class.java, intent).create()
        assertFalse(p.wantPlay)
    }

    @Test fun notificationShowsTrackAndLeavesForegroundOnPause() {
        val p = playA()
        val service = Robolectric.buildService(PlaybackService::class.java).create().startCommand(0, 1).get()
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        var n = notification()
        assertEquals("Ля", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Стенд", n.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(n.getLargeIcon() != null)
        assertEquals(R.drawable.ic_pause, n.actions[1].getIcon().resId)

        p.pause()
        n = notification()
        assertEquals(R.drawable.ic_play, n.actions[1].getIcon().resId)
        assertFalse(PlaybackService.isPlaying)
        assertTrue(PlaybackService.pausedAt > 0)
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test fun favoriteFlipsAtOnceTakesServerListAndRollsBackWhenServerIsDown() {
        playA()
        val hub = NativeHub.get(app)
        val favorites = NativeHub::class.java.getDeclaredField("favorites").apply { isAccessible = true }.get(hub)
        hub.toggleFavorite("d")
        idle(1.0)
        hub.setFavorites(emptyList())
        hub.toggleFavorite("a")
        assertTrue(PlayerWidget.favorite(app))
        assertEquals(R.drawable.ic_heart_on, notification().actions[3].getIcon().resId)
        idleUntil { favorites == setOf("a", "d") }

        stopStub()
        hub.toggleFavorite("a")
        assertFalse(PlayerWidget.favorite(app))
        idleUntil { PlayerWidget.favorite(app) }
        assertEquals(setOf("a", "d"), favorites)
    }

    @Test fun updateDownloadedWhilePlayingIsInstalledAfterPause() {
        Updater.register(app)
        val p = playA()
        Updater.check(app, base)
        val busy = Updater::class.java.getDeclaredField("busy").apply { isAccessible = true }
        idleUntil { busy.get(null) == false }
        assertTrue(app.cacheDir.resolve("fenvatec-47.apk").exists())
        val installer = app.packageManager.packageInstaller
        assertTrue(installer.allSessions.isEmpty())
        p.pause()
        assertEquals(1, installer.allSessions.size)

        // система просит подтверждения — открывается её окно
        app.sendBroadcast(Intent("app.fenvatec.player.INSTALL_STATUS").setPackage(app.packageName)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, Intent("confirm")))
        idle(0.1)
        assertEquals("confirm", shadowOf(app).nextStartedActivity.action)
    }

    @Test fun coldStartPlaysSavedTrackWithoutWindow() {
        val p = playA()
        p.pause()
        // процесс убит: в памяти ни движка, ни сервера
        p.decks.forEach { it.release() }
        reset()
        Robolectric.buildActivity(CommandActivity::class.java,
            Intent(app, CommandActivity::class.java).putExtra("cmd", "play")).create()
        idleUntil { NativePlayer.peek()?.wantPlay == true }
        assertEquals("a", NativePlayer.peek()!!.current?.id)
        assertEquals(base, MainActivity.base)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /** Каждый ресурс R.java находится под своим id в упакованных aapt ресурсах. */
    @Test fun everyResourceOfRResolves() {
        fun ids(c: Class<*>) = c.fields.map { it.getInt(null) }
        ids(R.string::class.java).forEach { assertTrue(app.getString(it).isNotEmpty()) }
        ids(R.color::class.java).forEach { app.getColor(it) }
        ids(R.drawable::class.java).forEach { assertTrue(app.getDrawable(it) != null) }
        ids(R.style::class.java).forEach { app.theme.applyStyle(it, true) }
        ids(R.id::class.java).forEach { assertTrue(app.resources.getResourceEntryName(it).startsWith("w_")) }
    }
}
