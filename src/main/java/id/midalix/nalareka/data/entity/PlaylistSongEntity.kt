package id.midalix.nalareka.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One song in one playlist, with the song's details copied in so a playlist is read from this
 * table alone.
 */
@Entity(tableName = "playlist_songs")
data class PlaylistSongEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val playlistId: Int,
    val songId: Int,
    val title: String,
    val artist: String,
    val audioUrl: String,
    val coverUrl: String?
)
