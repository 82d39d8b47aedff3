package id.midalix.nalareka.ui.playlist.adapter

import id.midalix.nalareka.data.entity.PlaylistEntity

/**
 * A row opens its playlist; its delete button deletes it.
 */
class PlaylistAdapter(
    playlists: List<PlaylistEntity>,
    onClick: (PlaylistEntity) -> Unit,
    onDelete: (PlaylistEntity) -> Unit
) : RowAdapter<PlaylistEntity>(playlists, { it.name }, onClick, onDelete)
