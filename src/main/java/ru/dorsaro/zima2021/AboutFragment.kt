/*
 * Shows the build's version name and, on a button tap, posts an empty fragment result under the
 * reset key. The fragment keeps no state, so the listener registered for that key decides what a
 * reset does.
 */
package ru.dorsaro.zima2021

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult

class AboutFragment : Fragment(R.layout.fragment_about) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The version string resource formats BuildConfig.VERSION_NAME into its placeholder.
        view.findViewById<TextView>(R.id.about_version).text = getString(R.string.version, BuildConfig.VERSION_NAME)

        view.findViewById<Button>(R.id.about_reset_markers).setOnClickListener {
            // MainActivity clears the marks and shows the map.
            setFragmentResult(MainActivity.ABOUT_RESET_MARKERS_FRAGMENT_RESULT, Bundle())
        }
    }
}
