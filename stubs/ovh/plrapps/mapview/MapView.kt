// Stand-in for the MapView tiled-map library (ovh.plrapps.mapview), which no registry here serves:
// only the members that MapFragment calls, without gestures.
package ovh.plrapps.mapview

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.children
import ovh.plrapps.mapview.api.MinimumScaleMode
import ovh.plrapps.mapview.core.TileStreamProvider
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log2
import kotlin.math.pow

class MapViewConfiguration(
    val levelCount: Int,
    val fullWidth: Int,
    val fullHeight: Int,
    val tileSize: Int,
    val tileStreamProvider: TileStreamProvider,
) {
    var maxScale = 1f
        private set

    fun setMaxScale(maxScale: Float) = apply { this.maxScale = maxScale }

    // FILL, the only mode here: the smallest scale is the one at which the full image fills the view.
    fun setMinimumScaleMode(mode: MinimumScaleMode) = this
}

class MapView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private lateinit var config: MapViewConfiguration
    private var bounds = doubleArrayOf(0.0, 0.0, 1.0, 1.0)

    // The pixel of the full image that stands at the view's centre.
    private var centerX = 0f
    private var centerY = 0f

    // 0 until the view has a size, which sets it to the minimum.
    var scale = 0f
        private set

    private var animator: ValueAnimator? = null
    private val tiles = HashMap<String, Bitmap?>()
    private var tilesLevel = -1

    internal val markerLayer = Layer()
    internal val calloutLayer = Layer()

    init {
        setWillNotDraw(false)
        addView(markerLayer)
        addView(calloutLayer)
    }

    fun configure(config: MapViewConfiguration) {
        this.config = config
        setScaleAndCenter(0f, config.fullWidth / 2f, config.fullHeight / 2f)
    }

    fun defineBounds(left: Double, top: Double, right: Double, bottom: Double) {
        bounds = doubleArrayOf(left, top, right, bottom)
    }

    fun smoothScaleFromCenter(scale: Float) {
        animator?.cancel()
        animator = ValueAnimator.ofFloat(this.scale, clamp(scale)).apply {
            addUpdateListener { setScaleAndCenter(it.animatedValue as Float, centerX, centerY) }
            start()
        }
    }

    private fun clamp(scale: Float) =
        if (width == 0) scale
        else scale.coerceIn(maxOf(width.toFloat() / config.fullWidth, height.toFloat() / config.fullHeight), config.maxScale)

    internal fun pixelX(x: Double) = ((x - bounds[0]) / (bounds[2] - bounds[0]) * config.fullWidth).toFloat()
    internal fun pixelY(y: Double) = ((y - bounds[1]) / (bounds[3] - bounds[1]) * config.fullHeight).toFloat()

    internal fun setScaleAndCenter(scale: Float, centerX: Float, centerY: Float) {
        this.scale = clamp(scale)
        this.centerX = centerX
        this.centerY = centerY
        markerLayer.requestLayout()
        calloutLayer.requestLayout()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (::config.isInitialized) setScaleAndCenter(scale, centerX, centerY)
    }

    private fun viewX(pixelX: Float) = (pixelX - centerX) * scale + width / 2f
    private fun viewY(pixelY: Float) = (pixelY - centerY) * scale + height / 2f

    override fun onDraw(canvas: Canvas) {
        if (!::config.isInitialized || scale == 0f) return
        val c = config
        // Level levelCount - 1 is the full image, each level below it half the size.
        val level = (c.levelCount - 1 - floor(log2(1 / scale)).toInt()).coerceIn(0, c.levelCount - 1)
        val levelScale = 2f.pow(level - c.levelCount + 1)
        if (level != tilesLevel) {
            tiles.clear()
            tilesLevel = level
        }
        val tilePixels = c.tileSize / levelScale
        val left = centerX - width / 2f / scale
        val top = centerY - height / 2f / scale
        val rows = maxOf(0, (top / tilePixels).toInt())..minOf(
            ceil(c.fullHeight / tilePixels).toInt() - 1, ((top + height / scale) / tilePixels).toInt())
        val cols = maxOf(0, (left / tilePixels).toInt())..minOf(
            ceil(c.fullWidth / tilePixels).toInt() - 1, ((left + width / scale) / tilePixels).toInt())
        val k = scale / levelScale
        for (row in rows) for (col in cols) {
            // A tile the provider has none for is remembered as null and not asked for again.
            val key = "$row/$col"
            if (key !in tiles) tiles[key] = c.tileStreamProvider.getTileStream(row, col, level)?.use(BitmapFactory::decodeStream)
            val tile = tiles[key] ?: continue
            val x = viewX(col * tilePixels)
            val y = viewY(row * tilePixels)
            canvas.drawBitmap(tile, null, RectF(x, y, x + tile.width * k, y + tile.height * k), null)
        }
    }

    // Where a child stands: a map pixel, its offsets relative to its own size and absolute, its tag.
    internal class Place(
        val x: Float, val y: Float, val relativeX: Float, val relativeY: Float,
        val absoluteX: Float, val absoluteY: Float, val tag: String?,
    ) : ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)

    // Children keep their own size whatever the scale; later ones draw above earlier ones.
    internal inner class Layer : ViewGroup(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            measureChildren(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            for (child in children) {
                val p = child.layoutParams as Place
                val x = (viewX(p.x) + p.relativeX * child.measuredWidth + p.absoluteX).toInt()
                val y = (viewY(p.y) + p.relativeY * child.measuredHeight + p.absoluteY).toInt()
                child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            }
        }
    }
}
