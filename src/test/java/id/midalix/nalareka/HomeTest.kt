/*
 * Robolectric tests of the home screen against the stub backend: the list for the default chip,
 * the toast when the backend is down, filtering by chip, favourites kept in shared preferences,
 * the two placeholder tabs, and the home icon that clears the back stack. Most tests start through
 * AppTest.launch, which waits until the home list has an adapter.
 */
package id.midalix.nalareka

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class HomeTest : AppTest() {

    @Test
    fun homeListShowsTheBackendSongsOfTheActiveHanumChip() {
        // The expected titles are the stub backend's songs for the chip that is active at launch.
        assertEquals(listOf("Rumah Hanum Pagi", "Senja di Rumah Hanum"), launch().home().texts())
    }

    @Test
    fun failedLoadShowsToast() {
        // The activity is built directly rather than through launch(), since this test waits for
        // the failure toast, not for the list.
        Backend.stop()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Gagal memuat data") == true }
    }

    @Test
    fun chipsFilterByCategory() {
        val activity = launch()
        val expected = mapOf(
            R.id.chipLagute to listOf("Lagu TE Semangat", "Mars Teknik Elektro"),
            R.id.chipHanum to listOf("Rumah Hanum Pagi", "Senja di Rumah Hanum"),
            R.id.chipLaguAI to listOf("Melodi Buatan AI", "Mesin Bernyanyi"),
            R.id.chipUkreasi to listOf("Kreasi Anak Bangsa", "Ukreasi Malam"),
            R.id.chipFavorite to emptyList()
        )
        // Chips are clicked in the map's insertion order; Favorit comes last and lists nothing
        // because no heart was tapped in this test.
        for ((chip, titles) in expected) {
            activity.findViewById<TextView>(chip).performClick()
            assertEquals(titles, activity.home().texts())
        }
    }

    @Test
    fun heartTogglesAFavouriteKeptInPreferencesAndListedByFavorit() {
        val activity = launch()
        val heart = activity.home().row("Senja di Rumah Hanum").findViewById<TextView>(R.id.btnFavorite)
        assertEquals("♡", heart.text)
        heart.performClick()
        assertEquals("Ditambahkan ke favorit ❤️", ShadowToast.getTextOfLatestToast())
        // The row is looked up again because the click notifies the adapter, so the bound view may
        // have been rebound.
        assertEquals("♥", activity.home().row("Senja di Rumah Hanum").findViewById<TextView>(R.id.btnFavorite).text)
        val prefs = activity.getSharedPreferences("midalix_prefs", Context.MODE_PRIVATE)
        // Favourites are stored as song ids in a string set; the stub gives Senja di Rumah Hanum
        // the id 2.
        assertEquals(setOf("2"), prefs.getStringSet("favorites", null))

        activity.findViewById<TextView>(R.id.chipFavorite).performClick()
        assertEquals(listOf("Senja di Rumah Hanum"), activity.home().texts())

        activity.home().row("Senja di Rumah Hanum").findViewById<TextView>(R.id.btnFavorite).performClick()
        assertEquals("Dihapus dari favorit", ShadowToast.getTextOfLatestToast())
        // Unfavouriting while Favorit is shown empties the list at once, and the stored set is
        // left empty rather than removed.
        assertEquals(emptyList<String>(), activity.home().texts())
        assertEquals(emptySet<String>(), prefs.getStringSet("favorites", null))
    }

    @Test
    fun chatAndAboutAreComingSoon() {
        val nav = launch().findViewById<BottomNavigationView>(R.id.bottomNav)
        nav.selectedItemId = R.id.nav_chat
        assertEquals("Chat - Coming Soon", ShadowToast.getTextOfLatestToast())
        nav.selectedItemId = R.id.nav_about
        assertEquals("About Us - Coming Soon", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun homeIconReturnsToTheHomeListAfterTwoScreens() {
        val activity = launch()
        activity.findViewById<ImageView>(R.id.ivSearchHeader).performClick()
        activity.findViewById<ImageView>(R.id.ivPlaylistHeader).performClick()
        activity.screen()
        // Each header screen is pushed onto the back stack, so Search then Playlist leaves two
        // entries; screen() settles first so the transactions have run.
        assertEquals(2, activity.supportFragmentManager.backStackEntryCount)
        assertFalse(activity.home().isShown)
        activity.findViewById<ImageView>(R.id.ivHomeHeader).performClick()
        assertNull(activity.screen())
        assertTrue(activity.home().isShown)
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
    }
}
