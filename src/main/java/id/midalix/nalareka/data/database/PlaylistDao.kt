/*
 * Room queries for the playlists table: insert returns the new row id, the list comes sorted by
 * id, and deletion goes by id.
 */
package id.midalix.nalareka.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import id.midalix.nalareka.data.entity.PlaylistEntity

@Dao
interface PlaylistDao {
    @Insert
    fun insertPlaylist(playlist: PlaylistEntity): Long

    @Query("SELECT * FROM playlists ORDER BY id")
    fun getAllPlaylists(): List<PlaylistEntity>

    @Query("DELETE FROM playlists WHERE id = :id")
    fun deletePlaylistById(id: Int)
}
