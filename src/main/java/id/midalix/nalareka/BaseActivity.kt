package id.midalix.nalareka

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomnavigation.BottomNavigationView
import id.midalix.nalareka.player.PlayerManager
import id.midalix.nalareka.ui.playlist.PlaylistFragment
import id.midalix.nalareka.ui.search.SearchFragment
import id.midalix.nalareka.ui.upload.UploadFragment
import kotlinx.coroutines.launch

/**
 * Shared shell for screens: header, bottom navigation and a mini player, with each subclass's
 * layout inflated into contentContainer.
 */
abstract class BaseActivity : AppCompatActivity() {

    private lateinit var contentContainer: FrameLayout
    private lateinit var miniPlayerLayout: View
    private lateinit var ivMiniCover: ImageView
    private lateinit var tvMiniTitle: TextView
    private lateinit var tvMiniArtist: TextView
    private lateinit var btnMiniPlay: ImageButton
    private lateinit var btnMiniNext: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Use the single container layout
        setContentView(R.layout.activity_base)

        // Header icon click listeners (Home, Search, Playlist)
        setupHeaderClicks()

        // Initialize Mini Player
        miniPlayerLayout = findViewById(R.id.miniPlayerLayout)
        ivMiniCover = miniPlayerLayout.findViewById(R.id.ivMiniCover)
        tvMiniTitle = miniPlayerLayout.findViewById(R.id.tvMiniTitle)
        tvMiniArtist = miniPlayerLayout.findViewById(R.id.tvMiniArtist)
        btnMiniPlay = miniPlayerLayout.findViewById(R.id.btnMiniPlay)
        btnMiniNext = miniPlayerLayout.findViewById(R.id.btnMiniNext)

        // Init Container
        contentContainer = findViewById(R.id.contentContainer)

        // Hide mini player initially
        miniPlayerLayout.visibility = View.GONE

        // Bottom Navigation
        setupBottomNav()

        // Mini Player button listeners
        setupMiniPlayer()

        // Inflate specific content layout into the container
        val inflater = LayoutInflater.from(this)
        // attachToRoot is false so the container's LayoutParams are applied but the view is not
        // yet attached. Passing true and then calling addView would throw IllegalStateException,
        // since the child would already have a parent.
        val childView = inflater.inflate(getChildLayoutResId(), contentContainer, false)
        contentContainer.addView(childView)
        // Screens from the back stack replace only fragments, so the child layout is hidden while
        // one shows (also one restored with the activity) and shown again once the stack is empty.
        val showChildIfNoScreen = {
            childView.visibility = if (supportFragmentManager.backStackEntryCount == 0) View.VISIBLE else View.GONE
        }
        showChildIfNoScreen()
        supportFragmentManager.addOnBackStackChangedListener { showChildIfNoScreen() }

        // Observe player state from PlayerManager
        observePlayerState()
    }

    /** Each child activity provides its specific content layout */
    abstract fun getChildLayoutResId(): Int

    // ============ HEADER CLICKS ============

    private fun setupHeaderClicks() {
        findViewById<ImageView>(R.id.ivHomeHeader).setOnClickListener {
            // With a null name and POP_BACK_STACK_INCLUSIVE, this pops every back-stack entry,
            // back to the home list, and it does so asynchronously.
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }

        findViewById<ImageView>(R.id.ivSearchHeader).setOnClickListener {
            showScreen(SearchFragment())
        }

        findViewById<ImageView>(R.id.ivPlaylistHeader).setOnClickListener {
            showScreen(PlaylistFragment())
        }
    }

    private fun showScreen(fragment: Fragment) {
        // The replaced fragment goes on the back stack, so Back returns to the previous
        // content.
        supportFragmentManager.beginTransaction()
            .replace(R.id.contentContainer, fragment)
            .addToBackStack(null)
            .commit()
    }

    // ============ BOTTOM NAV ============

    private fun setupBottomNav() {
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottomNav)
        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_chat -> {
                    Toast.makeText(this, "Chat - Coming Soon", Toast.LENGTH_SHORT).show()
                    // Returning true marks the tapped item as selected; the else branch returns
                    // false and leaves the selection unchanged.
                    true
                }
                R.id.nav_upload -> {
                    showScreen(UploadFragment())
                    true
                }
                R.id.nav_about -> {
                    Toast.makeText(this, "About Us - Coming Soon", Toast.LENGTH_SHORT).show()
                    true
                }
                else -> false
            }
        }
    }

    // ============ MINI PLAYER ============

    private fun setupMiniPlayer() {
        miniPlayerLayout.setOnClickListener {
            showScreen(FullPlayerFragment())
        }
        btnMiniPlay.setOnClickListener {
            PlayerManager.togglePlay()
        }
        btnMiniNext.setOnClickListener {
            PlayerManager.next()
        }
    }

    /**
     * Each flow gets its own launch because collect suspends indefinitely, so a second collect in
     * the same coroutine would never run. lifecycleScope cancels both on destroy.
     */
    private fun observePlayerState() {
        // Observe current song
        lifecycleScope.launch {
            PlayerManager.currentSong.collect { song ->
                if (song != null) {
                    miniPlayerLayout.visibility = View.VISIBLE
                    tvMiniTitle.text = song.title
                    tvMiniArtist.text = "Nalareka"
                    ivMiniCover.setImageResource(R.drawable.midalix)
                } else {
                    // A null song hides the mini player again, matching its initial GONE state.
                    miniPlayerLayout.visibility = View.GONE
                }
            }
        }

        // Observe playing state
        lifecycleScope.launch {
            PlayerManager.isPlaying.collect { playing ->
                btnMiniPlay.setImageResource(
                    if (playing) android.R.drawable.ic_media_pause
                    else android.R.drawable.ic_media_play
                )
            }
        }
    }
}
