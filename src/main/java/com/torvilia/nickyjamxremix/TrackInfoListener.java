package com.torvilia.nickyjamxremix;

/**
 * Receives the tags of a track file on the main thread; null when they could not be read.
 */
interface TrackInfoListener {

    void onTrackInfo(TrackInfo info);
}
