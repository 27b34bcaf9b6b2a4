package org.osmdroid.events;

import org.osmdroid.views.MapView;

/**
 * Stands in for the TapEvent of the changed osmdroid the map code was written for, which stock
 * osmdroid 4.1 lacks: a single tap on the map.
 */
public class TapEvent implements MapEvent {

	protected MapView source;

	public TapEvent(MapView source) {
		this.source = source;
	}

	public MapView getSource() {
		return source;
	}
}
