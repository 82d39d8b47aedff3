/*
 * Robolectric tests of playback: a tapped row sets PlayerManager's current song, queue and player,
 * the mini player and the full player mirror that state, and the media service hands out the same
 * player through its session. The player reports changes asynchronously, so the tests wait with
 * waitFor or settle before they check.
 */
package id.midalix.nalareka

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import id.midalix.nalareka.player.MusicService
import id.midalix.nalareka.player.PlayerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PlayerTest : AppTest() {

    @Test
    fun tappedRowPlaysInTheMiniPlayerAndTheMediaService() {
        val activity = launch()
        activity.home().row("Senja di Rumah Hanum").performClick()
        settle()
        // currentSong is set by the click; settle() runs the main looper so the mini player has
        // caught up.
        val song = PlayerManager.currentSong.value!!
        assertEquals("Senja di Rumah Hanum", song.title)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.miniPlayerLayout).visibility)
        assertEquals(song.title, activity.findViewById<TextView>(R.id.tvMiniTitle).text)
        val player = PlayerManager.getPlayer()!!
        // The media item's URI is the song's audio_url, which shows the player was loaded with
        // this song.
        assertEquals(song.audio_url, player.currentMediaItem!!.localConfiguration!!.uri.toString())

        // PlayerManager.initialize started the service; Robolectric leaves creating it to the test.
        val intent = shadowOf(activity.application).nextStartedService
        val service = Robolectric.buildService(MusicService::class.java, intent).create().startCommand(0, 1).get()
        // A controller record built for tests with zeroed ids, so onGetSession can be called
        // directly.
        val controller = MediaSession.ControllerInfo.createTestOnlyControllerInfo("test", 0, 0, 0, 0, false, Bundle.EMPTY)
        assertSame(player, service.onGetSession(controller)!!.player)
        val notifications = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Android requires the channel to exist before a foreground notification can use it, and
        // the service must have posted its declared notification id.
        assertNotNull(notifications.getNotificationChannel(MusicService.CHANNEL_ID))
        assertEquals(MusicService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)

        // A new player after release() starts the live service again: it gets a new session.
        PlayerManager.release()
        PlayerManager.initialize(activity)
        // Called by hand with start id 2, so the service that already exists handles a second
        // start and picks up the new player.
        service.onStartCommand(null, 0, 2)
        assertSame(PlayerManager.getPlayer(), service.onGetSession(controller)!!.player)
    }

    @Test
    fun miniPlayerButtonsAndTapOpenTheFullPlayer() {
        val activity = launch()
        activity.home().row("Rumah Hanum Pagi").findViewById<View>(R.id.btnPlay).performClick()
        // Playback begins only after the media is prepared, so the test waits on the isPlaying
        // flow.
        waitFor { PlayerManager.isPlaying.value }
        activity.findViewById<ImageButton>(R.id.btnMiniPlay).performClick()
        waitFor { !PlayerManager.isPlaying.value }
        // A seek while paused buffers and comes back ready, still paused.
        val player = PlayerManager.getPlayer()!!
        PlayerManager.seekTo(1_000)
        waitFor { player.playbackState == Player.STATE_READY }
        assertFalse(PlayerManager.isPlaying.value)

        // The current queue plus a renamed copy of its first song gives Next a second song to move
        // to.
        PlayerManager.playQueue(PlayerManager.queue.value + PlayerManager.queue.value[0].copy(id = 99, title = "Dua"))
        activity.findViewById<ImageButton>(R.id.btnMiniNext).performClick()
        settle()
        assertEquals("Dua", activity.findViewById<TextView>(R.id.tvMiniTitle).text)

        activity.findViewById<View>(R.id.miniPlayerLayout).performClick()
        assertTrue(activity.screen() is FullPlayerFragment)
    }

    @Test
    fun fullPlayerShowsTheSongAndMovesThroughTheQueue() {
        val activity = launch()
        val songs = listOf("Senja di Rumah Hanum", "Mars Teknik Elektro", "Rumah Hanum Pagi")
        activity.home().row(songs[0]).performClick()
        activity.findViewById<View>(R.id.miniPlayerLayout).performClick()
        val view = activity.screen()!!.requireView()
        val title = view.findViewById<TextView>(R.id.tvFullTitle)
        assertEquals(songs[0], title.text)
        assertSame(PlayerManager.getPlayer(), view.findViewById<androidx.media3.ui.PlayerView>(R.id.playerView).player)

        // Three copies of the playing song that differ only in title, so each one plays the stub
        // audio while the titles tell positions apart.
        val queue = PlayerManager.queue.value.let { q -> songs.map { s -> q[0].copy(title = s) } }
        PlayerManager.playQueue(queue)
        // Paused so that no song ends on its own while the buttons are checked.
        PlayerManager.getPlayer()!!.pause()
        // Previous on the first song and Next on the last (repeat off) stay where the player stays.
        view.findViewById<View>(R.id.btnFullPrevious).performClick()
        settle()
        assertEquals(songs[0], title.text)
        // From the first of three songs, two taps reach the last; the third tap checks that it
        // holds there.
        repeat(3) { view.findViewById<View>(R.id.btnFullNext).performClick() }
        settle()
        assertEquals(songs[2], title.text)
        // A song that ends moves the title on with the player.
        PlayerManager.playQueue(queue.take(2))
        // This two-song queue plays, so the first song ends and the title follows the player to
        // the second.
        waitFor { title.text == songs[1] }

        view.findViewById<View>(R.id.btnCloseFullPlayer).performClick()
        assertNull(activity.screen())
    }
}
