package ru.dorsaro.zima2021

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.iterator
import androidx.fragment.app.Fragment
import com.google.android.material.navigation.NavigationBarView

/**
 * Hosts one fragment at a time in the main container, switching among the screens in AppFragment
 * from the bottom navigation and toolbar menus, and keeps the table of activated markers in memory
 * and in shared preferences.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var bottomNavigation: NavigationBarView
    private lateinit var topAppBar: Toolbar

    private lateinit var markerSharedPreferences: SharedPreferences
    /**
     * Maps marker id to its activated flag. It is loaded in onCreate, and activateMarker and
     * resetMarkers keep it in step with the preferences file; each time MAP is shown it is passed
     * to it as an argument.
     */
    private lateinit var markerTable: HashMap<Int, Boolean>

    /**
     * Id from the last QR scan, held only until the next setFragment(MAP) passes it to the map and
     * clears it.
     */
    private var scannedMarkerId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        bottomNavigation = findViewById(R.id.bottom_navigation)

        topAppBar = findViewById(R.id.toolbar)
        setSupportActionBar(topAppBar)

        //load markerTable
        markerSharedPreferences = getSharedPreferences(SHARED_PREFERENCES_MARKERS, Context.MODE_PRIVATE)
        markerTable = readMarkerData()

        bottomNavigation.setOnItemSelectedListener(this::onAppBarMenuItemClick)
        topAppBar.setOnMenuItemClickListener(this::onAppBarMenuItemClick)

        // The id is stored before the map tab is selected, because selecting it runs
        // onAppBarMenuItemClick and then setFragment, which takes and clears scannedMarkerId.
        supportFragmentManager.setFragmentResultListener(QR_SCAN_FRAGMENT_RESULT, this) { _, result ->
            val id = result.getInt(QR_SCAN_MARKER_ID)
            activateMarker(id)
            scannedMarkerId = id
            bottomNavigation.selectedItemId = R.id.btm_nav_map
        }

        supportFragmentManager.setFragmentResultListener(ABOUT_RESET_MARKERS_FRAGMENT_RESULT, this) { _, _ ->
            resetMarkers()
            // Called directly rather than through the bottom navigation, so MAP is rebuilt with
            // the now empty table.
            setFragment(AppFragment.MAP)
        }

        // Only on a fresh start; after recreation the fragment manager restores the shown
        // fragment, and onSaveInstanceState has stored the flag.
        if (savedInstanceState?.getString(STATE_CURRENT_FRAGMENT) == null) {
            bottomNavigation.selectedItemId = R.id.btm_nav_map
        }
    }

    override fun onBackPressed() {
        // From a screen outside the bottom menu, back returns to the map; otherwise the default
        // back handling runs.
        if (!doBackAction()) super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            doBackAction()
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        //mark that a fragment is already shown, so onCreate doesn't select the map again
        outState.putString(STATE_CURRENT_FRAGMENT, "something")

        super.onSaveInstanceState(outState)
    }

    /**
     * Shared by the bottom navigation and the toolbar menu; returning false for an unknown id
     * leaves the event unhandled.
     */
    private fun onAppBarMenuItemClick(item: MenuItem): Boolean {
        val frag = AppFragment.getForMenuItemId(item.itemId)
        if (frag == null) return false
        setFragment(frag)
        return true
    }

    private fun setFragment(newFragment: AppFragment): Boolean {
        // The current screen is the last fragment in the manager mapped back by class; it is null
        // when there is none or its class is not listed.
        val oldFragment = supportFragmentManager.fragments.lastOrNull()?.let { AppFragment.getForClass(it.javaClass) }
        // Selecting the screen already shown does nothing, so reselecting a tab does not restart
        // it.
        if (newFragment == oldFragment) return false

        val args = Bundle()
        if (newFragment == AppFragment.MAP) {
            args.putSerializable(MAP_MARKER_TABLE, markerTable)
            scannedMarkerId?.let {
                args.putInt(MAP_SCANNED_MARKER_ID, it)
                scannedMarkerId = null
            }
        }

        // A position of -1 means the screen has no item in the bottom menu, which picks the fade
        // animation below and hides the navigation.
        val oldPos = oldFragment?.getPos(bottomNavigation.menu) ?: -1
        val newPos = newFragment.getPos(bottomNavigation.menu)
        supportFragmentManager.beginTransaction().apply {
            setReorderingAllowed(true)

            //animations
            if (oldPos >= 0 && newPos >= 0) {
                val appearRes: Int
                val disappearRes: Int
                // For example, going from position 2 to position 0 gives oldPos > newPos, so both
                // fragments slide left to right.
                if (oldPos > newPos) {
                    appearRes = R.anim.slide_in_left_to_right
                    disappearRes = R.anim.slide_out_left_to_right
                } else {
                    appearRes = R.anim.slide_in_right_to_left
                    disappearRes = R.anim.slide_out_right_to_left
                }
                setCustomAnimations(appearRes, disappearRes)
            } else {
                setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            }

            replace(R.id.main_fragment, newFragment.fragmentClass, args)
            commit()
        }
        // The up arrow shows only on screens outside the bottom menu; its click is handled by
        // onOptionsItemSelected.
        supportActionBar?.setDisplayHomeAsUpEnabled(newPos < 0)

        //bottom navigation show / hide
        if (oldPos < 0 && newPos >= 0) {
            //show
            bottomNavigation.clearAnimation()
            bottomNavigation.animate().translationY(0f)
                .setDuration(200)
                .withStartAction { bottomNavigation.visibility = View.VISIBLE }
        } else if (oldPos >= 0 && newPos < 0) {
            //hide
            bottomNavigation.clearAnimation()
            // Slides down by its own height and is set to GONE only after the animation ends, so
            // the slide stays visible.
            bottomNavigation.animate().translationY(bottomNavigation.height.toFloat())
                .setDuration(200)
                .withEndAction { bottomNavigation.visibility = View.GONE }
        }

        //top app bar show / hide
        if (newFragment == AppFragment.SCAN_QR) {
            //hide
            topAppBar.clearAnimation()
            // The QR screen gets the full height, with the toolbar slid up out of view.
            topAppBar.animate()
                .translationY(-topAppBar.height.toFloat())
                .setDuration(100)
                .withEndAction { topAppBar.visibility = View.GONE }
        } else if (oldFragment == AppFragment.SCAN_QR) {
            //show
            topAppBar.clearAnimation()
            topAppBar.animate()
                .translationY(0f)
                .setDuration(100)
                .withStartAction { topAppBar.visibility = View.VISIBLE }
        }

        return true
    }

    private fun doBackAction(): Boolean {
        // When there is no fragment, or its class is not listed, pos defaults to 0, so back is
        // left to the system.
        val pos =
            this.supportFragmentManager.fragments.lastOrNull()?.let { AppFragment.getForClass(it.javaClass) }?.getPos(bottomNavigation.menu) ?: 0

        //if not on the main fragment go to main
        return if (pos < 0) {
            setFragment(AppFragment.MAP)
            true
        } else false
    }

    /**
     * Links each screen's menu item id to its fragment class, so either one can be looked up from
     * the other.
     */
    enum class AppFragment(
        val menuItemId: Int,
        val fragmentClass: Class<out Fragment>,
    ) {
        SCAN_QR(R.id.btm_nav_scan_qr, ScanQrFragment::class.java),

        MAP(R.id.btm_nav_map, MapFragment::class.java),

        ABOUT(R.id.top_bar_about, AboutFragment::class.java);

        /**
         * @return position in the menu
         *
         * -1 if not in the menu
         */
        fun getPos(menu: Menu): Int {
            for ((index, item) in menu.iterator().withIndex()) {
                if (item.itemId == menuItemId) {
                    return index
                }
            }
            return -1
        }

        companion object {
            /**
             * Returns the first entry in declaration order whose class matches, or null.
             */
            fun getForClass(fragmentClass: Class<out Fragment>): AppFragment? {
                for (fragment in values()) {
                    if (fragment.fragmentClass == fragmentClass) return fragment
                }
                return null
            }

            fun getForMenuItemId(menuItemId: Int): AppFragment? {
                for (fragment in values()) {
                    if (fragment.menuItemId == menuItemId) return fragment
                }
                return null
            }
        }
    }

    private fun readMarkerData(): HashMap<Int, Boolean> {
        val ret = HashMap<Int, Boolean>()
        for ((key, value) in markerSharedPreferences.all) {
            // Keys that do not parse as integers are skipped; the flag stored is whether the saved
            // value is a Boolean.
            ret[key.toIntOrNull() ?: continue] = value is Boolean
        }
        return ret
    }

    private fun activateMarker(id: Int) {
        markerTable[id] = true
        // The key is the id's decimal text, which readMarkerData parses back. apply writes to disk
        // in the background.
        markerSharedPreferences.edit().putBoolean(id.toString(), true).apply()
    }

    private fun resetMarkers() {
        markerTable.clear()
        // Removes every entry in the markers preferences file, not just the marker keys.
        markerSharedPreferences.edit().clear().apply()
    }

    companion object {
        private const val SHARED_PREFERENCES_MARKERS = "markers"

        private const val STATE_CURRENT_FRAGMENT = "CURRENT_FRAGMENT"

        /**
         * Public keys for the fragment results and map arguments that pass between this activity
         * and its fragments.
         */
        const val QR_SCAN_FRAGMENT_RESULT = "QR_SCAN"
        const val QR_SCAN_MARKER_ID = "MARKER_ID"

        const val ABOUT_RESET_MARKERS_FRAGMENT_RESULT = "ABOUT_RESET_MARKERS"

        const val MAP_MARKER_TABLE = "MARKER_TABLE"
        const val MAP_SCANNED_MARKER_ID = "SCANNED_MARKER_ID"
    }
}
