/*
 * Shows the songs of one playlist, chosen by the id and name passed in the fragment arguments, and
 * lets the user play one song, play all of them or remove one. onViewCreated creates the
 * repository, binds the views and calls loadSongs. loadSongs fetches the rows in a coroutine,
 * stores them in songs and installs a new adapter whose callbacks lead to playSong or to removal
 * followed by another load. Both play paths turn each PlaylistSongEntity into a Song and hand it
 * to PlayerManager.
 */
package id.midalix.nalareka.ui.playlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import id.midalix.nalareka.R
import id.midalix.nalareka.data.entity.PlaylistSongEntity
import id.midalix.nalareka.data.repository.PlaylistRepository
import id.midalix.nalareka.model.Song
import id.midalix.nalareka.player.PlayerManager
import id.midalix.nalareka.ui.playlist.adapter.PlaylistSongAdapter
import kotlinx.coroutines.launch

class PlaylistDetailFragment : Fragment() {

    /**
     * Stays 0 and the name stays empty when the fragment was made without arguments, as
     * newInstance always sets them.
     */
    private var playlistId: Int = 0
    private var playlistName: String = ""

    private lateinit var rvSongs: RecyclerView
    private lateinit var tvTitle: TextView
    private lateinit var btnPlayAll: Button

    private lateinit var adapter: PlaylistSongAdapter
    /**
     * Holds the most recently loaded rows; playAllSongs reads it, so until the first load finishes
     * it is empty and play-all only shows the empty-playlist toast.
     */
    private var songs: List<PlaylistSongEntity> = emptyList()

    /**
     * Assigned in onViewCreated, so calling loadSongs before the view exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var repository: PlaylistRepository

    companion object {
        fun newInstance(playlistId: Int, name: String): PlaylistDetailFragment {
            val fragment = PlaylistDetailFragment()
            val args = Bundle().apply {
                putInt("playlist_id", playlistId)
                putString("playlist_name", name)
            }
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            playlistId = it.getInt("playlist_id")
            // The default applies only when the key is missing or its value is null, not when the
            // stored name is an empty string.
            playlistName = it.getString("playlist_name", "Playlist")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_playlist_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        repository = PlaylistRepository(requireContext())

        tvTitle = view.findViewById(R.id.tvPlaylistDetailTitle)
        rvSongs = view.findViewById(R.id.rvPlaylistSongs)
        btnPlayAll = view.findViewById(R.id.btnPlayAllPlaylist)

        tvTitle.text = playlistName
        rvSongs.layoutManager = LinearLayoutManager(requireContext())

        btnPlayAll.setOnClickListener {
            playAllSongs()
        }

        loadSongs()
    }

    fun loadSongs() {
        lifecycleScope.launch {
            songs = repository.getSongsInPlaylist(playlistId)
            // A fresh adapter is built on every load, so the list redraws from the new snapshot
            // instead of being updated in place.
            adapter = PlaylistSongAdapter(
                songs,
                onPlay = { song -> playSong(song) },
                onDelete = { song ->
                    lifecycleScope.launch {
                        repository.removeSongFromPlaylist(song)
                        // loadSongs only launches another coroutine and returns at once, so the
                        // toast shows before the refreshed list appears.
                        loadSongs()
                        Toast.makeText(requireContext(), "Lagu dihapus dari playlist", Toast.LENGTH_SHORT).show()
                    }
                }
            )
            rvSongs.adapter = adapter
            // Disables play-all when the playlist has no songs, for example after its last song is
            // deleted.
            btnPlayAll.isEnabled = songs.isNotEmpty()
        }
    }

    fun playSong(songEntity: PlaylistSongEntity) {
        val song = Song(
            id = songEntity.songId,
            title = songEntity.title,
            audio_url = songEntity.audioUrl,
            cover_url = songEntity.coverUrl
        )

        PlayerManager.playSong(song)
        Toast.makeText(requireContext(), "Memutar: ${song.title}", Toast.LENGTH_SHORT).show()
    }

    private fun playAllSongs() {
        if (songs.isEmpty()) {
            Toast.makeText(requireContext(), "Playlist kosong", Toast.LENGTH_SHORT).show()
            return
        }

        // The queue keeps the order in which the repository returned the songs.
        val queue = songs.map { entity ->
            Song(
                id = entity.songId,
                title = entity.title,
                audio_url = entity.audioUrl,
                cover_url = entity.coverUrl
            )
        }

        PlayerManager.playQueue(queue)
        Toast.makeText(requireContext(), "Memutar semua lagu di playlist", Toast.LENGTH_SHORT).show()
    }
}
