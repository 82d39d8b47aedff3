package id.midalix.nalareka.player

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.annotation.OptIn
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import id.midalix.nalareka.model.Song
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Singleton manager for persistent ExoPlayer with background playback.
 * Uses MusicService for background playback.
 */
object PlayerManager {
    private const val TAG = "PlayerManager"
    
    private var exoPlayer: ExoPlayer? = null
    private lateinit var context: Context
    /**
     * Guards initialize(). Only release() resets it.
     */
    private var isInitialized = false
    
    // State flows for UI updates
    private val _currentSong = MutableStateFlow<Song?>(null)
    val currentSong: StateFlow<Song?> = _currentSong
    
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying
    
    private val _queue = MutableStateFlow<List<Song>>(emptyList())
    val queue: StateFlow<List<Song>> = _queue
    
    private val _currentIndex = MutableStateFlow(0)
    val currentIndex: StateFlow<Int> = _currentIndex
    
    private val _shuffle = MutableStateFlow(false)
    val shuffle: StateFlow<Boolean> = _shuffle
    private val _repeat = MutableStateFlow(Player.REPEAT_MODE_OFF)
    val repeat: StateFlow<Int> = _repeat
    
    /**
     * Get the ExoPlayer instance
     */
    fun getPlayer(): ExoPlayer? = exoPlayer
    
    /**
     * Initialize the manager; later calls are ignored until release()
     */
    @OptIn(UnstableApi::class)
    fun initialize(ctx: Context) {
        if (isInitialized) {
            Log.d(TAG, "Already initialized")
            return
        }
        
        // The application context is kept so this singleton never holds on to an Activity.
        context = ctx.applicationContext
        
        // Create ExoPlayer with an HTTP data source
        if (exoPlayer == null) {
            // Connect and read each give up after 10000 ms, which is 10 s.
            val httpFactory = DefaultHttpDataSource.Factory()
                .setUserAgent("midaLix/1.0")
                .setConnectTimeoutMs(10000)
                .setReadTimeoutMs(10000)
            
            exoPlayer = ExoPlayer.Builder(context)
                .setMediaSourceFactory(DefaultMediaSourceFactory(httpFactory))
                .build()
            
            // Setup player listener
            exoPlayer?.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // Ready is not playing while paused, so this reads the player's own state, as
                    // onIsPlayingChanged does.
                    _isPlaying.value = exoPlayer?.isPlaying == true
                }
                
                override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                    // The player moves on by itself when a song ends; the index and song follow it.
                    val index = exoPlayer?.currentMediaItemIndex ?: return
                    _currentIndex.value = index
                    _currentSong.value = _queue.value.getOrNull(index)
                }
                
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    _isPlaying.value = isPlaying
                }
                
                override fun onPlayerError(error: PlaybackException) {
                    Log.e(TAG, "Error: ${error.message}", error)
                }
            })
            
            Log.d(TAG, "ExoPlayer created")
        }
        
        // Start MusicService for background playback
        val intent = Intent(context, MusicService::class.java)
        // The player must be assigned before this call. MusicService.onStartCommand reads
        // getPlayer() and skips the session and foreground setup when it is null.
        ContextCompat.startForegroundService(context, intent)
        // Set only after the service start returns, so a throwing start leaves the next call free
        // to retry.
        isInitialized = true
        Log.d(TAG, "Service started")
    }
    
    /**
     * Play a single song
     */
    fun playSong(song: Song) {
        Log.d(TAG, "playSong: ${song.title}")
        
        // A single song replaces the whole queue.
        _queue.value = listOf(song)
        _currentIndex.value = 0
        _currentSong.value = song
        
        exoPlayer?.let { player ->
            val mediaItem = MediaItem.fromUri(song.audio_url)
            player.setMediaItem(mediaItem)
            player.prepare()
            player.playWhenReady = true
            player.play()
        } ?: Log.e(TAG, "ExoPlayer null")
    }
    
    /**
     * Play queue of songs
     */
    fun playQueue(songs: List<Song>) {
        // An empty list leaves both the state and the player untouched.
        if (songs.isEmpty()) return
        
        Log.d(TAG, "playQueue: ${songs.size} songs")
        
        _queue.value = songs
        _currentIndex.value = 0
        _currentSong.value = songs.firstOrNull()
        
        exoPlayer?.let { player ->
            val mediaItems = songs.map { MediaItem.fromUri(it.audio_url) }
            // Starts at item 0, position 0 ms.
            player.setMediaItems(mediaItems, 0, 0)
            player.prepare()
            player.playWhenReady = true
            player.play()
        } ?: Log.e(TAG, "ExoPlayer null")
    }
    
    fun togglePlay() {
        exoPlayer?.let {
            if (it.isPlaying) it.pause() else it.play()
        }
    }
    
    fun next() {
        exoPlayer?.seekToNext()
        if (_queue.value.isNotEmpty()) {
            // Follows the player, which stays on the last song with repeat off and takes the shuffle
            // order when it is on. Without a player it wraps around at the end: with a queue of 3
            // songs, index 2 becomes (2 + 1) % 3 = 0.
            val nextIndex = exoPlayer?.currentMediaItemIndex ?: ((_currentIndex.value + 1) % _queue.value.size)
            _currentIndex.value = nextIndex
            _currentSong.value = _queue.value.getOrNull(nextIndex)
        }
    }
    
    fun previous() {
        exoPlayer?.seekToPrevious()
        // Follows the player, which restarts the song when it is past its first seconds or is the
        // first one. Without a player it wraps to the last item: with index 0 of 3 songs, the new
        // index is 2. With an empty queue this gives -1, which the check below discards.
        val prevIndex = exoPlayer?.currentMediaItemIndex ?: if (_currentIndex.value > 0) {
            _currentIndex.value - 1
        } else {
            _queue.value.size - 1
        }
        if (_queue.value.isNotEmpty()) {
            _currentIndex.value = prevIndex
            _currentSong.value = _queue.value.getOrNull(prevIndex)
        }
    }
    
    fun seekTo(position: Long) {
        exoPlayer?.seekTo(position)
    }
    
    fun setShuffle(enabled: Boolean) {
        _shuffle.value = enabled
        exoPlayer?.shuffleModeEnabled = enabled
    }
    
    fun setRepeat(mode: Int) {
        _repeat.value = mode
        // The raw int is passed straight to the player, so callers pass Player.REPEAT_MODE_*
        // values.
        exoPlayer?.repeatMode = mode
    }
    
    fun release() {
        // The service stops with the player, so no session is left on a released player. After
        // this, initialize() builds a new player and starts the service again.
        MusicService.instance?.stopSelf()
        exoPlayer?.release()
        exoPlayer = null
        isInitialized = false
    }
}
