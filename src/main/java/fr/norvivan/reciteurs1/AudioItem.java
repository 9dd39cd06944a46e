/*
 * Immutable track description, parcelled between components. The uri and the type together
 * identify a track, so two items with the same uri but different types are different tracks. The
 * type decides caching (FILE only), sharing (anything but ASSET) and live playback (STREAM).
 */
package fr.norvivan.reciteurs1;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track of a playlist: its text, its uri (asset file name or URL, also the cache key) and its type. */
public class AudioItem implements Parcelable {

    /** What the uri names; parsed from the track-type words asset, file, stream and link. */
    enum Type {
        /** Bundled under the assets, relative to Playlist.folder. */
        ASSET,
        /** Audio file by URL: it can be downloaded to the cache. */
        FILE,
        /** Live stream by URL. */
        STREAM,
        /** Web page or playlist file by URL, expanded into the audio items it links to. */
        LINK;

        static Type parse(String word) {
            // Whitespace and case are ignored, so " Stream " gives STREAM; an unknown word makes
            // valueOf throw IllegalArgumentException.
            return valueOf(word.trim().toUpperCase(Locale.ROOT));
        }

        String word() {
            // The inverse of parse: STREAM gives stream.
            return name().toLowerCase(Locale.ROOT);
        }

        boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public final String title, description, uri, artist, album, year;
    public final Type type;

    AudioItem(String title, String description, String uri, String artist, String album, String year, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    /** A placeholder that is the same track as no item, itself included. */
    static AudioItem empty() {
        return new AudioItem(null, null, null, null, null, null, Type.ASSET);
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls match; a null and a non-null never do.
        return a == null ? b == null : a.isSameTrack(b);
    }

    boolean isSameTrack(AudioItem other) {
        // An item whose uri is null matches no item, and that is why empty() never counts as the
        // same track.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    boolean isCacheable() {
        return type == Type.FILE;
    }

    /** Items by URL, whose uri is worth sharing; a bundled file name is not. */
    boolean hasShareableUri() {
        return type != Type.ASSET;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is written by name after the six strings, so createFromParcel must read in
        // exactly this order.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads follow the order in which
            // writeToParcel wrote the fields.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
