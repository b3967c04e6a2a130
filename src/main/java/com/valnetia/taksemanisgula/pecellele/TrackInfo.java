package com.valnetia.taksemanisgula.pecellele;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A track's tags; each is null where the file has none.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;

    private TrackInfo(String title, String artist, String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
    }

    /** Reads the tags of a local file; throws a RuntimeException when the file can't be read. */
    static TrackInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
