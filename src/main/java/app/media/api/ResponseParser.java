/*
 * Parses a service response string into an AlbumInfo subclass and picks the JSON key ("album" or
 * "artist") from the requested class. Every failure (null input, an unsupported class, invalid
 * JSON, a top-level "error" or a missing object) gives null, so callers need only a null check.
 * Image entries are read from the "image" array into the map by size, and empty URLs are skipped.
 */
package app.media.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a JSON response of the web service into an AlbumResponse or an ArtistResponse.
 */
public final class ResponseParser {

    private ResponseParser() {
    }

    /**
     * Returns an instance of type, or null when the response is null, unparsable or an error.
     */
    public static <T extends AlbumInfo> T parse(String response, Class<T> type) {
        if (response == null) {
            return null;
        }
        String key;
        T info;
        // The class is compared for identity, so a subclass of either response type falls through
        // to null.
        if (type == AlbumResponse.class) {
            key = "album";
            info = type.cast(new AlbumResponse());
        } else if (type == ArtistResponse.class) {
            key = "artist";
            info = type.cast(new ArtistResponse());
        } else {
            return null;
        }
        try {
            JSONObject root = new JSONObject(response);
            // A top-level "error" field rejects the response whatever its HTTP status was, which
            // is how error bodies passed on by ApiClient end up as null.
            if (root.has("error")) {
                return null;
            }
            JSONObject item = root.optJSONObject(key);
            if (item == null) {
                return null;
            }
            // A missing name stays null, which ArtistResponse.lookupArtist then treats as not
            // found.
            info.name = item.optString("name", null);
            JSONArray images = item.optJSONArray("image");
            for (int i = 0; images != null && i < images.length(); i++) {
                JSONObject image = images.optJSONObject(i);
                // An array element that is not an object is treated like an entry with an empty
                // URL and skipped.
                String url = image == null ? "" : image.optString("#text", "");
                if (!url.isEmpty()) {
                    // the first URL of a size is kept, so "mega" wins over "" for UNKNOWN
                    ImageSize size = ImageSize.fromName(image.optString("size", ""));
                    if (!info.images.containsKey(size)) {
                        info.images.put(size, url);
                    }
                }
            }
            return info;
        } catch (JSONException e) {
            return null;
        }
    }
}
