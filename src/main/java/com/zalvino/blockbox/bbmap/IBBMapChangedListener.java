package com.zalvino.blockbox.bbmap;

/**
 * Listener interface for changes on the map.
 */
public interface IBBMapChangedListener {

    /**
     * Method called when the map's zoom or panning is about to change.
     */
    public void onMapChangeStart();

    /**
     * Method called when the map is tapped.
     */
    public void onMapTap();

    /**
     * Method called when the map is panned.
     */
    public void onMapPan();

    /**
     * Method called when the map's zoom level changes.
     */
    public void onMapZoom(int zoomLevel);
}
