/*
 * A named playlist row; an id of 0 lets Room generate the key on insert.
 */
package id.midalix.nalareka.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playlists")
data class PlaylistEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val name: String
)
