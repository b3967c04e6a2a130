/*
 * Receives a track's tags once they have been read.
 */
package com.valnetia.taksemanisgula.pecellele;

interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
