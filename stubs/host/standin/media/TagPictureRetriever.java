package standin.media;

import android.media.MediaMetadataRetriever;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.images.Artwork;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

/**
 * Stand-in for the device's media decoder, which Robolectric lacks: MediaMetadataRetriever's
 * embedded picture is the picture in the file's tag, read with jaudiotagger. Registered for every
 * run (tests and start) in robolectric.properties.
 */
@Implements(MediaMetadataRetriever.class)
public class TagPictureRetriever extends ShadowMediaMetadataRetriever {
    private String path;

    @Implementation
    protected void setDataSource(String path) {
        this.path = path;
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        try {
            Artwork artwork = AudioFileIO.read(new File(path)).getTag().getFirstArtwork();
            return artwork == null ? null : artwork.getBinaryData();
        } catch (Exception e) {
            return null;
        }
    }
}
