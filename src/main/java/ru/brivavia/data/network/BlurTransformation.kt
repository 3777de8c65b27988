/*
 * Glide transformation that produces a half-size, whitened, blurred copy of an image. transform
 * takes a half-size ARGB_8888 bitmap from the pool and hands it to blurBitmap. blurBitmap draws
 * the scaled-down source into it, paints a translucent overlay, then blurs it in place with a
 * RenderScript intrinsic. If RenderScript throws RSRuntimeException, the scaled and tinted but
 * unblurred bitmap is returned.
 */
package ru.brivavia.data.network

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RSRuntimeException
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

class BlurTransformation(private val context: Context) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap? {
        // The size comes from the source, not from outWidth or outHeight; for example, an 800x600
        // source gives a 400x300 target.
        val bitmap = pool.get((toTransform.width * 0.5f).toInt(), (toTransform.height * 0.5f).toInt(), Bitmap.Config.ARGB_8888)
        // The overlay is white at alpha 90 out of 255.
        return BitmapResource.obtain(blurBitmap(context, toTransform, bitmap, Color.argb(90, 255, 255, 255)), pool)?.get()
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // A constant key fits because scale, overlay and radius are all fixed in code.
        messageDigest.update("blur transformation".toByteArray())
    }

    /**
     * Метод превращает изображение в размытое. В качестве размытой картинки используется уменьшение в 2 раза
     * исходной bitmap
     *
     * @param colorOverlay цвет наклейки, применяемый ко всему полученнному изображению. Чтобы не применять цвет,
     * можно передать `0`
     * @return размытое изображение или пустой bitmap
     */
    @Synchronized
    fun blurBitmap(context: Context, source: Bitmap?, bitmap: Bitmap, colorOverlay: Int): Bitmap? {
        if (source == null) {
            return bitmap
        }

        val canvas = Canvas(bitmap)
        // Halving the canvas lets the whole source, drawn at its own size from the origin, fit
        // into the half-size target.
        canvas.scale(0.5f, 0.5f)
        val paint = Paint().apply { flags = Paint.FILTER_BITMAP_FLAG }
        canvas.drawBitmap(source, 0f, 0f, paint)
        canvas.drawColor(colorOverlay)

        try {
            return blur(context, bitmap)
        } catch (e: RSRuntimeException) {
            e.printStackTrace()
        }
        return bitmap
    }

    private fun blur(context: Context, image: Bitmap): Bitmap {
        var rs: RenderScript? = null
        var input: Allocation? = null
        var output: Allocation? = null
        var script: ScriptIntrinsicBlur? = null
        try {
            rs = RenderScript.create(context)
            rs.setMessageHandler(RenderScript.RSMessageHandler())
            input = Allocation.createFromBitmap(rs, image, Allocation.MipmapControl.MIPMAP_NONE,
                    Allocation.USAGE_SCRIPT)
            output = Allocation.createTyped(rs, input.type)
            script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
            script.setInput(input)
            // 25 is the largest radius ScriptIntrinsicBlur accepts.
            script.setRadius(25f)
            script.forEach(output)
            // The result is copied back into the input bitmap, so the caller gets the same
            // instance back.
            output.copyTo(image)
        } finally {
            rs?.destroy()
            input?.destroy()
            output?.destroy()
            script?.destroy()
        }
        return image
    }
}
