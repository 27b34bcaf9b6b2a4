package com.zalvino.blockbox.bbmap.osmdroidmap;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Under Robolectric a ZoomButtonsController has no zoom controls, and osmdroid's MapView enables
 * and disables its buttons on every zoom: here that does nothing.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {

	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}
}
