/*
 * Shows a dialog that lists every playlist returned by PlaylistRepository and adds the song held
 * in the fragment's arguments to whichever playlist is tapped. onCreateDialog builds the view and
 * calls loadPlaylists, whose coroutine fills the RecyclerView once the repository answers. A tap
 * on a row runs addSongToPlaylist, which saves the song, shows a toast and closes the dialog. The
 * create button opens a second dialog whose positive action creates a playlist and then reloads
 * the list, so the new playlist appears without reopening the selection dialog.
 */
package id.midalix.nalareka.ui.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import id.midalix.nalareka.R
import id.midalix.nalareka.data.entity.PlaylistEntity
import id.midalix.nalareka.data.repository.PlaylistRepository
import id.midalix.nalareka.model.Song
import kotlinx.coroutines.launch

class AddToPlaylistDialog() : DialogFragment() {

    /** The song is kept in the arguments, so the system can recreate the dialog, e.g. on rotation. */
    constructor(song: Song) : this() {
        arguments = Bundle().apply { putSerializable("song", song) }
    }

    /**
     * Read from the arguments on each access; requireArguments throws if the fragment has no
     * arguments, for example when only the no-arg constructor was used.
     */
    private val song: Song get() = requireArguments().getSerializable("song") as Song

    private lateinit var repository: PlaylistRepository
    private lateinit var rvPlaylists: RecyclerView
    private var playlists: List<PlaylistEntity> = emptyList()
    private var adapter: PlaylistSelectionAdapter? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Set here, before loadPlaylists runs below, because every coroutine in this class uses it
        // and a lateinit field throws if read before assignment.
        repository = PlaylistRepository(requireContext())

        val view = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_add_to_playlist, null)

        rvPlaylists = view.findViewById(R.id.rvPlaylistSelection)
        rvPlaylists.layoutManager = LinearLayoutManager(requireContext())

        // Tombol buat playlist baru
        val btnCreate = view.findViewById<TextView>(R.id.btnCreatePlaylistFromDialog)
        btnCreate.setOnClickListener {
            showCreatePlaylistDialog()
        }

        // The list starts empty and gets an adapter only after the repository call returns.
        loadPlaylists()

        return AlertDialog.Builder(requireContext())
            .setTitle("Tambah ke Playlist")
            .setView(view)
            .setNegativeButton("Batal", null)
            .create()
    }

    private fun loadPlaylists() {
        lifecycleScope.launch {
            playlists = repository.getAllPlaylists()
            // A new adapter is built on every load from the fetched list, so assigning it to
            // rvPlaylists is what makes a reload show new rows.
            adapter = PlaylistSelectionAdapter(playlists) { playlist ->
                addSongToPlaylist(playlist)
            }
            rvPlaylists.adapter = adapter
        }
    }

    private fun addSongToPlaylist(playlist: PlaylistEntity) {
        lifecycleScope.launch {
            // Passes the playlist id followed by the song's fields, with the fixed string
            // "Nalareka" always in the fourth position.
            repository.addSongToPlaylist(
                playlist.id,
                song.id,
                song.title,
                "Nalareka",
                song.audio_url,
                song.cover_url
            )
            Toast.makeText(requireContext(), "Lagu ditambahkan ke ${playlist.name}", Toast.LENGTH_SHORT).show()
            // Closes the selection dialog only after the repository call has finished and the
            // toast is shown.
            dismiss()
        }
    }

    private fun showCreatePlaylistDialog() {
        val input = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_create_playlist, null)
        val etName = input.findViewById<EditText>(R.id.etPlaylistName)

        AlertDialog.Builder(requireContext())
            .setTitle("Buat Playlist Baru")
            .setView(input)
            .setPositiveButton("Buat") { _, _ ->
                val name = etName.text.toString().trim()
                // The input is trimmed first, so a name made only of spaces, such as "   ", counts
                // as empty and gets the warning toast.
                if (name.isNotEmpty()) {
                    lifecycleScope.launch {
                        repository.createPlaylist(name)
                        // Runs after createPlaylist completes in the same coroutine, so the
                        // reloaded list already contains the new playlist.
                        loadPlaylists() // refresh daftar playlist
                        Toast.makeText(requireContext(), "Playlist '$name' dibuat", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(requireContext(), "Nama tidak boleh kosong", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    inner class PlaylistSelectionAdapter(
        private val items: List<PlaylistEntity>,
        private val onItemClick: (PlaylistEntity) -> Unit
    ) : RecyclerView.Adapter<PlaylistSelectionAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * text1 is the TextView id inside android.R.layout.simple_list_item_1, the layout
             * inflated in onCreateViewHolder.
             */
            val textView: TextView = view.findViewById(android.R.id.text1)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(android.R.layout.simple_list_item_1, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val playlist = items[position]
            holder.textView.text = playlist.name
            // The listener is set again on each bind, so a recycled row always reports the
            // playlist at its current position.
            holder.textView.setOnClickListener {
                onItemClick(playlist)
            }
        }

        override fun getItemCount() = items.size
    }
}
