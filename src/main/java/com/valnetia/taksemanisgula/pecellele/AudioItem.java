/*
 * Holds one playlist track: its location, which ItemLoader reads as a file path or a URI, and its
 * title, description and type.
 */
package com.valnetia.taksemanisgula.pecellele;

/**
 * One track of a playlist.
 */
final class AudioItem {
    final String location;
    final String title;
    final String description;
    final String type;

    AudioItem(String location, String title, String description, String type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
