/*
 * Wraps an osmdroid map view so it meets the BBMap contract. initMap checks its inputs and picks
 * the high-density tile list when the screen density is at least 1.5. It then builds a
 * RelativeLayout holding the bounded map view and the optional overlay controls: zoom buttons, a
 * pan-to-position button, a scale bar, a testwalk toggle and info labels. Each marker is mirrored
 * by a single-item ItemizedIconOverlay and an optional CircleOverlay, kept in two maps with their
 * own lock objects and rebuilt by markerChanged whenever the marker reports a change. Most public
 * setters store their flag at once and post the view work to the main looper. Touch, scroll and
 * zoom events are forwarded to the map-changed listeners, and destroy clears overlays, maps and
 * view references, after which the map must be set up again with initMap.
 */
package com.zalvino.blockbox.bbmap.osmdroidmap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvino.blockbox.R;
import com.zalvino.blockbox.bbcommon.BBPixel;
import com.zalvino.blockbox.bbcommon.data.BBResourceUtil;
import com.zalvino.blockbox.bbcommon.exception.BBContextNotProvidedException;
import com.zalvino.blockbox.bbcommon.position.BBPosition;
import com.zalvino.blockbox.bbcommon.position.IBBDummyPositionProviderListener;
import com.zalvino.blockbox.bbmap.BBMap;
import com.zalvino.blockbox.bbmap.BBMapBoundingBox;
import com.zalvino.blockbox.bbmap.BBMarker;
import com.zalvino.blockbox.bbmap.BB_TESTWALK_MODE;
import com.zalvino.blockbox.bbmap.IBBMapChangedListener;
import com.zalvino.blockbox.bbmap.IBBTestwalkStatusListener;
import com.zalvino.blockbox.bbmap.exceptions.BBMapInitializationException;
import com.zalvino.blockbox.bbmap.exceptions.BBMissingTileSourceFileException;
import com.zalvino.blockbox.bbsystem.BBDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.TapEvent;
import org.osmdroid.events.TouchStartEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.CircleOverlay;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.ScaleBarOverlay;

/**
 * OSMDroid Implementation of a BB Map.
 *
 */
public abstract class BBOSMDroidMap extends BBMap implements MapListener {

	protected static final String TAG = BBOSMDroidMap.class.getSimpleName();
	
	/**
	 * Sizes and margins are in density-independent units. Each use multiplies by the display
	 * density and adds 0.5 before truncating, which rounds; for example 44 at density 1.5 gives
	 * 66.5, which becomes 66 px.
	 */
	protected static final int BUTTON_ZOOM_WIDTH = 44;
	protected static final int BUTTON_ZOOM_HEIGHT = 40;
	protected static final int BUTTON_ZOOM_MARGIN_LEFT = 10;
	
	/**
	 * Used both when the pan button is first built and when createZoomControl re-anchors it, so
	 * both places produce the same size.
	 */
	protected static final int BUTTON_PAN_TO_CURRENT_POSITION_WIDTH = 44;
	protected static final int BUTTON_PAN_TO_CURRENT_POSITION_HEIGHT = 44;
	protected static final int BUTTON_PAN_TO_CURRENT_POSITION_MARGIN_LEFT = 10;
	protected static final int BUTTON_PAN_TO_CURRENT_POSITION_MARGIN_TOP = 10;
	
	/**
	 * Margins of the top-right info container that stacks the position, accuracy, heading and
	 * zoom-level labels.
	 */
	protected static final int INFO_CONTAINER_MARGIN_TOP = 10;
	protected static final int INFO_CONTAINER_MARGIN_RIGHT = 10;
	
	/**
	 * Size of the testwalk toggle at the top left; its mode label is placed below it using the
	 * same margins.
	 */
	protected static final int BUTTON_TESTWALK_WIDTH = 44;
	protected static final int BUTTON_TESTWALK_HEIGHT = 44;
	protected static final int BUTTON_TESTWALK_MARGIN_TOP = 10;
	protected static final int BUTTON_TESTWALK_MARGIN_LEFT = 10;
	
	/**
	 * Set by initMap through createBoundedMapView and set to null by destroy, which is why nearly
	 * every method and posted runnable checks it before use.
	 */
	protected BBOSMDroidBoundedMapView mMapView;
	protected RelativeLayout mMapContainer;
	protected MapController mMapController;
	/**
	 * Holds one ItemizedIconOverlay per marker, each holding at most one item. It is read and
	 * written under mMarkerMapSyncObj and created lazily by getMarkerMap.
	 */
	protected Map<BBMarker, ItemizedIconOverlay<OverlayItem>> mMarkerMap;
    /**
     * Holds a CircleOverlay only for markers that are visible and draw a surrounding circle. It is
     * guarded by mCircleMapSyncObj and created lazily by getCircleMap.
     */
    protected Map<BBMarker, CircleOverlay> mCircleMap;
    /**
     * Non-null only while testwalk status is on; it turns single taps on the map into dummy
     * positions for the dummy position listeners.
     */
    protected Overlay mMapTapOverlay;
    
    /**
     * Vertical container that splits its height between the two zoom buttons. Its id of 1 is the
     * anchor for the pan button's BELOW rule.
     */
    private LinearLayout mZoomControlContainer;
    private ImageButton mZoomInButton;
    private ImageButton mZoomOutButton;
    /**
     * Placed below the zoom container when that exists, otherwise on the left edge with
     * CENTER_IN_PARENT. createZoomControl moves it whenever the container appears or goes away.
     */
    private ImageButton mPanToCurrentPositionButton;
    private ImageButton mTestwalkButton;
    /**
     * Created and removed together with mTestwalkButton; its text follows the button's off, normal
     * and interpolated cycle.
     */
    private TextView mTestwalkModeLabel;
    private TextView mPositionLabel;
    private TextView mAccuracyLabel;
    private TextView mHeadingLabel;
    private TextView mZoomLevelLabel;
    /**
     * Created on demand by the first label that is enabled, and shared by all four labels.
     */
    private LinearLayout mInfoContainer;
    
    /**
     * At most one pending timer. Every showButtons(true) cancels it and starts a new one, so the
     * controls hide only after a full quiet timeout.
     */
    private AsyncTask<Void, Void, Void> mAutoHideButtonsTimer;
    
    /**
     * A separate lock for each shared structure lets marker updates, circle updates, panning and
     * timer swaps run without blocking each other.
     */
    protected final Object mAutoHideButtonsTimerSyncObj = new Object();
    protected final Object mMarkerMapSyncObj = new Object();
    protected final Object mCircleMapSyncObj = new Object();
    protected final Object mPanSyncObj = new Object();
    
    /**
     * Scratch point that getPixelFromPosition fills. That method is synchronized on this object,
     * so concurrent callers don't overwrite each other's coordinates.
     */
    protected PointF reusePoint = new PointF();
    
    /**
     * Set by destroy so that createOSMDroidMarker and createOSMDroidCircle add nothing once
     * teardown has started; initMap sets it back to false.
     */
    protected boolean destroyed = false;    
	
	/**
	 * Builds the whole view tree. The parent, the normal tile list and the context are required,
	 * while the high-density list is optional and used only on dense screens.
	 */
	protected void initMap(	ViewGroup parentView, 
							List<String> tileSourceList, List<String> tileSourceHighDensityList, 
							boolean fileSystemCachingEnabled, Context applicationContext)
										throws	BBMissingTileSourceFileException,
												BBMapInitializationException{
		// Cleared first so that a map set up again after destroy can create marker and circle
		// overlays once more.
		destroyed = false;
		
		if(parentView == null){
			throw new BBMapInitializationException("Missing parameter: Parent view is null");
		}
		
		// An empty list is rejected just like null, so the map view always gets at least one tile
		// source.
		if(tileSourceList == null || tileSourceList.size() == 0){
			throw new BBMapInitializationException("Missing parameter: tile source list is null or is empty");
		}
		
		if(applicationContext == null){
			throw new BBMapInitializationException("Missing parameter: application context is null");
		}
		
		List<String> tileSourceListUsed = tileSourceList;
		boolean highDensity = false;
		try{
			// A density of 1.5 or more (for example 1.5 or 2.0) counts as high density. At 1.0 the
			// normal list is used even when a high-density list was given.
			float density = BBDevice.getScreenDensity(applicationContext);
			if(density >= 1.5d){
				highDensity = true;
			}
		}catch(BBContextNotProvidedException exc){
			// The device helper's missing-context exception is reported as a map initialization
			// error, so callers handle only the exceptions this method declares.
			throw new BBMapInitializationException("Missing parameter: application context is null");
		}
		
		if(highDensity){
			// A null or empty high-density list falls back to the normal list rather than failing.
			if(tileSourceHighDensityList != null && tileSourceHighDensityList.size() != 0){
				tileSourceListUsed = tileSourceHighDensityList;
			}
		}
		
		// Both tile lists are stored as given, not only the one picked, which leaves the density
		// choice to be made again on a later setup.
		mParentView = parentView;
		mTileSourceList = tileSourceList;
		mTileSourceHighDensityList = tileSourceHighDensityList;
		mApplicationContext = applicationContext;
		mMapCachingEnabled = fileSystemCachingEnabled;
		
		//Remove all previously created controls
		mParentView.removeAllViews();
		// The create methods build a control only when its field is null, so these references must
		// be cleared after the parent is emptied; otherwise a second initMap would skip creating
		// controls whose views were just removed.
		mPanToCurrentPositionButton = null;
		mTestwalkButton = null;
		mTestwalkModeLabel = null;
		mInfoContainer = null;
		mPositionLabel = null;
		mAccuracyLabel = null;
		mHeadingLabel = null;
		mZoomLevelLabel = null;

		mMapContainer = new RelativeLayout(mApplicationContext);
		// The subclass builds the view from the chosen tile list and the current bounding box.
		mMapView = createBoundedMapView(tileSourceListUsed, mApplicationContext, getBoundingBox());
		
		mMapController = (MapController) mMapView.getController();
		mMapView.setClickable(true);
		// The DelayedMapListener holds scroll and zoom events back by 250 ms and passes on only
		// the latest in a burst, so onScroll and onZoom don't run on every animation frame.
		mMapView.setMapListener(new DelayedMapListener(this, 250));
		// Stock osmdroid tells its MapListener of no touches, so a finger down starts a map change
		// and a single tap is a map tap here. Neither consumes the touch.
		final GestureDetector tapDetector = new GestureDetector(mApplicationContext, new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e){
				// Fires only once the double-tap timeout has passed without a second tap, so a
				// double tap is not reported as a map tap.
				return onTap(new TapEvent(mMapView));
			}
		});
		mMapView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event){
				// Only ACTION_DOWN counts, so a single drag or pinch gesture produces one
				// onMapChangeStart rather than one per move event.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					onTouchStart(new TouchStartEvent(mMapView));
				}
				// Every event, not just the down event, must reach the detector or it can't
				// recognise a complete tap.
				tapDetector.onTouchEvent(event);
				return false;
			}
		});
		
		// The centring and zoom are posted to the main looper, so they run after initMap returns,
		// against the controller set above.
		centerAndZoomToMinZoom();
		
		// The map fills the container; every control added later is a sibling brought to the front
		// above it.
		mMapContainer.addView(mMapView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mMapView.invalidate();
		
		mParentView.addView(mMapContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
				
		//Create Zoom Control
		createZoomControl(	mMapContainer, mMapView, mMapController, mApplicationContext,
							isZoomControlEnabled(),
							isZoomControlButtonsVisible());		
		
		//Create Pan to current posizion control
		createPanToCurrentPositionControl(	mMapContainer, mMapView, mMapController, mApplicationContext,
											isPanToCurrentPositionControlEnabled());
		
		//Create Map Scale control
		createMapScaleControl(	mMapContainer, mMapView, mMapController, mApplicationContext,
								isMapScaleEnabled());
		
		//Create Testwalk button
		createTestwalkButton(	getMapContainer(), getMapView(), getMapController(), getApplicationContext(),
								isTestwalkButtonEnabled());
		// Each label is appended to the shared info container, so the labels stack from top to
		// bottom in the order position, accuracy, heading, zoom level.
		createPositionLabel(getMapContainer(), getMapView(), getMapController(), getApplicationContext(),
				isPositionLabelEnabled());
		createAccuracyLabel(getMapContainer(), getMapView(), getMapController(), getApplicationContext(),
				isAccuracyLabelEnabled());
		createHeadingLabel(getMapContainer(), getMapView(), getMapController(), getApplicationContext(),
				isHeadingLabelEnabled());
		createZoomLevelLabel(getMapContainer(), getMapView(), getMapController(), getApplicationContext(),
				isZoomLevelLabelEnabled());
	}
	
	/**
	 * Subclasses supply the concrete view, with its tile provider set up and limited to the given
	 * bounding box.
	 */
	protected abstract BBOSMDroidBoundedMapView createBoundedMapView(	List<String> tileSourceList, Context applicationContext, 
			BBMapBoundingBox boundingBox) throws BBMissingTileSourceFileException,
														BBMapInitializationException;
	
	/**
	 * Also called from the zoom setters, so it must handle being run again: an existing container
	 * is torn down before a new one is built, and the pan button is re-anchored either way.
	 */
	private void createZoomControl(	ViewGroup mapContainer, BBOSMDroidBoundedMapView mapView, 
									final MapController mapController, Context applicationContext,
									boolean zoomControlEnabled,
									boolean zoomControlButtonsVisible){
		// Pinch zoom follows the enabled flag. osmdroid's own zoom buttons are always turned off
		// because this method draws its own.
		mapView.setMultiTouchControls(zoomControlEnabled);
		mapView.setBuiltInZoomControls(false);
		
		// Buttons appear only when zooming is enabled and the buttons are set to visible; any
		// other combination goes to the removal branch.
		if(zoomControlEnabled && zoomControlButtonsVisible){

			// At density 2.0 this gives an 88 px wide container holding two 80 px buttons, 160 px
			// in all, with a 20 px left margin.
			float scale = applicationContext.getResources().getDisplayMetrics().density;
			int buttonWidth = (int)(BUTTON_ZOOM_WIDTH * scale + 0.5f);
			int buttonHeight = (int)(BUTTON_ZOOM_HEIGHT * scale + 0.5f);
			int leftMargin = (int)(BUTTON_ZOOM_MARGIN_LEFT * scale + 0.5f);
			
			//Remove Zoom control
			if(mZoomControlContainer != null){
				mZoomControlContainer.removeView(mZoomInButton);
				mZoomControlContainer.removeView(mZoomOutButton);
				mapContainer.removeView(mZoomControlContainer);
				mZoomControlContainer = null;
				mZoomInButton = null;
				mZoomOutButton = null;
			}

			mZoomControlContainer = new LinearLayout(applicationContext);
			// The container is as tall as two buttons; the weights below split that height between
			// them.
			RelativeLayout.LayoutParams zoomControlContainerLayoutParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight * 2);
			zoomControlContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			zoomControlContainerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			zoomControlContainerLayoutParams.setMargins(leftMargin, 0, 0, 0);
			mZoomControlContainer.setLayoutParams(zoomControlContainerLayoutParams);
			mZoomControlContainer.setOrientation(LinearLayout.VERTICAL);
			// The weight sum of 1 with a weight of 0.5 on each button gives each button half the
			// container height, which is why each button's own height is 0.
			mZoomControlContainer.setWeightSum(1f);
			// The pan button's BELOW rule refers to this id, so it must be set before re-anchoring
			// below.
			mZoomControlContainer.setId(1);
			
			mZoomInButton = new ImageButton(applicationContext);
			Drawable zoomInButtonDrawable = applicationContext.getResources().getDrawable(R.drawable.bbmap_button_control_zoom_in);
			mZoomInButton.setBackgroundDrawable(zoomInButtonDrawable);
			mZoomInButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			LinearLayout.LayoutParams zoomInButtonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.5f);
			mZoomInButton.setLayoutParams(zoomInButtonLayoutParams);
			mZoomInButton.setClickable(true);
			mZoomInButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//notify listeners
					synchronized(mMapChangedListenerListSyncObj){
						for(IBBMapChangedListener listener : getMapChangedListenerList()){
							listener.onMapChangeStart();
						}
					}
					
					// Uses the controller passed in when the button was built, not the current
					// mMapController field.
					if(mapController != null){
						mapController.zoomIn();
					}
				}
			});
			
			mZoomControlContainer.addView(mZoomInButton);
			
			mZoomOutButton = new ImageButton(applicationContext);
			Drawable zoomOutButtonDrawable = applicationContext.getResources().getDrawable(R.drawable.bbmap_button_control_zoom_out);
			mZoomOutButton.setBackgroundDrawable(zoomOutButtonDrawable);
			mZoomOutButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			LinearLayout.LayoutParams zoomOutButtonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.5f);
			mZoomOutButton.setLayoutParams(zoomOutButtonLayoutParams);
			mZoomOutButton.setClickable(true);
			mZoomOutButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//notify listeners
					synchronized(mMapChangedListenerListSyncObj){
						for(IBBMapChangedListener listener : getMapChangedListenerList()){
							listener.onMapChangeStart();
						}
					}
					if(mapController != null){
						mapController.zoomOut();
					}
				}
			});

			mZoomControlContainer.addView(mZoomOutButton);
			
			mapContainer.addView(mZoomControlContainer);
			// Keeps the column above the map view, which was added to the container first.
			mapContainer.bringChildToFront(mZoomControlContainer);
			
			mZoomInButton.requestLayout();
			mZoomInButton.invalidate();
			mZoomOutButton.requestLayout();
			mZoomOutButton.invalidate();	
			mZoomControlContainer.requestLayout();
			mZoomControlContainer.invalidate();
			
			//Re-position the pan to current posizion control
			if(mPanToCurrentPositionButton != null){
				int buttonWidthPanToCurrentPosition = (int)(BUTTON_PAN_TO_CURRENT_POSITION_WIDTH * scale + 0.5f);
				int buttonHeightPanToCurrentPosition = (int)(BUTTON_PAN_TO_CURRENT_POSITION_HEIGHT * scale + 0.5f);
				int leftMarginPanToCurrentPosition = (int)(BUTTON_PAN_TO_CURRENT_POSITION_MARGIN_LEFT * scale + 0.5f);
				int topMarginPanToCurrentPosition = (int)(BUTTON_PAN_TO_CURRENT_POSITION_MARGIN_TOP * scale + 0.5f);
				
				RelativeLayout.LayoutParams panToCurrentPositionButtonLayoutParams = new RelativeLayout.LayoutParams(	buttonWidthPanToCurrentPosition, 
																														buttonHeightPanToCurrentPosition);
				panToCurrentPositionButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				panToCurrentPositionButtonLayoutParams.addRule(RelativeLayout.BELOW, mZoomControlContainer.getId());
				panToCurrentPositionButtonLayoutParams.setMargins(	leftMarginPanToCurrentPosition,
																	topMarginPanToCurrentPosition,
																	0, 0);
				mPanToCurrentPositionButton.setLayoutParams(panToCurrentPositionButtonLayoutParams);
			}
		}else{
			// Buttons turned off or hidden: the existing column is torn down, and the pan button,
			// if any, moves back to the left edge with CENTER_IN_PARENT.
			if((!zoomControlEnabled || !zoomControlButtonsVisible) && mZoomControlContainer != null){
				mZoomControlContainer.removeView(mZoomInButton);
				mZoomControlContainer.removeView(mZoomOutButton);
				mapContainer.removeView(mZoomControlContainer);
				mZoomControlContainer = null;
				mZoomInButton = null;
				mZoomOutButton = null;
				
				if(mPanToCurrentPositionButton != null){
					// The density is read again here because the scale above is local to the other
					// branch.
					float scale = applicationContext.getResources().getDisplayMetrics().density;
					
					int buttonWidthPanToCurrentPosition = (int)(BUTTON_PAN_TO_CURRENT_POSITION_WIDTH * scale + 0.5f);
					int buttonHeightPanToCurrentPosition = (int)(BUTTON_PAN_TO_CURRENT_POSITION_HEIGHT * scale + 0.5f);
					int leftMarginPanToCurrentPosition = (int)(BUTTON_PAN_TO_CURRENT_POSITION_MARGIN_LEFT * scale + 0.5f);
					int topMarginPanToCurrentPosition = (int)(BUTTON_PAN_TO_CURRENT_POSITION_MARGIN_TOP * scale + 0.5f);
					
					RelativeLayout.LayoutParams panToCurrentPositionButtonLayoutParams = new RelativeLayout.LayoutParams(	buttonWidthPanToCurrentPosition, 
																															buttonHeightPanToCurrentPosition);
					panToCurrentPositionButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					panToCurrentPositionButtonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					panToCurrentPositionButtonLayoutParams.setMargins(	leftMarginPanToCurrentPosition,
																		topMarginPanToCurrentPosition,
																		0, 0);
					mPanToCurrentPositionButton.setLayoutParams(panToCurrentPositionButtonLayoutParams);
				}
			}
		}
		
		mapContainer.requestLayout();
		mapContainer.invalidate();
		
		// Shows the remaining buttons and restarts the auto-hide timer, so a change in
		// configuration is visible for at least one timeout.
		showButtons(true);
	}
	
	/**
	 * Creates the button only when it is enabled and absent, and removes it when it is disabled.
	 * When it is enabled and already present, only layout and showButtons run.
	 */
	private void createPanToCurrentPositionControl(	ViewGroup mapContainer, BBOSMDroidBoundedMapView mapView, 
													final MapController mapController, Context applicationContext,
													boolean panToCurrentPositionControlEnabled){
		
		if(panToCurrentPositionControlEnabled && mPanToCurrentPositionButton == null){
			float scale = applicationContext.getResources().getDisplayMetrics().density;
			
			int buttonWidth = (int)(BUTTON_PAN_TO_CURRENT_POSITION_WIDTH * scale + 0.5f);
			int buttonHeight = (int)(BUTTON_PAN_TO_CURRENT_POSITION_HEIGHT * scale + 0.5f);
			int leftMargin = (int)(BUTTON_PAN_TO_CURRENT_POSITION_MARGIN_LEFT * scale + 0.5f);
			int topMargin = (int)(BUTTON_PAN_TO_CURRENT_POSITION_MARGIN_TOP * scale + 0.5f);
			
			mPanToCurrentPositionButton = new ImageButton(applicationContext);
			Drawable panToCurrentPositionButtonDrawable = applicationContext.getResources().getDrawable(R.drawable.bbmap_button_control_pan_current_position);
			mPanToCurrentPositionButton.setBackgroundDrawable(panToCurrentPositionButtonDrawable);
			mPanToCurrentPositionButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			RelativeLayout.LayoutParams panToCurrentPositionButtonLayoutParams = new RelativeLayout.LayoutParams(	buttonWidth, 
																													buttonHeight);
			panToCurrentPositionButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// The anchor depends on whether the zoom column exists at this moment. initMap builds
			// the zoom control first, so normally the button goes below it; createZoomControl
			// fixes the anchor on later changes.
			if(mZoomControlContainer == null){
				//If zoom container is missing, recenter in the parent
				panToCurrentPositionButtonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				// The top margin is dropped when centring, so the button stays in the middle
				// rather than being pushed down 10 dp.
				topMargin = 0;
			}else{
				panToCurrentPositionButtonLayoutParams.addRule(RelativeLayout.BELOW, mZoomControlContainer.getId());
			}
			panToCurrentPositionButtonLayoutParams.setMargins(	leftMargin,
																topMargin,
																0, 0);
			
			mPanToCurrentPositionButton.setLayoutParams(panToCurrentPositionButtonLayoutParams);
			mPanToCurrentPositionButton.setClickable(true);
			mPanToCurrentPositionButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Pans to whatever position is current when the button is pressed, through the
					// same path as a programmatic pan, so listeners get onMapChangeStart.
					panToPosition(getCurrentPosition());
				}
			});
			
			mapContainer.addView(mPanToCurrentPositionButton);
			mapContainer.bringChildToFront(mPanToCurrentPositionButton);
		}else{
			if(!panToCurrentPositionControlEnabled && mPanToCurrentPositionButton != null){
				mapContainer.removeView(mPanToCurrentPositionButton);
				mPanToCurrentPositionButton = null;
			}
		}

		mapContainer.requestLayout();
		mapContainer.invalidate();
		
		showButtons(true);
	}
	
	private void createMapScaleControl(	ViewGroup mapContainer, BBOSMDroidBoundedMapView mapView,
										final MapController mapController, Context applicationContext,
										boolean mapScaleEnabled){
		// With no map view there is nothing to attach the scale bar to, so the call does nothing.
		if(mapView != null){
			// Disabling, or a missing context, takes ScaleBarOverlay instances out of the view's
			// overlay list.
			if(!mapScaleEnabled || applicationContext == null){
				List<Overlay> overlayList = mapView.getOverlays();
				
				for(Overlay overlay : overlayList){
					if(overlay instanceof ScaleBarOverlay){
						overlayList.remove(overlay);
					}
				}
			}else{
				// The scale bar is appended at the end of the overlay list, so it draws above
				// overlays added before it; it is set to metric units.
				ScaleBarOverlay scaleBarOverlay = new ScaleBarOverlay(	getApplicationContext());
				scaleBarOverlay.setMetric();
				List<Overlay> overlayList = mapView.getOverlays();
				overlayList.add(scaleBarOverlay);
			}
			
			mapContainer.requestLayout();
			mapContainer.invalidate();
		}
	}
	
	private void createTestwalkButton(	ViewGroup mapContainer, BBOSMDroidBoundedMapView mapView,
										final MapController mapController, Context applicationContext,
										boolean testwalkButtonEnabled){
		// The button and its mode label are built only when the button field is null, so enabling
		// it a second time changes nothing.
		if(testwalkButtonEnabled){
			if(mTestwalkButton == null){
				float scale = applicationContext.getResources().getDisplayMetrics().density;
				
				int buttonWidthTestwalk = (int)(BUTTON_TESTWALK_WIDTH * scale + 0.5f);
				int buttonHeightTestwalk = (int)(BUTTON_TESTWALK_HEIGHT * scale + 0.5f);
				int leftMarginTestwalk = (int)(BUTTON_TESTWALK_MARGIN_LEFT * scale + 0.5f);
				int topMarginTestwalk = (int)(BUTTON_TESTWALK_MARGIN_TOP * scale + 0.5f);
				
				mTestwalkButton = new ImageButton(applicationContext);
				Drawable testwalkButtonDrawable = applicationContext.getResources().getDrawable(R.drawable.bbmap_button_testwalk);
				mTestwalkButton.setBackgroundDrawable(testwalkButtonDrawable);
				mTestwalkButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
				
				RelativeLayout.LayoutParams testwalkButtonLayoutParams = new RelativeLayout.LayoutParams(	buttonWidthTestwalk, 
																											buttonHeightTestwalk);
				
				testwalkButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				testwalkButtonLayoutParams.addRule(RelativeLayout.ALIGN_TOP);
				
				testwalkButtonLayoutParams.setMargins(	leftMarginTestwalk,
														topMarginTestwalk,
														0, 0);
				
				mTestwalkButton.setLayoutParams(testwalkButtonLayoutParams);
				mTestwalkButton.setClickable(true);
				mTestwalkButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Reads the current status and mode from the map each press, so a status
						// set through setTestwalkStatus is taken into account here.
						boolean currentTestwalkStatus = getTestwalkStatus();
						int currentTestwalkMode = getTestwalkMode();
						
						//Cycle: off -> normal (mode 1) -> interpolated (mode 2) -> off
						if(!currentTestwalkStatus){
							mTestwalkModeLabel.setText("normal");
							currentTestwalkStatus = true;
							currentTestwalkMode = BB_TESTWALK_MODE.NORMAL;
						}else if(currentTestwalkStatus && currentTestwalkMode == BB_TESTWALK_MODE.NORMAL){
							mTestwalkModeLabel.setText("interpolated");
							currentTestwalkStatus = true;
							currentTestwalkMode = BB_TESTWALK_MODE.INTERPOLATED;
						}else{
							mTestwalkModeLabel.setText("off");
							currentTestwalkStatus = false;
							// Switching off also resets the mode to NORMAL, so the next press
							// starts the cycle again at normal.
							currentTestwalkMode = BB_TESTWALK_MODE.NORMAL;
						}
						
						// All changes go through setTestwalkStatusAndMode, which also adds or
						// removes the tap overlay and notifies the testwalk listeners.
						setTestwalkStatusAndMode(currentTestwalkStatus, currentTestwalkMode);
					}
				});
				
				// The mode label's BELOW rule refers to this id.
				mTestwalkButton.setId(2);
				
				mapContainer.addView(mTestwalkButton);
				mapContainer.bringChildToFront(mTestwalkButton);
				
				mTestwalkModeLabel = new TextView(applicationContext);
				
				RelativeLayout.LayoutParams testwalkModeLabelLayoutParams = new RelativeLayout.LayoutParams(	RelativeLayout.LayoutParams.WRAP_CONTENT, 
																												RelativeLayout.LayoutParams.WRAP_CONTENT);
				
				testwalkModeLabelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				testwalkModeLabelLayoutParams.addRule(RelativeLayout.BELOW, mTestwalkButton.getId());
				testwalkModeLabelLayoutParams.setMargins(	leftMarginTestwalk,
															topMarginTestwalk,
															0, 0);
				
				mTestwalkModeLabel.setLayoutParams(testwalkModeLabelLayoutParams);
				// The label starts as "off" and is changed only by presses of this button, not by
				// setTestwalkStatus or setTestwalkMode.
				mTestwalkModeLabel.setText("off");
				mTestwalkModeLabel.setBackgroundColor(Color.argb(128, 196, 196, 196));
				mTestwalkModeLabel.setTextColor(Color.BLACK);
				
				mapContainer.addView(mTestwalkModeLabel);
				mapContainer.bringChildToFront(mTestwalkModeLabel);
			}
		}else{
			// The button and its label are removed as a pair, since the label is created only
			// together with the button.
			if(!testwalkButtonEnabled && mTestwalkButton != null){
				mapContainer.removeView(mTestwalkButton);
				mTestwalkButton = null;
				
				mapContainer.removeView(mTestwalkModeLabel);
				mTestwalkModeLabel = null;
			}
		}
		
		
		mapContainer.requestLayout();
		mapContainer.invalidate();
	}
	
	private void createPositionLabel(	ViewGroup mapContainer, BBOSMDroidBoundedMapView mapView,
										final MapController mapController, Context applicationContext,
										boolean positionLabelEnabled){
		if(positionLabelEnabled){
			// Makes sure the shared top-right container exists before the label is added to it.
			createInfoContainer(mapContainer, mapView, mapController, applicationContext);
			
			if(mPositionLabel == null && mInfoContainer != null){
				mPositionLabel = new TextView(applicationContext);
				
				LinearLayout.LayoutParams positionLabelLayoutParams = new LinearLayout.LayoutParams(	RelativeLayout.LayoutParams.WRAP_CONTENT, 
																												RelativeLayout.LayoutParams.WRAP_CONTENT);
				
				mPositionLabel.setLayoutParams(positionLabelLayoutParams);
				// Requires getCurrentPosition() to be non-null when the label is enabled; the
				// latitude and longitude are shown with six decimals and separated by a semicolon.
				mPositionLabel.setText("position: " + String.format("%.6f", getCurrentPosition().getLatitude())
													+ ";"  
													+ String.format("%.6f", getCurrentPosition().getLongitude()));
				mPositionLabel.setBackgroundColor(Color.argb(128, 196, 196, 196));
				mPositionLabel.setTextColor(Color.BLACK);
																
				mInfoContainer.addView(mPositionLabel);
				mInfoContainer.bringChildToFront(mPositionLabel);
			}
		}else{
			// Disabling removes only this label; the info container stays, even when it is left
			// empty.
			if(!positionLabelEnabled && mPositionLabel != null && mInfoContainer != null){
				mInfoContainer.removeView(mPositionLabel);
				mPositionLabel = null;
			}
		}
		
		
		mapContainer.requestLayout();
		mapContainer.invalidate();
	}
	
	private void createAccuracyLabel(	ViewGroup mapContainer, BBOSMDroidBoundedMapView mapView,
										final MapController mapController, Context applicationContext,
										boolean accuracyLabelEnabled){
		if(accuracyLabelEnabled){
			// The same container is shared with the other labels, so the accuracy line appears
			// below any label added before it.
			createInfoContainer(mapContainer, mapView, mapController, applicationContext);
			
			if(mAccuracyLabel == null && mInfoContainer != null){
				mAccuracyLabel = new TextView(applicationContext);
				
				LinearLayout.LayoutParams accuracyLabelLayoutParams = new LinearLayout.LayoutParams(	RelativeLayout.LayoutParams.WRAP_CONTENT, 
																												RelativeLayout.LayoutParams.WRAP_CONTENT);
				
				mAccuracyLabel.setLayoutParams(accuracyLabelLayoutParams);
				// Shows the stored accuracy with two decimals; later values arrive through
				// setCurrentLocationAccuracy.
				mAccuracyLabel.setText("accuracy: " + String.format("%.2f", getCurrentLocationAccuracy()));
				mAccuracyLabel.setBackgroundColor(Color.argb(128, 196, 196, 196));
				mAccuracyLabel.setTextColor(Color.BLACK);
																
				mInfoContainer.addView(mAccuracyLabel);
				mInfoContainer.bringChildToFront(mAccuracyLabel);
			}
		}else{
			if(!accuracyLabelEnabled && mAccuracyLabel != null && mInfoContainer != null){
				mInfoContainer.removeView(mAccuracyLabel);
				mAccuracyLabel = null;
			}
		}
		
		
		mapContainer.requestLayout();
		mapContainer.invalidate();
	}

	private void createHeadingLabel(	ViewGroup mapContainer, BBOSMDroidBoundedMapView mapView,
										final MapController mapController, Context applicationContext,
										boolean headingLabelEnabled){
		if(headingLabelEnabled){
			// Builds the heading label once, with the stored heading at two decimals;
			// setCurrentHeading updates it later.
			createInfoContainer(mapContainer, mapView, mapController, applicationContext);
			
			if(mHeadingLabel == null && mInfoContainer != null){
				mHeadingLabel = new TextView(applicationContext);
				
				LinearLayout.LayoutParams headingLabelLayoutParams = new LinearLayout.LayoutParams(	RelativeLayout.LayoutParams.WRAP_CONTENT, 
																										RelativeLayout.LayoutParams.WRAP_CONTENT);
				
				mHeadingLabel.setLayoutParams(headingLabelLayoutParams);
				mHeadingLabel.setText("heading: " + String.format("%.2f", getCurrentHeading()));
				mHeadingLabel.setBackgroundColor(Color.argb(128, 196, 196, 196));
				mHeadingLabel.setTextColor(Color.BLACK);
																
				mInfoContainer.addView(mHeadingLabel);
				mInfoContainer.bringChildToFront(mHeadingLabel);
			}
		}else{
			if(!headingLabelEnabled && mHeadingLabel != null && mInfoContainer != null){
				mInfoContainer.removeView(mHeadingLabel);
				mHeadingLabel = null;
			}
		}
		
		
		mapContainer.requestLayout();
		mapContainer.invalidate();
	}
	
	private void createZoomLevelLabel(	ViewGroup mapContainer, BBOSMDroidBoundedMapView mapView,
										final MapController mapController, Context applicationContext,
										boolean zoomLevelLabelEnabled){
		if(zoomLevelLabelEnabled){
			createInfoContainer(mapContainer, mapView, mapController, applicationContext);
			
			// Shows the view's zoom level at creation; zoomIn, zoomOut, changeZoomLevel and onZoom
			// refresh it afterwards.
			if(mZoomLevelLabel == null && mInfoContainer != null){
				mZoomLevelLabel = new TextView(applicationContext);
				
				LinearLayout.LayoutParams zoomLevelLabelLayoutParams = new LinearLayout.LayoutParams(	RelativeLayout.LayoutParams.WRAP_CONTENT, 
																										RelativeLayout.LayoutParams.WRAP_CONTENT);
				
				mZoomLevelLabel.setLayoutParams(zoomLevelLabelLayoutParams);
				mZoomLevelLabel.setText("zoom level: " + String.format("%d", getCurrentZoomLevel()));
				mZoomLevelLabel.setBackgroundColor(Color.argb(128, 196, 196, 196));
				mZoomLevelLabel.setTextColor(Color.BLACK);
																
				mInfoContainer.addView(mZoomLevelLabel);
				mInfoContainer.bringChildToFront(mZoomLevelLabel);
			}
		}else{
			if(!zoomLevelLabelEnabled && mZoomLevelLabel != null && mInfoContainer != null){
				mInfoContainer.removeView(mZoomLevelLabel);
				mZoomLevelLabel = null;
			}
		}
		
		
		mapContainer.requestLayout();
		mapContainer.invalidate();
	}
	
	private void createInfoContainer(	ViewGroup mapContainer, BBOSMDroidBoundedMapView mapView,
			final MapController mapController, Context applicationContext){

		// Does nothing once the container exists, so each label method can call it
		// unconditionally.
		if(mInfoContainer == null){
			float scale = applicationContext.getResources().getDisplayMetrics().density;
			
			int topMargin = (int)(INFO_CONTAINER_MARGIN_TOP * scale + 0.5f);
			int rightMargin = (int)(INFO_CONTAINER_MARGIN_RIGHT * scale + 0.5f);
			
			mInfoContainer = new LinearLayout(applicationContext);
			RelativeLayout.LayoutParams infoContainerLayoutParams = new RelativeLayout.LayoutParams(	ViewGroup.LayoutParams.WRAP_CONTENT, 
																										ViewGroup.LayoutParams.WRAP_CONTENT);

			infoContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			// Anchored to the top-right corner with margins taken from INFO_CONTAINER_MARGIN_TOP
			// and INFO_CONTAINER_MARGIN_RIGHT; the vertical orientation stacks the labels.
			infoContainerLayoutParams.addRule(RelativeLayout.ALIGN_TOP);
			infoContainerLayoutParams.setMargins(	0,
													topMargin,
													rightMargin,
													0);
			mInfoContainer.setLayoutParams(infoContainerLayoutParams);
			mInfoContainer.setOrientation(LinearLayout.VERTICAL);
			
			mapContainer.addView(mInfoContainer);
			mapContainer.bringChildToFront(mInfoContainer);
		}
	}

	/**
	 * Is called when the marker's position changes
	 */
	@Override
	public void onMarkerPositionChanged(BBMarker marker) {
		// All seven marker callbacks lead to markerChanged, which reads every marker property
		// again, so which property changed does not matter.
		markerChanged(marker);
	}
	
	/**
	 * Is called when the marker's rotation changes
	 */
	@Override
	public void onMarkerRotationChanged(BBMarker marker){
		markerChanged(marker);
	}

	/**
	 * Is called when the marker's icon changes
	 */
	@Override
	public void onMarkerIconChanged(BBMarker marker){
		markerChanged(marker);
	}

	/**
	 * Is called when the marker's surrounding circle changes
	 */
	@Override
	public void onMarkerCircleChanged(BBMarker marker){
		markerChanged(marker);
	}

	/**
	 * Is called when the marker's z index changes
	 */
	@Override
	public void onMarkerZIndexChanged(BBMarker marker){
		markerChanged(marker);
	}
	
	/**
	 * Is called when the marker's visibility changes
	 */
	@Override
	public void onMarkerVisibilityChanged(BBMarker marker){
		markerChanged(marker);
	}
	
	/**
	 * Is called when the marker's clickability changes
	 */
	@Override
	public void onMarkerClickabilityChanged(BBMarker marker){
		markerChanged(marker);
	}

	/**
	 * Brings the marker's circle and icon overlays up to date with its current state, creating,
	 * updating or removing each one as needed.
	 */
	protected void markerChanged(BBMarker marker){
		ItemizedIconOverlay<OverlayItem> osmDroidMarker = null;
		
		// Each map is looked up under its own lock and the lock is released right away; the
		// overlay work that follows runs unlocked.
		synchronized(mMarkerMapSyncObj){
			osmDroidMarker = getMarkerMap().get(marker);
		}
		
		CircleOverlay omsDroidCircle = null;
		
		synchronized(mCircleMapSyncObj){
			omsDroidCircle = getCircleMap().get(marker);
		}
		
		GeoPoint position = new GeoPoint(	marker.getPosition().getLatitude(),
										   	marker.getPosition().getLongitude());
		
		// An existing circle is updated in place while it is still wanted. Once the marker hides
		// or stops drawing the circle, the circle is taken off the view and out of the map.
		if(omsDroidCircle != null){
			if(marker.isDrawSurroundingCircle() && marker.isVisible()){
				omsDroidCircle.setLocation(position);
				omsDroidCircle.setColor(marker.getCircleColor());
				omsDroidCircle.setRadius(marker.getCircleRadius());
				omsDroidCircle.setStrokeWidth(marker.getCircleStrokeWidth());
			}else{
				if(mMapView != null){
					mMapView.getOverlays().remove(omsDroidCircle);
				}
				synchronized(mCircleMapSyncObj){
					getCircleMap().remove(marker);
				}
			}
			
			if(mMapView != null){
				mMapView.invalidate();
			}
		}else{
			// A marker that had no circle but now needs one gets a new circle, inserted at its z
			// index.
			if(marker.isDrawSurroundingCircle() && marker.isVisible()){
				this.createOSMDroidCircle(marker);
				
				if(mMapView != null){
					mMapView.invalidate();
				}
			}
		}
		
		// An existing marker overlay is reused: its single item is replaced rather than the
		// overlay rebuilt, so the overlay keeps its position in the view's list.
		if(osmDroidMarker != null){
			if(osmDroidMarker.size() > 0){
				// Clearing the old item's drawable before removing it drops the reference to the
				// previous rotated bitmap.
				osmDroidMarker.getItem(0).setMarker(null);
				osmDroidMarker.removeAllItems();
			}
			
			// A hidden marker keeps its overlay but with no item, so nothing is drawn; if it
			// becomes visible again the same overlay is filled in.
			if(marker.isVisible()){
				OverlayItem markerItem = new OverlayItem(marker.getPoint().getName(),
						   marker.getPoint().getDescription(),
						   position);
				
				//Marker Icon
				if(marker.getMarkerIcon().getIconBitmap() != null){
					// The rotation is truncated to whole degrees, so 45.9 becomes 45.
					Drawable markerImage = BBResourceUtil.rotateDrawable(marker.getMarkerIcon().getIconBitmap(), (int)marker.getRotation(), getApplicationContext().getResources());
					markerImage.setBounds(0, 0, marker.getMarkerIcon().getIconWidth(), marker.getMarkerIcon().getIconHeight());
					markerItem.setMarker(markerImage);
				}
				
				//Icon Anchorpoint				
				OverlayItem.HotspotPlace anchorPoint = OverlayItem.HotspotPlace.BOTTOM_CENTER;
				
				// Anchor codes 0 to 8 go through a 3x3 grid row by row, from the upper-left corner
				// (0) to the lower-right corner (8); any other value keeps the bottom-centre
				// default.
				if(marker.getMarkerIcon().getAnchorPoint() == 0){
					anchorPoint = OverlayItem.HotspotPlace.UPPER_LEFT_CORNER;
				}else if(marker.getMarkerIcon().getAnchorPoint() == 1){
					anchorPoint = OverlayItem.HotspotPlace.TOP_CENTER;
				}else if(marker.getMarkerIcon().getAnchorPoint() == 2){
					anchorPoint = OverlayItem.HotspotPlace.UPPER_RIGHT_CORNER;
				}else if(marker.getMarkerIcon().getAnchorPoint() == 3){
					anchorPoint = OverlayItem.HotspotPlace.LEFT_CENTER;
				}else if(marker.getMarkerIcon().getAnchorPoint() == 4){
					anchorPoint = OverlayItem.HotspotPlace.CENTER;
				}else if(marker.getMarkerIcon().getAnchorPoint() == 5){
					anchorPoint = OverlayItem.HotspotPlace.RIGHT_CENTER;
				}else if(marker.getMarkerIcon().getAnchorPoint() == 6){
					anchorPoint = OverlayItem.HotspotPlace.LOWER_LEFT_CORNER;
				}else if(marker.getMarkerIcon().getAnchorPoint() == 7){
					anchorPoint = OverlayItem.HotspotPlace.BOTTOM_CENTER;
				}else if(marker.getMarkerIcon().getAnchorPoint() == 8){
					anchorPoint = OverlayItem.HotspotPlace.LOWER_RIGHT_CORNER;
				}

				markerItem.setMarkerHotspot(anchorPoint);
		
				osmDroidMarker.addItem(markerItem);
				
				if(mMapView != null){
					mMapView.invalidate();
				}
			}
		}else{

			// A visible marker without an overlay gets one now; hidden markers never get an
			// overlay until they become visible.
			if(marker.isVisible()){
				createOSMDroidMarker(marker);
			}
		}
	}

	/**
	 * Adds a marker on the map
	 * @param marker
	 */
	@Override
	public void addMarker(BBMarker marker){
		// The circle is created before the marker overlay, so that createOSMDroidMarker can find
		// it and insert the icon above it.
		if(marker.isDrawSurroundingCircle() && marker.isVisible()){
			createOSMDroidCircle(marker);
		}
				
		if(marker.isVisible()){
			createOSMDroidMarker(marker);
		}

		// Registers for change callbacks, which is how a marker added while hidden gets its
		// overlay once it is made visible.
		marker.setMap(this);
		marker.addMarkerChangedListener(this);
	}
	
	@Override
	public void removeMarker(BBMarker marker){
		synchronized(mMarkerMapSyncObj){
			// Everything happens under the marker lock, so markerChanged can't fetch this overlay
			// between the map removal and the view removal.
			Map<BBMarker, ItemizedIconOverlay<OverlayItem>> markers = getMarkerMap();
			ItemizedIconOverlay<OverlayItem> markerOverlay = markers.get(marker);
			// The marker is unlinked before its overlay is removed from the view.
			marker.setMap(null);
			// A removed marker's later changes no longer reach this map.
			marker.removeMarkerChangedListener(this);
			
			markers.remove(marker);
			
			if(markerOverlay != null && mMapView != null){
				mMapView.getOverlays().remove(markerOverlay);
			}
			
			// The instanceof test is false for null, so it also covers a marker that never had an
			// overlay.
			if(markerOverlay instanceof ItemizedIconOverlay<?>){
				ItemizedIconOverlay<OverlayItem> itemizedIconOverlay = markerOverlay;
				if(itemizedIconOverlay.size() > 0){
					OverlayItem item = itemizedIconOverlay.getItem(0);
					item.setMarker(null);
				}
			}
		}
		
		// Removed from the circle map even when no circle was found; removing a missing key is
		// allowed.
		synchronized(mCircleMapSyncObj){
			CircleOverlay osmDroidCircle = getCircleMap().get(marker);
			
			if(osmDroidCircle != null && mMapView != null){
				mMapView.getOverlays().remove(osmDroidCircle);
			}

			getCircleMap().remove(marker);
		}
	}
	
	protected void createOSMDroidMarker(final BBMarker marker){
		// After destroy nothing is created, so late change callbacks can't add overlays to a view
		// that is being torn down.
		if(!destroyed){
			List<OverlayItem> markerOverlayList = new ArrayList<OverlayItem>();
			
			GeoPoint position = new GeoPoint(	marker.getPosition().getLatitude(),
										   	marker.getPosition().getLongitude());
			
			OverlayItem markerItem = new OverlayItem(marker.getPoint().getName(),
													marker.getPoint().getDescription(), 
													position);
			
			// When the icon has a bitmap it is rotated by the marker's rotation, truncated to
			// whole degrees.
			Drawable markerImage = marker.getMarkerIcon().getIconBitmap() != null
					? BBResourceUtil.rotateDrawable(marker.getMarkerIcon().getIconBitmap(), (int)marker.getRotation(), getApplicationContext().getResources())
					: new BitmapDrawable(getApplicationContext().getResources(), marker.getMarkerIcon().getIconBitmap());
			// The drawable's bounds are set to the icon's width and height, which sets the icon's
			// drawn size.
			markerImage.setBounds(0, 0, marker.getMarkerIcon().getIconWidth(), marker.getMarkerIcon().getIconHeight());
			markerItem.setMarker(markerImage);
			
			//Icon Anchorpoint				
			OverlayItem.HotspotPlace anchorPoint = OverlayItem.HotspotPlace.BOTTOM_CENTER;
			
			if(marker.getMarkerIcon().getAnchorPoint() == 0){
				anchorPoint = OverlayItem.HotspotPlace.UPPER_LEFT_CORNER;
			}else if(marker.getMarkerIcon().getAnchorPoint() == 1){
				anchorPoint = OverlayItem.HotspotPlace.TOP_CENTER;
			}else if(marker.getMarkerIcon().getAnchorPoint() == 2){
				anchorPoint = OverlayItem.HotspotPlace.UPPER_RIGHT_CORNER;
			}else if(marker.getMarkerIcon().getAnchorPoint() == 3){
				anchorPoint = OverlayItem.HotspotPlace.LEFT_CENTER;
			}else if(marker.getMarkerIcon().getAnchorPoint() == 4){
				anchorPoint = OverlayItem.HotspotPlace.CENTER;
			}else if(marker.getMarkerIcon().getAnchorPoint() == 5){
				anchorPoint = OverlayItem.HotspotPlace.RIGHT_CENTER;
			}else if(marker.getMarkerIcon().getAnchorPoint() == 6){
				anchorPoint = OverlayItem.HotspotPlace.LOWER_LEFT_CORNER;
			}else if(marker.getMarkerIcon().getAnchorPoint() == 7){
				anchorPoint = OverlayItem.HotspotPlace.BOTTOM_CENTER;
			}else if(marker.getMarkerIcon().getAnchorPoint() == 8){
				anchorPoint = OverlayItem.HotspotPlace.LOWER_RIGHT_CORNER;
			}

			markerItem.setMarkerHotspot(anchorPoint);
			
			markerOverlayList.add(markerItem);
			
			// Long presses are ignored. A single tap goes to marker.click() only when the marker
			// is clickable, and its result tells osmdroid whether the tap was consumed.
			ItemizedIconOverlay.OnItemGestureListener<OverlayItem> markerOnItemGestureListener = new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>(){

				@Override
				public boolean onItemLongPress(int index, OverlayItem item) {
					return false;
				}

				@Override
				public boolean onItemSingleTapUp(int index, OverlayItem item) {
					if(marker.isClickable()){
						return marker.click();
					}else{
						return false;
					}
				}
				
			};
			
			// The same image is passed as the overlay's default drawable, so markerChanged can
			// later add items without their own drawable.
			ItemizedIconOverlay<OverlayItem> markerOverlay = new ItemizedIconOverlay<OverlayItem>(	
					markerOverlayList, markerImage,
					markerOnItemGestureListener, new DefaultResourceProxyImpl(getApplicationContext()));
			
			// The overlay is recorded before it is added to the view, so a change callback
			// arriving in between finds it and updates it instead of creating a second one.
			synchronized(mMarkerMapSyncObj){
				Map<BBMarker, ItemizedIconOverlay<OverlayItem>> markers = getMarkerMap();
			    markers.put(marker, markerOverlay);
			}
		    
		    if(mMapView != null){
		    	// A z index beyond the current overlay count adds at the end. Otherwise a marker
		    	// with a circle is inserted after its circle, so the circle is drawn beneath it.
		    	CircleOverlay circle;
		    	synchronized(mCircleMapSyncObj){
		    		circle = getCircleMap().get(marker);
		    	}
		    	// Example with 3 overlays and the circle at index 1: a z index of 0 gives
		    	// max(min(0,3), 2) = 2, just after the circle, while a z index of 10 gives max(3,
		    	// 2) = 3, the end. With no circle, indexOf returns -1, so the lower bound is 0 and
		    	// only the z index counts.
		    	mMapView.getOverlays().add(Math.max(Math.min(marker.getZIndex(), mMapView.getOverlays().size()), mMapView.getOverlays().indexOf(circle) + 1), markerOverlay);
		    }
		}
	}
		
	protected void createOSMDroidCircle(BBMarker marker){
		if(!destroyed){
			GeoPoint position = new GeoPoint(	marker.getPosition().getLatitude(),
										   	marker.getPosition().getLongitude());
			
			// The circle takes the marker's position, radius and colour; the stroke width is set
			// just after.
			CircleOverlay customOverlay = new CircleOverlay(position, marker.getCircleRadius(), marker.getCircleColor(), new DefaultResourceProxyImpl(getApplicationContext()));
		
			customOverlay.setStrokeWidth(marker.getCircleStrokeWidth());
			
			synchronized(mCircleMapSyncObj){
				Map<BBMarker, CircleOverlay> circles = getCircleMap();
				circles.put(marker, customOverlay);
			}
			
			if(mMapView != null){	
				// The z index is limited to the current overlay count, so a z index of 0 puts the
				// circle at the bottom and a large one appends it.
				mMapView.getOverlays().add(Math.min(marker.getZIndex(), mMapView.getOverlays().size()), customOverlay);
			}
		}
	}

	protected MapController getMapController() {
		return mMapController;
	}

	protected void setMapController(MapController mapController) {
		this.mMapController = mapController;
	}

	protected BBOSMDroidBoundedMapView getMapView() {
		return mMapView;
	}

	protected void setMapView(BBOSMDroidBoundedMapView mapView) {
		this.mMapView = mapView;
	}

	protected RelativeLayout getMapContainer() {
		return mMapContainer;
	}

	protected void setMapContainer(RelativeLayout mapContainer) {
		this.mMapContainer = mapContainer;
	}

	/**
	 * Never returns null, since the map is created on first access; the null checks in destroy
	 * therefore always pass.
	 */
	protected Map<BBMarker, ItemizedIconOverlay<OverlayItem>> getMarkerMap() {
		if(mMarkerMap == null){
			mMarkerMap = new HashMap<BBMarker, ItemizedIconOverlay<OverlayItem>>();
		}
		return mMarkerMap;
	}

	protected void setMarkerMap(
			Map<BBMarker, ItemizedIconOverlay<OverlayItem>> markerMap) {
		this.mMarkerMap = markerMap;
	}

	/**
	 * Created on first access like the marker map, so callers can use the result without checking
	 * for null.
	 */
	protected Map<BBMarker, CircleOverlay> getCircleMap() {
		if(mCircleMap == null){
			mCircleMap = new HashMap<BBMarker, CircleOverlay>();
		}
		return mCircleMap;
	}

	protected void setCircleMap(Map<BBMarker, CircleOverlay> circleMap) {
		this.mCircleMap = circleMap;
	}

	@Override
	public void setMaxZoom(final int maxZoom) {
		// The stored limit changes at once, while the view picks it up on the main thread. The
		// view is checked again inside the runnable because destroy may clear it in between.
		this.mMaxZoom = maxZoom;
		
		if(mMapView != null){
			new Handler(Looper.getMainLooper()).post(new Runnable() {
	
				@Override
				public void run() {
					if(mMapView != null){
						mMapView.setMaxZoomLevel(maxZoom);
					}
				}
			});
		}
	}
	
	@Override
	public void setMinZoom(final int minZoom) {
		// Besides lowering the view's limit, this also sets the current zoom to the new minimum,
		// so calling it resets any zoom the user made.
		this.mMinZoom = minZoom;
		
		if(mMapView != null && mMapController != null){
			new Handler(Looper.getMainLooper()).post(new Runnable() {
	
				@Override
				public void run() {
					if(mMapView != null && mMapController != null){
						mMapView.setMinZoomLevel(getMinZoom());
						mMapController.setZoom(getMinZoom());
					}
				}
			});
		}
	}
	
	@Override
	public int getCurrentZoomLevel(){
		if(mMapView != null){
			return mMapView.getZoomLevel();
		}else{
			return 0;
		}
	}
	
	@Override
	public void setBoundingBox(final BBMapBoundingBox boundingBox) {
		// The map view is limited to the new box and recentred on its midpoint. For example, south
		// 45 and north 47 give a centre latitude of 46; west 7 and east 9 give longitude 8.
		this.mBoundingBox = boundingBox;
		
		if(mMapView != null){
			new Handler(Looper.getMainLooper()).post(new Runnable() {
	
				@Override
				public void run() {
					if(mMapView != null){
						mMapView.setBoundingBox(boundingBox);
						
						if(boundingBox != null && mMapController != null){
							// The centre is computed from the mBoundingBox field when the runnable
							// runs; a null box skips recentring.
							mMapController.setCenter(new GeoPoint(	mBoundingBox.getSouth() + ((mBoundingBox.getNorth() - mBoundingBox.getSouth()) / 2.0), 
																	mBoundingBox.getWest() + ((mBoundingBox.getEast() - mBoundingBox.getWest()) / 2.0)));
						}
					}
				}
			});
		}
	}
	
	@Override
	public void setZoomControlEnabled(boolean zoomControlEnabled){
		this.mZoomControlEnabled = zoomControlEnabled;
		// The runnable reads the field when it runs rather than the argument, so if several calls
		// are queued the last stored value is the one applied.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
		
			@Override
			public void run() {
				createZoomControl(	getMapContainer(), getMapView(), getMapController(),
									getApplicationContext(),
									mZoomControlEnabled,
									isZoomControlButtonsVisible());
			}
		});
	}
	
	@Override
	public void setZoomControlButtonsVisible(boolean zoomControlButtonsVisible){
		this.mZoomControlButtonsVisible = zoomControlButtonsVisible;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
		
			@Override
			public void run() {
				createZoomControl(	getMapContainer(), getMapView(), getMapController(),
									getApplicationContext(),
									isZoomControlEnabled(),
									mZoomControlButtonsVisible);
			}
		});
	}
	
	@Override
	public void setPanToCurrentPositionControlEnabled(boolean panToCurrentPositionControlEnabled){
		this.mPanToCurrentPositionControlEnabled = panToCurrentPositionControlEnabled;
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				createPanToCurrentPositionControl(	getMapContainer(), getMapView(), getMapController(),
													getApplicationContext(),
													mPanToCurrentPositionControlEnabled);
			}
		});
	}
	
	@Override
	public void setPanToCurrentPositionAfterZoomEnabled(boolean panToCurrentPositionAfterZoomEnabled){
		// Stored only; onZoom reads it after each zoom event.
		this.mPanToCurrentPositionAfterZoomEnabled = panToCurrentPositionAfterZoomEnabled;
	}

	@Override
	public void setCompassRotationEnabled(boolean compassRotationEnabled) {
		// Turning rotation off resets the orientation to 0 at once, on the calling thread; turning
		// it on waits for the next setCurrentHeading.
		this.mCompassRotationEnabled = compassRotationEnabled;
		
		if(!compassRotationEnabled && mMapView != null){
			mMapView.setMapOrientation(0);
		}
	}

	@Override
	public void setAutoHideButtonsEnabled(boolean autoHideButtonsEnabled) {
		// Showing the buttons again restarts the timer, so the new setting applies from this
		// moment.
		this.mAutoHideButtonsEnabled = autoHideButtonsEnabled;
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				showButtons(true);
			}
		});
	}
	
	@Override
	public void setAutoHideButtonsTimeout(long autoHideButtonsTimeout){
		// The new timeout is read by the next timer, which showButtons(true) starts here.
		this.mAutoHideButtonsTimeout = autoHideButtonsTimeout;
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				showButtons(true);
			}
		});		
	}
	
	@Override
	public void setMapScaleEnabled(boolean mapScaleEnabled){
		// Applied through createMapScaleControl on the main thread, which appends a scale bar when
		// enabled and removes scale bars when disabled.
		this.mMapScaleEnabled = mapScaleEnabled;
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				createMapScaleControl(	getMapContainer(), getMapView(), getMapController(), 
										getApplicationContext(),
										mMapScaleEnabled);
			}
		});		
	}
	
	@Override
	public void setPositionLabelEnabled(boolean positionLabelEnabled){
		this.mPositionLabelEnabled = positionLabelEnabled;
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				createPositionLabel(getMapContainer(), getMapView(), getMapController(), getApplicationContext(),
						mPositionLabelEnabled);
			}
		});		
	}

	@Override
	public void setAccuracyLabelEnabled(boolean accuracyLabelEnabled){
		this.mAccuracyLabelEnabled = accuracyLabelEnabled;
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				createAccuracyLabel(getMapContainer(), getMapView(), getMapController(), getApplicationContext(),
						mAccuracyLabelEnabled);
			}
		});		
	}
	
	@Override
	public void setHeadingLabelEnabled(boolean headingLabelEnabled){
		this.mHeadingLabelEnabled = headingLabelEnabled;
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				createHeadingLabel(getMapContainer(), getMapView(), getMapController(), getApplicationContext(),
						mHeadingLabelEnabled);
			}
		});		
	}
	
	@Override
	public void setZoomLevelLabelEnabled(boolean zoomLevelLabelEnabled){
		this.mZoomLevelLabelEnabled = zoomLevelLabelEnabled;
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				createZoomLevelLabel(getMapContainer(), getMapView(), getMapController(), getApplicationContext(),
						mZoomLevelLabelEnabled);
			}
		});		
	}
	
	@Override
	public void setTestwalkButtonEnabled(boolean testwalkButtonEnabled){
		// The runnable reads mTestwalkButtonEnabled when it runs, so the most recent setting is
		// what gets applied.
		this.mTestwalkButtonEnabled = testwalkButtonEnabled;
		
		new Handler(Looper.getMainLooper()).post(new Runnable(){

			@Override
			public void run() {
				createTestwalkButton(	getMapContainer(), getMapView(), getMapController(), getApplicationContext(),
										mTestwalkButtonEnabled);				
			}
		});		
	}
	
	@Override
	public void setTestwalkStatus(boolean testwalkStatus){
		// Keeps the current mode, so only the status changes; the listeners are notified even when
		// nothing changed.
		setTestwalkStatusAndMode(testwalkStatus, getTestwalkMode());
	}
	
	@Override
	public void setTestwalkMode(int testwalkMode){
		setTestwalkStatusAndMode(getTestwalkStatus(), testwalkMode);		
	}
	
	/**
	 * Stores the mode every time but adds or removes the tap overlay only when the status actually
	 * changes, then notifies the testwalk listeners in every case.
	 */
	public void setTestwalkStatusAndMode(boolean testwalkStatus, int testwalkMode){
		boolean statuschanged = false;
		
		// A null status means it was never set, so the first call counts as a change whatever
		// value it brings.
		if(mTestwalkStatus == null || testwalkStatus != mTestwalkStatus){
			statuschanged = true;
		}
		
		mTestwalkMode = testwalkMode;
		
		//Enable or disable test walk
		if(statuschanged){
			if(testwalkStatus){
				mTestwalkStatus = testwalkStatus;
				
				// The overlay is created only when absent and is set to null when testwalk is
				// switched off, so a status of on never yields two tap overlays.
				if(mMapTapOverlay == null){
					mMapTapOverlay = new Overlay(getApplicationContext()) {
						// The overlay draws nothing; it exists only to receive single taps.
						protected void draw(Canvas c, MapView osmv, boolean shadow) {}
						
						public boolean onSingleTapUp(MotionEvent e, MapView mapView){
							// Converts the tap's screen pixel to a geo point; the E6 values are
							// micro-degrees, so 45123456 becomes 45.123456. initPosition takes the
							// longitude first, then the latitude.
							GeoPoint gp = (GeoPoint) mapView.getProjection().fromPixels(e.getX(), e.getY());
							BBPosition pos = BBPosition.initPosition(gp.getLongitudeE6() / 1e6, gp.getLatitudeE6() / 1e6);
							
							synchronized(mDummyPositionProviderListenerListSyncObj){
								for(IBBDummyPositionProviderListener listener : getDummyPositionProviderListenerList()){
									listener.onDummyPositionChanged(pos);
								}
								
								// Returning true consumes the tap, so osmdroid offers it to no
								// other overlay.
								return true;
							}
						}
					};
					
					if(mMapView != null){
						// Appended last, so it sits above markers that were already added.
						mMapView.getOverlays().add(mMapTapOverlay);
					}
				}
			}else{
				// Turning the status off detaches and drops the tap overlay, so taps stop
				// producing dummy positions.
				mTestwalkStatus = testwalkStatus;
				
				if(mMapTapOverlay != null){
					if(mMapView != null){
						mMapView.getOverlays().remove(mMapTapOverlay);
					}
					mMapTapOverlay = null;
				}
			}
		}
		
		// Listeners get the resulting status and mode on every call, even when neither changed.
		synchronized(mTestwalkListenerListSyncObj){
			for(IBBTestwalkStatusListener testwalkListener : this.getTestwalkStatusListenerList()){
				testwalkListener.onTestwalkStatusChanged(mTestwalkStatus, getTestwalkMode());
			}
		}	
	}

	@Override
	public void setCurrentPosition(BBPosition currentPosition){
		this.mCurrentPosition = currentPosition;
		
		// The label is checked again inside the runnable because the label may have been removed
		// in the meantime; the text uses the field's value when the runnable runs.
		if(mPositionLabel != null){
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					if(mPositionLabel != null){
						mPositionLabel.setText("position: " + String.format("%.6f", mCurrentPosition.getLatitude())
								+ ";"  
								+ String.format("%.6f", mCurrentPosition.getLongitude()));
					}
				}
			});
		}
	}
	
	@Override
	public void setCurrentLocationAccuracy(double currentLocationAccuracy){
		this.mCurrentLocationAccuracy = currentLocationAccuracy;
		
		if(mAccuracyLabel != null){
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					if(mAccuracyLabel != null){
						// Shows the accuracy with two decimals followed by a metre unit.
						mAccuracyLabel.setText("accuracy: " + String.format("%.2f", mCurrentLocationAccuracy) + " m");
					}
				}
			});
		}
	}
	
	@Override
	public void setCurrentHeading(double currentHeading){
		this.mCurrentHeading = currentHeading;
		
		// The map is turned on the calling thread, with the heading truncated to whole degrees, so
		// 123.7 becomes 123.
		if(isCompassRotationEnabled() && mMapView != null){
			mMapView.setMapOrientation((int)currentHeading);
		}
		
		if(mHeadingLabel != null){
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					if(mHeadingLabel != null){
						// Shows the heading with two decimals followed by a degree sign.
						mHeadingLabel.setText("heading: " + String.format("%.2f", mCurrentHeading) + " \u00b0");
					}
				}
			});
		}
	}

	@Override
	public void zoomIn() {
		//notify listeners
		synchronized(mMapChangedListenerListSyncObj){
			for(IBBMapChangedListener listener : getMapChangedListenerList()){
				listener.onMapChangeStart();
			}
		}
		
		if(mMapController != null){
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					mMapController.zoomIn();
			
					showButtons(true);
				}
			});
		}
		
		// Posted after the zoom runnable, so the main thread runs it second and reads the level
		// after zoomIn was issued.
		if(mZoomLevelLabel != null){
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					if(mZoomLevelLabel != null){
						mZoomLevelLabel.setText("zoom level: " + String.format("%d", getCurrentZoomLevel()));
					}
				}
			});
		}
		
	}
	
	@Override
	public void zoomOut() {
		//notify listeners
		synchronized(mMapChangedListenerListSyncObj){
			for(IBBMapChangedListener listener : getMapChangedListenerList()){
				listener.onMapChangeStart();
			}
		}
		
		if(mMapController != null){
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					// Runs on the main thread like the other view work; showing the buttons again
					// restarts the auto-hide timer.
					mMapController.zoomOut();
					showButtons(true);
				}
			});
		}
		if(mZoomLevelLabel != null){
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					if(mZoomLevelLabel != null){
						mZoomLevelLabel.setText("zoom level: " + String.format("%d", getCurrentZoomLevel()));
					}
				}
			});
		}
	}
	
	@Override
	public void changeZoomLevel(final int zoomLevel){
		//notify listeners
		synchronized(mMapChangedListenerListSyncObj){
			for(IBBMapChangedListener listener : getMapChangedListenerList()){
				listener.onMapChangeStart();
			}
		}
		
		if(mMapController != null){
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					// Jumps straight to the requested level, without stepping through the levels
					// in between as zoomIn and zoomOut do.
					mMapController.setZoom(zoomLevel);
					showButtons(true);
				}
			});
		}
		if(mZoomLevelLabel != null){
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					if(mZoomLevelLabel != null){
						mZoomLevelLabel.setText("zoom level: " + String.format("%d", getCurrentZoomLevel()));
					}
				}
			});
		}
	}

	@Override
	public void panToPosition(final BBPosition position){
		//notify listeners
		synchronized(mMapChangedListenerListSyncObj){
			for(IBBMapChangedListener listener : getMapChangedListenerList()){
				listener.onMapChangeStart();
			}
		}
		
		if(mMapController != null){
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					if(mMapController != null){
						// The controller is checked again inside the runnable because destroy may
						// clear it before the post runs.
						mMapController.animateTo(new GeoPoint(position.getLatitude(), position.getLongitude()));
						showButtons(true);
					}
				}
			});
		}
	}
	
	@Override
	public void panToPositionWithOffset(final BBPosition position, final int pixelOffsetX, final int pixelOffsetY) {
		//notify listeners
		synchronized(mMapChangedListenerListSyncObj){
			for(IBBMapChangedListener listener : getMapChangedListenerList()){
				listener.onMapChangeStart();
			}
		}
		
		if(mMapController != null && mMapView != null){
			// The projection is computed on the calling thread when the call is made; only the
			// animation is posted.
			PointF p = mMapView.toScreenPixels(	position.getLatitude(), 
																position.getLongitude(), null);
			
			// The pixel offset shifts the target point. With an offset of (0, 100), the point 100
			// px below the position is centred, so the position ends up 100 px above the centre.
			p.offset(pixelOffsetX, pixelOffsetY);
			
			final IGeoPoint offsetGeoPoint = mMapView.getProjection().fromPixels(	p.x, 
																					p.y);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					if(mMapController != null){
						mMapController.animateTo(offsetGeoPoint);
						showButtons(true);
					}
				}
			});
		}
	}

	@Override
	public void panWithOffset(final int pixelOffsetX, final int pixelOffsetY) {
		//notify listeners
		synchronized(mMapChangedListenerListSyncObj){
			for(IBBMapChangedListener listener : getMapChangedListenerList()){
				listener.onMapChangeStart();
			}
		}
		
		if(mMapController != null && mMapView != null){

			// Unlike panToPositionWithOffset, the centre is read and projected inside the
			// runnable, so each queued pan starts from the centre left by the previous one.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					synchronized(mPanSyncObj){
						if(mMapController != null && mMapView != null){
							PointF p = mMapView.toScreenPixels(	mMapView.getMapCenter().getLatitudeE6() / 1e6, 
																				mMapView.getMapCenter().getLongitudeE6() / 1e6, null);
							// With an offset of (50, 0), the point 50 px right of the centre
							// becomes the new centre, so the content moves 50 px to the left.
							p.offset(pixelOffsetX, pixelOffsetY);
							
							IGeoPoint offsetGeoPoint = mMapView.getProjection().fromPixels(	p.x, 
																							p.y);
							// setCenter jumps without animation, so panning step by step follows
							// the requested offsets exactly.
							mMapController.setCenter(offsetGeoPoint);
							showButtons(true);
						}
					}
				}
			});
		}
	}
	
	@Override
	public void changeZoomLevelAndPanToPosition(final int zoomLevel, final BBPosition position) {
		//notify listeners
		synchronized(mMapChangedListenerListSyncObj){
			for(IBBMapChangedListener listener : getMapChangedListenerList()){
				listener.onMapChangeStart();
			}
		}
		
		if(mMapController != null){
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					if(mMapController != null){
						// The zoom is set before the animation starts, so the pan runs at the new
						// zoom level.
						mMapController.setZoom(zoomLevel);
						mMapController.animateTo(new GeoPoint(position.getLatitude(), position.getLongitude()));
						showButtons(true);
					}
				}
			});
		}
	}

	@Override
	public void centerAndZoomToMinZoom(){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				// Recentres on the midpoint of the bounding box only when one is set; the zoom is
				// reset to the minimum whenever a controller exists.
				if(getBoundingBox() != null && getMapController() != null){
					mMapController.setCenter(new GeoPoint(	getBoundingBox().getSouth() + ((getBoundingBox().getNorth() - getBoundingBox().getSouth()) / 2.0), 
															getBoundingBox().getWest() + ((getBoundingBox().getEast() - getBoundingBox().getWest()) / 2.0)));
				}
				if(getMapController() != null){
					getMapController().setZoom(getMinZoom());
				}
				
				showButtons(true);
			}
		});
	}

	@Override
	public synchronized BBPixel getPixelFromPosition(BBPosition position, BBPixel reuse) {
		// Fills the caller's reuse object when one is given, otherwise a new pixel; returns null
		// when there is no view.
		BBPixel out = reuse == null ? BBPixel.initPixel() : reuse;
		
		if(getMapView() != null){
			// Goes through the shared reusePoint, which is why the method is synchronized.
			getMapView().toScreenPixelsScaled(	position.getLatitude(), position.getLongitude(), 
																reusePoint);
			out.setX(reusePoint.x);
			out.setY(reusePoint.y);
		}else{
			return null;
		}
		
		return out;
	}
	
	@Override
	public synchronized BBPosition getPositionFromPixel(BBPixel pixel, BBPosition reuse) {
		// Returns null without a view. The geo point's E6 micro-degree values are divided by 1e6
		// into plain degrees.
		BBPosition out = reuse == null ? BBPosition.initPosition() : reuse;
		GeoPoint gp = null;
		
		if(mMapView != null){
			gp = (GeoPoint) mMapView.fromScreenPixelsScaled(pixel.getX(), pixel.getY());
			out.setLongitude(gp.getLongitudeE6() / 1e6);
			out.setLatitude(gp.getLatitudeE6() / 1e6);
		}else{
			return null;
		}
		
		return out;
	}

	/**
	 * Called from the view's touch listener on ACTION_DOWN; returns false so the touch still
	 * reaches the map.
	 */
	public boolean onTouchStart(TouchStartEvent event){
		synchronized(mMapChangedListenerListSyncObj){
			for(IBBMapChangedListener listener : getMapChangedListenerList()){
				listener.onMapChangeStart();
			}
			
			return false;
		}
	}
	
	/**
	 * Called by the gesture detector after a confirmed single tap; it only notifies the listeners
	 * and never consumes the tap.
	 */
	public boolean onTap(TapEvent event){
		synchronized(mMapChangedListenerListSyncObj){
			for(IBBMapChangedListener listener : getMapChangedListenerList()){
				listener.onMapTap();
			}

			return false;
		}
	}

	
	@Override
	public boolean onScroll(ScrollEvent event) {
		// Scrolling keeps the buttons visible and restarts the auto-hide timer.
		showButtons(true);
		
		//notify listeners
		synchronized(mMapChangedListenerListSyncObj){
			for(IBBMapChangedListener listener : getMapChangedListenerList()){
				listener.onMapPan();
			}
			
			return false;
		}
	}

	@Override
	public boolean onZoom(ZoomEvent event) {
		if(mZoomInButton != null){
			// Buttons are enabled by comparing the event's level with the limits. With a maximum
			// of 18, level 18 disables zoom-in and level 17 enables it again; zoom-out works the
			// same against the minimum.
			if(event.getZoomLevel() >= getMaxZoom()){
				mZoomInButton.setEnabled(false);
			}else{
				mZoomInButton.setEnabled(true);
			}
		}
		
		if(mZoomOutButton != null){
			if(event.getZoomLevel() <= getMinZoom()){
				mZoomOutButton.setEnabled(false);
			}else{
				mZoomOutButton.setEnabled(true);
			}
		}
		
		//pan to current position after a zoom event
		if(isPanToCurrentPositionAfterZoomEnabled() && getCurrentPosition() != null){
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					if(mMapController != null){
						mMapController.animateTo(new GeoPoint(getCurrentPosition().getLatitude(), getCurrentPosition().getLongitude()));
					}
				}
			});
		}
		
		showButtons(true);
		
		// Updated directly on the thread that delivers the event, unlike the posted updates in
		// zoomIn and zoomOut.
		if(mZoomLevelLabel != null){
			mZoomLevelLabel.setText("zoom level: " + String.format("%d", getCurrentZoomLevel()));
		}
		
		//notify listeners
		synchronized(mMapChangedListenerListSyncObj){
			for(IBBMapChangedListener listener : getMapChangedListenerList()){
				// Listeners get the view's current zoom level rather than the level in the event.
				listener.onMapZoom(getCurrentZoomLevel());
			}
			
			return false;
		}
	}
	
	/**
	 * Only the zoom column and the pan button are shown or hidden here; the testwalk toggle and
	 * the labels stay visible.
	 */
	private void showButtons(final boolean show){
		if(mZoomControlContainer != null || mPanToCurrentPositionButton != null){
			if(mZoomControlContainer != null){
				if(show){
					mZoomControlContainer.setVisibility(View.VISIBLE);
				}else{
					mZoomControlContainer.setVisibility(View.INVISIBLE);
				}
			}
			
			if(mPanToCurrentPositionButton != null){
				if(show){
					mPanToCurrentPositionButton.setVisibility(View.VISIBLE);
				}else{
					mPanToCurrentPositionButton.setVisibility(View.INVISIBLE);
				}
			}
			
			// Only showing starts a timer; hiding never does, so controls stay hidden until the
			// next interaction or setter calls showButtons(true).
			if(show){
				if(isAutoHideButtonsEnabled()){
					
					synchronized(mAutoHideButtonsTimerSyncObj){
						if(mAutoHideButtonsTimer != null){
							// cancel(true) interrupts the old timer's sleep, and a cancelled
							// AsyncTask does not run onPostExecute, so only the newest timer can
							// hide the buttons.
							mAutoHideButtonsTimer.cancel(true);
							mAutoHideButtonsTimer = null;
						}
						
						mAutoHideButtonsTimer = new AsyncTask<Void, Void, Void>() {

							@Override
							protected Void doInBackground(Void... params) {
								try {
									// Sleeps for the timeout in milliseconds on a background
									// thread. An interruption ends the sleep early, which only
									// matters together with cancel, since a cancelled task runs no
									// onPostExecute.
									Thread.sleep(getAutoHideButtonsTimeout());
								} catch (InterruptedException e) {}
								return null;
							}
							
							protected void onPostExecute(Void result) {
								// The flag is checked when the timer expires, so turning auto-hide
								// off during the wait keeps the buttons visible.
								if(mAutoHideButtonsEnabled){
									showButtons(false);
								}
								
								synchronized(mAutoHideButtonsTimerSyncObj){
									mAutoHideButtonsTimer = null;
								}
							}
							
						};
									
						mAutoHideButtonsTimer.execute();
					}
				}
			}
		}
	}

	@Override
	public void destroy() {
		// Set first so that marker callbacks arriving during teardown create no new overlays.
		destroyed = true;
		
		if(getMapView() != null){
			// A copy is taken before the view's list is cleared, so each overlay can still be
			// disabled and have its drawable released after it is detached.
			List<Overlay> overlays = new ArrayList<Overlay>(getMapView().getOverlays());
			getMapView().getOverlays().clear();

			for(Overlay overlay : overlays){
				overlay.setEnabled(false);
				
				if(overlay instanceof ItemizedIconOverlay<?>){
					ItemizedIconOverlay<OverlayItem> itemizedIconOverlay = (ItemizedIconOverlay<OverlayItem>) overlay;
					
					if(itemizedIconOverlay.size() > 0){
						OverlayItem item = itemizedIconOverlay.getItem(0);
						// Releasing the item's drawable drops the reference to the marker bitmap.
						item.setMarker(null);
					}
				}
			}
			
			getMapView().destroyDrawingCache();
		}
		
		if(getMarkerMap() != null){
			synchronized(mMarkerMapSyncObj){
				for(Map.Entry<BBMarker, ItemizedIconOverlay<OverlayItem>> entry : getMarkerMap().entrySet()){
					if(entry.getValue().size() > 0){
						OverlayItem item = entry.getValue().getItem(0);
						item.setMarker(null);
					}
					
					if(entry.getKey() != null){
						// Each marker is unlinked from this map before the marker map is emptied.
						entry.getKey().setMap(null);
					}
				}
				
				this.getMarkerMap().clear();
			}
		}
	
		if(getCircleMap() != null){
			synchronized(mCircleMapSyncObj){
				this.getCircleMap().clear();
			}
		}
		
		if(mParentView != null){
			// Views are unbound on the main thread, where mParentView is also set to null.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					unbindDrawables(mParentView, true);
					
					mParentView = null;
					System.gc();
				}
			});
		}
		
		// The listener list, view and controller are set to null right away, on the calling
		// thread; runnables already queued check these fields and skip their work.
		setMapChangedListenerList(null);
		setMapView(null);
		setMapController(null);
	}

	@Override
	public void tapOnMap(float pixelPositionX, float pixelPositionY) {
		// While testwalk is on, a simulated tap also gives the dummy position listeners the geo
		// point under the pixel. Unlike the tap overlay, it converts with the scaled method.
		if(getTestwalkStatus()){
			if(mMapView != null){
				GeoPoint gp = (GeoPoint) mMapView.fromScreenPixelsScaled(pixelPositionX, pixelPositionY);
				BBPosition pos = BBPosition.initPosition(gp.getLongitudeE6() / 1e6, gp.getLatitudeE6() / 1e6);
				
				synchronized(mDummyPositionProviderListenerListSyncObj){
					for(IBBDummyPositionProviderListener listener : getDummyPositionProviderListenerList()){
						listener.onDummyPositionChanged(pos);
					}
				}
			}
		}
		
		// Listeners are told of the tap whether or not testwalk is on.
		synchronized(mMapChangedListenerListSyncObj){
			for(IBBMapChangedListener listener : getMapChangedListenerList()){
				listener.onMapTap();
			}
		}
	}
	
	/**
	 * Walks the tree depth first. It clears the background drawable callbacks of every view except
	 * the top one, then empties each group once its children have been visited.
	 */
	private void unbindDrawables(View view, boolean topView)
	{
	    if (view.getBackground() != null && !topView)
	    {
	      view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup)
	    {
	      // The children are visited before removeAllViews runs; emptying the group first would
	      // leave nothing to visit.
	      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
	      {
	        unbindDrawables(((ViewGroup) view).getChildAt(i), false);
	      }
	      ((ViewGroup) view).removeAllViews();
	    }
	}
}
