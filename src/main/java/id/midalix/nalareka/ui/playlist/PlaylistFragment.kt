/*
 * Shows all stored playlists in a vertical list and lets the user open, delete or create one.
 * onViewCreated sets up the repository and views, wires the create button, then calls
 * loadPlaylists. loadPlaylists fetches the playlists in a coroutine tied to the fragment's
 * lifecycle and installs a new adapter. Create and delete both go through the repository and then
 * call loadPlaylists again, so the list shows the change.
 */
package id.midalix.nalareka.ui.playlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import id.midalix.nalareka.R
import id.midalix.nalareka.data.entity.PlaylistEntity
import id.midalix.nalareka.data.repository.PlaylistRepository
import id.midalix.nalareka.ui.playlist.adapter.PlaylistAdapter
import kotlinx.coroutines.launch

class PlaylistFragment : Fragment() {

    /**
     * Assigned only in onViewCreated, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var repository: PlaylistRepository

    private lateinit var adapter: PlaylistAdapter
    private lateinit var rvPlaylists: RecyclerView
    private lateinit var btnCreatePlaylist: Button

    /**
     * Last list loaded from the repository; it stays empty until the first load finishes.
     */
    private var playlists: List<PlaylistEntity> = emptyList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_playlist, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        repository = PlaylistRepository(requireContext())
        rvPlaylists = view.findViewById(R.id.rvPlaylists)
        btnCreatePlaylist = view.findViewById(R.id.btnCreatePlaylist)

        rvPlaylists.layoutManager = LinearLayoutManager(requireContext())

        btnCreatePlaylist.setOnClickListener {
            showCreatePlaylistDialog()
        }

        loadPlaylists()
    }

    /**
     * Each call builds a new adapter from a fresh query instead of updating the old one, so the
     * whole list is bound again.
     */
    fun loadPlaylists() {
        lifecycleScope.launch {
            playlists = repository.getAllPlaylists()
            adapter = PlaylistAdapter(
                playlists,
                onClick = { playlist ->
                    parentFragmentManager.beginTransaction()
                        .replace(
                            R.id.contentContainer,
                            PlaylistDetailFragment.newInstance(playlist.id, playlist.name)
                        )
                        .addToBackStack(null)
                        .commit()
                },
                onDelete = { playlist ->
                    lifecycleScope.launch {
                        repository.deletePlaylist(playlist.id)
                        // Runs after deletePlaylist returns, so the new query starts only after
                        // the deletion.
                        loadPlaylists()
                        Toast.makeText(requireContext(), "Playlist dihapus", Toast.LENGTH_SHORT).show()
                    }
                }
            )
            rvPlaylists.adapter = adapter
        }
    }

    private fun showCreatePlaylistDialog() {
        // Inflated with no parent because the dialog supplies the container through setView.
        val dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_create_playlist, null)
        val etName = dialogView.findViewById<EditText>(R.id.etPlaylistName)

        AlertDialog.Builder(requireContext())
            .setTitle("Buat Playlist Baru")
            .setView(dialogView)
            .setPositiveButton("Buat") { _, _ ->
                val name = etName.text.toString().trim()
                // The name is trimmed first, so input such as "  " becomes empty and goes to the
                // else branch instead of creating a playlist.
                if (name.isNotEmpty()) {
                    lifecycleScope.launch {
                        repository.createPlaylist(name)
                        // Reloads the list so the new playlist appears.
                        loadPlaylists()
                        Toast.makeText(requireContext(), "Playlist '$name' dibuat", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(requireContext(), "Nama playlist tidak boleh kosong", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Batal", null)
            .show()
    }
}
