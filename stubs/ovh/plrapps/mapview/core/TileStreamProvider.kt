// Stand-in for the MapView tiled-map library's tile source (ovh.plrapps.mapview.core).
package ovh.plrapps.mapview.core

import java.io.InputStream

fun interface TileStreamProvider {
    fun getTileStream(row: Int, col: Int, zoomLvl: Int): InputStream?
}
