/*
 * Immutable playlist, built through Builder and saved or loaded through Store in a private file.
 * Builder fills tracks from parallel resource arrays and Store.load fills them from the file; each
 * checks a volatile cancel flag inside its loop, so another thread can stop it. The file is one
 * DataOutputStream record: a format tag, the save time, id, status name, title, author,
 * description, artwork, a track count, then title, description and path for each track.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist of recorded lectures. An unexpanded playlist has its details but no tracks yet.
 */
public class Playlist {

    public final String id;
    public final String title;
    public final String author;
    public final String description;
    public final String artwork;
    /**
     * How the playlist came to exist, for example NOT_FOUND for one expanded from the resources
     * because no saved playlist was found.
     */
    public final PlaylistStatus existenceStatus;
    public final List<AudioItem> tracks;

    private Playlist(Builder builder) {
        id = builder.id;
        title = builder.title;
        author = builder.author;
        description = builder.description;
        artwork = builder.artwork;
        existenceStatus = builder.existenceStatus;
        // Copied and wrapped, so tracks added to the builder afterwards never reach this playlist,
        // and callers cannot change the list.
        tracks = Collections.unmodifiableList(new ArrayList<>(builder.tracks));
    }

    /**
     * Builds a playlist. addTracks may run on a worker thread while cancel is called from another.
     */
    public static class Builder {
        private final String id;
        private final PlaylistStatus existenceStatus;
        /**
         * A plain ArrayList that addTracks, or Store.load directly, adds to from one thread at a
         * time.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        public String title;
        public String author;
        public String description;
        public String artwork;
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public Builder(String id, PlaylistStatus existenceStatus) {
            this.id = id;
            this.existenceStatus = existenceStatus;
        }

        /**
         * Pairs the arrays, index by index, into tracks, stopping at a cancel. The track types are
         * accepted as the resources give them; every track here is audio, so none is kept.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            // For example, five files with a cancel after the second add leave two tracks. titles
            // and descriptions must be at least as long as files, or an index throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; (i < files.length) && !cancelled; i++) {
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i]));
            }
            // Set even when a cancel ended the loop, so isRunning turns false either way.
            finished = true;
            return this;
        }

        public Playlist build() {
            finished = true;
            return new Playlist(this);
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // True only for a builder that nothing has touched yet: no addTracks, build or cancel.
            return !started && !finished && !cancelled;
        }

        public boolean isRunning() {
            return started && !finished && !cancelled;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a file in the app's private files. The state may be
     * set to CANCELLED from another thread while a load is running.
     */
    public static class Store {
        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * The first item of every playlist file.
         */
        private static final String FORMAT = "playlist/1";

        /**
         * volatile so that a CANCELLED set on another thread is seen by a running load loop.
         */
        public volatile State state = State.IDLE;
        /**
         * When the playlist was saved, in milli-seconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        public Store() {
        }

        /**
         * save needs a playlist, from this constructor or from an earlier load.
         */
        public Store(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file is not a readable playlist
         */
        public void load(Context context, String filename) throws IOException {
            // Set before the file opens, so a missing file, whose FileNotFoundException is an
            // IOException, ends in FAILED.
            state = State.LOADING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                if (!FORMAT.equals(in.readUTF())) {
                    throw new IOException(filename + " is not a playlist file");
                }
                long savedAt = in.readLong();
                // The reads follow save's order exactly; valueOf throws IllegalArgumentException
                // for an unknown status name, and the catch wraps it.
                Builder builder = new Builder(in.readUTF(), PlaylistStatus.valueOf(in.readUTF()));
                builder.title = in.readUTF();
                builder.author = in.readUTF();
                builder.description = in.readUTF();
                builder.artwork = in.readUTF();
                // A cancel stops reading tracks, yet the playlist is still built from the tracks
                // read so far. A count of zero or less reads none.
                for (int count = in.readInt(); (count > 0) && (state != State.CANCELLED); count--) {
                    // Java evaluates arguments left to right, so the three reads take title,
                    // description and path in the order save wrote them.
                    builder.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // timestamp and playlist change only after a complete read, so a failed load keeps
                // the earlier ones.
                timestamp = savedAt;
                playlist = builder.build();
            } catch (IOException | IllegalArgumentException e) {
                if (state != State.CANCELLED) {
                    state = State.FAILED;
                }
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // A cancelled load stays CANCELLED even though playlist was replaced.
            if (state == State.LOADING) {
                state = State.LOADED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                // Stamped once the file is open, so timestamp changes even if a later write fails.
                timestamp = System.currentTimeMillis();
                out.writeUTF(FORMAT);
                out.writeLong(timestamp);
                out.writeUTF(playlist.id);
                out.writeUTF(playlist.existenceStatus.name());
                // A null field is saved as an empty string and loads back as one.
                writeText(out, playlist.title);
                writeText(out, playlist.author);
                writeText(out, playlist.description);
                writeText(out, playlist.artwork);
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    writeText(out, track.title);
                    writeText(out, track.description);
                    writeText(out, track.path);
                }
            } catch (IOException e) {
                // writeUTF also throws here when a string's encoding passes 65535 bytes.
                state = State.FAILED;
                throw e;
            }
            if (state == State.SAVING) {
                state = State.SAVED;
            }
        }

        private static void writeText(DataOutputStream out, String text) throws IOException {
            out.writeUTF(text != null ? text : "");
        }
    }
}
