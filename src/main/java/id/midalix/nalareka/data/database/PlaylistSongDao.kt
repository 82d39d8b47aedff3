/*
 * Room queries for playlist_songs: add one row, list one playlist's rows, delete one row matched
 * by its primary key, or clear every row of a playlist id.
 */
package id.midalix.nalareka.data.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import id.midalix.nalareka.data.entity.PlaylistSongEntity

@Dao
interface PlaylistSongDao {
    @Insert
    fun insertSongToPlaylist(song: PlaylistSongEntity)

    /**
     * In the order the songs were added.
     */
    @Query("SELECT * FROM playlist_songs WHERE playlistId = :playlistId ORDER BY id")
    fun getSongsByPlaylist(playlistId: Int): List<PlaylistSongEntity>

    @Delete
    fun deleteSongFromPlaylist(song: PlaylistSongEntity)

    @Query("DELETE FROM playlist_songs WHERE playlistId = :playlistId")
    fun deleteAllSongsByPlaylist(playlistId: Int)
}
