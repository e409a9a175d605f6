/*
 * Shows a large tiled map image from the app's assets and places a numbered marker on it for each
 * entry of a fixed table, drawing each green with a checkmark or yellow depending on a visited
 * table passed in the fragment arguments. onViewCreated configures the MapView, reads the scanned
 * marker id and the visited table from the arguments, and hands them to setMapPoints, which builds
 * every marker through createMapPoint. The marker matching the scanned id is added last, pulses
 * four arrows for a limited time, and gets a MapPopup callout that the map scrolls to and animates
 * in. Two buttons scale the map up or down by a factor of 1.5 around its center.
 */
package ru.dorsaro.zima2021

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import ovh.plrapps.mapview.MapView
import ovh.plrapps.mapview.MapViewConfiguration
import ovh.plrapps.mapview.api.addCallout
import ovh.plrapps.mapview.api.addMarker
import ovh.plrapps.mapview.api.getMarkerByTag
import ovh.plrapps.mapview.api.moveToMarker
import ovh.plrapps.mapview.api.MinimumScaleMode
import ovh.plrapps.mapview.core.TileStreamProvider

class MapFragment : Fragment(R.layout.fragment_map) {
    companion object {
        /**
         * One marker entry: x and y are pixel positions in the full-size map (0..16384 across,
         * 0..12179 down), id is both the number printed on the marker and its lookup tag, and
         * title is a string resource.
         */
        data class MarkerData(
            val id: Int,
            val x: Int,
            val y: Int,
            @StringRes
            val title: Int,
        )

        /**
         * With seven levels each halving the size, the smallest level is 16384 / 2^6 = 256 pixels
         * wide, exactly one tile.
         */
        private const val mapZoomLevels = 7
        private const val tileSize = 256
        private const val mapWidth = 16384
        private const val mapHeight = 12179

        /**
         * Markers are added in this array order. The ids double as marker tags, so each must be
         * unique for getMarkerByTag to find the intended view.
         */
        private val MARKER_DATA_LIST = arrayOf(
            MarkerData(60, 8108, 6530, R.string.pav_author_works_and_materials),
            MarkerData(59, 7169, 7673, R.string.pav_author_works_and_materials),
            MarkerData(56, 7384, 8414, R.string.pav_tasty_handmade),
            MarkerData(48, 7539, 9265, R.string.pav_materials_and_author_works),
            MarkerData(47, 6882, 9265, R.string.pav_materials_and_author_works),
            MarkerData(46, 6248, 9302, R.string.pav_author_works),
            MarkerData(45, 5594, 9257, R.string.pav_author_works),
            MarkerData(44, 4967, 9160, R.string.pav_tasty_handmade),
            MarkerData(43, 4327, 9168, R.string.pav_tasty_handmade),
            MarkerData(54, 8687, 7655, R.string.pav_author_works),
            MarkerData(53, 9421, 7674, R.string.pav_author_works),
            MarkerData(63, 10260, 7667, R.string.pav_materials_and_hardware_for_art),
            MarkerData(52, 9022, 8415, R.string.pav_tasty_handmade),
            MarkerData(64, 10255, 8421, R.string.pav_author_works),
            MarkerData(51, 8700, 9275, R.string.pav_materials_and_author_works),
            MarkerData(50, 9434, 9268, R.string.pav_materials_and_author_works),
            MarkerData(65, 10262, 9068, R.string.pav_author_works),
            MarkerData(66, 10265, 9724, R.string.pav_materials_and_author_works),
            MarkerData(3, 9451, 11460, R.string.pav_magazine_editorial),
            MarkerData(4, 8987, 11550, R.string.pav_org_com),
            MarkerData(6, 7542, 11458, R.string.pav_master_classes),
            MarkerData(7, 6901, 11464, R.string.pav_master_classes),
            MarkerData(8, 6272, 11464, R.string.pav_expos_and_contests),
            MarkerData(9, 5631, 11467, R.string.pav_wardrobe),
        )
    }

    /**
     * The view the map draws for one entry. It keeps posX and posY so the fragment can later
     * anchor the popup at the same map point.
     */
    class MapMarker(
        context: Context,
        val posX: Int,
        val posY: Int,
        markerId: Int,
        visited: Boolean,
        selected: Boolean,
    ) :
        FrameLayout(context) {

        private val idText: TextView
        private val checkmarkImage: ImageView
        private val innerFrame: FrameLayout

        private val leftArrow: ImageView
        private val topArrow: ImageView
        private val rightArrow: ImageView
        private val bottomArrow: ImageView

        /**
         * Each arrow shifts by this many pixels and back, and each half of a swing takes 500 ms,
         * so one full swing takes one second.
         */
        private val translationAmount = 7.5f
        private val duration = 500L
        private val interpolator = AccelerateDecelerateInterpolator()

        /**
         * Read only at the start of each swing, so after it is set every loop ends at its next
         * swing boundary instead of at once.
         */
        private var stopAnimation = false

        /**
         * Moves the arrow 7.5 px left, then back 7.5 px, then starts again from the end action.
         * Both steps are relative, so the arrow keeps swinging between offsets 0 and -7.5. The
         * loop continues through animation callbacks, not nested calls, so the stack does not
         * grow.
         */
        private fun animateLeftArrow() {
            if (stopAnimation) {
                return
            }
            leftArrow.animate()
                .translationXBy(-translationAmount)
                .setDuration(duration)
                .setInterpolator(interpolator)
                .withEndAction {
                    leftArrow.animate()
                        .translationXBy(translationAmount)
                        .setDuration(duration)
                        .setInterpolator(interpolator)
                        .withEndAction {
                            animateLeftArrow()
                        }
                }
        }

        /**
         * Same loop as the left arrow but mirrored: first 7.5 px right, then back.
         */
        private fun animateRightArrow() {
            if (stopAnimation) {
                return
            }
            rightArrow.animate()
                .translationXBy(translationAmount)
                .setDuration(duration)
                .setInterpolator(interpolator)
                .withEndAction {
                    rightArrow.animate()
                        .translationXBy(-translationAmount)
                        .setDuration(duration)
                        .setInterpolator(interpolator)
                        .withEndAction {
                            animateRightArrow()
                        }
                }
        }

        /**
         * Moves down first (positive Y), then back up.
         */
        private fun animateTopArrow() {
            if (stopAnimation) {
                return
            }
            topArrow.animate()
                .translationYBy(translationAmount)
                .setDuration(duration)
                .setInterpolator(interpolator)
                .withEndAction {
                    topArrow.animate()
                        .translationYBy(-translationAmount)
                        .setDuration(duration)
                        .setInterpolator(interpolator)
                        .withEndAction {
                            animateTopArrow()
                        }
                }
        }

        /**
         * Moves up first (negative Y), then back down.
         */
        private fun animateBottomArrow() {
            if (stopAnimation) {
                return
            }
            bottomArrow.animate()
                .translationYBy(-translationAmount)
                .setDuration(duration)
                .setInterpolator(interpolator)
                .withEndAction {
                    bottomArrow.animate()
                        .translationYBy(translationAmount)
                        .setDuration(duration)
                        .setInterpolator(interpolator)
                        .withEndAction {
                            animateBottomArrow()
                        }
                }
        }

        init {
            // The layout is attached to this frame, so every findViewById below depends on this
            // call coming first.
            inflate(context, R.layout.map_marker, this)
            idText = findViewById(R.id.marker_id)
            checkmarkImage = findViewById(R.id.marker_checkmark)
            innerFrame = findViewById(R.id.marker_inner_frame)
            leftArrow = findViewById(R.id.map_marker_arrow_left)
            topArrow = findViewById(R.id.map_marker_arrow_top)
            rightArrow = findViewById(R.id.map_marker_arrow_right)
            bottomArrow = findViewById(R.id.map_marker_arrow_bottom)

            idText.text = markerId.toString()

            // An unvisited marker gets only the yellow background, and its checkmark keeps
            // whatever visibility the layout gives it.
            if (visited) {
                checkmarkImage.visibility = View.VISIBLE
                innerFrame.setBackgroundResource(R.drawable.map_marker_green)
            } else {
                innerFrame.setBackgroundResource(R.drawable.map_marker_yellow)
            }

            // Only the selected marker shows and animates its arrows; for every other marker the
            // four loops are never started.
            if (selected) {
                leftArrow.visibility = View.VISIBLE
                topArrow.visibility = View.VISIBLE
                rightArrow.visibility = View.VISIBLE
                bottomArrow.visibility = View.VISIBLE
                animateLeftArrow()
                animateTopArrow()
                animateRightArrow()
                animateBottomArrow()
                // Hide the highlight arrows after 30 seconds
                postDelayed({
                    // The flag is set before the arrows are hidden so each pending end action
                    // returns at its check instead of starting another swing.
                    stopAnimation = true
                    leftArrow.visibility = View.GONE
                    topArrow.visibility = View.GONE
                    rightArrow.visibility = View.GONE
                    bottomArrow.visibility = View.GONE
                }, 30000)
            }
        }
    }

    /**
     * The callout shown over the selected marker; its content comes entirely from the map_popup
     * layout.
     */
    class MapPopup(context: Context) : FrameLayout(context) {
        init {
            inflate(context, R.layout.map_popup, this)
        }

        fun transitionIn() {
            // Grows from size 0 to 1 on both axes around a pivot at the horizontal middle (0.5)
            // and the bottom edge (1.0), so the popup expands up and outward from its bottom
            // center.
            val scale = ScaleAnimation(
                0.0f,
                1.0f,
                0.0f,
                1.0f,
                ScaleAnimation.RELATIVE_TO_SELF,
                0.5f,
                ScaleAnimation.RELATIVE_TO_SELF,
                1f,
            )

            // A tension of 1.2 makes the popup briefly grow past full size before settling at 1.0.
            scale.interpolator = OvershootInterpolator(1.2f)
            scale.duration = 200

            val fadeIn = AlphaAnimation(0.0f, 1.0f)
            fadeIn.duration = 200

            // Passing false lets each animation keep its own interpolator, so the overshoot
            // applies only to the scaling and not to the fade; both last 200 ms and run together.
            val animationSet = AnimationSet(false)
            animationSet.addAnimation(scale)
            animationSet.addAnimation(fadeIn)
            startAnimation(animationSet)
        }
    }

    private fun createMapPoint(mapView: MapView, markerData: MarkerData, visited: Boolean, selected: Boolean) {
        // Relative anchors of -0.5 shift the view left and up by half its size, centering it on
        // the point, with no extra fixed offset. The id string given as tag is what onViewCreated
        // later passes to getMarkerByTag.
        mapView.addMarker(
            MapMarker(requireContext(), markerData.x, markerData.y, markerData.id, visited, selected),
            markerData.x.toDouble(),
            markerData.y.toDouble(),
            -0.5f,
            -0.5f,
            0f,
            0f,
            markerData.id.toString(),
        )
    }

    /**
     * Ids missing from markerTable count as not visited. The selected entry is held back and added
     * after all others, so its view is added last, on top. If selectedMarkerId matches no entry,
     * every marker is added unselected. For example, with selectedMarkerId 52, entry 52 is skipped
     * in the loop and added after entry 9.
     */
    private fun setMapPoints(
        mapView: MapView,
        markerTable: HashMap<Int, Boolean>,
        selectedMarkerId: Int?,
    ) {
        var selectedMarkerData: MarkerData? = null

        for (markerData in MARKER_DATA_LIST) {
            if (selectedMarkerId != null && markerData.id == selectedMarkerId) {
                selectedMarkerData = markerData
                continue
            }

            val visited = markerTable[markerData.id]
            createMapPoint(mapView, markerData, visited ?: false, false)
        }

        selectedMarkerData?.also { selected ->
            val visited = markerTable[selected.id]
            createMapPoint(mapView, selected, visited ?: false, true)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val zoomInBtn = view.findViewById<Button>(R.id.button_map_zoom_in)
        val zoomOutBtn = view.findViewById<Button>(R.id.button_map_zoom_out)

        val map = view.findViewById<MapView>(R.id.map_view)

        // Tiles are read from assets as map/<zoom>/<row>/<col>.jpg
        val tileStreamProvider = TileStreamProvider { row: Int, col: Int, zoomLvl: Int ->
            try {
                // Opening a missing tile throws; catching it and returning null gives the map no
                // image for that tile instead of crashing.
                view.context.assets?.open("map/${zoomLvl}/${row}/${col}.jpg")
            } catch (e: Exception) {
                null
            }
        }

        // A maximum scale of 2 allows zooming to twice the full-image resolution, and FILL mode
        // keeps the zoomed-out map from shrinking below the size that fills the view.
        val configBuilder = MapViewConfiguration(
            levelCount = mapZoomLevels,
            fullWidth = mapWidth,
            fullHeight = mapHeight,
            tileSize = tileSize,
            tileStreamProvider = tileStreamProvider
        )
            .setMaxScale(2f)
            .setMinimumScaleMode(MinimumScaleMode.FILL)

        map.configure(configBuilder)
        // The bounds equal the full image size in pixels, so marker coordinates are used as plain
        // image pixels.
        map.defineBounds(0.0, 0.0, mapWidth.toDouble(), mapHeight.toDouble())

        val args = arguments
        if (args != null) {
            // The type check matters because Bundle.getInt returns 0 for a value of another type;
            // this way a non-Int value gives null and no marker is selected.
            val markerId = if (
                args.containsKey(MainActivity.MAP_SCANNED_MARKER_ID)
                && args.get(MainActivity.MAP_SCANNED_MARKER_ID) is Int
            ) args.getInt(MainActivity.MAP_SCANNED_MARKER_ID) else null
            // Whenever arguments exist they must carry MAP_MARKER_TABLE; the cast to a non-null map
            // fails if the key is absent.
            val markerTable = args.getSerializable(MainActivity.MAP_MARKER_TABLE) as HashMap<Int, Boolean>

            setMapPoints(map, markerTable, markerId)

            if (markerId != null) {
                // Finds the view by the tag set in createMapPoint. The is-check also covers a null
                // result when no marker has that tag, in which case no popup is shown.
                val marker = map.getMarkerByTag(markerId.toString())
                if (marker is MapMarker) {
                    val popup = MapPopup(requireContext())
                    map.addCallout(popup, marker.posX.toDouble(), marker.posY.toDouble())
                    // Scrolls to the marker and sets the scale to 0.5 with animation, while the
                    // popup, placed at the same map point, plays its grow-and-fade entry.
                    map.moveToMarker(marker, 0.5f, true)
                    popup.transitionIn()
                }
            }
        }

        zoomInBtn.setOnClickListener {
            // Each tap asks for 1.5 times the current scale, so from 0.5 two taps request 0.75 and
            // then 1.125; zooming out divides by the same factor.
            map.smoothScaleFromCenter(map.scale * 1.5f)
        }

        zoomOutBtn.setOnClickListener {
            map.smoothScaleFromCenter(map.scale / 1.5f)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu is not invoked and the top bar menu items are not
        // added.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.top_app_bar_menu, menu)
    }
}
