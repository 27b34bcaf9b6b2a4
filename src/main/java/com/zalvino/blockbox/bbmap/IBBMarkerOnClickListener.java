package com.zalvino.blockbox.bbmap;

/**
 * Listener interface for marker click.
 */
public interface IBBMarkerOnClickListener {

    /**
     * Event method, which is called when the marker has been clicked.
     * @param marker referenced marker
     */
    void onClick(BBMarker marker);
}
