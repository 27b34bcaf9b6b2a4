package org.osmdroid.events;

import org.osmdroid.views.MapView;

/**
 * Stands in for the TouchStartEvent of the changed osmdroid the map code was written for, which
 * stock osmdroid 4.1 lacks: a finger went down on the map.
 */
public class TouchStartEvent implements MapEvent {

	protected MapView source;

	public TouchStartEvent(MapView source) {
		this.source = source;
	}

	public MapView getSource() {
		return source;
	}
}
