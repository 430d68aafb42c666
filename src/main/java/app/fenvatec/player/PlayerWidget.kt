/*
 * Builds the home-screen player widget from values stored in SharedPreferences, so a redraw works
 * even after the process is restarted. setTrack and setFavorite each store their values and then
 * redraw every placed widget. The cover comes from PlaybackService.art and the play/pause icon
 * from PlaybackService.isPlaying. Each button sends a cmd extra to CommandActivity through
 * commandIntent, and a tap elsewhere opens MainActivity. Top-level helpers draw the "NO COVER"
 * placeholder used when there is no art.
 */
package app.fenvatec.player

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.widget.RemoteViews

/** No-cover placeholder text drawn from code, centred on (cx, cy). */
fun noCoverText(canvas: Canvas, cx: Float, cy: Float, width: Int) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#CFCFCF")
        // Text size follows the bitmap width: a 256 px placeholder gets text about 15.4 px high.
        textSize = width * 0.06f
        letterSpacing = 0.08f
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        textAlign = Paint.Align.CENTER
    }
    // Ascent is negative and descent is positive, so subtracting half their sum moves the baseline
    // until the text's vertical middle sits on cy.
    canvas.drawText("NO COVER", cx, cy - (paint.descent() + paint.ascent()) / 2f, paint)
}

/** Square no-cover bitmap, 512 px by default. */
fun noCoverBitmap(side: Int = 512): Bitmap {
    // A new ARGB_8888 bitmap is made on each call at 4 bytes per pixel: 1 MiB at the default 512
    // px, and 256 KiB at the 256 px used by the widget.
    val bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.parseColor("#F0F0F0"))
    noCoverText(canvas, side / 2f, side / 2f, side)
    return bitmap
}

/** Кнопка виджета или уведомления: команда через невидимую CommandActivity. */
internal fun commandIntent(ctx: Context, cmd: String): PendingIntent = PendingIntent.getActivity(ctx, cmd.hashCode(),
    Intent(ctx, CommandActivity::class.java).putExtra("cmd", cmd).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

/** Нажатие открывает плеер. */
internal fun openIntent(ctx: Context): PendingIntent = PendingIntent.getActivity(ctx, 0,
    Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE)

/** Виджет: последний трек хранится в SharedPreferences, чтобы пережить смерть процесса. */
class PlayerWidget : AppWidgetProvider() {

    // A system update rebuilds every instance from the stored state alone.
    override fun onUpdate(ctx: Context, manager: AppWidgetManager, ids: IntArray) {
        manager.updateAppWidget(ids, views(ctx))
    }

    companion object {
        private fun prefs(ctx: Context) = ctx.getSharedPreferences("fenvatec-widget", Context.MODE_PRIVATE)

        fun setTrack(ctx: Context, title: String, artist: String, genre: String, mood: FloatArray) {
            // Mood is stored as a comma-joined string, so [0.5, 0.2, 0.9] is saved as
            // "0.5,0.2,0.9" and split back in views.
            prefs(ctx).edit().putString("title", title).putString("artist", artist).putString("genre", genre)
                .putString("mood", mood.joinToString(",")).apply()
            redraw(ctx)
        }

        fun setFavorite(ctx: Context, on: Boolean) {
            // apply writes to disk later but updates the in-memory preferences at once, so redraw
            // already reads the new flag.
            prefs(ctx).edit().putBoolean("fav", on).apply()
            redraw(ctx)
            PlaybackService.show(ctx.applicationContext)
        }

        fun favorite(ctx: Context) = prefs(ctx).getBoolean("fav", false)

        /** Избранное текущего трека движка; без трека команду получает страница. */
        fun toggleFavorite(ctx: Context) {
            val id = NativePlayer.peek()?.current?.id
            // With no engine track, the command goes to the page. If MainActivity is not alive
            // either, nothing happens.
            if (id != null) NativeHub.get(ctx).toggleFavorite(id)
            else MainActivity.instance?.command("favorite")
        }

        /** Перерисовать все виджеты из сохранённого состояния. */
        fun redraw(ctx: Context) {
            val manager = AppWidgetManager.getInstance(ctx)
            val ids = manager.getAppWidgetIds(ComponentName(ctx, PlayerWidget::class.java))
            // When no widget is placed, ids is empty and the update is skipped.
            if (ids.isNotEmpty()) manager.updateAppWidget(ids, views(ctx))
        }

        private fun views(ctx: Context): RemoteViews {
            val p = prefs(ctx)
            val v = RemoteViews(ctx.packageName, R.layout.widget_player)
            v.setTextViewText(R.id.w_title, p.getString("title", ""))
            v.setTextViewText(R.id.w_artist, p.getString("artist", ""))
            v.setTextViewText(R.id.w_genre, p.getString("genre", ""))
            // A missing entry gives three zeros, and an entry that does not parse becomes 0. A
            // shorter list is padded with zeros in moodBitmap.
            val mood = p.getString("mood", null)?.split(",")?.map { it.toFloatOrNull() ?: 0f } ?: listOf(0f, 0f, 0f)
            v.setImageViewBitmap(R.id.w_mood, moodBitmap(mood))
            val art = PlaybackService.art
            // The cover is scaled to 256x256 on every redraw, whatever its aspect ratio.
            v.setImageViewBitmap(R.id.w_cover, if (art != null) Bitmap.createScaledBitmap(art, 256, 256, true) else noCoverBitmap(256))
            v.setImageViewResource(R.id.w_fav, if (favorite(ctx)) R.drawable.ic_w_heart_on else R.drawable.ic_w_heart)
            v.setImageViewResource(R.id.w_play, if (PlaybackService.isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
            v.setOnClickPendingIntent(R.id.w_prev, commandIntent(ctx, "prev"))
            // The play button sends "toggle", and CommandActivity decides whether that means play
            // or pause.
            v.setOnClickPendingIntent(R.id.w_play, commandIntent(ctx, "toggle"))
            v.setOnClickPendingIntent(R.id.w_next, commandIntent(ctx, "next"))
            v.setOnClickPendingIntent(R.id.w_fav, commandIntent(ctx, "favorite"))
            v.setOnClickPendingIntent(R.id.w_root, openIntent(ctx))
            return v
        }

        /** Три столбика настроения, значения от 0 до 1. */
        private fun moodBitmap(mood: List<Float>): Bitmap {
            val bitmap = Bitmap.createBitmap(72, 32, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            val colors = intArrayOf(Color.parseColor("#FFB300"), Color.parseColor("#42A5F5"), Color.parseColor("#EF5350"))
            for (i in 0 until 3) {
                paint.color = colors[i]
                // Values are clamped to 0..1 and scaled to the 32 px height: 0.5 gives a bar 16 px
                // tall.
                val h = 32f * mood.getOrElse(i) { 0f }.coerceIn(0f, 1f)
                // Bar i spans x from 24i+4 to 24i+20, for example 28 to 44 for the second bar, and
                // grows up from the bottom edge.
                canvas.drawRect(i * 24f + 4f, 32f - h, i * 24f + 20f, 32f, paint)
            }
            return bitmap
        }
    }
}
