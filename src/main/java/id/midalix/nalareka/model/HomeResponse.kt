/*
 * Result of the mobile-home request: one featured song, five song lists.
 */
package id.midalix.nalareka.model

data class HomeResponse(
    val featured: Song,
    val rumahhanum: List<Song>,
    val lagute: List<Song>,
    val laguai: List<Song>,
    val ukreasi: List<Song>,
    val bestsong: List<Song>
)
