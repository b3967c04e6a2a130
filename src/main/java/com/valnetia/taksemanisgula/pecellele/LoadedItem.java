package com.valnetia.taksemanisgula.pecellele;

/**
 * A track ready to play: the location AudioService plays, and its local file, or null for a stream.
 */
final class LoadedItem {
    final String location;
    final String file;

    LoadedItem(String location, String file) {
        this.location = location;
        this.file = file;
    }
}
