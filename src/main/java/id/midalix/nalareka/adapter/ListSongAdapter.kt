package id.midalix.nalareka.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import id.midalix.nalareka.R
import id.midalix.nalareka.model.Song
import id.midalix.nalareka.ui.dialog.AddToPlaylistDialog

/**
 * A row per song: the row and its play button call their callbacks, the heart shows
 * isFavoriteProvider and calls onFavoriteClick, and the add button offers the song to a playlist.
 */
class ListSongAdapter(
    private var songs: List<Song>,
    private val onClick: (Song) -> Unit,
    private val onPlayClick: (Song) -> Unit,
    private val onFavoriteClick: (Song) -> Unit,
    private val isFavoriteProvider: (Song) -> Boolean
) : RecyclerView.Adapter<ListSongAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvSongTitle)
        val btnFavorite: TextView = view.findViewById(R.id.btnFavorite)
        val btnAddToPlaylist: ImageButton = view.findViewById(R.id.btnAddToPlaylist)
        val btnPlay: ImageButton = view.findViewById(R.id.btnPlay)
    }

    fun updateSongs(list: List<Song>) {
        songs = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_song, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val song = songs[position]
        holder.tvTitle.text = song.title
        holder.btnFavorite.text = if (isFavoriteProvider(song)) "♥" else "♡"
        holder.itemView.setOnClickListener { onClick(song) }
        holder.btnPlay.setOnClickListener { onPlayClick(song) }
        holder.btnFavorite.setOnClickListener {
            onFavoriteClick(song)
            // Redraws the heart wherever the list is shown, even when the callback refreshes
            // another list.
            notifyItemChanged(holder.bindingAdapterPosition)
        }
        holder.btnAddToPlaylist.setOnClickListener {
            val activity = holder.itemView.context as FragmentActivity
            AddToPlaylistDialog(song).show(activity.supportFragmentManager, "add_to_playlist")
        }
    }

    override fun getItemCount() = songs.size
}
