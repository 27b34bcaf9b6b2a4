/*
 * Receives start, progress and finish-with-error-flag events of tile preloading.
 */
package com.zalvino.blockbox.bbmap.osmdroidmap;

public interface IBBMapBoxPreloadMapTileCallback {
    void onPreloadStarted();
    void onPreloadProgressChanged(float progress);
    void onPreloadFinished(boolean error);

}
