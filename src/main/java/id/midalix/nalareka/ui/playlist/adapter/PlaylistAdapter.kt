package id.midalix.nalareka.ui.playlist.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import id.midalix.nalareka.R
import id.midalix.nalareka.data.entity.PlaylistEntity

/**
 * A row opens its playlist; its delete button deletes it.
 */
class PlaylistAdapter(
    private val playlists: List<PlaylistEntity>,
    private val onClick: (PlaylistEntity) -> Unit,
    private val onDelete: (PlaylistEntity) -> Unit
) : RecyclerView.Adapter<PlaylistAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvItemName)
        val btnDelete: ImageButton = view.findViewById(R.id.btnItemDelete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_playlist, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val playlist = playlists[position]
        holder.tvName.text = playlist.name
        holder.itemView.setOnClickListener { onClick(playlist) }
        holder.btnDelete.setOnClickListener { onDelete(playlist) }
    }

    override fun getItemCount() = playlists.size
}
