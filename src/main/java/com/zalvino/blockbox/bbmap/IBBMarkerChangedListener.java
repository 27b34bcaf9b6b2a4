package com.zalvino.blockbox.bbmap;

/**
 * Listener interface for marker changes.
 */
public interface IBBMarkerChangedListener {

    /**
     * Event method, which is called when the position of the marker has changed.
     * @param marker referenced marker
     */
    public void onMarkerPositionChanged(BBMarker marker);

    /**
     * Event method, which is called when the rotation of the marker has changed.
     * @param marker referenced marker
     */
    public void onMarkerRotationChanged(BBMarker marker);

    /**
     * Event method, which is called when the icon or the anchor of the marker has changed.
     */
    public void onMarkerIconChanged(BBMarker marker);

    /**
     * Event method, which is called when a circle property of the marker has changed.
     */
    public void onMarkerCircleChanged(BBMarker marker);

    /**
     * Event method, which is called when the z-index of the marker has changed.
     */
    public void onMarkerZIndexChanged(BBMarker marker);

    /**
     * Event method, which is called when the visibility of the marker has changed.
     */
    public void onMarkerVisibilityChanged(BBMarker marker);

    /**
     * Event method, which is called when the clickability of the marker has changed.
     */
    public void onMarkerClickabilityChanged(BBMarker marker);
}
