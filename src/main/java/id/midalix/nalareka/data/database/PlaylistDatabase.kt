/*
 * Room database holding playlists and their songs, with one lazily built instance per process;
 * both DAOs are taken from the instance that getDatabase returns.
 */
package id.midalix.nalareka.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import id.midalix.nalareka.data.entity.PlaylistEntity
import id.midalix.nalareka.data.entity.PlaylistSongEntity

@Database(entities = [PlaylistEntity::class, PlaylistSongEntity::class], version = 1, exportSchema = false)
abstract class PlaylistDatabase : RoomDatabase() {
    abstract fun playlistDao(): PlaylistDao
    abstract fun playlistSongDao(): PlaylistSongDao

    companion object {
        /**
         * Volatile, so a thread that reads outside the lock sees an instance another thread has
         * fully published.
         */
        @Volatile
        private var instance: PlaylistDatabase? = null

        /**
         * The one instance for the whole process, built on the application context.
         */
        fun getDatabase(context: Context): PlaylistDatabase =
            instance ?: synchronized(this) {
                // Checked again inside the lock, so two threads that both saw null build only one
                // database.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    PlaylistDatabase::class.java,
                    "playlist_database"
                ).build().also { instance = it }
            }
    }
}
