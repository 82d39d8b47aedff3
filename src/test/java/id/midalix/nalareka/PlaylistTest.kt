/*
 * Robolectric tests of playlists: creating, listing, deleting and opening them on the playlist
 * screen, playing and removing songs in a playlist's detail screen, and adding a home song to a
 * playlist through the dialog, including across an activity recreation. Database work runs off the
 * main thread, so each check waits until a list shows what the database holds. Some tests seed
 * data through PlaylistRepository directly.
 */
package id.midalix.nalareka

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import id.midalix.nalareka.data.repository.PlaylistRepository
import id.midalix.nalareka.player.PlayerManager
import id.midalix.nalareka.ui.playlist.PlaylistDetailFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class PlaylistTest : AppTest() {

    /** Types a name into the newest create-playlist dialog and confirms it. */
    private fun confirmName(name: String) {
        // Settles first, so the dialog opened by the previous click is showing before it is looked
        // up.
        settle()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etPlaylistName).setText(name)
        // The dialog may be an AndroidX or a platform AlertDialog, and each class exposes its own
        // positive button.
        when (dialog) {
            is androidx.appcompat.app.AlertDialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            else -> (dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        }.performClick()
        settle()
    }

    private fun MainActivity.openPlaylists(): View {
        findViewById<ImageView>(R.id.ivPlaylistHeader).performClick()
        return screen()!!.requireView()
    }

    private fun names(list: RecyclerView) = list.texts(R.id.tvItemName)

    @Test
    fun playlistsAreCreatedListedDeletedAndOpened() {
        val activity = launch()
        val view = activity.openPlaylists()
        val list = view.findViewById<RecyclerView>(R.id.rvPlaylists)

        view.findViewById<Button>(R.id.btnCreatePlaylist).performClick()
        confirmName("Santai")
        // Waits because the insert and the reload run off the main thread; the toast is checked
        // only once the new name shows.
        waitFor { names(list) == listOf("Santai") }
        assertEquals("Playlist 'Santai' dibuat", ShadowToast.getTextOfLatestToast())

        view.findViewById<Button>(R.id.btnCreatePlaylist).performClick()
        // A name of only spaces is refused with a toast and adds nothing, as the two-name wait
        // below confirms.
        confirmName("   ")
        assertEquals("Nama playlist tidak boleh kosong", ShadowToast.getTextOfLatestToast())
        view.findViewById<Button>(R.id.btnCreatePlaylist).performClick()
        confirmName("Pagi")
        // Playlists are listed in creation order because the query sorts by id.
        waitFor { names(list) == listOf("Santai", "Pagi") }

        list.row("Santai", R.id.tvItemName).findViewById<View>(R.id.btnItemDelete).performClick()
        waitFor { names(list) == listOf("Pagi") }

        list.row("Pagi", R.id.tvItemName).performClick()
        val detail = activity.screen()
        assertTrue(detail is PlaylistDetailFragment)
        assertEquals("Pagi", detail!!.requireView().findViewById<TextView>(R.id.tvPlaylistDetailTitle).text)
    }

    @Test
    fun detailPlaysOneOrAllAndRemovesSongs() {
        val activity = launch()
        val home = activity.home().texts()
        val repository = PlaylistRepository(activity)
        // Seeded through the repository on the test thread; createPlaylist returns the new row id
        // as a Long, which becomes the Int id used by the song rows.
        val id = runBlocking {
            repository.createPlaylist("Kosong")
            repository.createPlaylist("Hanum").toInt().also { id ->
                home.forEachIndexed { i, title -> repository.addSongToPlaylist(id, i + 1, title, "Nalareka", "http://127.0.0.1/$i", null) }
            }
        }

        val playlists = activity.openPlaylists().findViewById<RecyclerView>(R.id.rvPlaylists)
        waitFor { names(playlists).size == 2 }
        playlists.row("Kosong", R.id.tvItemName).performClick()
        var view = activity.screen()!!.requireView()
        waitFor { !view.findViewById<Button>(R.id.btnPlayAllPlaylist).isEnabled }
        val queue = PlayerManager.queue.value
        // performClick runs the listener even on a disabled button, so the empty-playlist toast
        // shows and the queue is left untouched.
        view.findViewById<Button>(R.id.btnPlayAllPlaylist).performClick()
        assertEquals("Playlist kosong", ShadowToast.getTextOfLatestToast())
        // assertSame: the queue flow still holds the very same list, not just an equal copy.
        assertSame(queue, PlayerManager.queue.value)

        // Back pops the detail screen; the playlist list is then a new view, so it is looked up
        // again and waited on.
        activity.onBackPressedDispatcher.onBackPressed()
        activity.screen()!!.requireView().findViewById<RecyclerView>(R.id.rvPlaylists).let { list ->
            waitFor { names(list).size == 2 }
            list.row("Hanum", R.id.tvItemName).performClick()
        }
        view = activity.screen()!!.requireView()
        val songs = view.findViewById<RecyclerView>(R.id.rvPlaylistSongs)
        // Song rows keep the order they were added in, which is the home order here.
        waitFor { names(songs) == home }

        songs.row(home[1], R.id.tvItemName).performClick()
        assertEquals(home[1], PlayerManager.currentSong.value!!.title)

        view.findViewById<Button>(R.id.btnPlayAllPlaylist).performClick()
        // Play All puts every song of the playlist into the queue in order and starts from the
        // first.
        assertEquals(home, PlayerManager.queue.value.map { it.title })
        assertEquals(home[0], PlayerManager.currentSong.value!!.title)

        songs.row(home[0], R.id.tvItemName).findViewById<View>(R.id.btnItemDelete).performClick()
        waitFor { names(songs) == home.drop(1) }
        // The deletion is also checked in the database, not only in the list.
        assertFalse(runBlocking { repository.getSongsInPlaylist(id) }.any { it.title == home[0] })
    }

    @Test
    fun songIsAddedFromTheHomeListToAPlaylistMadeInTheDialog() {
        val activity = launch()
        runBlocking { PlaylistRepository(activity).createPlaylist("Lama") }
        activity.home().row("Senja di Rumah Hanum").findViewById<View>(R.id.btnAddToPlaylist).performClick()
        settle()
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        val choices = dialog.findViewById<RecyclerView>(R.id.rvPlaylistSelection)
        // The dialog's rows show their names in android.R.id.text1; one playlist already exists
        // before the dialog opens.
        waitFor { choices.texts(android.R.id.text1) == listOf("Lama") }

        dialog.findViewById<View>(R.id.btnCreatePlaylistFromDialog).performClick()
        // An empty name is refused here with a toast worded differently from the playlist
        // screen's.
        confirmName("")
        assertEquals("Nama tidak boleh kosong", ShadowToast.getTextOfLatestToast())
        dialog.findViewById<View>(R.id.btnCreatePlaylistFromDialog).performClick()
        confirmName("Baru")
        waitFor { choices.texts(android.R.id.text1) == listOf("Lama", "Baru") }

        // A rotation while the dialog shows: it comes back, still for the song it was opened for.
        app.recreate()
        // recreate() rebuilds the activity, so the restored dialog and its list are new objects
        // that must be looked up again.
        settle()
        val restored = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvPlaylistSelection)
        waitFor { restored.texts(android.R.id.text1) == listOf("Lama", "Baru") }
        restored.row("Baru", android.R.id.text1).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Lagu ditambahkan ke Baru" }

        // app.get() returns the recreated activity; the earlier reference points to the destroyed
        // one.
        val playlists = app.get().openPlaylists().findViewById<RecyclerView>(R.id.rvPlaylists)
        waitFor { names(playlists).size == 2 }
        playlists.row("Baru", R.id.tvItemName).performClick()
        val songs = app.get().screen()!!.requireView().findViewById<RecyclerView>(R.id.rvPlaylistSongs)
        waitFor { names(songs) == listOf("Senja di Rumah Hanum") }
    }
}
