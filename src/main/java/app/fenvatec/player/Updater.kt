/*
 * Checks a server manifest in the background at most once every ten minutes, downloads a newer
 * build into the cache directory and hands it to the system package installer while playback is
 * stopped. check does the network work on a worker thread and leaves the file in shared volatile
 * fields, which installIfIdle takes over. The status broadcast that commit sends is handled only
 * after register has added its receiver, which opens the confirmation screen or clears readyCode
 * on failure.
 */
package app.fenvatec.player

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import android.webkit.CookieManager
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Самообновление: фоновая проверка /fenvatec.json, скачивание свежей сборки и установка через
 * PackageInstaller.Session без действия пользователя, где система это позволяет.
 * Ставим, только когда Fenvatec не играет.
 * Если система всё же требует подтверждения — открываем её окно.
 */
object Updater {
    private const val TAG = "FenvatecUpdate"
    private const val ACTION = "app.fenvatec.player.INSTALL_STATUS"

    /**
     * Time of the last started check in milliseconds, used to allow a new check only after 600000
     * ms (ten minutes).
     */
    @Volatile private var lastCheck = 0L
    @Volatile private var busy = false
    /**
     * Downloaded APK waiting to be installed; readyCode keeps its versionCode even after
     * installation starts, so a later check with the same code skips the download.
     */
    @Volatile private var ready: File? = null
    @Volatile private var readyCode = 0

    fun check(ctx: Context, base: String) {
        val now = System.currentTimeMillis()
        if (busy || now - lastCheck < 600_000L) return
        lastCheck = now
        busy = true
        val app = ctx.applicationContext
        thread {
            try {
                val info = JSONObject(get("$base/fenvatec.json?t=$now").inputStream.bufferedReader().use { it.readText() })
                // The first server publishes a trial build at the top level as fenvatec.apk; any
                // other server must have a "stable" object, or the check stops there.
                val home = base == BuildConfig.SERVERS.first()
                val s = info.optJSONObject("stable")
                if (!home && s == null) return@thread
                val code = if (home) info.getInt("versionCode") else s!!.getInt("versionCode")
                val file = if (home) "fenvatec.apk" else "fenvatec-stable.apk"
                // Only a strictly newer build continues; an equal versionCode stops here.
                if (code <= BuildConfig.VERSION_CODE) return@thread
                // If readyCode is 42 and the manifest still says 42, nothing is downloaded and the
                // code goes straight to installIfIdle.
                if (readyCode != code) {
                    val out = File(app.cacheDir, "fenvatec-$code.apk")
                    get("$base/$file?v=$code").inputStream.use { inp ->
                        FileOutputStream(out).use { inp.copyTo(it) }
                    }
                    // Deletes every other cached fenvatec- file, so only the newest build stays on
                    // disk.
                    app.cacheDir.listFiles { f -> f.name.startsWith("fenvatec-") && f != out }?.forEach { it.delete() }
                    ready = out; readyCode = code
                    Log.i(TAG, "скачана сборка $code (${if (home) "пробная" else "мажорная"}, ${out.length()} байт)")
                }
                installIfIdle(app)
            } catch (e: Exception) { Log.w(TAG, "проверка обновления не удалась: ${e.message}") }
            finally { busy = false }
        }
    }

    /** Ставим, только когда Fenvatec не играет; иначе сборка остаётся готовой к установке. */
    fun installIfIdle(ctx: Context) {
        val file = ready ?: return
        if (PlaybackService.isPlaying) return
        // Cleared before the session starts so a second call cannot install the same file twice;
        // the catch block puts it back.
        ready = null
        val app = ctx.applicationContext
        var id: Int? = null
        try {
            val installer = app.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setAppPackageName(app.packageName)
            // On API 31 and later the session asks for a silent update; when the system still
            // needs consent, the receiver gets STATUS_PENDING_USER_ACTION.
            if (Build.VERSION.SDK_INT >= 31) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            id = installer.createSession(params)
            installer.openSession(id).use { s ->
                s.openWrite("fenvatec.apk", 0, file.length()).use { out ->
                    file.inputStream().use { it.copyTo(out) }
                    s.fsync(out)
                }
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
                // The session id is the request code, so each session gets its own PendingIntent;
                // the intent is mutable so the installer can add its status extras.
                val pi = PendingIntent.getBroadcast(app, id, Intent(ACTION).setPackage(app.packageName), flags)
                s.commit(pi.intentSender)
            }
            Log.i(TAG, "сборка $readyCode отдана установщику")
        } catch (e: Exception) {
            Log.w(TAG, "установка не началась: ${e.message}")
            // Недописанную сессию бросаем, чтобы она не копилась в системе.
            id?.let { runCatching { app.packageManager.packageInstaller.abandonSession(it) } }
            ready = file
        }
    }

    /** Приёмник статуса установки: при требовании подтверждения открываем системное окно. */
    fun register(ctx: Context) {
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                // A broadcast without a status counts as a failure.
                val status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                when (status) {
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        @Suppress("DEPRECATION")
                        val confirm = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                        runCatching { c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    }
                    PackageInstaller.STATUS_SUCCESS -> {}
                    else -> {
                        // Since ready is already null, nothing is installed until the next check
                        // downloads the build.
                        Log.w(TAG, "установка: статус $status ${i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
                        // Установка не удалась — следующая проверка скачает сборку заново.
                        readyCode = 0
                    }
                }
            }
        }
        // Not exported on API 33 and later, so only broadcasts aimed at this package, like the
        // installer's PendingIntent, arrive.
        if (Build.VERSION.SDK_INT >= 33)
            ctx.applicationContext.registerReceiver(r, IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED)
        else ctx.applicationContext.registerReceiver(r, IntentFilter(ACTION))
    }

    private fun get(url: String): HttpURLConnection {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 8000; c.readTimeout = 60000; c.useCaches = false
        // Sends the WebView cookies for this URL, or an empty header when there are none.
        c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url) ?: "")
        // Any code other than 200 throws, and the catch in check logs it.
        if (c.responseCode != 200) throw IllegalStateException("${c.responseCode} $url")
        return c
    }
}
