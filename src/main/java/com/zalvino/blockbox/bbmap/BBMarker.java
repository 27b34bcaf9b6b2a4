package com.zalvino.blockbox.bbmap;

import android.graphics.Color;

import com.zalvino.blockbox.bbcommon.position.BBPosition;
import com.zalvino.blockbox.bbmap.pointmarkermapping.BBPointMarkerMapping;
import com.zalvino.blockbox.bbpoint.BBPlayer;
import com.zalvino.blockbox.bbpoint.BBPlayerCollection;
import com.zalvino.blockbox.bbpoint.BBPoint;
import com.zalvino.blockbox.bbpoint.IBBPointListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A marker displays an icon at a given geographic location on the map.
 */
public class BBMarker implements IBBPointListener{

    protected BBMap mMap;
    protected BBPoint mPoint;
    protected BBPosition mPosition;
    /**
     * Boxed fields stay null until set. Each getter stores and returns its default on first read,
     * and each setter treats null as changed, so the first set always notifies.
     */
    protected Double mRotation;
    protected BBMarkerIcon mMarkerIcon;
    protected Boolean mDrawSurroundingCircle;
    protected Integer mCircleRadius;
    protected Integer mCircleColor;
    protected Float mCircleStrokeWidth;
    protected Integer mZIndex;
    protected Boolean mVisible;
    protected Boolean mClickable;
    protected List<IBBMarkerOnClickListener> mMarkerOnClickListenerList;
    protected List<IBBMarkerChangedListener> mMarkerChangedListenerList;
    protected final Object mMarkerOnClickListenerListSyncObj = new Object();
    protected final Object mMarkerChangedListenerListSyncObj = new Object();

    /**
     * Shared by every marker. Null reads as true, so setUsePointMarkerMapping(null) restores the
     * default.
     */
    protected static Boolean mUsePointMarkerMapping;

    /**
     * Protected constructor.
     * @param point point, which the marker visualizes
     * @param rotation marker rotation
     * @param markerIcon marker icon
     * @param zIndex z-index of the marker. Markers with higher z-Index get painted above markers with
     *               lower z-index
     * @param visible visibility of the marker
     * @param clickable defines if the marker is clickable
     */
    protected BBMarker(BBPoint point, Double rotation, BBMarkerIcon markerIcon, Integer zIndex,
                       Boolean visible, Boolean clickable){
        mPoint = point;
        // The position is read only once here. Later moves arrive through onPositionChanged, which
        // needs the registration below.
        mPosition = point.getPosition();
        mRotation = rotation;
        mMarkerIcon = markerIcon;
        mZIndex = zIndex;
        mVisible = visible;
        mClickable = clickable;

        // This runs after every field is assigned, because the mapping receives this marker. No
        // change listeners can be registered yet, so none are notified.
        if(isUsePointMarkerMapping()) {
            BBPointMarkerMapping.applyMapping(point, BBPlayerCollection.getCurrentPlayerStatic(), this);
        }

        // From here on, the point's trigger, position and heading events drive this marker through
        // the listener methods below.
        point.addPointListener(this);
    }

    /**
     * Initializes a new instance of the {@link BBMarker} class, which can be used to show a marker
     * in the map. <br><br>
     * The returned marker is marked as not clickable (false).<br><br>
     * The marker icon and the z-index of the marker can be set with {@link #setMarkerIcon(BBMarkerIcon)} and
     * {@link #setZIndex(int)}. Otherwise default values are used.
     * @param point Point, which the marker visualizes
     * @return new {@link BBMarker} instance
     */
    public static BBMarker initMarker(BBPoint point){
        // All-null arguments make every property use its getter default: rotation 0.0, z-index 1,
        // visible true, clickable false and an empty icon.
        return new BBMarker(point, null, null, null, null, null);
    }

    /**
     * Initializes a new instance of the {@link BBMarker} class, which can be used to show a marker in the map.
     *
     * <br><br>If you use {@link #initMarker(BBPoint)} to initialize the new
     * instance, use the setter methods {@link #setMarkerIcon(BBMarkerIcon)} and
     * {@link #setZIndex(int)}.
     *
     * @param point Point, which the marker visualizes
     * @param rotation rotation of the marker
     * @param markerIcon marker icon, which is displayed
     * @param zIndex z-index of the marker in the stack of markers
     * @param visible defines if the marker is visible in the specified map
     * @param clickable defines if the marker reacts on click events
     * @return new {@link BBMarker} instance
     */
    public static BBMarker initMarker(BBPoint point, double rotation, BBMarkerIcon markerIcon,
                                      int zIndex, boolean visible, boolean clickable){
        return new BBMarker(point, rotation, markerIcon, zIndex, visible, clickable);
    }

    /**
     * Gets a value, which indicates whether sensor display and color mapping have to be used
     * if the underlying point is triggerable, triggered or activated by any point player.
     */
    public static boolean isUsePointMarkerMapping(){
        // There is no lock here, so concurrent callers may each see null and both store true.
        if(mUsePointMarkerMapping == null) mUsePointMarkerMapping = true;
        return mUsePointMarkerMapping;
    }

    /**
     * Sets a value, which indicates whether sensor display and color mapping have to be used
     * if the underlying point is triggerable, triggered or activated by any point player
     */
    public static void setUsePointMarkerMapping(Boolean usePointMarkerMapping){
        mUsePointMarkerMapping = usePointMarkerMapping;
    }

    /**
     * Gets the map where the marker is displayed
     */
    public BBMap getMap() {
        return mMap;
    }

    /**
     * Sets the map where the marker is displayed
     */
    public void setMap(BBMap map) {
        mMap = map;
    }

    /**
     * Gets the marker's point, which the marker visualizes
     */
    public BBPoint getPoint(){
        return mPoint;
    }

    /**
     * Sets the marker's point, which the marker visualizes
     */
    protected void setPoint(BBPoint point){
        mPoint = point;
    }

    /**
     * Gets the marker's position,
     * which the marker gets from its point.
     */
    public BBPosition getPosition() {
        // A missing position, such as after destroy, is replaced by a stored default position
        // rather than returning null.
        if(mPosition == null) mPosition = BBPosition.initPosition();
        return mPosition;
    }

    /**
     * Sets the position of the marker
     */
    public void setPosition(BBPosition position) {
        BBPosition oldPosition = null;
        // The old coordinates are snapshotted before the field is replaced, so the comparison
        // below sees the previous values.
        if(mPosition != null) oldPosition = mPosition.clone();
        mPosition = position;
        // Only latitude and longitude decide whether to notify. Setting null stores null without
        // notifying. Moving from (47.0, 8.0) to (47.0, 8.0) fires nothing.
        if(position != null && (oldPosition == null || oldPosition.getLatitude() != position.getLatitude() ||
                oldPosition.getLongitude() != position.getLongitude())) {
            // Listeners run while the lock is held. The lock is reentrant, so a listener that adds
            // or removes a change listener from its callback modifies the ArrayList mid-iteration
            // and throws ConcurrentModificationException.
            synchronized (mMarkerChangedListenerListSyncObj) {
                for (IBBMarkerChangedListener listener : getMarkerChangedListenerList()) {
                    listener.onMarkerPositionChanged(this);
                }
            }
        }
    }

    /**
     * Returns the rotation of the marker.
     *
     * @return The rotation of the marker
     */
    public double getRotation() {
        if(mRotation == null) mRotation = 0.0;
        return mRotation;
    }

    /**
     * Sets the rotation of the marker.
     *
     * @param rotation The rotation of the marker
     */
    public void setRotation(double rotation) {
        // Comparing the boxed field with the primitive unboxes it, so this is a value comparison.
        // NaN never equals itself, so setting NaN always notifies.
        if(mRotation == null || mRotation != rotation) {
            mRotation = rotation;
            synchronized (mMarkerChangedListenerListSyncObj) {
                for (IBBMarkerChangedListener listener : getMarkerChangedListenerList()) {
                    listener.onMarkerRotationChanged(this);
                }
            }
        }
    }

    /**
     * Gets the icon of the marker
     */
    public BBMarkerIcon getMarkerIcon(){
        if(mMarkerIcon == null) mMarkerIcon = BBMarkerIcon.initMarkerIcon();
        return mMarkerIcon;
    }

    /**
     * Sets the icon of the marker
     */
    public void setMarkerIcon(BBMarkerIcon markerIcon){
        // The bitmap is compared by reference and the other fields through getters, which store
        // defaults (0, 0, 7) into both icons. markerIcon must be non-null once an icon is stored.
        // Passing the same instance again after mutating it fires nothing, because both sides read
        // the same object.
        if(mMarkerIcon == null || mMarkerIcon.getIconBitmap() != markerIcon.getIconBitmap() ||
                mMarkerIcon.getIconHeight() != markerIcon.getIconHeight() ||
                mMarkerIcon.getIconWidth() != markerIcon.getIconWidth() ||
                mMarkerIcon.getAnchorPoint() != markerIcon.getAnchorPoint()){
            mMarkerIcon = markerIcon;
            synchronized (mMarkerChangedListenerListSyncObj) {
                for (IBBMarkerChangedListener listener : getMarkerChangedListenerList()) {
                    listener.onMarkerIconChanged(this);
                }
            }
        }
    }

    /**
     * Gets a value, which indicates whether a circle is drawn around the marker
     */
    public boolean isDrawSurroundingCircle() {
        if(mDrawSurroundingCircle == null) mDrawSurroundingCircle = false;
        return mDrawSurroundingCircle;
    }

    /**
     * Sets a value, which indicates whether a circle is drawn around the marker
     */
    public void setDrawSurroundingCircle(boolean drawSurroundingCircle) {
        if(mDrawSurroundingCircle == null || mDrawSurroundingCircle != drawSurroundingCircle){
            mDrawSurroundingCircle = drawSurroundingCircle;
            synchronized (mMarkerChangedListenerListSyncObj) {
                for (IBBMarkerChangedListener listener : getMarkerChangedListenerList()) {
                    listener.onMarkerCircleChanged(this);
                }
            }
        }
    }

    /**
     * Gets the radius of the circle around the marker
     */
    public int getCircleRadius() {
        // The unset radius is 30.
        if(mCircleRadius == null) mCircleRadius = 30;
        return mCircleRadius;
    }

    /**
     * Sets the radius of the circle around the marker
     */
    public void setCircleRadius(int circleRadius) {
        if(mCircleRadius == null || mCircleRadius != circleRadius) {
            mCircleRadius = circleRadius;
            synchronized (mMarkerChangedListenerListSyncObj) {
                for (IBBMarkerChangedListener listener : getMarkerChangedListenerList()) {
                    listener.onMarkerCircleChanged(this);
                }
            }
        }
    }

    /**
     * Gets the color of the circle around the marker
     */
    public int getCircleColor() {
        if(mCircleColor == null) mCircleColor = Color.RED;
        return mCircleColor;
    }

    /**
     * Sets the color of the circle around the marker
     */
    public void setCircleColor(int circleColor) {
        if(mCircleColor == null || mCircleColor != circleColor) {
            mCircleColor = circleColor;
            synchronized (mMarkerChangedListenerListSyncObj) {
                for (IBBMarkerChangedListener listener : getMarkerChangedListenerList()) {
                    listener.onMarkerCircleChanged(this);
                }
            }
        }
    }

    /**
     * Gets the width of the marker's surrounding circle stroke
     */
    public float getCircleStrokeWidth() {
        if(mCircleStrokeWidth == null) mCircleStrokeWidth = 2f;
        return mCircleStrokeWidth;
    }

    /**
     * Sets the width of the marker's surrounding circle stroke
     */
    public void setCircleStrokeWidth(float circleStrokeWidth) {
        // Floats are compared exactly, so any tiny difference notifies.
        if(mCircleStrokeWidth == null || mCircleStrokeWidth != circleStrokeWidth) {
            mCircleStrokeWidth = circleStrokeWidth;
            synchronized (mMarkerChangedListenerListSyncObj) {
                for (IBBMarkerChangedListener listener : getMarkerChangedListenerList()) {
                    listener.onMarkerCircleChanged(this);
                }
            }
        }
    }

    /**
     * Gets the z-index of the marker. Markers with higher z-Index get painted above markers with
     * lower z-index.
     */
    public int getZIndex() {
        if(mZIndex == null) mZIndex = 1;
        return mZIndex;
    }

    /**
     * Sets the z-index of the marker. Markers with higher z-Index get painted above markers with
     * lower z-index.
     */
    public void setZIndex(int zIndex) {
        if(mZIndex == null || mZIndex != zIndex) {
            mZIndex = zIndex;
            synchronized (mMarkerChangedListenerListSyncObj) {
                for (IBBMarkerChangedListener listener : getMarkerChangedListenerList()) {
                    listener.onMarkerZIndexChanged(this);
                }
            }
        }
    }

    /**
     * Gets a value, which indicates whether the marker is visible
     */
    public boolean isVisible() {
        if(mVisible == null) mVisible = true;
        return mVisible;
    }

    /**
     * Sets a value, which indicates whether the marker is visible
     */
    public void setVisible(boolean visible) {
        if(mVisible == null || mVisible != visible) {
            mVisible = visible;
            synchronized (mMarkerChangedListenerListSyncObj) {
                for (IBBMarkerChangedListener listener : getMarkerChangedListenerList()) {
                    listener.onMarkerVisibilityChanged(this);
                }
            }
        }
    }

    /**
     * Gets a value, which indicates whether the marker reacts on click events
     * or if it is just displayed as background marker.
     */
    public boolean isClickable() {
        // Defaulting to false is what makes initMarker(point) return a non-clickable marker.
        if(mClickable == null) mClickable = false;
        return mClickable;
    }

    /**
     * Sets a value, which indicates whether the marker reacts on click events
     * or if it is just displayed as background marker.
     */
    public void setClickable(boolean clickable) {
        if(mClickable == null || mClickable != clickable) {
            mClickable = clickable;
            synchronized (mMarkerChangedListenerListSyncObj) {
                for (IBBMarkerChangedListener listener : getMarkerChangedListenerList()) {
                    listener.onMarkerClickabilityChanged(this);
                }
            }
        }
    }

    /**
     * Gets the list of listeners, which react on the marker's click event
     */
    public List<IBBMarkerOnClickListener> getMarkerOnClickListenerList() {
        // This returns the live list. Callers that change it directly should hold
        // mMarkerOnClickListenerListSyncObj.
        if(mMarkerOnClickListenerList == null) mMarkerOnClickListenerList = new ArrayList<>();
        return mMarkerOnClickListenerList;
    }

    /**
     * Sets the list of listeners, which react on the marker's click event
     */
    protected void setMarkerOnClickListenerList(List<IBBMarkerOnClickListener> markerOnClickListenerList) {
        mMarkerOnClickListenerList = markerOnClickListenerList;
    }

    /**
     * Gets the list of listeners, which react on marker changes
     */
    public List<IBBMarkerChangedListener> getMarkerChangedListenerList(){
        // This returns the live list. The notify loops iterate it under
        // mMarkerChangedListenerListSyncObj, so outside changes should take that lock.
        if(mMarkerChangedListenerList == null) mMarkerChangedListenerList = new ArrayList<>();
        return mMarkerChangedListenerList;
    }

    /**
     * Sets the list of listeners, which react on marker changes
     */
    protected void setMarkerChangedListenerList(List<IBBMarkerChangedListener> markerChangedListenerList) {
        mMarkerChangedListenerList = markerChangedListenerList;
    }

    /**
     * Adds a marker changed listener
     * @param listener marker changed listener
     */
    public void addMarkerChangedListener(final IBBMarkerChangedListener listener){
        synchronized (mMarkerChangedListenerListSyncObj) {
            List<IBBMarkerChangedListener> listenerList = getMarkerChangedListenerList();
            listenerList.add(listener);
        }
    }

    /**
     * Removes a marker changed listener
     * @param listener marker changed listener
     */
    public void removeMarkerChangedListener(final IBBMarkerChangedListener listener){
        synchronized (mMarkerChangedListenerListSyncObj) {
            List<IBBMarkerChangedListener> listenerList = getMarkerChangedListenerList();
            listenerList.remove(listener);
        }
    }

    /**
     * Adds a marker click listener
     * @param listener marker click listener
     */
    public void addMarkerOnClickListener(IBBMarkerOnClickListener listener){
        synchronized (mMarkerOnClickListenerListSyncObj) {
            List<IBBMarkerOnClickListener> listenerList = getMarkerOnClickListenerList();
            listenerList.add(listener);
        }
    }

    /**
     * Removes a marker click listener
     * @param listener marker click listener
     */
    public void removeMarkerOnClickListener(IBBMarkerOnClickListener listener){
        synchronized (mMarkerOnClickListenerListSyncObj) {
            List<IBBMarkerOnClickListener> listenerList = getMarkerOnClickListenerList();
            listenerList.remove(listener);
        }
    }

    /**
     * Performs a click on the marker by calling the onClick method on each click listener
     * attached to the marker.
     * @return true if at least one click listener was called, false otherwise
     */
    public boolean click(){
        // isClickable is not consulted. Every registered listener is called under the lock, and
        // true means the list was non-empty.
        synchronized (mMarkerOnClickListenerListSyncObj){
            if(getMarkerOnClickListenerList().size() > 0){
                for(IBBMarkerOnClickListener listener : getMarkerOnClickListenerList()){
                    listener.onClick(this);
                }
                return true;
            }else{
                return false;
            }
        }
    }

    /**
     * Destroys the marker
     */
    public void destroy(){
        // Afterwards getPoint and getMap return null, while the other getters hand back fresh
        // defaults: new empty lists, a default position and an empty icon. Lists obtained earlier
        // from the getters are emptied.
        mMap = null;
        if(mPoint != null) mPoint.removePointListener(this);
        mPoint = null;
        mPosition = null;
        mMarkerIcon = null;
        if(mMarkerOnClickListenerList != null)mMarkerOnClickListenerList.clear();
        mMarkerOnClickListenerList = null;
        if(mMarkerChangedListenerList != null)mMarkerChangedListenerList.clear();
        mMarkerChangedListenerList = null;
    }

    /**
     * Listener method which is called when the underlying point's triggerable status has changed.
     */
    @Override
    public void onTriggerableForChanged(BBPoint point) {
        // The flag is checked on each event, so toggling it affects the next event. Turning it off
        // does nothing here to revert a mapping already applied.
        if(isUsePointMarkerMapping()) {
            BBPointMarkerMapping.applyMapping(point, BBPlayerCollection.getCurrentPlayerStatic(), this);
        }
    }

    /**
     * Listener method which is called when the underlying point's triggered status has changed.
     */
    @Override
    public void onTriggeredForChanged(BBPoint point) {
        if(isUsePointMarkerMapping()) {
            BBPointMarkerMapping.applyMapping(point, BBPlayerCollection.getCurrentPlayerStatic(), this);
        }
    }

    /**
     * Listener method which is called when the underlying point's activated status has changed.
     */
    @Override
    public void onActivatedForChanged(BBPoint point) {
        if(isUsePointMarkerMapping()) {
            BBPointMarkerMapping.applyMapping(point, BBPlayerCollection.getCurrentPlayerStatic(), this);
        }
    }

    /**
     * Listener method, which is called when a player is in proximity to the point.
     * @param point Point to observe.
     * @param player Player which is in proximity to the point at this time.
     */
    @Override
    public void onProximity(BBPoint point, BBPlayer player) {
        // nothing at the moment
    }

    /**
     * Listener method, which is called when the point's position has changed.
     * @param point Reference to the point, which position has changed.
     */
    @Override
    public void onPositionChanged(BBPoint point) {
        // setPosition notifies only if latitude or longitude actually changed.
        setPosition(point.getPosition());
    }

    /**
     * Listener method, which is called when the point's heading has changed.
     * @param point Reference to the point, which heading has changed.
     */
    @Override
    public void onHeadingChanged(BBPoint point) {
        // The point's heading becomes the marker rotation, and listeners are notified only when
        // the value differs.
        setRotation(point.getHeading());
    }
}
