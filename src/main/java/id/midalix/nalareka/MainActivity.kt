/*
 * Fetches a home payload of songs, shows it as one list narrowed by five clickable chips, and
 * keeps favorite song ids in shared preferences. onCreate prepares the player, the list view,
 * saved favorites and chip listeners, then starts the fetch. On success the combined songs go into
 * allSongs, an adapter is built and the "hanum" filter is applied. Chip clicks and favorite
 * toggles recompute the visible list from allSongs, currentFilter and favoriteIds and pass it to
 * the adapter.
 */
package id.midalix.nalareka

import android.os.Bundle
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import id.midalix.nalareka.adapter.ListSongAdapter
import id.midalix.nalareka.model.Song
import id.midalix.nalareka.network.RetrofitClient
import id.midalix.nalareka.player.PlayerManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : BaseActivity() {

    companion object {
        private const val TAG = "MainActivity"
        private const val PREFS_NAME = "midalix_prefs"
        private const val FAVORITES_KEY = "favorites"
    }

    override fun getChildLayoutResId(): Int = R.layout.activity_main_content

    private lateinit var rvHome: RecyclerView
    private lateinit var adapter: ListSongAdapter
    /**
     * Stays empty until the fetch succeeds; every filtered list is derived from this field.
     */
    private var allSongs: List<Song> = emptyList()
    /**
     * Held as Ints in memory but written as a string set, since shared preferences store sets only
     * as strings.
     */
    private var favoriteIds: MutableSet<Int> = mutableSetOf()
    private var currentFilter: String = "hanum"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Runs before the fetch starts, so the player is initialized before any adapter callback
        // can call playSong.
        PlayerManager.initialize(this)
        
        rvHome = findViewById(R.id.rvHome)
        rvHome.layoutManager = LinearLayoutManager(this)

        loadFavorites()

        setupChipListeners()
        fetchHomeData()
    }

    private fun loadFavorites() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // Entries that do not parse as Int are dropped, e.g. a saved set {"3", "x"} loads as {3}.
        val saved = prefs.getStringSet(FAVORITES_KEY, emptySet()) ?: emptySet()
        favoriteIds = saved.mapNotNull { it.toIntOrNull() }.toMutableSet()
    }

    private fun saveFavorites() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // The whole set is rewritten on each save; apply() commits in the background while the
        // in-memory set is already current.
        prefs.edit().putStringSet(
            FAVORITES_KEY,
            favoriteIds.map { it.toString() }.toSet()
        ).apply()
    }

    /**
     * Adds the id if absent, otherwise removes it, then saves and rebuilds the filtered list so an
     * unfavorited song leaves the favorite tab at once.
     */
    fun toggleFavorite(song: Song) {
        if (favoriteIds.contains(song.id)) {
            favoriteIds.remove(song.id)
            Toast.makeText(this, "Dihapus dari favorit", Toast.LENGTH_SHORT).show()
        } else {
            favoriteIds.add(song.id)
            Toast.makeText(this, "Ditambahkan ke favorit ❤️", Toast.LENGTH_SHORT).show()
        }
        saveFavorites()
        refreshAdapter()
    }

    fun isFavorite(song: Song): Boolean = favoriteIds.contains(song.id)

    private fun refreshAdapter() {
        adapter.updateSongs(getFilteredSongs())
    }

    private fun getFilteredSongs(): List<Song> {
        // Filter keys are chip names: "hanum" matches category "rumahhanum", "favorite" spans
        // every category, and any unknown key returns all songs.
        return when (currentFilter) {
            "hanum" -> allSongs.filter { it.category == "rumahhanum" }
            "lagute" -> allSongs.filter { it.category == "lagute" }
            "ukreasi" -> allSongs.filter { it.category == "ukreasi" }
            "laguai" -> allSongs.filter { it.category == "laguai" }
            "favorite" -> allSongs.filter { isFavorite(it) }
            else -> allSongs
        }
    }

    private fun setupChipListeners() {
        val chipHanum = findViewById<TextView>(R.id.chipHanum)
        val chipLagute = findViewById<TextView>(R.id.chipLagute)
        val chipUkreasi = findViewById<TextView>(R.id.chipUkreasi)
        val chipFavorite = findViewById<TextView>(R.id.chipFavorite)
        val chipLaguAI = findViewById<TextView>(R.id.chipLaguAI)

        chipHanum.setOnClickListener { filterSongs("hanum", chipHanum) }
        chipLagute.setOnClickListener { filterSongs("lagute", chipLagute) }
        chipUkreasi.setOnClickListener { filterSongs("ukreasi", chipUkreasi) }
        chipFavorite.setOnClickListener { filterSongs("favorite", chipFavorite) }
        chipLaguAI.setOnClickListener { filterSongs("laguai", chipLaguAI) }
    }

    private fun filterSongs(filter: String, chip: TextView) {
        // Clearing every chip first leaves only the clicked one highlighted.
        resetChips()
        chip.setBackgroundResource(R.drawable.bg_chip_active)
        chip.setTextColor(resources.getColor(android.R.color.black))
        // Stored even before loading finishes, but the fetch success path sets it back to "hanum".
        currentFilter = filter

        // The adapter only exists once the home data has loaded
        if (!::adapter.isInitialized) return
        adapter.updateSongs(getFilteredSongs())
    }

    private fun resetChips() {
        val chips = listOf(R.id.chipHanum, R.id.chipLagute, R.id.chipUkreasi, R.id.chipFavorite, R.id.chipLaguAI)
        chips.forEach {
            // The ?. skips any id that findViewById does not resolve in the layout.
            findViewById<TextView>(it)?.apply {
                setBackgroundResource(R.drawable.bg_chip)
                setTextColor(this@MainActivity.resources.getColor(R.color.text_gray))
            }
        }
    }

    private fun fetchHomeData() {
        // The network call runs on IO, and all field and view updates switch back to Main. Any
        // failure, including a parse error, becomes a toast and leaves the adapter uninitialized.
        // The call is cancelled when the activity is destroyed; a recreated one loads again.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getHome()
                withContext(Dispatchers.Main) {
                    // The five lists are joined without removing duplicates, so a song present in
                    // two of them shows twice in any tab its category matches.
                    allSongs = response.lagute + response.rumahhanum + response.laguai + response.ukreasi + response.bestsong
                    // Re-reads favorites from preferences just before the adapter's
                    // isFavoriteProvider is first used.
                    loadFavorites()
                    // Built over the full list; refreshAdapter below narrows it to the hanum
                    // category. Both row and play-button clicks start the same song.
                    adapter = ListSongAdapter(
                        songs = allSongs,
                        onClick = { song ->
                            Log.d(TAG, "Song clicked: ${song.title}")
                            PlayerManager.playSong(song)
                        },
                        onPlayClick = { song ->
                            Log.d(TAG, "Play button clicked: ${song.title}")
                            PlayerManager.playSong(song)
                        },
                        onFavoriteClick = { song -> toggleFavorite(song) },
                        isFavoriteProvider = { song -> isFavorite(song) }
                    )
                    rvHome.adapter = adapter
                    val chipHanum = findViewById<TextView>(R.id.chipHanum)
                    chipHanum.setBackgroundResource(R.drawable.bg_chip_active)
                    chipHanum.setTextColor(resources.getColor(android.R.color.black))
                    // Overrides any chip picked while the request was running, matching the
                    // highlight set just above.
                    currentFilter = "hanum"
                    refreshAdapter()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@MainActivity, "Gagal memuat data: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
