/*
 * Shows the camera preview in a SurfaceView, decodes each preview frame as a QR code with ZXing,
 * and posts the first whole-number text as a fragment result. The camera's life follows onResume
 * and onPause, and the surface's life follows the SurfaceHolder callbacks. Whichever of camera and
 * surface arrives second starts the preview, so either order works. Camera permission is asked
 * once the view exists. If it is granted while the fragment is resumed, the camera starts from the
 * permission callback.
 */
package ru.dorsaro.zima2021

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

class ScanQrFragment : Fragment(R.layout.fragment_scan_qr), SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Null while paused, before permission, or when Camera.open finds no camera. It is set only in
     * startCamera and cleared in onPause.
     */
    internal var camera: Camera? = null
        private set
    /**
     * Non-null only between surfaceCreated and surfaceDestroyed; startCamera begins the preview
     * only when it is set.
     */
    private var previewHolder: SurfaceHolder? = null
    /**
     * Read from the camera parameters before the preview callback is attached, so onPreviewFrame
     * never sees it uninitialised.
     */
    private lateinit var previewSize: Camera.Size
    /**
     * One reader serves every frame; onPreviewFrame resets it after each attempt so no state
     * carries over.
     */
    private val reader = QRCodeReader()

    /**
     * Registered as a field initialiser, because an activity-result launcher must be registered
     * before the fragment is created.
     */
    private val requestPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        // onResume ran without the permission, so the camera starts here.
        if (granted && isResumed) startCamera()
    }

    private fun hasPermission() = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<SurfaceView>(R.id.scan_qr_preview).holder.addCallback(this)
        // If the request is refused, nothing starts and the preview stays empty.
        if (!hasPermission()) requestPermission.launch(Manifest.permission.CAMERA)
    }

    override fun onResume() {
        super.onResume()
        if (hasPermission()) startCamera()
    }

    override fun onPause() {
        super.onPause()
        // The callback is detached before stopping, so no frame arrives during teardown. Releasing
        // on every pause lets a later onResume open the camera again.
        camera?.run {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    private fun startCamera() {
        // Camera.open() returns null when there is no back-facing camera, which leaves camera null
        // and nothing else happens.
        camera = Camera.open()?.apply {
            previewSize = parameters.previewSize
            setPreviewCallback(this@ScanQrFragment)
            // With no surface yet, the preview waits for surfaceCreated to attach the holder.
            previewHolder?.let {
                setPreviewDisplay(it)
                startPreview()
            }
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        previewHolder = holder
        camera?.run {
            setPreviewDisplay(holder)
            startPreview()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        previewHolder = null
        // The camera stays open; only the preview stops, and a new surface restarts it.
        camera?.stopPreview()
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        val size = previewSize
        // NV21 frames start with the luminance plane, which is all the decoder reads.
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        // A frame with no readable code throws ReaderException and is skipped. The finally block
        // resets the reader on both paths.
        val text = try {
            reader.decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            return
        } finally {
            reader.reset()
        }
        // Only a whole number is a marker id; other codes are ignored and scanning goes on.
        val id = text.toIntOrNull() ?: return
        // No more frames, so the result is sent once.
        camera.setPreviewCallback(null)
        // The id goes into the bundle as an Int under MainActivity's marker-id key.
        setFragmentResult(MainActivity.QR_SCAN_FRAGMENT_RESULT, bundleOf(MainActivity.QR_SCAN_MARKER_ID to id))
    }
}
