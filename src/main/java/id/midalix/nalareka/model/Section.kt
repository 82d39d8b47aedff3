/*
 * Pairs a title with a list of songs.
 */
package id.midalix.nalareka.model

data class Section(
    val title: String,
    val songs: List<Song>
)
