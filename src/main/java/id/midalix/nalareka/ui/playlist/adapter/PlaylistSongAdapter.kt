package id.midalix.nalareka.ui.playlist.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import id.midalix.nalareka.R
import id.midalix.nalareka.data.entity.PlaylistSongEntity

/**
 * A row plays its song; its delete button removes the song from the playlist.
 */
class PlaylistSongAdapter(
    private val songs: List<PlaylistSongEntity>,
    private val onPlay: (PlaylistSongEntity) -> Unit,
    private val onDelete: (PlaylistSongEntity) -> Unit
) : RecyclerView.Adapter<PlaylistSongAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvItemName)
        val btnDelete: ImageButton = view.findViewById(R.id.btnItemDelete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_playlist, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val song = songs[position]
        holder.tvTitle.text = song.title
        holder.itemView.setOnClickListener { onPlay(song) }
        holder.btnDelete.setOnClickListener { onDelete(song) }
    }

    override fun getItemCount() = songs.size
}
