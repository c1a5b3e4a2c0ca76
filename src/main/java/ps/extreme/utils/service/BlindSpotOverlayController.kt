package ps.extreme.utils.service

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.provider.Settings
import android.util.Base64
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import ps.extreme.utils.ExtremeUtilsApp
import ps.extreme.utils.data.model.DesktopWatermark

/** The policy's watermark as a full-screen, non-touchable overlay window above other apps. */
object BlindSpotOverlayController {
    private var overlay: WatermarkView? = null
    private val refresh = Runnable { applyNow(ExtremeUtilsApp.instance) }

    fun applyNow(context: Context) {
        val app = context.applicationContext
        val repository = ExtremeUtilsApp.instance.repository
        val permitted = Settings.canDrawOverlays(app)
        if (!permitted || !repository.shouldShowWatermark()) {
            removeOverlay(app)
            repository.updateOverlayFlags(permitted, false)
            return
        }
        val view = overlay ?: WatermarkView(app).also {
            app.getSystemService(WindowManager::class.java).addView(it, overlayParams())
            overlay = it
        }
        val qr = if (repository.shouldShowQr()) repository.cachedQrPngBase64()?.let(::decodePng) else null
        view.show(repository.watermarkText(), repository.snapshot.value.policy?.desktopWatermark ?: DesktopWatermark(), qr)
        repository.updateOverlayFlags(true, true)
        // Redrawn on the policy's interval so {time} in the template stays current.
        view.removeCallbacks(refresh)
        view.postDelayed(refresh, repository.overlayRefreshSeconds() * 1000L)
    }

    fun stop(context: Context) {
        val app = context.applicationContext
        removeOverlay(app)
        ExtremeUtilsApp.instance.repository.updateOverlayFlags(Settings.canDrawOverlays(app), false)
    }

    private fun removeOverlay(context: Context) {
        val view = overlay ?: return
        overlay = null
        view.removeCallbacks(refresh)
        runCatching { context.getSystemService(WindowManager::class.java).removeView(view) }
    }

    private fun decodePng(base64: String): Bitmap? = runCatching {
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()

    private fun overlayParams() = WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT,
    )

    /** Draws the watermark line, rotated and tiled across the screen or once, and the QR corner. */
    private class WatermarkView(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY }
        private var text = ""
        private var style = DesktopWatermark()
        private var qr: Bitmap? = null

        fun show(text: String, style: DesktopWatermark, qr: Bitmap?) {
            this.text = text
            this.style = style
            this.qr = qr
            contentDescription = text
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            paint.alpha = (style.opacity.coerceIn(0.0, 1.0) * 255).toInt()
            paint.textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, style.fontSize.toFloat(), resources.displayMetrics,
            )
            canvas.save()
            canvas.rotate(-30f, width / 2f, height / 2f)
            if (style.tiled) {
                val stepX = paint.measureText(text) + paint.textSize * 4
                val stepY = paint.textSize * 6
                var y = -height.toFloat()
                while (y < height * 2f) {
                    var x = -width.toFloat()
                    while (x < width * 2f) {
                        canvas.drawText(text, x, y, paint)
                        x += stepX
                    }
                    y += stepY
                }
            } else {
                canvas.drawText(text, (width - paint.measureText(text)) / 2f, height / 2f, paint)
            }
            canvas.restore()
            qr?.let { canvas.drawBitmap(it, width - it.width - 24f, height - it.height - 24f, paint) }
        }
    }
}
