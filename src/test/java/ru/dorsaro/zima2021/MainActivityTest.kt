/*
 * These Robolectric tests drive MainActivity through taps, fragment results and a shadow camera.
 * They check the "markers" shared preferences, the shown fragment and the map's views. launch
 * seeds visited ids before the activity is built. settle advances the paused main looper so
 * transactions and the zoom animator finish. Marker and popup helpers walk the whole decor-view
 * tree.
 */
package ru.dorsaro.zima2021

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Camera
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.core.view.isVisible
import com.google.android.material.navigation.NavigationBarView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import ovh.plrapps.mapview.MapView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so each use fetches the preferences of the current test's application.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("markers", Context.MODE_PRIVATE)

    private fun launch(vararg visited: Int): ActivityController<MainActivity> {
        // Each visited id becomes a key set to true, the form the tests read back with getBoolean.
        // commit writes before the activity is built, so it reads them at creation.
        prefs.edit().apply { visited.forEach { putBoolean(it.toString(), true) } }.commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { settle() }
    }

    /**
     * Runs one second of fake time on the main looper, so posted messages and animations complete
     * before asserting.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Settles after the click, so any fragment transaction it starts has run.
     */
    private fun MainActivity.tap(id: Int) = findViewById<View>(id).performClick().also { settle() }

    /**
     * The fragment added last to the activity's manager is taken as the one on screen.
     */
    private val MainActivity.shown get() = supportFragmentManager.fragments.last()

    /**
     * Pre-order and lazy: the view itself, then each child's subtree in child order.
     */
    private fun View.tree(): Sequence<View> =
        sequenceOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.tree() } ?: emptySequence())

    /**
     * Children added later to a layer come later in this list, which the tests use through last().
     */
    private fun MainActivity.markers() = window.decorView.tree().filterIsInstance<MapFragment.MapMarker>().toList()

    private fun MainActivity.popups() = window.decorView.tree().filterIsInstance<MapFragment.MapPopup>().toList()

    private val MapFragment.MapMarker.number get() = findViewById<TextView>(R.id.marker_id).text.toString()

    /**
     * A visited marker shows the checkmark and has the green drawable behind its inner frame; an
     * unvisited one has neither.
     */
    private fun MapFragment.MapMarker.assertVisited(visited: Boolean) {
        assertEquals(visited, findViewById<View>(R.id.marker_checkmark).isVisible)
        val colour = if (visited) R.drawable.map_marker_green else R.drawable.map_marker_yellow
        assertEquals(colour, shadowOf(findViewById<View>(R.id.marker_inner_frame).background).createdFromResId)
    }

    private fun MainActivity.assertTopBarShown(shown: Boolean) = assertEquals(shown, findViewById<View>(R.id.toolbar).isVisible)

    /**
     * Posts the same result ScanQrFragment posts after a decode, without the camera.
     * executePendingTransactions then runs any transaction the listener queued.
     */
    private fun MainActivity.scanResult(id: Int) {
        supportFragmentManager.setFragmentResult(MainActivity.QR_SCAN_FRAGMENT_RESULT, bundleOf(MainActivity.QR_SCAN_MARKER_ID to id))
        supportFragmentManager.executePendingTransactions()
    }

    @Test
    fun startsOnTheMapWithEveryMarker() {
        val activity = launch(60).get()
        assertTrue(activity.shown is MapFragment)
        assertEquals(R.id.btm_nav_map, activity.findViewById<NavigationBarView>(R.id.bottom_navigation).selectedItemId)
        val markers = activity.markers()
        // Counts distinct numbers, so the check is about marker ids rather than view count.
        assertEquals(24, markers.map { it.number }.distinct().size)
        markers.forEach { it.assertVisited(it.number == "60") }
        assertTrue(activity.findViewById<View>(R.id.top_bar_about).isVisible)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun mapDrawsItsTiles() {
        val map = launch().get().findViewById<MapView>(R.id.map_view)
        val bitmap = Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)
        map.draw(Canvas(bitmap))
        // The placeholder tiles are #E3EEF7; where none is drawn the view stays transparent.
        val pixel = bitmap.getPixel(8, 8)
        // Alpha is masked off, and the packed RGB value may differ from 0xE3EEF7 by at most
        // 0x040404 taken as one number.
        assertEquals(0xE3EEF7.toDouble(), (pixel and 0xFFFFFF).toDouble(), 0x040404.toDouble())
    }

    @Test
    fun tabsReplaceTheFragmentAndHideTheTopBarOnScan() {
        val activity = launch().get()
        val map = activity.shown
        activity.tap(R.id.btm_nav_map)
        // Identity check: tapping the tab already selected keeps the same fragment instance.
        assertTrue(activity.shown === map)
        activity.tap(R.id.btm_nav_scan_qr)
        assertTrue(activity.shown is ScanQrFragment)
        activity.assertTopBarShown(false)
        activity.tap(R.id.btm_nav_map)
        assertTrue(activity.shown is MapFragment)
        activity.assertTopBarShown(true)
    }

    @Test
    fun scannedMarkerIsSelectedWithAPopupAndCentred() {
        val activity = launch().get()
        activity.tap(R.id.btm_nav_scan_qr)
        activity.scanResult(60)
        val marker = activity.markers().last()
        // The arrows run until they hide after 30 s, which is as long as Robolectric's idling lasts.
        assertTrue(marker.findViewById<View>(R.id.map_marker_arrow_left).isVisible)
        settle()
        assertTrue(prefs.getBoolean("60", false))
        assertEquals("60", marker.number)
        marker.assertVisited(true)
        assertEquals(1, activity.popups().size)
        val map = activity.findViewById<MapView>(R.id.map_view)
        // The map's scale is clamped between the fill minimum and 2, so 0.5 passes unchanged only
        // on a view large enough.
        assertEquals(0.5f, map.scale)
        // Layout rounds positions to whole pixels, hence the one-pixel tolerance on the marker's
        // centre.
        assertEquals(map.width / 2f, (marker.left + marker.right) / 2f, 1f)
        assertEquals(map.height / 2f, (marker.top + marker.bottom) / 2f, 1f)

        activity.tap(R.id.btm_nav_scan_qr)
        activity.scanResult(99)
        settle()
        assertTrue(prefs.getBoolean("99", false))
        assertTrue(activity.shown is MapFragment)

        assertTrue(activity.popups().isEmpty())
    }

    @Test
    fun zoomStaysBetweenTheFillMinimumAndTwo() {
        val activity = launch().get()
        val map = activity.findViewById<MapView>(R.id.map_view)
        // FILL mode makes the smallest scale the one at which the full image covers the view. For
        // example, a 1080×1920 view gives max(0.0659, 0.1576) = 0.1576.
        val min = maxOf(map.width / 16384f, map.height / 12179f)
        assertEquals(min, map.scale)
        activity.tap(R.id.button_map_zoom_in)
        // Each zoom-in tap multiplies the scale by 1.5.
        assertEquals(min * 1.5f, map.scale, 1e-4f)
        // Thirteen taps in all give 1.5^13 ≈ 195 times the minimum, enough to hit the cap of 2 for
        // any minimum above about 0.0103.
        repeat(12) { activity.tap(R.id.button_map_zoom_in) }
        assertEquals(2f, map.scale)
        activity.tap(R.id.button_map_zoom_out)
        // From the cap, one zoom-out divides by 1.5.
        assertEquals(2f / 1.5f, map.scale, 1e-4f)
        repeat(12) { activity.tap(R.id.button_map_zoom_out) }
        assertEquals(min, map.scale)
    }

    @Test
    fun aboutOpensFromTheTopBarAndUpOrBackReturnsToTheMap() {
        val activity = launch().get()
        val bottomBar = activity.findViewById<View>(R.id.bottom_navigation)
        for (goBack in listOf<() -> Unit>(
            { activity.findViewById<View>(R.id.toolbar).tree().filterIsInstance<ImageButton>().first().performClick() },
            { activity.onBackPressed() },
        )) {
            activity.tap(R.id.top_bar_about)
            assertTrue(activity.shown is AboutFragment)
            assertFalse(bottomBar.isVisible)
            assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
            goBack()
            settle()
            assertTrue(activity.shown is MapFragment)
            assertTrue(bottomBar.isVisible)
        }
        // Back from the map, with nothing left on the stack, finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resetClearsEveryMark() {
        val activity = launch(60, 3).get()
        activity.tap(R.id.top_bar_about)
        activity.tap(R.id.about_reset_markers)
        // The keys are removed rather than set to false, so the preferences end up empty.
        assertTrue(prefs.all.isEmpty())
        assertTrue(activity.shown is MapFragment)
        activity.markers().forEach { it.assertVisited(false) }
    }

    @Test
    fun screenAndMarksOutliveRecreationAndRestart() {
        val controller = launch()
        controller.get().tap(R.id.top_bar_about)
        // recreate rebuilds the activity from saved state, which must bring back the About screen.
        controller.recreate()
        settle()
        assertTrue(controller.get().shown is AboutFragment)
        controller.get().onBackPressed()
        controller.get().scanResult(59)
        settle()
        // The first activity is torn down, and a fresh launch with no seeds must then read 59 from
        // the preferences alone.
        controller.pause().stop().destroy()

        launch().get().markers().forEach { it.assertVisited(it.number == "59") }
    }

    private fun qrFrame(text: String, size: Camera.Size): ByteArray {
        // The code is drawn at the preview size, so the frame needs no scaling; a true cell is
        // dark.
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height)
        // NV21: the luminance plane, then the chroma half-plane at grey.
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        for (y in 0 until size.height) for (x in 0 until size.width) {
            // Row-major: dark cells are luminance 0 and light cells 255.
            frame[y * size.width + x] = if (code[x, y]) 0 else 255.toByte()
        }
        return frame
    }

    @Test
    fun scanningAMarkerQrCodeMarksItVisited() {
        // Granting before launch lets onResume open the camera without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = launch().get()
        activity.tap(R.id.btm_nav_scan_qr)
        val camera = (activity.shown as ScanQrFragment).camera!!
        val size = camera.parameters.previewSize

        // "hello" decodes but is not a whole number, so nothing is stored and scanning goes on.
        shadowOf(camera).invokePreviewCallback(qrFrame("hello", size))
        settle()
        assertTrue(prefs.all.isEmpty())
        assertTrue(activity.shown is ScanQrFragment)

        shadowOf(camera).invokePreviewCallback(qrFrame("60", size))
        settle()
        assertEquals(mapOf("60" to true), prefs.all)
        assertTrue(activity.shown is MapFragment)
        assertEquals("60", activity.markers().last().number)
        // Leaving the scan screen pauses the fragment, which releases the camera.
        assertTrue(shadowOf(camera).isReleased)
    }
}
