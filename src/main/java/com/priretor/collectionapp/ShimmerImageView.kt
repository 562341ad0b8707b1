/*
 * Draws its image into an offscreen layer and, while an infinite ValueAnimator runs, paints a
 * horizontal gradient band over it with the configured PorterDuff mode. The attributes are read
 * once in init into an immutable MaskSpecs, and the xfermode is fixed there as well. The animator
 * moves maskOffset from -1 to 2 times the width, and each step triggers a redraw of onDraw, which
 * centres the band at that offset. startAnimation does nothing while an animator exists, and
 * stopAnimation clears it so the plain image is drawn and the animation can start again.
 */
package com.priretor.collectionapp

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.util.AttributeSet
import android.widget.ImageView

val DEFAULT_MASK_MODE: PorterDuff.Mode = PorterDuff.Mode.SRC_ATOP

/**
 * An ImageView that sweeps a band of the mask colour across its image while it animates. The
 * maskSpecs_* attributes fill its MaskSpecs; startAnimation="true" starts it as soon as it is made.
 */
class ShimmerImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    private val maskSpecs: MaskSpecs
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var animator: ValueAnimator? = null
    /**
     * The band centre as a fraction of the width, from -1 to 2 while animating.
     */
    private var maskOffset = 0f

    init {
        val defaults = MaskSpecs()
        // The TypedArray must be recycled once the values are read, which happens before the
        // animation may start.
        val a = context.obtainStyledAttributes(attrs, R.styleable.ShimmerImageView, defStyleAttr, 0)
        // The enum values of maskSpecs_maskMode, in the order attrs.xml declares them.
        val modes = arrayOf(PorterDuff.Mode.SRC_ATOP, PorterDuff.Mode.SRC_IN, PorterDuff.Mode.MULTIPLY)
        maskSpecs = MaskSpecs(
            maskColor = a.getColor(R.styleable.ShimmerImageView_maskSpecs_maskColor, defaults.maskColor),
            intensity = a.getFloat(R.styleable.ShimmerImageView_maskSpecs_intensity, defaults.intensity),
            dropOff = a.getFloat(R.styleable.ShimmerImageView_maskSpecs_dropOff, defaults.dropOff),
            maskMode = modes.getOrElse(a.getInt(R.styleable.ShimmerImageView_maskSpecs_maskMode, -1)) { defaults.maskMode },
            animationDuration = a.getInt(R.styleable.ShimmerImageView_maskSpecs_animationDuration, defaults.animationDuration.toInt()).toLong(),
            startDelayed = a.getInt(R.styleable.ShimmerImageView_maskSpecs_startDelayed, defaults.startDelayed.toInt()).toLong()
        )
        val autoStart = a.getBoolean(R.styleable.ShimmerImageView_startAnimation, false)
        a.recycle()
        maskPaint.xfermode = PorterDuffXfermode(maskSpecs.maskMode)
        if (autoStart) startAnimation()
    }

    fun startAnimation() {
        // A second call while one animator runs does not start a second one.
        if (animator != null) return
        // Example width 200: the centre travels from -200 to 400, so a band whose half-width is at
        // most the view's width starts and ends outside the view.
        animator = ValueAnimator.ofFloat(-1f, 2f).apply {
            duration = maskSpecs.animationDuration
            startDelay = maskSpecs.startDelayed
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                maskOffset = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    /**
     * Clearing the field makes onDraw take its plain path and lets startAnimation build a new
     * animator.
     */
    fun stopAnimation() {
        animator?.cancel()
        animator = null
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Before layout there is no width to draw a band over, so the image is drawn as usual.
        if (animator == null || width == 0) {
            super.onDraw(canvas)
            return
        }
        val w = width.toFloat()
        val h = height.toFloat()
        // The layer keeps the xfermode acting only on this view's own pixels; with SRC_ATOP the
        // band shows only where the image is opaque.
        val layer = canvas.saveLayer(0f, 0f, w, h, null)
        super.onDraw(canvas)
        // The band is centred at maskOffset of the width; dropOff sets its half-width and
        // intensity the share of it drawn at full mask colour.
        val center = w * maskOffset
        val half = w * maskSpecs.dropOff
        // The same colour with zero alpha, so the band fades out without shifting hue.
        val clear = maskSpecs.maskColor and 0x00FFFFFF
        // Example: intensity 0.4 gives stops 0, 0.3, 0.7 and 1; width 200 and dropOff 0.25 give a
        // 100 px band whose middle 40 px is full colour.
        val core = maskSpecs.intensity.coerceIn(0f, 1f) / 2
        // CLAMP stretches the transparent end colours past the band, so the rest of the image
        // stays untouched.
        maskPaint.shader = LinearGradient(
            center - half, 0f, center + half, 0f,
            intArrayOf(clear, maskSpecs.maskColor, maskSpecs.maskColor, clear),
            floatArrayOf(0f, 0.5f - core, 0.5f + core, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, 0f, w, h, maskPaint)
        canvas.restoreToCount(layer)
    }
}
