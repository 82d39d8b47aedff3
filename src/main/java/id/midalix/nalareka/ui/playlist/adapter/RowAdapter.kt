/*
 * Generic adapter that both playlist adapters subclass by passing a name function and two
 * callbacks; every row inflates item_playlist, so all rows share one layout.
 */
package id.midalix.nalareka.ui.playlist.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import id.midalix.nalareka.R

/**
 * A row per item with its name: a tap on the row calls onClick, its delete button onDelete.
 */
open class RowAdapter<T>(
    private val items: List<T>,
    private val nameOf: (T) -> String,
    private val onClick: (T) -> Unit,
    private val onDelete: (T) -> Unit
) : RecyclerView.Adapter<RowAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvItemName)
        val btnDelete: ImageButton = view.findViewById(R.id.btnItemDelete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_playlist, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The list is fixed in the constructor, so rows change only when a new adapter instance is
        // set.
        val item = items[position]
        holder.tvName.text = nameOf(item)
        // The listeners capture the item, not the position, and a recycled holder gets new
        // listeners on each bind.
        holder.itemView.setOnClickListener { onClick(item) }
        holder.btnDelete.setOnClickListener { onDelete(item) }
    }

    override fun getItemCount() = items.size
}
