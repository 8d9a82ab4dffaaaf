/*
 * Looks an artist up through the web service by combining ApiClient's request with
 * ResponseParser's parsing. It sends the artist name with autocorrect and rejects any result that
 * has no name.
 */
package app.media.api;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The "artist" object of an artist.getInfo response.
 */
public class ArtistResponse extends AlbumInfo {

    /** The same placeholder key the other callers send. */
    private static final String API_KEY = "YOUR_API_KEY";

    /**
     * Looks the artist up with autocorrect on. getName() of the result is the corrected name.
     * Returns null when the artist is not found or the request fails.
     */
    public static ArtistResponse lookupArtist(Context context, String artist) {
        Map<String, String> params = new HashMap<>();
        params.put("artist", artist);
        params.put("autocorrect", "1");
        ArtistResponse response = ResponseParser.parse(
                ApiClient.getInstance(context).request("artist.getInfo", API_KEY, params), ArtistResponse.class);
        // A parsed response with an empty name counts as not found, so callers get either null or
        // an artist that has a name.
        return response == null || TextUtils.isEmpty(response.getName()) ? null : response;
    }
}
