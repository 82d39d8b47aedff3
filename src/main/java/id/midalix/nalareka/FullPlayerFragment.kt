/*
 * Shows a full-screen player screen for the shared player that PlayerManager holds. Once the
 * layout is inflated, onViewCreated finds the views, attaches the player if one exists, and starts
 * two coroutines. These copy PlayerManager's currentSong and isPlaying flows into the title text
 * and the play/pause icon. Button clicks only call PlayerManager, so the UI changes only through
 * those flows.
 */
package id.midalix.nalareka

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.PlayerView
import id.midalix.nalareka.player.PlayerManager
import kotlinx.coroutines.launch

class FullPlayerFragment : Fragment() {

    /**
     * These lateinit views are set in onViewCreated; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var playerView: PlayerView
    private lateinit var tvTitle: TextView
    private lateinit var tvArtist: TextView
    private lateinit var btnClose: ImageButton
    private lateinit var btnPlayPause: ImageButton
    private lateinit var btnNext: ImageButton
    private lateinit var btnPrevious: ImageButton

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_full_player, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        playerView = view.findViewById(R.id.playerView)
        tvTitle = view.findViewById(R.id.tvFullTitle)
        tvArtist = view.findViewById(R.id.tvFullArtist)
        btnClose = view.findViewById(R.id.btnCloseFullPlayer)
        btnPlayPause = view.findViewById(R.id.btnFullPlayPause)
        btnNext = view.findViewById(R.id.btnFullNext)
        btnPrevious = view.findViewById(R.id.btnFullPrevious)

        // hubungkan PlayerView ke ExoPlayer tunggal
        PlayerManager.getPlayer()?.let {
            // When getPlayer() returns null, the PlayerView is left without a player.
            playerView.player = it
        }

        // observe metadata (title); both collectors end with this view
        viewLifecycleOwner.lifecycleScope.launch {
            PlayerManager.currentSong.collect { song ->
                song?.let {
                    tvTitle.text = it.title
                    // The artist line is always this fixed text, not taken from the song.
                    tvArtist.text = "Nalareka"
                }
            }
        }

        // observe play state
        viewLifecycleOwner.lifecycleScope.launch {
            PlayerManager.isPlaying.collect { playing ->
                btnPlayPause.setImageResource(if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
            }
        }

        btnClose.setOnClickListener {
            // popBackStack() is asynchronous; the fragment goes away once pending transactions
            // run.
            parentFragmentManager.popBackStack()
        }
        // The click leaves the icon alone; the isPlaying collector above redraws it once
        // playback state changes.
        btnPlayPause.setOnClickListener { PlayerManager.togglePlay() }
        btnNext.setOnClickListener { PlayerManager.next() }
        btnPrevious.setOnClickListener { PlayerManager.previous() }
    }
}
