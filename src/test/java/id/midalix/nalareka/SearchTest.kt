/*
 * Robolectric test of the search screen: the header icon opens it, a query typed in capitals still
 * finds the stub backend's matching songs, and tapping a result plays it.
 */
package id.midalix.nalareka

import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import id.midalix.nalareka.player.PlayerManager
import id.midalix.nalareka.ui.search.SearchFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SearchTest : AppTest() {

    @Test
    fun searchListsTheMatchingSongsAndPlaysOne() {
        val activity = launch()
        activity.findViewById<ImageView>(R.id.ivSearchHeader).performClick()
        val screen = activity.screen()
        assertTrue(screen is SearchFragment)
        val view = screen!!.requireView()
        view.findViewById<EditText>(R.id.etSearchQuery).setText("HANUM")
        view.findViewById<android.view.View>(R.id.btnSearch).performClick()
        val results = view.findViewById<RecyclerView>(R.id.rvSearchResults)
        // The adapter is set only once the request returns, so a non-null adapter means the
        // results are shown.
        waitFor { results.adapter != null }
        assertEquals(listOf("Rumah Hanum Pagi", "Senja di Rumah Hanum"), results.texts())

        results.row("Senja di Rumah Hanum").performClick()
        // No wait is needed: the click sets currentSong at once.
        assertEquals("Senja di Rumah Hanum", PlayerManager.currentSong.value!!.title)
    }
}
