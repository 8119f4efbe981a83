/*
 * Binds a Playlist to a RecyclerView: getItemCount and onBindViewHolder read the playlist's size,
 * items and current index on each bind. Each RowHolder forwards a tap, or the building of a
 * context menu, to the listeners given at construction, together with the row's adapter position
 * at that moment. The playlist field is public; setPlaylist replaces it and redraws every row,
 * while a direct assignment to the field does not notify the list. A null playlist shows no rows.
 */
package com.mivorio.dev137436.app330704;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's items, one row each with title and description; the playlist's current item
 * is marked. Taps and context menus are reported by position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

  public interface OnItemClickListener {
    void onItemClick(int position);
  }

  public interface OnItemContextMenuListener {
    void onCreateItemContextMenu(ContextMenu menu, int position);
  }

  public Playlist playlist;
  private final LayoutInflater inflater;
  private final OnItemClickListener clickListener;
  private final OnItemContextMenuListener contextMenuListener;

  public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist) {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // Every row is rebound, including the bold title and marker, because the new playlist may
    // differ in size and in current index.
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    // A null playlist gives 0 rows, so onBindViewHolder is never reached with a null playlist.
    return playlist == null ? 0 : playlist.size();
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new RowHolder(inflater.inflate(R.layout.playlist_row, parent, false));
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    // A null item is shown as a row with empty texts rather than failing.
    AudioItem item = playlist.getItem(position);
    // Only the row whose position equals the current index is marked; for example, current index 2
    // makes the third row bold and shows its marker.
    boolean current = position == playlist.currentIndex();
    holder.title.setText(item == null ? "" : item.title);
    holder.description.setText(item == null ? "" : item.description);
    holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    // INVISIBLE keeps the marker's space in the layout, so unmarked rows line up with the marked
    // one.
    holder.marker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * A tap goes to the click listener; a long press opens the row's context menu, which the
   * context menu listener fills. The window's context menu then reports the chosen item to the
   * activity's onContextItemSelected.
   */
  final class RowHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {

    final TextView title;
    final TextView description;
    final View marker;

    RowHolder(View view) {
      super(view);
      title = (TextView) view.findViewById(R.id.row_title);
      description = (TextView) view.findViewById(R.id.row_description);
      marker = view.findViewById(R.id.current_marker);
      // The listeners are set once per holder; a recycled holder keeps them and reads its position
      // only when an event arrives.
      view.setOnClickListener(this);
      view.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
      // Either listener may be null; the row then ignores that event.
      if (clickListener != null) {
        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row's data is
        // changing; the listener receives that value as is.
        clickListener.onItemClick(getAdapterPosition());
      }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      if (contextMenuListener != null) {
        contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
      }
    }
  }
}
