package app.fenvatec.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

/** No-cover placeholder text drawn from code, centred on (cx, cy). */
fun noCoverText(canvas: Canvas, cx: Float, cy: Float, width: Int) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#CFCFCF")
        // Scales with width, for example 512 × 0.06 ≈ 30.7 px.
        textSize = width * 0.06f
        letterSpacing = 0.08f
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        textAlign = Paint.Align.CENTER
    }
    // ascent is negative, so subtracting half of descent + ascent centres the glyphs vertically on
    // cy.
    canvas.drawText("NO COVER", cx, cy - (paint.descent() + paint.ascent()) / 2f, paint)
}

/** Square no-cover bitmap, 512 px by default. */
fun noCoverBitmap(side: Int = 512): Bitmap {
    val bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.parseColor("#F0F0F0"))
    noCoverText(canvas, side / 2f, side / 2f, side)
    return bitmap
}
