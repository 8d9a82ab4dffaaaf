/*
 * Maps the service's image size strings to the enum that keys AlbumInfo's image map.
 */
package app.media.api;

/**
 * Image sizes named by the web service. "mega", "" and any unknown name map to UNKNOWN.
 */
public enum ImageSize {
    SMALL, MEDIUM, LARGE, EXTRALARGE, UNKNOWN;

    static ImageSize fromName(String name) {
        // A null name is treated as "" so the string switch cannot throw. Matching is exact and
        // case-sensitive, so "Large" maps to UNKNOWN.
        switch (name == null ? "" : name) {
            case "small":
                return SMALL;
            case "medium":
                return MEDIUM;
            case "large":
                return LARGE;
            case "extralarge":
                return EXTRALARGE;
            default:
                return UNKNOWN;
        }
    }
}
