/*
 * Value type for one playlist track, passed between components as a Parcelable. The constructor
 * replaces a null uri, title or description with "" and a null source with ASSET, so the other
 * methods use them without null checks. Artist, album and year start empty and are set directly.
 * Identity is source plus uri; isSameItem and areSame ignore every other field.
 */
package id.pritafen.laguminangoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A bundled track (ASSET) has its file name in uri, relative to the
 * playlist's folder under assets/; every other source has a URL there.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names match the track types of the resource arrays
     * ("asset", "url", "stream", "playlist"), compared without regard to case.
     */
    public enum Source {
        ASSET,
        URL,
        STREAM,
        PLAYLIST;

        /**
         * Only STREAM counts as live; URL and PLAYLIST do not.
         */
        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * The source a track type names. An unknown or missing type gives ASSET.
         */
        static Source of(String type) {
            if (type != null) {
                for (Source source : values()) {
                    // Surrounding spaces are ignored, so " Stream " gives STREAM, while "mp3" or
                    // "" fall through to ASSET.
                    if (source.name().equalsIgnoreCase(type.trim())) {
                        return source;
                    }
                }
            }
            return ASSET;
        }
    }

    public String title;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description;
    public String uri;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.source = source != null ? source : Source.ASSET;
    }

    /**
     * A track with no uri. It is a new object each time, so callers may change it freely.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Source.ASSET);
    }

    /**
     * True when both are null or both name the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Here a == b is true only when both are null.
        if (a == null || b == null) {
            return a == b;
        }
        return a.isSameItem(b);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Only a remote file can be downloaded into the cache; assets are local and streams never end.
     */
    public boolean isCacheable() {
        return source == Source.URL;
    }

    /**
     * Same source and same uri; titles and tags may differ.
     */
    public boolean isSameItem(AudioItem other) {
        return other != null && source == other.source && uri.equals(other.uri);
    }

    /**
     * Whether the uri is worth showing to the user, as it is for anything that is not bundled.
     */
    public boolean showUri() {
        // An ASSET uri is only a file name under the assets folder, so it is never shown.
        return !isAsset() && uri.length() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel: uri, title, description,
        // source name, then artist, album and year.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(source.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, so the three reads take uri,
            // title and description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            // Set after construction because the constructor does not take these three fields.
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
