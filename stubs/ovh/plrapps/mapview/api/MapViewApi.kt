// Stand-in for the MapView tiled-map library's api package (ovh.plrapps.mapview.api): only the
// members that MapFragment calls.
package ovh.plrapps.mapview.api

import android.view.View
import androidx.core.view.children
import ovh.plrapps.mapview.MapView

enum class MinimumScaleMode { FILL }

fun MapView.addMarker(
    view: View, x: Double, y: Double, relativeOffsetX: Float, relativeOffsetY: Float,
    absoluteOffsetX: Float, absoluteOffsetY: Float, tag: String,
) = markerLayer.addView(
    view, MapView.Place(pixelX(x), pixelY(y), relativeOffsetX, relativeOffsetY, absoluteOffsetX, absoluteOffsetY, tag))

fun MapView.getMarkerByTag(tag: String): View? =
    markerLayer.children.firstOrNull { (it.layoutParams as MapView.Place).tag == tag }

// Centred above the point, drawn above the markers.
fun MapView.addCallout(view: View, x: Double, y: Double) =
    calloutLayer.addView(view, MapView.Place(pixelX(x), pixelY(y), -0.5f, -1f, 0f, 0f, null))

// Moves at once, animated or not; before the view has a size, it takes effect once it has one.
fun MapView.moveToMarker(view: View, scale: Float, shouldAnimate: Boolean) {
    val place = view.layoutParams as MapView.Place
    setScaleAndCenter(scale, place.x, place.y)
}
