package id.midalix.nalareka.ui.playlist.adapter

import id.midalix.nalareka.data.entity.PlaylistSongEntity

/**
 * A row plays its song; its delete button removes the song from the playlist.
 */
class PlaylistSongAdapter(
    songs: List<PlaylistSongEntity>,
    onPlay: (PlaylistSongEntity) -> Unit,
    onDelete: (PlaylistSongEntity) -> Unit
) : RowAdapter<PlaylistSongEntity>(songs, { it.title }, onPlay, onDelete)
