/*
 * Binds one list row's title, subtitle, check box, option button and artwork image to an album,
 * artist or genre item. The constructor looks up the row's views once; a bind method is then
 * called each time the row shows an item. Each bind method fills the texts, routes check changes
 * and option clicks to a listener with the item and its position, and loads artwork under a key
 * built from the item.
 */
package us.syvitro.musictagger.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.media.ArtworkKey;
import app.media.model.AlbumItem;
import app.media.model.ArtistItem;
import app.media.model.GenreItem;

import us.syvitro.musictagger.R;
import us.syvitro.musictagger.artwork.ArtworkLoader;
import us.syvitro.musictagger.listeners.OnAlbumItemListener;
import us.syvitro.musictagger.listeners.OnArtistItemListener;
import us.syvitro.musictagger.listeners.OnGenreItemListener;

public class ListItemViewHolder {
    private TextView title;
    private TextView subtitle;
    private ImageButton optionButton;
    private CheckBox checkBox;
    private View background;
    private ImageView albumArt;

    /**
     * Looks each child view up by id once so later binds on the same row skip the search; ids
     * missing from the row layout leave that field null.
     */
    public ListItemViewHolder(View row) {
        super();
        title = (TextView) row.findViewById(R.id.line_one);
        albumArt = (ImageView) row.findViewById(R.id.albumart);
        subtitle = (TextView) row.findViewById(R.id.line_two);
        checkBox = (CheckBox) row.findViewById(R.id.check1);
        optionButton = (ImageButton) row.findViewById(R.id.optionbutton);
        background = row.findViewById(R.id.text_background);
    }



    /**
     * filterId is unboxed for the comparison, so it must be non-null.
     */
    public void bindAlbum(final AlbumItem item, final int position, ArtworkLoader artworkLoader, final OnAlbumItemListener listener, boolean showArtwork, Long filterId) {
        String songs;
        String subtitleText;

        // a negative id shows the total song count
        if (filterId < 0) {
            // The count picks the word: 1 gives "Artist - 1 song", 3 gives "Artist - 3 songs".
            songs = item.getTotalSongCount() > 1 ? " songs" : " song";
            subtitleText = item.getArtist() + " - " + item.getTotalSongCount() + songs;
        } else {
            songs = item.getSongCount() > 1 ? " songs" : " song";
            subtitleText = item.getArtist() + " - " + item.getSongCount() + songs;
        }
        title.setText(item.getName());
        subtitle.setText(subtitleText);

        // The new listener replaces the one from the row's previous item before setChecked runs,
        // so restoring the state below cannot write into that old item; if the box state changes
        // here, the listener does fire for this item and position.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.setChecked(isChecked);
                if (listener != null) {
                    listener.onItemChecked(item, position);
                }
            }
        });
        checkBox.setChecked(item.isChecked());

        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Only the check callback tests the listener for null, so option clicks need a
                // non-null listener.
                listener.onItemClick(v, item, position);
            }
        });

        // The album key comes from ArtworkKey's album art URI for the id plus the name and artist.
        String artworkKey = ArtworkKey.forAlbum(ArtworkKey.albumArtUri(item.getId()), item.getName(), item.getArtist());
        if (showArtwork) {
            artworkLoader.loadArtworkTinted(albumArt, artworkKey, item.getName());
        }
    }

    public void bindArtist(final ArtistItem item, final int position, ArtworkLoader artworkLoader, final OnArtistItemListener listener, boolean showArtwork) {
        // One album gives "1 Album", four give "4 Albums".
        String albums = item.getAlbumCount() > 1 ? " Albums" : " Album";
        String subtitleText = item.getAlbumCount() + albums;
        title.setText(item.getName());
        subtitle.setText(subtitleText);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.setChecked(isChecked);
                if (listener != null) {
                    listener.onItemChecked(item, position);
                }
            }
        });
        checkBox.setChecked(item.isChecked());

        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                listener.onItemClick(v, item, position);
            }
        });

        // For id 42 and name "Abba" the key is "custom:;3;42;Abba", so a renamed artist gets a new
        // key.
        String artworkKey = "custom:;3;" + Long.toString(item.getId()) + ";" + item.getName();
        if(showArtwork)
            artworkLoader.loadArtworkTinted(albumArt, artworkKey, item.getName());
    }

    public void bindGenre(final GenreItem item, final int position, ArtworkLoader artworkLoader, final OnGenreItemListener listener, boolean showArtwork) {
        String songs = item.getSongCount() > 1 ? " Songs" : " Song";
        String subtitleText = item.getSongCount() + songs;
        title.setText(item.getName());
        subtitle.setText(subtitleText);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.setChecked(isChecked);
                if (listener != null) {
                    listener.onItemChecked(item, position);
                }
            }
        });
        checkBox.setChecked(item.isChecked());

        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                listener.onItemClick(v, item, position);
            }
        });

        // Unlike the artist key this one holds only the id, e.g. id 7 gives "custom:;4;7"; the
        // name goes to the loader separately.
        String artworkKey = "custom:;4;" + Long.toString(item.getId());
        if(showArtwork)
            artworkLoader.loadArtworkTinted(albumArt, artworkKey, item.getName());
    }

}
