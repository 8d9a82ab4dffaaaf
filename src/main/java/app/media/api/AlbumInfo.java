/*
 * Holds what ResponseParser fills in from the JSON: the item's name and at most one image URL per
 * ImageSize. The fields are package-private, so only code in this package writes them.
 */
package app.media.api;

import java.util.EnumMap;
import java.util.Map;

/**
 * A named item with image URLs by size, as the web service returns them for an album or an artist.
 */
public class AlbumInfo {

    String name;
    /**
     * Keyed by size, with one URL per key; ResponseParser stores the first URL it meets for each
     * size.
     */
    final Map<ImageSize, String> images = new EnumMap<>(ImageSize.class);

    public String getName() {
        return name;
    }

    /**
     * The URL for that size, or null when the service gave none.
     */
    public String getImageUrl(ImageSize size) {
        return images.get(size);
    }
}
