/*
 * Adapts a Playlist to a RecyclerView. The row count and contents come straight from the playlist
 * held here, and setPlaylist swaps it and redraws every row. Each ViewHolder forwards taps and
 * context-menu creation to the listeners with its current adapter position. Binding reads the
 * playlist's current index and player state, so a change to either shows only after the adapter is
 * notified.
 */
package id.pritafen.laguminangoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and, before the current track's title, an icon for the
 * playlist's player state. A tap plays the row; a long press opens its context menu, whose items reach the
 * activity's onContextItemSelected.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    /**
     * Both listeners are called from the holders without null checks, so the constructor needs
     * non-null ones.
     */
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null; the list is then empty and getItemAt answers null.
     */
    private Playlist playlist;

    public TrackAdapter(Context context, OnItemClickListener clickListener,
                        OnContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because the old and new playlists may differ in size and content.
        notifyDataSetChanged();
    }

    /**
     * Returns the track at the position, or null when there is none.
     */
    public AudioItem getItemAt(int position) {
        // A null playlist, or a position that hasIndex rejects, gives null without calling
        // getItem.
        return playlist != null && playlist.hasIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies the layout params, but attachToRoot is false because RecyclerView
        // attaches the row itself.
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only called for positions below getItemCount, so playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);

        // Starts at 0 so a recycled row that is not the current one loses any icon left from an
        // earlier binding.
        int icon = 0;
        if (position == playlist.getCurrentIndex() && playlist.playerState != null) {
            switch (playlist.playerState) {
                // Preparing shares the play icon with Playing, so a track that is still loading
                // already shows as playing. Other states show no icon.
                case Preparing:
                case Playing:
                    icon = android.R.drawable.ic_media_play;
                    break;
                case Paused:
                    icon = android.R.drawable.ic_media_pause;
                    break;
                default:
                    break;
            }
        }
        // The state icon sits before the title; 0 clears it.
        holder.title.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            itemView.setOnClickListener(this);
            // Also makes the row long-clickable: a long press shows this context menu.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed or right after a data change; the listener receives it unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Passes the position under the same rule as onClick. Items added to the menu are
            // handled by the activity, not here.
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
