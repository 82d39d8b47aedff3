/*
 * Stores playlists and their songs through two DAOs taken from one PlaylistDatabase instance. Each
 * suspend method moves its DAO call onto Dispatchers.IO, so callers may invoke them from the main
 * thread and get results back on their own coroutine. Songs are kept per playlist, keyed by
 * playlistId.
 */
package id.midalix.nalareka.data.repository

import android.content.Context
import id.midalix.nalareka.data.database.PlaylistDao
import id.midalix.nalareka.data.database.PlaylistDatabase
import id.midalix.nalareka.data.database.PlaylistSongDao
import id.midalix.nalareka.data.entity.PlaylistEntity
import id.midalix.nalareka.data.entity.PlaylistSongEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlaylistRepository(context: Context) {
    /**
     * The database comes from PlaylistDatabase.getDatabase with the given context, and both DAOs
     * below are read from this same instance.
     */
    private val db = PlaylistDatabase.getDatabase(context)
    private val playlistDao = db.playlistDao()
    private val playlistSongDao = db.playlistSongDao()

    // --- Playlist ---
    suspend fun createPlaylist(name: String): Long {
        return withContext(Dispatchers.IO) {
            // Only the name is passed, so every other PlaylistEntity field takes its default
            // value; the Long from insertPlaylist is returned as is.
            playlistDao.insertPlaylist(PlaylistEntity(name = name))
        }
    }

    suspend fun getAllPlaylists(): List<PlaylistEntity> {
        return withContext(Dispatchers.IO) {
            playlistDao.getAllPlaylists()
        }
    }

    suspend fun deletePlaylist(id: Int) {
        withContext(Dispatchers.IO) {
            // Touches only the playlist DAO; song rows for that playlist are removed through
            // clearPlaylist.
            playlistDao.deletePlaylistById(id)
        }
    }

    // --- Lagu di Playlist ---
    suspend fun addSongToPlaylist(
        playlistId: Int,
        songId: Int,
        title: String,
        artist: String,
        audioUrl: String,
        coverUrl: String?
    ) {
        withContext(Dispatchers.IO) {
            // Title, artist and both URLs are stored with the ids in each row, and coverUrl may be
            // null.
            playlistSongDao.insertSongToPlaylist(
                PlaylistSongEntity(
                    playlistId = playlistId,
                    songId = songId,
                    title = title,
                    artist = artist,
                    audioUrl = audioUrl,
                    coverUrl = coverUrl
                )
            )
        }
    }

    suspend fun getSongsInPlaylist(playlistId: Int): List<PlaylistSongEntity> {
        return withContext(Dispatchers.IO) {
            playlistSongDao.getSongsByPlaylist(playlistId)
        }
    }

    suspend fun removeSongFromPlaylist(song: PlaylistSongEntity) {
        withContext(Dispatchers.IO) {
            // Takes a whole entity, such as one returned by getSongsInPlaylist, rather than an id
            // pair.
            playlistSongDao.deleteSongFromPlaylist(song)
        }
    }

    suspend fun clearPlaylist(playlistId: Int) {
        withContext(Dispatchers.IO) {
            // Removes every song row for this playlistId, while the playlist row itself stays.
            playlistSongDao.deleteAllSongsByPlaylist(playlistId)
        }
    }
}
