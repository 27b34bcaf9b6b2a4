package com.zalvino.blockbox.bbmap;

import android.graphics.Bitmap;

import com.zalvino.blockbox.bbcommon.log.BBLog;

/**
 * A bitmap descriptor defines an image for a marker icon.
 */
public class BBMarkerIcon {

    protected final static String TAG = BBMarkerIcon.class.getSimpleName();

    protected Bitmap mIconBitmap;
    protected Integer mIconHeight;
    protected Integer mIconWidth;
    /**
     * A null field means unset. The getters substitute and store a default on first read.
     */
    protected Integer mAnchorPoint;

    /**
     * Protected constructor
     * @param iconBitmap icon bitmap to use
     * @param iconHeight icon's height in pixels
     * @param iconWidth icon's width in pixels
     * @param anchorPoint anchor point, relative to the icon, which identifies the icon's position in the map
     */
    protected BBMarkerIcon(Bitmap iconBitmap, Integer iconHeight, Integer iconWidth, Integer anchorPoint){
        mIconBitmap = iconBitmap;
        mIconHeight = iconHeight;
        mIconWidth = iconWidth;
        mAnchorPoint = anchorPoint;
    }

    /**
     * Creates a {@link BBMarkerIcon} instance with empty properties
     */
    public static BBMarkerIcon initMarkerIcon(){
        BBLog.debug(TAG, 10, "initMarkerIcon called");
        // The empty icon has a null bitmap, reads width and height as 0, and reads its anchor as
        // 7.
        return new BBMarkerIcon(null, null, null, null);
    }

    /**
     * Creates a {@link BBMarkerIcon} instance
     * @param iconBitmap icon bitmap to use
     * @param iconHeight icon's height in pixels
     * @param iconWidth icon's width in pixels
     * @param anchorPoint anchor point, relative to the icon, which identifies the icon's position in the map
     */
    public static BBMarkerIcon initMarkerIcon(Bitmap iconBitmap, int iconHeight, int iconWidth,
                                              int anchorPoint){
        BBLog.debug(TAG, 10, "initMarkerIcon called");
        return new BBMarkerIcon(iconBitmap, iconHeight, iconWidth, anchorPoint);
    }

    /**
     * Gets the icon's bitmap to use
     */
    public Bitmap getIconBitmap(){
        // There is no default here, so an empty icon returns null.
        return mIconBitmap;
    }

    /**
     * Sets the icon's bitmap to use
     */
    public void setIconBitmap(Bitmap iconBitmap){
        // Icon setters notify no marker. Attached markers learn of changes only through
        // BBMarker.setMarkerIcon, and only if a compared value differs.
        mIconBitmap = iconBitmap;
    }

    /**
     * Gets the icon's height in pixels
     */
    public int getIconHeight(){
        // Reading stores the default, so a getter call changes a null field to 0.
        if(mIconHeight == null) mIconHeight = 0;
        return mIconHeight;
    }

    /**
     * Sets the icon's height in pixels
     */
    public void setIconHeight(int iconHeight){
        mIconHeight = iconHeight;
    }

    /**
     * Gets the icon's width in pixels
     */
    public int getIconWidth(){
        if(mIconWidth == null) mIconWidth = 0;
        return mIconWidth;
    }

    /**
     * Sets the icon's width in pixels
     */
    public void setIconWidth(int iconWidth){ mIconWidth = iconWidth;}

    /**
     * Gets the anchor point, relative to the icon, which identifies the icon's position in the map.
     * The anchor is the steady interpolation point between the point and the bitmap.
     */
    public int getAnchorPoint(){
        // An unset anchor reads as 7, and that value is stored.
        if(mAnchorPoint == null) mAnchorPoint = 7;
        return mAnchorPoint;
    }

    /**
     * Sets the anchor point, relative to the icon, which identifies the icon's position in the map.
     * The anchor is the steady interpolation point between the point and the bitmap.
     */
    public void setAnchorPoint(int anchorPoint){ mAnchorPoint = anchorPoint;}
}
