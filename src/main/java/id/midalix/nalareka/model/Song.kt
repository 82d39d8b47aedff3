/*
 * Song record whose field names match its JSON keys; Serializable for Java serialization.
 */
package id.midalix.nalareka.model

data class Song(
    val id: Int,
    val title: String,
    val audio_url: String,
    val cover_url: String? = null,
    val category: String = "lagute",
    val play_count: Int = 0,
    val like_count: Int = 0
) : java.io.Serializable
