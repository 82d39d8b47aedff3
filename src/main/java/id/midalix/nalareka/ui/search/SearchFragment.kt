/*
 * Search screen: a button tap or the keyboard's search action reads the trimmed query, fetches
 * matching songs from the backend off the main thread and shows them in a list. Rows and play
 * buttons start the song through PlayerManager, and hearts read and toggle favourites through the
 * hosting MainActivity. Each search sets a new adapter rather than updating the old one. A failed
 * request shows a long toast that carries the exception message.
 */
package id.midalix.nalareka.ui.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import id.midalix.nalareka.MainActivity
import id.midalix.nalareka.R
import id.midalix.nalareka.adapter.ListSongAdapter
import id.midalix.nalareka.network.RetrofitClient
import id.midalix.nalareka.player.PlayerManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchFragment : Fragment() {

    private lateinit var etQuery: EditText
    private lateinit var rvResults: RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        etQuery = view.findViewById(R.id.etSearchQuery)
        rvResults = view.findViewById(R.id.rvSearchResults)
        rvResults.layoutManager = LinearLayoutManager(requireContext())

        view.findViewById<Button>(R.id.btnSearch).setOnClickListener { search() }
        // Returns true only for the search action, so other editor actions keep their default
        // handling.
        etQuery.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) search()
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
    }

    private fun search() {
        val query = etQuery.text.toString().trim()
        // The host must be MainActivity; the cast throws if it is not.
        val main = requireActivity() as MainActivity
        // The request runs on IO; the results and any failure are shown on Main.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val results = withContext(Dispatchers.IO) { RetrofitClient.apiService.searchSongs(query) }
                // A new adapter per search; both the row tap and the play button call playSong,
                // and the favourite lambdas ask the activity on every bind.
                rvResults.adapter = ListSongAdapter(
                    songs = results,
                    onClick = { song -> PlayerManager.playSong(song) },
                    onPlayClick = { song -> PlayerManager.playSong(song) },
                    onFavoriteClick = { song -> main.toggleFavorite(song) },
                    isFavoriteProvider = { song -> main.isFavorite(song) }
                )
            } catch (e: Exception) {
                Toast.makeText(requireContext(), "Gagal mencari: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
